/*
 * Shows the app-wide event list in a ListView, narrows it as the user types in the SearchView, and
 * hands a tapped Event to the host if it implements ExhibitionsListItemClickListener. onAttach
 * captures that listener. Each time the view is built, onViewCreated fills a fresh EventsAdapter
 * from AppDelegate's eventsList and wires the click and query callbacks. onQueryTextChange passes
 * the typed text to the adapter's Filter.
 */
package com.teldelor.demo.launch

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Filterable
import android.widget.ImageView
import com.teldelor.demo.R
import com.teldelor.demo.adapters.EventsAdapter
import com.teldelor.demo.models.Event
import com.teldelor.demo.tools.AppDelegate
import kotlinx.android.synthetic.main.fragment_event_selection.*

class EventSelectionFragment : Fragment(), SearchView.OnQueryTextListener {

    companion object {
        private const val TAG = "EventSelectionFragment"
    }


    // Null when the host does not implement the interface, in which case taps are ignored.
    private var clickListener: ExhibitionsListItemClickListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same fragment object survives configuration changes, so fields persist while the
        // view is rebuilt.
        retainInstance = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Nothing is saved; the fragment instance is retained.
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_event_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // AppDelegate's eventsList must already be set (LaunchPrepareFragment sets it after a
        // successful load), or the !! below throws.
        val adapter = EventsAdapter(activity)

        adapter.addAll(AppDelegate.instance.eventsList!!)

        eventsListView?.adapter = adapter
        eventsListView?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
                // The cast throws ClassCastException if the adapter holds anything other than
                // Event.
                clickListener?.exhibitionsListItemClicked(adapter.getItem(position) as Event)
            }
        }
        eventsSearchView?.setOnQueryTextListener(this)
        // Reaches into the SearchView's own icon and text views by the support library ids; each
        // ?. skips a view that is not found.
        eventsSearchView?.findViewById<ImageView>(R.id.search_button)?.drawable?.setColorFilter(0xFFFFFFFF.toInt(), PorterDuff.Mode.SRC_ATOP)
        eventsSearchView?.findViewById<ImageView>(R.id.search_close_btn)?.drawable?.setColorFilter(0xFFFFFFFF.toInt(), PorterDuff.Mode.SRC_ATOP)
        eventsSearchView?.findViewById<EditText>(R.id.search_src_text)?.setTextColor(0xFFFFFFFF.toInt())
        eventsSearchView?.findViewById<EditText>(R.id.search_src_text)?.setHintTextColor(0xFFCCCCCC.toInt())
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        clickListener = context as? ExhibitionsListItemClickListener
    }

    // Filter.filter works asynchronously and the adapter refreshes when it finishes; true is
    // returned in both branches.
    override fun onQueryTextChange(newText: String): Boolean {
        val am = eventsListView?.adapter
        if (am is Filterable) {
            val filter = am.filter
            filter?.filter(newText)
            return true
        }
        return true
    }

    // Returning false leaves submit to the SearchView's default handling.
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }
}
