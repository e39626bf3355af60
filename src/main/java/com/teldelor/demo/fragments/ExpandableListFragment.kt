/*
 * Shows a list of favouritable items in an expanded NonScrollListView and keeps it in step with
 * broadcasts. setItems stores a copy of the items and calls updateList. updateList reports the
 * count to the host, installs the subclass's adapter once and refills it. Receivers are registered
 * on attach and removed on detach: database broadcasts rerun updateList, and favourite broadcasts
 * update the matching row's flag in place. Row clicks go to detailsForObject, and favourite
 * changes reported to this fragment are rebroadcast.
 */
package com.teldelor.demo.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import com.teldelor.demo.R
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.interfaces.OnChangeFavoriteListener
import com.teldelor.demo.models.FavouritableModel
import com.teldelor.demo.tools.NotificationCenter
import com.teldelor.demo.ui.widget.NonScrollListView

abstract class ExpandableListFragment<T : FavouritableModel> : Fragment(), OnChangeFavoriteListener {

    /**
     * Implemented by the host context to learn how many records the list holds. It is picked up
     * only in onAttach.
     */
    interface OnUpdateFragmentInfoListener {
        fun listItemsUpdated(fragment: Fragment, recordsCount: Int)
    }

    /**
     * Null until setItems runs. While it is null, updateList calls getList instead of showing
     * anything.
     */
    private var items: ArrayList<T>? = null

    private var queryTask: AsyncTask<*, *, *>? = null

    /**
     * Keeps the receivers from being registered or unregistered twice.
     */
    private var mReceiversRegistered: Boolean = false

    private var listener: OnUpdateFragmentInfoListener? = null

    protected abstract fun detailsForObject(item: T, view: View?)

    /**
     * Subclasses return the adapter to install. With the default null the list never gets an
     * adapter, and updateAdaptersItems does nothing.
     */
    open fun getAdapter(context: Context?): CustomArrayAdapter<T>? {
        return null
    }

    fun getListAdapter(): CustomArrayAdapter<T>? {
        return view?.findViewById<NonScrollListView?>(R.id.list_view)?.adapter as? CustomArrayAdapter<T>
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, and so items, across configuration changes. onAttach and onDetach
        // still run each time, so the receivers are registered again.
        retainInstance = true
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is OnUpdateFragmentInfoListener) {
            this.listener = context
        }
        regReceiver()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        unregReceiver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_expandable_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<NonScrollListView>(R.id.list_view).isExpanded = true
        view.findViewById<NonScrollListView>(R.id.list_view).setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
                // The list lives in the fragment's view, not in the clicked row
                var favoriteModel : FavouritableModel? = this@ExpandableListFragment.view!!.findViewById<NonScrollListView>(R.id.list_view)?.adapter?.getItem(position) as? FavouritableModel
                // Rows whose item is not a FavouritableModel are ignored, and the cast to T is
                // unchecked.
                if (favoriteModel != null) {
                    detailsForObject(favoriteModel as T, view)
                }
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Fills each newly created view from the items kept on the retained instance.
        updateList()
    }

    /**
     * The base version only cancels a query task that is neither cancelled nor finished.
     * Subclasses can override it to fetch items.
     */
    protected open fun getList() {
        if (queryTask != null && !queryTask!!.isCancelled) {
            if (queryTask!!.status != AsyncTask.Status.FINISHED)
                queryTask!!.cancel(true)
        }
    }

    private val favoriteStatusUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val c = NotificationCenter.retrieveFavoritableModel<T>(intent) ?: return
            val listView = view?.findViewById<NonScrollListView>(R.id.list_view) ?: return
            val adapter = listView.adapter as? CustomArrayAdapter<FavouritableModel> ?: return
            // A negative position means the broadcast item is not in this list, so nothing
            // changes.
            val position = adapter.getPosition(c)
            if (position < 0)
                return
            val o = adapter.getItem(position) ?: return
            // Copies the flag onto the adapter's own instance, which can be a different object
            // from the one decoded from the intent, then redraws.
            o.setFavorite(c.isFavorite())
            adapter.notifyDataSetChanged()
        }
    }

    private fun regReceiver() {
        // Unregistering first clears the flag, so the receivers are registered on every attach but
        // never held twice.
        unregReceiver()
        if (!mReceiversRegistered) {
            registerReceiver()
            mReceiversRegistered = true
        }
    }

    protected open fun registerReceiver() {
        NotificationCenter.registerReceiver(mDBUpdatedReceiver, "visitors_updated")
        NotificationCenter.registerReceiver(mDBUpdatedReceiver, "users_data_updated")
        NotificationCenter.registerFavoriteReceiver(favoriteStatusUpdateReceiver, this as OnChangeFavoriteListener)
    }

    private fun unregReceiver() {
        if (mReceiversRegistered) {
            unregisterReceiver()
            mReceiversRegistered = false
        }
    }

    protected open fun unregisterReceiver() {
        NotificationCenter.unregisterReceiver(mDBUpdatedReceiver)
        NotificationCenter.unregisterReceiver(favoriteStatusUpdateReceiver)
    }

    private val mDBUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "mDBUpdatedReceiver: receive notification from: " + context + ", intent: " + intent)
            updateList()
        }
    }

    /**
     * Copies the collection, so later changes to the caller's collection don't show up. An empty
     * collection still makes items non-null, so the list shows empty instead of calling getList.
     */
    open fun setItems(list: Collection<T>) {
        if (items == null) {
            items = ArrayList()
        }
        items!!.clear()
        items!!.addAll(list)

        updateList()
    }

    protected fun updateList() {
        if (items == null) {
            getList()
            return
        }
        // The listener hears the count even when no view exists yet and the method returns below.
        if (listener != null) listener!!.listItemsUpdated(this@ExpandableListFragment, items!!.size)

        if (!isAdded || view == null || view!!.findViewById<NonScrollListView>(R.id.list_view) == null) {
            return
        }

        // The adapter is installed only once per view, and later calls reuse it.
        if (view != null && view!!.findViewById<NonScrollListView>(R.id.list_view)?.adapter == null) {
            view!!.findViewById<NonScrollListView>(R.id.list_view)?.adapter = getAdapter(context)
        }

        updateAdaptersItems(items!!)
    }

    open fun updateAdaptersItems(items: ArrayList<T>) {
        val adapter = getListAdapter() ?: return
        // Change notification is off during clear and on again before addAll, so the emptied state
        // is not pushed to the list on its own.
        adapter.setNotifyOnChange(false)
        adapter.clear()
        adapter.setNotifyOnChange(true)
        adapter.addAll(items)
    }

    /**
     * Turns a favourite change reported to this fragment into a NotificationCenter broadcast for
     * the registered favourite receivers.
     */
    override fun statusChanged(model: FavouritableModel, success: Boolean) {
        NotificationCenter.sendFavoriteChange(model)
    }

    companion object {
        private const val TAG = "ExpListFragment"
    }

}
