/*
 * Shows a list of sessions, either all of them, one speaker's, or those in chosen track ids, with
 * a horizontal strip of days above it that narrows the list to one day. updateList reads sessions
 * from the database on a background thread and posts them to the main thread. There updateAllItems
 * rebuilds the day strip, feeds the list adapter, and reapplies the search text and chosen day.
 * NotificationCenter broadcasts trigger a reload after a database update and patch favourite flags
 * in place. The options menu holds a search box and sort choices whose checked state and icon are
 * rebuilt from the adapter's sort orders each time the menu is prepared.
 */
package com.teldelor.demo.session

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.Snackbar
import android.support.v4.app.ListFragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.interfaces.DrawerControllerEnableMenuInterface
import com.teldelor.demo.interfaces.EventItemClickListener
import com.teldelor.demo.interfaces.EventsTracksButtonClickListener
import com.teldelor.demo.models.Session
import com.teldelor.demo.models.SortOrder
import com.teldelor.demo.models.Speaker
import com.teldelor.demo.session.adapters.SessionDaysAdapter
import com.teldelor.demo.session.adapters.SessionsAdapter
import com.teldelor.demo.synchronization.SynchronizationService
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.NotificationCenter
import com.teldelor.demo.ui.ItemOffsetDecoration
import com.teldelor.demo.ui.extensions.setTintColor
import com.teldelor.demo.ui.views.EPButton
import com.teldelor.demo.ui.widget.ListFragmentSwipeRefreshLayout
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import java.util.ArrayList
import java.util.TreeSet

/**
 * The host activity and parent fragment reach this fragment through the implemented callbacks:
 * track selection, paid-favourite warnings and day taps from the day strip.
 */
class SessionsListFragment : ListFragment(), SwipeRefreshLayout.OnRefreshListener, SelectedTracksInterface,
        SessionsAdapter.OnSelectPaidSessionFavorite, SessionDaysAdapter.OnDateSelected {

    /**
     * Read from the arguments in onCreate. When set and no tracks are chosen, only this speaker's
     * sessions are loaded, and the tracks button is hidden.
     */
    var speaker: Speaker? = null

    private var mediator: EventItemClickListener? = null
    private var categoryClickListener: EventsTracksButtonClickListener? = null
    private var drawerController: DrawerControllerEnableMenuInterface? = null

    /**
     * When true, a favourite broadcast removes the session from the list instead of just updating
     * its flag.
     */
    private var isFavorited = false
    /**
     * The last loaded sessions. It stays null until the first background load posts back, and
     * updateAllItems does nothing while it is null.
     */
    var itemsList: ArrayList<Session>? = null

    /**
     * A non-empty list takes precedence over the speaker when choosing which query updateList
     * runs.
     */
    val selectedTracksList = ArrayList<Long>()
    /**
     * Kept on the fragment so the filter survives menu recreation and data reloads.
     */
    var searchText: String? = null

    /**
     * Index into the sorted list of distinct days. It is clamped into range on every rebuild.
     */
    private var selectedDateIndex = 0

    /**
     * Bumped by each updateList call so that only the newest load is applied. If loads 1 and 2 are
     * in flight and load 1 finishes last, its post sees 1 != 2 and drops its result.
     */
    private var loadGeneration = 0

    /**
     * Stops the pull-to-refresh spinner started in onRefresh and reloads from the database.
     */
    private val mDBUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "mDBUpdatedReceiver: receive notification from: $context, intent: $intent")
            view?.findViewById<ListFragmentSwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
            updateList()
        }
    }

    /**
     * The receiver registered here is paired with the unregister in onDetach. The host is cast
     * with as?, so each listener is null if the activity does not implement it.
     */
    override fun onAttach(context: Context) {
        Log.d(TAG, "onAttach")
        super.onAttach(context)
        NotificationCenter.registerReceiver(mDBUpdatedReceiver, "db_updated")
        setHasOptionsMenu(true)
        mediator = context as? EventItemClickListener
        categoryClickListener = context as? EventsTracksButtonClickListener
        drawerController = context as? DrawerControllerEnableMenuInterface
    }

    /**
     * retainInstance keeps the loaded list, tracks and search text across configuration changes.
     * The first load starts here, before any view exists; the view?. lookups skip silently until
     * onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        retainInstance = true

        speaker = arguments?.getParcelable(ARG_SPEAKER)
        updateList()

        // Registered in onCreate and released in onDestroy, so favourite updates keep arriving
        // across detach and reattach.
        Log.d(TAG, "register ${NotificationCenter.registerFavoriteReceiver(favoriteStatusUpdateReceiver, Session::class.java)}")
    }

    private val favoriteStatusUpdateReceiver = object : BroadcastReceiver() {

        @Suppress("UNCHECKED_CAST")
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "favorite notification received")
            // Broadcasts whose model is not a Session are ignored.
            val session = NotificationCenter.retrieveFavoritableModel(intent) as? Session ?: return
            val listAdapter = this@SessionsListFragment.listAdapter as? CustomArrayAdapter<Session>
            if (listAdapter != null) {
                if (isFavorited) {
                    itemsList?.remove(session)
                    listAdapter.remove(session)
                    listAdapter.notifyDataSetChanged()
                } else {
                    // getPosition relies on Session equality. A result of -1 means the session is
                    // not in the current adapter, so nothing changes.
                    val position = listAdapter.getPosition(session)
                    if (position >= 0) {
                        listAdapter.getItem(position)?.isFavorite = session.isFavorite
                        listAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Wraps the ListFragment's default view inside the swipe layout from fragment_events, so the
     * list gets pull-to-refresh while ListFragment still manages the list and empty view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView")
        val view = super.onCreateView(inflater, container, savedInstanceState)

        val inflate = inflater.inflate(R.layout.fragment_events, container, false)
        val id = com.teldelor.successk.app1.R.id.swipeRefreshLayout
        val swipeRefreshLayout = inflate.findViewById<ListFragmentSwipeRefreshLayout>(id)
        swipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        swipeRefreshLayout.setOnRefreshListener(this)
        return inflate
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d(TAG, "onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        // Hands the list view to the swipe layout, which can only happen once the ListFragment's
        // list exists.
        view.findViewById<ListFragmentSwipeRefreshLayout>(R.id.swipeRefreshLayout)?.listView = listView
        updateTracksButton()
        val parent = parentFragment
        // The listener is attached only when the parent implements SelectedTracksInterface,
        // because the cast on the click would fail otherwise.
        if (parent is SelectedTracksInterface) {
            view.findViewById<EPButton>(R.id.buttonCategoriesEventListBtn)?.setOnClickListener {
                categoryClickListener?.eventsTracksButtonClicked(selectedTracksList, parentFragment as SelectedTracksInterface)
            }
        }

        // A one-span horizontal grid gives a single scrolling row of days.
        val layoutManager = GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false)
        view.findViewById<RecyclerView>(R.id.daysScrollEventList).layoutManager = layoutManager

        view.findViewById<RecyclerView>(R.id.daysScrollEventList).setHasFixedSize(true)

        var offset = resources.getDimensionPixelOffset(R.dimen.spacing)
        view.findViewById<RecyclerView>(R.id.daysScrollEventList).addItemDecoration(ItemOffsetDecoration(offset))

        // After a retained instance recreates its view, this fills it at once from the already
        // loaded itemsList.
        updateAllItems()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Log.d(TAG, "onActivityCreated")
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Clears the host listeners so the fragment holds no reference to a detached activity.
     */
    override fun onDetach() {
        Log.d(TAG, "onDetach")
        NotificationCenter.unregisterReceiver(mDBUpdatedReceiver)
        mediator = null
        categoryClickListener = null
        drawerController = null
        super.onDetach()
    }

    override fun onDestroy() {
        NotificationCenter.unregisterReceiver(favoriteStatusUpdateReceiver)
        Log.d(TAG, "onDestroy: $this")
        super.onDestroy()
    }

    /**
     * Stores the index so later reloads keep the same day position.
     */
    override fun didDateSelected(item: DateTime, position: Int) {
        selectedDateIndex = position
        selectDay(item)
    }

    /**
     * For example, with 3 tracks the label becomes the filtered_tracks text, then " 3 ", then the
     * track_filtered text. Zero tracks shows the plain tracks label.
     */
    private fun updateTracksButton() {
        if (speaker != null) {
            view?.findViewById<EPButton>(R.id.buttonCategoriesEventListBtn)?.visibility = View.GONE
        }
        when (selectedTracksList.size) {
            0 -> view?.findViewById<EPButton>(R.id.buttonCategoriesEventListBtn)?.setText(R.string.tracks)
            1 -> view?.findViewById<EPButton>(R.id.buttonCategoriesEventListBtn)?.text = resources.getString(R.string.one_track_filtered)
            else -> {
                view?.findViewById<EPButton>(R.id.buttonCategoriesEventListBtn)?.text = resources.getString(R.string.filtered_tracks) +
                        " " + "" + selectedTracksList.size + " " + resources.getString(R.string.track_filtered)
            }
        }
    }

    /**
     * Copies the tracks so the background thread does not read selectedTracksList while
     * setSelectedCategories changes it. The Handler bound to the main looper brings the result
     * back to the UI thread.
     */
    private fun updateList() {
        Log.d(TAG, "updateList")
        val handler = Handler(Looper.getMainLooper())
        val generation = ++loadGeneration
        val tracks = ArrayList(selectedTracksList)
        // Load the sessions off the main thread, then hand them back to it
        Thread(Runnable {
            // Chosen tracks win over the speaker. A missing dbHelper throws on the background
            // thread.
            val events: ArrayList<Session> = if (tracks.size > 0) {
                AppDelegate.getInstance().dbHelper?.getEventsByCategoriesId(tracks) ?:
                throw NullPointerException()
            } else {
                // A missing speaker and a speaker id of 0 both mean all sessions.
                val speakerId = speaker?.id ?: 0L
                if (speakerId == 0L) {
                    AppDelegate.getInstance().dbHelper?.allEvent ?: throw NullPointerException()
                } else {
                    AppDelegate.getInstance().dbHelper?.getAllEventBySpeakerId(speakerId) ?: throw NullPointerException()
                }
            }
            // The generation check drops results from loads that were overtaken by a newer
            // updateList call.
            handler.post {
                if (generation != loadGeneration) return@post
                this@SessionsListFragment.itemsList = events
                updateAllItems()
            }
        }).start()
    }

    /**
     * Rebuilds the day strip and list from itemsList. It returns early while there is no data or
     * no activity.
     */
    fun updateAllItems() {
        Log.d(TAG, "updateAllItems")
        val allEventsList = itemsList ?: return
        val activity = activity ?: return
        // A fresh day adapter is made on every call, so the selected position must be set again
        // below.
        val rctor = SessionDaysAdapter(this)
        view?.findViewById<RecyclerView>(R.id.daysScrollEventList)?.adapter = rctor

        var eventsAdapter = listAdapter as? SessionsAdapter
        if (eventsAdapter == null) {
            // The list adapter is created once and reused. With notifyOnChange off, changes show
            // only at the notifyDataSetChanged calls.
            eventsAdapter = SessionsAdapter(activity, this)
            eventsAdapter.setNotifyOnChange(false)
            listAdapter = eventsAdapter
        }
        eventsAdapter.allEvents = allEventsList
        // The search filter is run again because allEvents was just replaced.
        if (!TextUtils.isEmpty(searchText)) {
            eventsAdapter.filter?.filter(searchText)
        }
        if (allEventsList.isEmpty() && view != null) {
            listView?.emptyView = view?.findViewById<TextView>(R.id.emptyListText)
        }

        // The TreeSet removes duplicate days and keeps them in ascending order.
        val allDatesTime = TreeSet<DateTime>()

        for (item: Session in allEventsList) {
            // startTime is in seconds, so it is multiplied by 1000 for milliseconds. It is cut to
            // UTC midnight, so sessions at 09:00 and 14:00 UTC on one day collapse into a single
            // entry.
            val d = DateTime(1000 * item.startTime.toLong(), DateTimeZone.UTC)
            val date = d.withTimeAtStartOfDay()
            allDatesTime.add(date)
        }

        val datesTime = ArrayList<DateTime>()

        datesTime.addAll(allDatesTime)

        rctor.updateItems(datesTime)

        if (datesTime.size == 0) {
            view?.findViewById<RecyclerView>(R.id.daysScrollEventList)?.visibility = View.GONE
        } else {
            view?.findViewById<RecyclerView>(R.id.daysScrollEventList)?.visibility = View.VISIBLE

            // Clamps the stored day after the data changes. For example, if 5 days had index 4
            // selected and only 3 days remain, the index becomes 2.
            if (selectedDateIndex < 0) {
                selectedDateIndex = 0
            }
            if (selectedDateIndex >= datesTime.size) {
                selectedDateIndex = datesTime.size - 1
            }
            val selectedDate = datesTime[selectedDateIndex]
            selectDay(selectedDate)
            rctor.setSelectedPosition(selectedDateIndex)
        }

        updateTracksButton()

        eventsAdapter.notifyDataSetChanged()
    }

    /**
     * Forwards the row id to the host. Nothing happens if the host does not implement the
     * listener.
     */
    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        mediator?.eventItemClicked(id)
    }

    /**
     * Skips the refresh when the day is unchanged, which avoids a redundant redraw on each
     * rebuild.
     */
    private fun selectDay(date: DateTime) {
        val eventsAdapter = listAdapter as? SessionsAdapter ?: return
        if (date != eventsAdapter.selectedDay) {
            eventsAdapter.selectedDay = date
            eventsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Search is shown only when a drawer controller exists and does not ask to hide the menu. The
     * rest mirrors the adapter's sort state into the checked item and the toolbar icon.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        Log.d(TAG, "onPrepareOptionsMenu")
        super.onPrepareOptionsMenu(menu)
        menu?.findItem(R.id.searchMenuItem)?.isVisible = drawerController != null && !drawerController!!.hideOptionsMenu()

        val menuOrderNone = menu?.findItem(R.id.menu_order_none)
        val menuOrderAscLocation = menu?.findItem(R.id.menu_order_location_asc)
        val menuOrderDescLocation = menu?.findItem(R.id.menu_order_location_desc)
        val menuOrderAscTime = menu?.findItem(R.id.menu_order_time_asc)
        val menuOrderDescTime = menu?.findItem(R.id.menu_order_time_desc)
        val menuOrderIcon = menu?.findItem(R.id.menu_order)
        val eventsAdapter = listAdapter as? SessionsAdapter
        if (eventsAdapter != null) {
            val orderByLocation = eventsAdapter.locationOrder
            when (orderByLocation) {
                SortOrder.None -> {}
                SortOrder.Ascend -> {
                    menuOrderAscLocation?.isChecked = true
                    // mutate() gives this drawable its own state, so the colour filter does not
                    // tint other users of the same resource.
                    menuOrderIcon?.icon = ContextCompat.getDrawable(context
                    ?: throw NullPointerException(), R.drawable.ic_order_location_asc)
                            .apply {
                                if (this != null) {
                                    mutate().setColorFilter(ColorManager.getPrimaryFontColor(), PorterDuff.Mode.SRC_IN)
                                }
                            }
                }
                SortOrder.Descend -> {
                    menuOrderDescLocation?.isChecked = true
                    menuOrderIcon?.icon = ContextCompat.getDrawable(context
                    ?: throw NullPointerException(), R.drawable.ic_order_location_desc)
                            .apply {
                                if (this != null) {
                                    mutate().setColorFilter(ColorManager.getPrimaryFontColor(), PorterDuff.Mode.SRC_IN)
                                }
                            }
                }
            }
            // Choices made in onOptionsItemSelected reset the other order to None, so after them
            // only one of the two blocks sets the icon.
            val orderByTime = eventsAdapter.timeOrder
            when (orderByTime) {
                SortOrder.None -> {}
                SortOrder.Ascend -> {
                    menuOrderAscTime?.isChecked = true
                    menuOrderIcon?.icon = ContextCompat.getDrawable(context
                    ?: throw NullPointerException(), R.drawable.ic_order_time_asc)
                            .apply {
                                if (this != null) {
                                    mutate().setColorFilter(ColorManager.getPrimaryFontColor(), PorterDuff.Mode.SRC_IN)
                                }
                            }
                }
                SortOrder.Descend -> {
                    menuOrderDescTime?.isChecked = true
                    menuOrderIcon?.icon = ContextCompat.getDrawable(context
                    ?: throw NullPointerException(), R.drawable.ic_order_time_desc)
                            .apply {
                                if (this != null) {
                                    mutate().setColorFilter(ColorManager.getPrimaryFontColor(), PorterDuff.Mode.SRC_IN)
                                }
                            }
                }
            }
            // With no ordering, the generic order icon and the "none" item are shown.
            if (orderByLocation == SortOrder.None && orderByTime == SortOrder.None) {
                menuOrderNone?.isChecked = true
                menuOrderIcon?.icon = ContextCompat.getDrawable(context
                ?: throw NullPointerException(), R.drawable.order_asc)
                        .apply {
                            if (this != null) {
                                mutate().setColorFilter(ColorManager.getPrimaryFontColor(), PorterDuff.Mode.SRC_IN)
                            }
                        }
            }
        }
    }

    override fun onDestroyOptionsMenu() {
        Log.d("itemsFragment", "destroy")
        super.onDestroyOptionsMenu()
    }

    /**
     * Builds the search view in code so it can be tinted with the primary font colour.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        Log.d(TAG, "onCreateOptionsMenu")
        inflater?.inflate(R.menu.events_list, menu)
        menu?.findItem(R.id.searchMenuItem)?.let {
            val searchView = SearchView(context)
            searchView.setTintColor(ColorManager.getPrimaryFontColor())
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                // Stores the text and filters live. Returning false leaves default SearchView
                // handling in place.
                override fun onQueryTextChange(newText: String): Boolean {
                    searchText = newText
                    val eventsAdapter = listAdapter as? SessionsAdapter
                    if (eventsAdapter != null) {
                        eventsAdapter.filter?.filter(newText)
                    }
                    return false
                }
            })

            searchView.setOnCloseListener(object : SearchView.OnCloseListener {
                override fun onClose(): Boolean {
                    searchText = null
                    searchView.clearFocus()
                    return false
                }
            })

            it.actionView = searchView

            // When the menu is rebuilt, for example by invalidateOptionsMenu after a sort change,
            // this restores the expanded search with its old text. It drops focus so the field is
            // not focused.
            if (!TextUtils.isEmpty(searchText)) {
                it.expandActionView()
                searchView.isIconified = false
                searchView.setQuery(searchText, false)
                searchView.clearFocus()
            }
        }
    }

    /**
     * Every sort choice clears the other sort dimension. Unknown ids go to super.
     * invalidateOptionsMenu then reruns onPrepareOptionsMenu so the icon and checked item follow
     * the new order.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val eventsAdapter = listAdapter as? SessionsAdapter
        if (eventsAdapter != null) {
            when (item.itemId) {
                R.id.menu_order_location_asc -> {
                    item.isChecked = true
                    eventsAdapter.locationOrder = SortOrder.Ascend
                    eventsAdapter.timeOrder = SortOrder.None
                }
                R.id.menu_order_location_desc -> {
                    item.isChecked = true
                    eventsAdapter.locationOrder = SortOrder.Descend
                    eventsAdapter.timeOrder = SortOrder.None
                }

                R.id.menu_order_none -> {
                    item.isChecked = true
                    eventsAdapter.timeOrder = SortOrder.None
                    eventsAdapter.locationOrder = SortOrder.None
                }

                R.id.menu_order_time_asc -> {
                    item.isChecked = true
                    eventsAdapter.timeOrder = SortOrder.Ascend
                    eventsAdapter.locationOrder = SortOrder.None
                }

                R.id.menu_order_time_desc -> {
                    item.isChecked = true
                    eventsAdapter.timeOrder = SortOrder.Descend
                    eventsAdapter.locationOrder = SortOrder.None
                }
                else -> {
                    return super.onOptionsItemSelected(item)
                }
            }
            // updateOrders applies the new orders in the adapter before the list is redrawn.
            eventsAdapter.updateOrders()
            eventsAdapter.notifyDataSetChanged()
        }
        activity?.invalidateOptionsMenu()
        return true
    }

    /**
     * Replaces the track filter and reloads. The button label updates when the load reaches
     * updateAllItems.
     */
    override fun setSelectedCategories(selectedTracks: Set<Long>) {
        selectedTracksList.clear()
        selectedTracksList.addAll(selectedTracks)
        updateList()
    }

    /**
     * The spinner stays on until mDBUpdatedReceiver gets the db_updated broadcast.
     */
    override fun onRefresh() {
        view?.findViewById<ListFragmentSwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = true
        SynchronizationService.runSynchronizeNow(context)
    }

    /**
     * Warns only for sessions with a positive price. It needs the view to exist, because of the
     * !!.
     */
    override fun didSelectPaidSessionFavorite(event: Session) {
        if (event.price > 0) {
            Snackbar.make(view!!.findViewById<ListFragmentSwipeRefreshLayout>(R.id.swipeRefreshLayout), R.string.event_price_alert,
                    Snackbar.LENGTH_LONG).apply { view.setBackgroundColor(Color.RED); show() }
        }
    }

    companion object {

        private const val TAG = "SessionsListFragment"

        private const val ARG_SPEAKER = "argument speaker"

        /**
         * Builds the arguments bundle that onCreate reads back under ARG_SPEAKER. A null speaker
         * gives the all-sessions list.
         */
        fun putSpeaker(speaker: Speaker?): Bundle =
                Bundle().apply { putParcelable(ARG_SPEAKER, speaker) }
    }
}
