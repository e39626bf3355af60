/*
 * Provides a base list screen that puts the ListFragment's own content inside a pull-to-refresh
 * layout. A pull starts a synchronization run, and a "db_updated" notification, received while the
 * fragment is attached, turns the spinner off. Subclasses supply updateList, which fills the
 * adapter, and detailsForObject, which handles a tapped row. The scroll position is saved as the
 * first visible index plus a pixel offset, held in pendingSelection after re-creation and applied
 * by setListAdapter. When the config enables sponsors, a background thread loads them and the main
 * thread then adds or removes an auto-scrolling pager as the list header.
 */
package com.teldelor.demo.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.ListFragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.adapters.base.CachableImagePagerAdapter
import com.teldelor.demo.models.Sponsor
import com.teldelor.demo.synchronization.SynchronizationService
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.NotificationCenter
import com.teldelor.demo.ui.widget.AutoScrollViewPager
import com.teldelor.demo.ui.widget.ListFragmentSwipeRefreshLayout

import java.lang.ref.WeakReference

abstract class BaseItemsFragment : ListFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Made in onCreateView and set as the list's empty view in onActivityCreated; cleared in both
     * onDestroyView and onDetach.
     */
    private var emptyView: TextView? = null
    protected var swipeRefreshLayout: ListFragmentSwipeRefreshLayout? = null
    /**
     * Read from the arguments under TAG_ENABLE_SCROLL, defaulting to true when there are no
     * arguments or the key is absent.
     */
    private var enableScroll = true
    /**
     * Holds a saved (row position, top offset in px) pair until an adapter exists to apply it to;
     * null when nothing is waiting.
     */
    private var pendingSelection: Pair<Int, Int>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes, so the fields survive while the views
        // are rebuilt.
        retainInstance = true
    }

    override fun onAttach(context: Context?) {
        Log.d(TAG, "onAttach")
        super.onAttach(context)
        // Paired with the unregister in onDetach, so the receiver only clears the spinner while
        // the fragment is attached.
        NotificationCenter.registerReceiver(mDBUpdatedReceiver, "db_updated")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The default ListFragment content is wrapped by the swipe layout, filling it, and the
        // inflated outer layout is returned in its place.
        val content = super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_items_refreshing, container, false)
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        swipeRefreshLayout?.addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        swipeRefreshLayout?.setOnRefreshListener(this)

        emptyView = TextView(activity)
        emptyView?.setText(R.string.widget_empty)

        arguments?.let { bundle ->
            enableScroll = bundle.getBoolean(TAG_ENABLE_SCROLL, true)
        }

        setHasOptionsMenu(true)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDetach() {
        Log.d(TAG, "onDetach")
        NotificationCenter.unregisterReceiver(mDBUpdatedReceiver)
        swipeRefreshLayout = null
        emptyView = null
        super.onDetach()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // These keys must match the ones written in onSaveInstanceState.
        savedInstanceState?.let {
            Log.d(TAG, "trying to restore listview state..")
            val index = savedInstanceState.getInt("index list", 0)
            val top = savedInstanceState.getInt("top list", 0)
            // The adapter comes later, from updateList's query; setListAdapter applies this.
            pendingSelection = Pair(index, top)
        }

        // The swipe layout keeps a reference to the list, which onDestroyView clears again.
        swipeRefreshLayout?.listView = listView
        swipeRefreshLayout?.listView?.setEmptyView(emptyView)
        swipeRefreshLayout?.listView?.setContentDescription("base_item_list")

        // With no config loaded, no sponsor header is set up.
        AppDelegate.getInstance().config?.let {
            if (it.isEnableSponsorsShow) {
                configureHeaderViewPager()
            }
        }

        updateList()
    }

    /**
     * Restores the pending scroll position once. It stays pending if the adapter is null or the
     * view is not yet created. For example, a saved (12, -40) shows row 12 with its top 40 px
     * above the list's top edge.
     */
    override fun setListAdapter(adapter: ListAdapter?) {
        super.setListAdapter(adapter)
        val selection = pendingSelection ?: return
        if (adapter == null || view == null) return
        pendingSelection = null
        listView.setSelectionFromTop(selection.first, selection.second)
    }

    override fun onDestroyView() {
        // Goes through the override above, which does nothing extra for a null adapter.
        listAdapter = null
        emptyView = null
        swipeRefreshLayout?.listView = null
        swipeRefreshLayout = null
        super.onDestroyView()
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        listAdapter?.let {
            // Click positions count header rows, so the header count is subtracted to get the
            // adapter index; with the sponsor header present, position 1 maps to item 0.
            val item = it.getItem(position - getListView().headerViewsCount)
            if (item != null) {
                detailsForObject(item, v)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val listView = listView
        // An empty view with no parent is replaced by a hidden TextView placed beside the list,
        // which the ListView then shows or hides.
        if (listView.emptyView?.parent == null) {
            listView.emptyView = noItems(resources.getString(R.string.widget_empty))
        }
    }

    // details
    protected abstract fun detailsForObject(any: Any, v: View?)

    protected abstract fun updateList()

    override fun onRefresh() {
        Log.d(TAG, "Refreshing: start +++++++++++++++++++++")
        refreshListItems()
    }

    // Refreshing
    private fun refreshListItems() {
        swipeRefreshLayout?.isRefreshing = true
        // The spinner stays on until the "db_updated" broadcast reaches mDBUpdatedReceiver.
        SynchronizationService.runSynchronizeNow(context)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.run {
            // The offset is the first child's top minus the top padding; a child at top 8 with
            // padding 20 gives -12. It stays 0 when no child is laid out.
            putInt("index list", listView.firstVisiblePosition)
            var y = 0
            listView.getChildAt(0)?.let { y = it.top - listView.paddingTop }
            putInt("top list", y)
        }

        super.onSaveInstanceState(outState)
    }

    // Loads sponsors off the main thread and shows them as an auto-scrolling list header
    private fun configureHeaderViewPager() {
        // The weak reference keeps the worker thread from holding the fragment alive, and the
        // handler moves view work onto the main thread.
        val weakSelf = WeakReference<BaseItemsFragment>(this@BaseItemsFragment)
        val handler = Handler(Looper.getMainLooper())
        Thread(Runnable {
            // If dbHelper or its sponsor list is null, nothing is posted and the header is left
            // unchanged.
            val sponsors = AppDelegate.getInstance().dbHelper?.sponsors
            sponsors?.let {
                handler.post {
                    weakSelf.get()?.let { fragmentWeak ->
                        if (fragmentWeak.isAdded) {
                            // With no sponsors, any existing header is found by its tag and
                            // removed.
                            if (sponsors.isEmpty()) {

                                val count = swipeRefreshLayout?.listView?.headerViewsCount ?: 0

                                if (count > 0) {
                                    swipeRefreshLayout?.listView?.findViewWithTag<View>(TAG_HEADER)?.let { view ->
                                        view.visibility = View.GONE
                                        swipeRefreshLayout?.listView?.removeHeaderView(view)
                                    }
                                }
                            } else {
                                val pager = AutoScrollViewPager(context)
                                pager.interval = 3500
                                pager.setAutoScrollDurationFactor(10.0)
                                pager.setSwipeScrollDurationFactor(10.0)
                                // Height comes from the advert_height dimension; AbsListView
                                // params are needed because the pager becomes a list header.
                                pager.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.advert_height))
                                pager.visibility = View.VISIBLE
                                pager.adapter = CachableImagePagerAdapter(ArrayList<Sponsor>(sponsors), true
                                ) { sponsor -> AppDelegate.onSponsorPageItemClicked(pager.context, sponsor) }
                                pager.startAutoScroll()
                                pager.tag = TAG_HEADER

                                // Adds the pager only when the list has no header yet, so repeated
                                // calls do not stack pagers.
                                if (swipeRefreshLayout?.listView?.headerViewsCount == 0) {
                                    swipeRefreshLayout?.listView?.addHeaderView(pager)
                                }
                            }
                        }
                    }
                }
            }
        }
        ).start()
    }

    /**
     * Only stops the refresh animation; reloading the list is left to subclasses.
     */
    open var mDBUpdatedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "mDBUpdatedReceiver: receive notification from: $context, intent: $intent")
            swipeRefreshLayout?.isRefreshing = false
        }
    }

    /**
     * Builds a centred grey label that starts hidden and is attached to the list's parent, so the
     * ListView can toggle it as its empty view.
     */
    private fun noItems(text: String): TextView {
        val noItems = TextView(activity).apply {
            setLayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
            setTextColor(ContextCompat.getColor(AppDelegate.getInstance().context, R.color.dark_gray))
            setText(text)
            textSize = 12F
            visibility = View.GONE
            gravity = Gravity.CENTER
        }

        (listView.parent as ViewGroup).addView(noItems)

        return noItems
    }


    companion object {
        private const val TAG = "BaseItemsFragment"
        /**
         * Argument key read in onCreateView to set enableScroll.
         */
        protected const val TAG_ENABLE_SCROLL = "enable scroll"
        private const val TAG_HEADER = "BaseItemsFragment.header"
    }
}
