/*
 * Shows a searchable, pull-to-refresh list of speakers read from the app database, choosing among
 * favourite speakers, speakers in the selected tracks, speakers of one event, or all speakers.
 * Loads run on a background thread and post back to the main looper, where a generation counter
 * discards any result that a newer load has superseded. Two broadcast receivers keep the list
 * current: one reloads after a database update, and one patches or removes a single speaker when
 * its favourite state changes. The tracks button and its label reflect the selection passed back
 * through setSelectedCategories, which triggers a fresh load.
 */
package com.teldelor.demo.session

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.ListFragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.SearchView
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
import com.teldelor.demo.interfaces.EventsTracksButtonClickListener
import com.teldelor.demo.interfaces.SpeakersItemClickListener
import com.teldelor.demo.models.Speaker
import com.teldelor.demo.session.adapters.SpeakersAdapter
import com.teldelor.demo.synchronization.SynchronizationService
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.NotificationCenter
import com.teldelor.demo.ui.extensions.setTintColor
import com.teldelor.demo.ui.views.EPButton
import com.teldelor.demo.ui.widget.ListFragmentSwipeRefreshLayout

public class SpeakersFragment : ListFragment(), SwipeRefreshLayout.OnRefreshListener, SelectedTracksInterface {

    /**
     * Registered in onAttach and unregistered in onDetach; it ends the refresh spinner started by
     * onRefresh and reloads the list from the database.
     */
    private val mDBUpdatedReceiver = object : BroadcastReceiver() {

        public override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "mDBUpdatedReceiver: receive notification from: $context, intent: $intent")
            view?.findViewById<ListFragmentSwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = false
            updateList()
        }
    }

    private var mediator: SpeakersItemClickListener? = null
    private var searchView: SearchView? = null
    private var searchMenuItem: MenuItem? = null
    private var drawerController: DrawerControllerEnableMenuInterface? = null
    internal var isFavorited = false
    internal var eventId: Long? = null
    internal var itemsList: ArrayList<Speaker>? = null
    /**
     * Registered in onCreate and unregistered in onDestroy, so with retainInstance it stays active
     * across activity re-creation. In favourites mode an unfavourited speaker must leave the list,
     * so it is removed from both itemsList and the adapter; otherwise only the flag is copied onto
     * the matching row.
     */
    private val favoriteStatusUpdateReceiver = object: BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            val speaker = NotificationCenter.retrieveFavoritableModel<Speaker>(intent)
            if (speaker != null){
                val adapter = this@SpeakersFragment.listAdapter as? CustomArrayAdapter<Speaker>
                if (adapter != null){
                    if (isFavorited){
                        itemsList?.remove(speaker)
                        adapter.remove(speaker)
                    }
                    else{
                        val pos = adapter.getPosition(speaker)
                        // A negative position means the speaker is not in the current list, so
                        // nothing changes.
                        if (pos >= 0){
                            val item = adapter.getItem(pos)
                            item?.isFavorite = speaker.isFavorite
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    internal val selectedTracksList = ArrayList<Long>()
    /**
     * Incremented on each updateList call; only the result of the newest load is applied.
     */
    private var loadGeneration = 0

    // UI Handlers
    private var categoryClickListener: EventsTracksButtonClickListener? = null

    public override fun onAttach(context: Context?) {
        super.onAttach(context)
        NotificationCenter.registerReceiver(mDBUpdatedReceiver, "db_updated")
        setHasOptionsMenu(true)

        this.mediator = context as? SpeakersItemClickListener
        this.drawerController = context as? DrawerControllerEnableMenuInterface
        this.categoryClickListener = context as? EventsTracksButtonClickListener
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true

        // The event id from the activity intent wins; the fragment argument is consulted only when
        // that yields 0.
        this.eventId = activity?.intent?.getLongExtra("com.teldelor.EventProfileActivity.event.id", 0) ?: 0
        arguments?.let { bundle ->
            if (eventId == null || eventId == 0L) {
                eventId = bundle.getLong(ARG_SESSION_ID, 0)
            }
            isFavorited = bundle.getBoolean("favorite argument", false)
        }
        // The view does not exist yet, so a result arriving now is stored in itemsList and shown
        // later by the updateAllItems call in onViewCreated.
        updateList()
        NotificationCenter.registerFavoriteReceiver(favoriteStatusUpdateReceiver, Speaker::class.java)
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Wrap the default list view in the swipe-refresh layout
        val internalView = super.onCreateView(inflater, container, savedInstanceState)
        // The list view built by ListFragment is placed inside the swipe-refresh layout, and that
        // layout becomes the fragment's root view.
        val pullView = inflater.inflate(R.layout.fragment_speakers, container, false)

        pullView.findViewById<ListFragmentSwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {
            addView(internalView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setOnRefreshListener(this@SpeakersFragment)
        }
        return pullView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d(TAG, "onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<ListFragmentSwipeRefreshLayout>(R.id.swipe_refresh_layout)?.let { swipeRefreshLayout ->
            swipeRefreshLayout.listView = listView
        }
        // Shows items already loaded before the view existed.
        updateAllItems()
        updateTracksButton()

        // The tracks button is wired only when the parent fragment can receive the selection; it
        // passes the live selectedTracksList.
        val fragment = parentFragment as? SelectedTracksInterface
        fragment?.let { selectInterface ->
            this.view!!.findViewById<EPButton>(R.id.buttonCategoriesSpeakerList)?.setOnClickListener {
                categoryClickListener?.eventsTracksButtonClicked(selectedTracksList, selectInterface)
            }
        }
        // Filtering by track is not offered for a single event or the favourites list.
        if (eventId ?: 0 > 0 || isFavorited){
            this.view!!.findViewById<EPButton>(R.id.buttonCategoriesSpeakerList)?.visibility = View.GONE
        }
    }

    public override fun onDetach() {
        this.mediator = null
        this.drawerController = null
        this.categoryClickListener = null
        NotificationCenter.unregisterReceiver(mDBUpdatedReceiver)
        super.onDetach()
    }

    override fun onDestroy() {
        NotificationCenter.unregisterReceiver(favoriteStatusUpdateReceiver)
        Log.d(TAG, "onDestroy: $this")
        super.onDestroy()
    }

    public override fun onListItemClick(listView: ListView?, view: View?, position: Int, id: Long) {
        // Items are Speaker objects, so the cast follows from the adapter set in updateAllItems.
        val speaker = listAdapter.getItem(position) as Speaker
        mediator?.speakerItemClicked((speaker))
    }

    public override fun onDestroyOptionsMenu() {
        searchView?.clearFocus()
        super.onDestroyOptionsMenu()
    }

    public override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        Log.d(TAG, "onCreateOptionsMenu")
        super.onCreateOptionsMenu(menu, inflater)

        searchMenuItem = menu?.add(Menu.NONE, 1, Menu.NONE, "Search")
        searchMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        searchView = SearchView(context).apply {
            setTintColor(ColorManager.getPrimaryFontColor())
        }
        searchMenuItem?.actionView = searchView
    }

    public override fun onPrepareOptionsMenu(menu: Menu?) {
        Log.d(TAG, "onPrepareOptionsMenu")
        super.onPrepareOptionsMenu(menu)
        // The search item is shown only when a drawer controller is attached and it does not ask
        // to hide the menu.
        searchMenuItem?.isVisible = drawerController != null && !drawerController!!.hideOptionsMenu()
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(s: String): Boolean {
                (listView?.adapter as? SpeakersAdapter)?.filter?.filter(s)
                return false
            }
            override fun onQueryTextSubmit(s: String): Boolean {
                return false
            }
        })
    }

    /**
     * The spinner is switched off by mDBUpdatedReceiver once the sync reports a database update.
     */
    override fun onRefresh() {
        view!!.findViewById<ListFragmentSwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = true
        SynchronizationService.runSynchronizeNow(context)
    }

    /**
     * Dropping the adapter and items makes updateAllItems build a fresh adapter for the new
     * result.
     */
    override fun setSelectedCategories(selectedTracks: Set<Long>) {
        selectedTracksList.clear()
        selectedTracksList.addAll(selectedTracks)
        listAdapter = null
        itemsList = null
        updateList()
    }

    private fun updateList() {
        Log.d(TAG, "updateList")
        val handler = Handler(Looper.getMainLooper())
        // The thread works on a snapshot, so later edits to selectedTracksList on the main thread
        // cannot affect this query.
        val tracks = ArrayList(selectedTracksList)
        val generation = ++loadGeneration
        Thread {
            // The first matching case wins: favourites, then tracks, then event. For example, not
            // favourited, no tracks and eventId 42 loads event 42's speakers; with eventId 0 every
            // speaker is loaded.
            val result = when {
                isFavorited -> AppDelegate.getInstance().dbHelper!!.obtainFavoriteSpeakersFromDb()
                tracks.size > 0 -> AppDelegate.getInstance().dbHelper!!.getSpeakersByCategories(tracks)
                eventId == null || eventId != 0L -> AppDelegate.getInstance().dbHelper!!.obtainSpeakersByEventId(eventId ?: 0)
                else -> AppDelegate.getInstance().dbHelper!!.allSpeaker
            }
            handler.post {
                // For example, two quick calls get generations 1 and 2; if result 1 arrives after
                // call 2 has started, loadGeneration is 2 and result 1 is dropped.
                if (generation == loadGeneration) {
                    itemsList = result
                    updateAllItems()
                }
            }
        }.start()
    }

    fun updateAllItems() {
        Log.d(TAG, "updateAllItems")
        // Returns early before data or view are ready; onViewCreated and the load callback both
        // call it again, so whichever runs last fills the list.
        if (itemsList == null || !isVisible) {
            return
        }
        listView ?: return

        var adapter = listAdapter as? SpeakersAdapter
        if (adapter == null) {
            adapter = SpeakersAdapter(listView!!.context)
            listAdapter = adapter
        }

        // Notification is paused for the clear and restored before addAll, so the list is redrawn
        // once with the new rows instead of showing empty first.
        adapter.setNotifyOnChange(false)
        adapter.clear()
        adapter.setNotifyOnChange(true)
        adapter.addAll(itemsList!!)
        updateTracksButton()
        // The empty-list text is attached only when the load returned no speakers.
        if (itemsList!!.isEmpty()) {
            listView?.emptyView = view!!.findViewById<TextView>(R.id.emptyListText)
        }
    }

    private fun updateTracksButton() {
        if (eventId ?: 0 > 0){
            view!!.findViewById<EPButton>(R.id.buttonCategoriesSpeakerList)?.visibility = View.GONE
        }
        // No selection shows the plain tracks label, and one track has its own string. For three
        // tracks the label is filtered_tracks + " 3 " + track_filtered.
        if (selectedTracksList.size == 0) {
            view!!.findViewById<EPButton>(R.id.buttonCategoriesSpeakerList)?.setText(R.string.tracks)
        } else {
            val str: String
            if (selectedTracksList.size == 1)
                str = resources.getString(R.string.one_track_filtered)
            else
                str = resources.getString(R.string.filtered_tracks) + " " + selectedTracksList.size + " " + resources.getString(R.string.track_filtered)
            view!!.findViewById<EPButton>(R.id.buttonCategoriesSpeakerList)?.text = str
        }
    }

    companion object {
        private const val TAG = "SpeakersFragment"

        private const val ARG_SESSION_ID = "argument session id"

        /**
         * Builds the arguments whose ARG_SESSION_ID onCreate reads when the activity intent gives
         * no event id.
         */
        fun puSessionId(eventId: Long): Bundle {
            val args = Bundle()
            args.putLong(ARG_SESSION_ID, eventId)
            return args
        }
    }
}
