/*
 * Shows a list of strings as tag cards wrapped in a flexbox, with a progress bar until the tags
 * are ready. The tags are either assigned to items before the view is created or fetched through
 * TagsFragmentListener. That listener is the one set directly, otherwise the host context,
 * otherwise the parent fragment. Once the tags are known, prepareFlexView hides the progress bar
 * and shows either the empty text or one inflated card per tag.
 */
package com.teldelor.demo.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.tools.ColorManager
import com.google.android.flexbox.FlexboxLayout
import com.teldelor.demo.ui.extensions.requireView

class TagsFragment: Fragment() {

    /**
     * getItems returns the tags through the callback, which may be invoked after the call returns.
     */
    interface TagsFragmentListener {
        fun getItems(ready: (items: ArrayList<String>) -> Unit)
    }

    var listener: TagsFragmentListener? = null

    private val TAG = "TagsFragment"

    /**
     * Null means not loaded yet; the retained instance keeps a loaded list, so a rebuilt view
     * renders it without asking the listener again.
     */
    var items: ArrayList<String>? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A listener set by the caller takes priority over the host context.
        if (this.listener == null) {
            this.listener = context as? TagsFragmentListener
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        if (this.listener == null) {
            this.listener = this.parentFragment as? TagsFragmentListener
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_grid_tags, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d(TAG, "onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        val primaryTintColor = ColorManager.getPrimaryTintColor()
        requireView().findViewById<ProgressBar>(R.id.progress).indeterminateDrawable.setColorFilter(primaryTintColor, PorterDuff.Mode.SRC_IN)

        if (this.items != null) {
            prepareFlexView()
        } else {
            this.listener?.getItems { it ->
                Log.d(TAG, "listener items: $it")
                items = ArrayList(it)
                // The callback can arrive after this view was destroyed or replaced. Rendering
                // only when the current view is still the one that made the request avoids
                // touching a stale or missing view, while the items are still stored for the next
                // view.
                if (this.view === view) prepareFlexView()
            }
        }
    }

    override fun onDetach() {
        // Without a parent fragment the listener is cleared, so the next attach looks it up from
        // the new context; inside a parent fragment it is kept.
        if (this.parentFragment == null) {
            this.listener = null
        }
        super.onDetach()
    }

    private fun prepareFlexView() {
        requireView().findViewById<ProgressBar>(R.id.progress)?.visibility = View.INVISIBLE
        if (this.items != null) {
            if (this.items!!.isEmpty()) {
                requireView().findViewById<TextView>(R.id.empty_text)?.visibility = View.VISIBLE
                requireView().findViewById<FlexboxLayout>(R.id.grid_view)?.visibility = View.GONE
            } else {
                for (i_tag in this.items!!) {
                    inflateTagView(requireView().findViewById<FlexboxLayout>(R.id.grid_view), i_tag)
                }
                requireView().findViewById<FlexboxLayout>(R.id.grid_view)?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The card is inflated with the grid as parent so it gets the grid's layout params, but it is
     * not attached; it is added explicitly, and a null grid leaves it detached.
     */
    private fun inflateTagView(rootView: ViewGroup?, text: String): View {
        val view = layoutInflater.inflate(R.layout.tag_cards_item, rootView, false)
        (view.findViewById<View>(R.id.tag_text) as TextView).text = text
        rootView?.addView(view)
        return view
    }
}
