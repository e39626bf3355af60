/*
 * Shows Visitor records in a list, loaded either as all visitors or only favorites, depending on
 * isFavorited. onCreate starts a database read on a background thread and also requests a
 * synchronization run. The read result is posted to the main thread, which creates the adapter if
 * there is none and replaces the displayed items. Clicks reach the host activity through a
 * VisitorsItemClickListener that is held only between onAttach and onDetach. onCreateView reveals
 * a configured top text when it is non-empty.
 */
package com.teldelor.demo.participant

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.fragments.myconnections.MyConnectionsFragment
import com.teldelor.demo.interfaces.FragmentDetachInterface
import com.teldelor.demo.interfaces.VisitorsItemClickListener
import com.teldelor.demo.models.Visitor
import com.teldelor.demo.synchronization.SynchronizationService
import com.teldelor.demo.tools.AppDelegate

class VisitorsFragment : MyConnectionsFragment<Visitor>(), FragmentDetachInterface {
    private var mVisitorClickListener: VisitorsItemClickListener? = null

    fun createAdapter(context: Context): CustomArrayAdapter<Visitor> {
        return VisitorsAdapterNew(context, ArrayList(), this)
    }

    override fun detailsForObject(any: Any, v: View?) {
        // Passes the image_view id only when the adapter is a VisitorsAdapterNew, otherwise -1; v
        // is asserted non-null, so a null view throws.
        mVisitorClickListener?.visitorItemClicked(any as Visitor, v!!, if(listAdapter is VisitorsAdapterNew) com.teldelor.successk.app1.R.id.image_view else -1)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The safe cast leaves the listener null when the host does not implement the interface,
        // and clicks are then silently dropped.
        mVisitorClickListener = context as? VisitorsItemClickListener
    }

    override fun onDetach() {
        mVisitorClickListener = null
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        // A retained instance keeps this fragment across configuration changes, so the load and
        // sync below run once per instance rather than on every rotation.
        retainInstance = true
        updateList()
        SynchronizationService.runSynchronizeNow(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        val config = AppDelegate.instance.config
        val topText = config!!.visitorTopText
        // The config is asserted non-null; with empty text, top_text keeps whatever visibility its
        // layout gives it.
        if(!TextUtils.isEmpty(topText)) {
            val textView = v!!.findViewById<View>(R.id.top_text) as TextView
            textView.text = topText
            textView.visibility = View.VISIBLE
        }
        return v
    }

    override fun updateList() {
        // The handler is bound to the main looper so the list and adapter are only touched on the
        // UI thread.
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            val items: ArrayList<Visitor>? = if(isFavorited) {
                AppDelegate.instance.dbHelper?.obtainFavoriteVisitorsFromDb()
            }
            else {
                AppDelegate.instance.dbHelper?.obtainVisitorsFromDb()
            }
            // If there is no dbHelper or the query returns null, nothing is posted and the current
            // list stays.
            items ?: return@Thread
            mainHandler.post {
                itemsList = ArrayList()
                itemsList?.addAll(items)
                val context: Context? = activity
                // The adapter is created once and only while an activity is attached; items are
                // still passed on even if no adapter could be made.
                if (context != null && listAdapter == null) {
                    listAdapter = createAdapter(context)
                }
                updateAllItems(itemsList!!)
            }

        }.start()
    }

    override fun cancelQueryTask() {
        queryTask?.let {
            // A task that is already cancelled or finished is left alone and stays referenced.
            if(it.isCancelled || it.status == AsyncTask.Status.FINISHED) {
                return
            }
            it.cancel(true)
            queryTask = null
        }
    }

    companion object {
        private val TAG = "VisitorsFragment"
    }
}
