/*
 * Shows a conference schedule as day-by-day lists of sessions, meetings or the user's favorites,
 * with a date pager on top and a toggle between a paged view and a flat list. updateDataSource
 * reads events, meetings and categories from the database on a worker thread and groups them by
 * UTC day with prepareSessions. It then posts the three day maps, the sorted dates and the
 * selected day back to the main thread. updateAdapters creates the adapters once all three maps
 * are loaded, pushes new dates to the date pager when needUpdateDates is set, and feeds the
 * selected day's set for the current page type to both views. A database broadcast or a result
 * from the meeting screen repeats the whole load.
 */
package com.teldelor.demo.session.schedule

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.teldelor.demo.R
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.analytic.AnalyticService.Companion.sendAnalytics
import com.teldelor.demo.dialogs.AppointmentsDialog
import com.teldelor.demo.dialogs.EventDialog
import com.teldelor.demo.exhibitor.ExhibitorProfileActivity
import com.teldelor.demo.meeting.MeetingProfileActivity
import com.teldelor.demo.models.BaseEventModel
import com.teldelor.demo.models.Meeting
import com.teldelor.demo.models.Person
import com.teldelor.demo.models.PersonState
import com.teldelor.demo.models.Session
import com.teldelor.demo.models.SessionTrack
import com.teldelor.demo.participant.VisitorProfileActivity
import com.teldelor.demo.session.SpeakerProfileActivity
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager.Companion.getPrimaryFontColor
import com.teldelor.demo.tools.ColorManager.Companion.getPrimaryTintColor
import com.teldelor.demo.tools.ColorManager.Companion.getSecondaryFontColor
import com.teldelor.demo.tools.ColorManager.Companion.getSecondaryTintColor
import com.teldelor.demo.tools.NotificationCenter

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import com.teldelor.demo.ui.extensions.requireView

class ScheduleFragment: Fragment(), AppointmentsDialog.OnShowCorrespondentInfoListener, SchedulePagerAdapter.EventActionListener {

    /**
     * Chooses which day map updateAdapters shows: sessionsMap, meetingsMap or favoritesMap.
     */
    enum class PageType {
        Sessions,
        Meetings,
        MySchedule
    }

    /**
     * days holds only entries whose track was found, keyed by UTC midnight. favs holds every
     * favorite entry, whether or not a track matched.
     */
    data class ReturnSessions(val days: HashMap<DateTime, HashSet<BaseEventModel>>, val favs: HashMap<DateTime, HashSet<BaseEventModel>>)
    /**
     * The three maps stay null until the first background load posts its result; while any is null
     * the progress bar shows and no adapters are created.
     */
    var sessionsMap: HashMap<DateTime, HashSet<BaseEventModel>>? = null
    var meetingsMap: HashMap<DateTime, HashSet<BaseEventModel>>? = null
    var favoritesMap: HashMap<DateTime, HashSet<BaseEventModel>>? = null

    private var pageType: PageType = PageType.Sessions
    /**
     * Every page change redraws both views at once; the click listeners call this only when the
     * type actually changes.
     */
    private fun setPageType(value: PageType) {
        pageType = value
        updateAdapters()
    }

    /**
     * Should be one of dates for the arrows and the pager to agree; it is null only when dates is
     * empty.
     */
    var selectedDay: DateTime? = null
    var sessionTracks: ArrayList<SessionTrack> = arrayListOf()
    /**
     * Set when the date list changed or a fresh view was built; updateAdapters pushes dates to the
     * date pager and then clears it.
     */
    var needUpdateDates: Boolean = false
    /**
     * Sorted ascending, and replaced only on the main thread, inside the posted result of
     * updateDataSource.
     */
    val dates = ArrayList<DateTime>()

    companion object {
        private const val TAG = "ScheduleFragment"
        const val DISPLAY_MODE_KEY = "display_mode"
        const val DISPLAY_MODE_PROFILE = 0
        const val DISPLAY_MODE_EVENTS = 1

        // The mode is read back in onCreate; DISPLAY_MODE_EVENTS hides the three navigation
        // buttons.
        fun newInstance(mode: Int): ScheduleFragment {
            val fragment = ScheduleFragment()
            val bundle = Bundle()
            bundle.putInt(DISPLAY_MODE_KEY, mode)
            fragment.arguments = bundle
            return fragment
        }

        // Built on first use from AppDelegate's context, so that context must exist by then.
        // prepareSessions matches meetings to these entries by meetingStatus, so a meeting with
        // any other status gets no track.
        internal val meetCategories = arrayListOf( SessionTrack(101, AppDelegate.instance.context.getString(R.string.confirmed), 0,
                "#41B351", Meeting.MeetingStatus.Confirmed, 0),
                SessionTrack(102, AppDelegate.instance.context.getString(R.string.pending), 0, "#F8B530",
                        Meeting.MeetingStatus.Pending, 1),
                SessionTrack(103, AppDelegate.instance.context.getString(R.string.incoming), 0, "#1FA8E0",
                        Meeting.MeetingStatus.Incoming, 2),
                SessionTrack(104, AppDelegate.instance.context.getString(R.string.canceled), 0, "#FF0000",
                        Meeting.MeetingStatus.Cancelled, 3)
        )

        // Fixed tracks handed to both adapters; their labels are not string resources.
        private val favTracks = arrayListOf(
                SessionTrack(0, "My Sessions", 0, "#4e37ad", Meeting.MeetingStatus.Unknown, 0),
                SessionTrack(1, "My Meetings", 0, "#89d5c9", Meeting.MeetingStatus.Confirmed, 1)
        )

        // Matched in onActivityResult to recognize the return from the meeting screen.
        private const val TAG_MEETING_REQUESTCODE = 0x1234
    }

    private var mDisplayMode: Int = 0

    /**
     * dialogDidShow and eventForDialog survive view recreation in this retained fragment, so
     * onViewCreated can show the same event dialog again.
     */
    private var dialogDidShow = false
    private var eventForDialog: BaseEventModel? = null
    private var eventDialog: EventDialog? = null

    /**
     * Gives the pager adapter the same meeting tracks that prepareSessions used for matching.
     */
    override fun getMeetingsCategories(): ArrayList<SessionTrack> {
        return meetCategories
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Paired with the unregister in onDetach, so database broadcasts reload data only while
        // the fragment is attached.
        NotificationCenter.registerReceiver(mDBUpdatedReceiver, "db_updated")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps its maps, dates and dialog state across configuration changes,
        // and onCreate does not run again, so this initial load starts once per instance.
        setRetainInstance(true)

        val args = arguments
        if (args != null) {
            mDisplayMode = args.getInt(DISPLAY_MODE_KEY)
        }

        sendAnalytics(AnalyticPage.AllEventsSchedule)

        // Starts before any view exists; updateAdapters returns early until the fragment is
        // visible, and onViewCreated redraws from the stored maps.
        updateDataSource()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreate")
        val v = inflater.inflate(R.layout.fragment_schedule, container, false)
        setHasOptionsMenu(true)
        if (mDisplayMode == DISPLAY_MODE_EVENTS) {
            val navButtonsLayout = v.findViewById<View>(R.id.navButtonsLayout)
            navButtonsLayout.visibility = View.GONE
        }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ProgressBar>(R.id.scheduleProgress).indeterminateDrawable.setColorFilter(getPrimaryTintColor(), PorterDuff.Mode.SRC_ATOP)
        // On a recreated view the maps are usually already loaded, so the spinner is hidden at
        // once.
        view.findViewById<ProgressBar>(R.id.scheduleProgress).visibility = if (sessionsMap != null && meetingsMap != null && favoritesMap != null) View.GONE else View.VISIBLE
        val secondTintColor = getSecondaryTintColor()
        /* all events btn */
        val allEventsButton = view.findViewById<LinearLayout>(R.id.all_events_button)
        allEventsButton.setBackgroundColor(secondTintColor)
        /* all appointments btn */
        val allAppointmentsBtn = view.findViewById<LinearLayout>(R.id.all_appointments_button)
        allAppointmentsBtn.setBackgroundColor(secondTintColor)
        /* my schedule btn */
        val myScheduleBtn = view.findViewById<LinearLayout>(R.id.my_schedule_button)
        myScheduleBtn.setBackgroundColor(secondTintColor)

        view.findViewById<TextView>(R.id.allEventsTitle).setTextColor(getSecondaryFontColor())
        view.findViewById<TextView>(R.id.allMeetingsTitle).setTextColor(getSecondaryFontColor())
        view.findViewById<TextView>(R.id.myScheduleTitle).setTextColor(getSecondaryFontColor())

        view.findViewById<LinearLayout>(R.id.all_events_button).setOnClickListener {
            if (pageType != PageType.Sessions) {
                setPageType(PageType.Sessions)
            }
        }
        view.findViewById<LinearLayout>(R.id.all_appointments_button).setOnClickListener {
            if (pageType != PageType.Meetings) {
                setPageType(PageType.Meetings)
            }
        }
        view.findViewById<LinearLayout>(R.id.my_schedule_button).setOnClickListener {
            if (pageType != PageType.MySchedule) {
                setPageType(PageType.MySchedule)
            }
        }

        view.findViewById<ListView>(R.id.events_list)?.visibility = View.INVISIBLE
        // A Session opens the in-place event dialog; a Meeting opens the meeting screen. Any other
        // row type is ignored.
        view.findViewById<ListView>(R.id.events_list)?.setOnItemClickListener { parent, _, position, _ ->
            val item = parent?.getItemAtPosition(position)
            when(item) {
                is Session -> { performEventDialog(item) }
                is Meeting -> { performMeetingDialog(item) }
            }
        }
        val primTintColor = getPrimaryTintColor()
        view.findViewById<View>(R.id.all_events_stroke)?.setBackgroundColor(primTintColor)
        view.findViewById<View>(R.id.all_appointments_stroke)?.setBackgroundColor(primTintColor)
        view.findViewById<View>(R.id.my_schedule_stroke)?.setBackgroundColor(primTintColor)

        view.findViewById<LinearLayout>(R.id.datePagerWrap).setBackgroundColor(primTintColor)

        // With dates of three days and selectedDay the second, index is 1 and the pager moves to
        // page 0. onPageSelected then updates selectedDay.
        view.findViewById<ImageButton>(R.id.datePagerPrev).setOnClickListener {
            val index = dates.indexOf(selectedDay)
            view.findViewById<ViewPager>(R.id.datePager).setCurrentItem(index - 1, true)
        }

        view.findViewById<ImageButton>(R.id.datePagerNext).setOnClickListener {
            val index = dates.indexOf(selectedDay)
            view.findViewById<ViewPager>(R.id.datePager).setCurrentItem(index + 1, true)
        }

        view.findViewById<ImageButton>(R.id.datePagerPrev).drawable.setColorFilter(getSecondaryFontColor(), PorterDuff.Mode.SRC_ATOP)
        view.findViewById<ImageButton>(R.id.datePagerNext).drawable.setColorFilter(getSecondaryFontColor(), PorterDuff.Mode.SRC_ATOP)

        updateDateArrows()

        // position indexes dates directly, so the date adapter's items must be this same list.
        view.findViewById<ViewPager>(R.id.datePager).addOnPageChangeListener(object: ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                val date = dates[position]
                // Only a real day change redraws the lists; the arrows are refreshed on every
                // selection.
                if (selectedDay != date) {
                    selectedDay = date
                    updateAdapters()
                }
                updateDateArrows()
            }
        })

        // Restores an event dialog that was open when the old view was destroyed. A meeting never
        // stays here, because performMeetingDialog does not record eventForDialog.
        if (dialogDidShow) {
            eventForDialog?.let {
                if (it is Session) {
                    showEventDialog(it)
                } else if (it is Meeting) {
                    showMeetingDialog(it)
                }
            }
        }

        // The new date pager has no items yet, so dates must be pushed again. Posting delays the
        // call until the view is attached, so the isVisible check in updateAdapters can pass.
        needUpdateDates = true
        view.post { updateAdapters() }
    }

    override fun onDestroyView() {
        // The listener is removed first so dismiss does not clear dialogDidShow and
        // eventForDialog; onViewCreated then uses them to reopen the dialog.
        eventDialog?.setOnDismissListener(null)
        eventDialog?.dismiss()
        eventDialog = null
        super.onDestroyView()
    }

    override fun onDetach() {
        NotificationCenter.unregisterReceiver(mDBUpdatedReceiver)
        super.onDetach()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        Log.d(TAG, "onCreateOptionsMenu")
        // The agenda icon marks paged mode, the default; onOptionsItemSelected swaps it to the
        // calendar icon in list mode.
        menu?.add(0, R.id.menu_item_change_schedule_mode, 0, "delete")?.apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            icon = ContextCompat.getDrawable(context!!, android.R.drawable.ic_menu_agenda)?.apply {
                mutate().setColorFilter(getPrimaryFontColor(), PorterDuff.Mode.SRC_IN)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when {
            // The paged view's visibility decides the direction. If it is visible, the fragment
            // switches to the flat list. Otherwise it switches back to pages, hiding the list and
            // its empty view.
            item?.itemId == R.id.menu_item_change_schedule_mode -> {
                val otherItem = requireView().findViewById<ViewPager>(R.id.view_pager)
                if (otherItem?.visibility == View.VISIBLE) {
                    item.icon = ContextCompat.getDrawable(context!!, android.R.drawable.ic_menu_my_calendar)?.apply {
                        mutate().setColorFilter(getPrimaryFontColor(), PorterDuff.Mode.SRC_IN)
                    }
                    requireView().findViewById<ViewPager>(R.id.view_pager)?.visibility = View.GONE
                    requireView().findViewById<ListView>(R.id.events_list)?.visibility = View.VISIBLE
                    // An empty view makes the list VISIBLE whenever it has rows, so it is set in list mode only.
                    requireView().findViewById<ListView>(R.id.events_list)?.emptyView = requireView().findViewById<TextView>(R.id.empty_view)
                } else {
                    item?.icon = ContextCompat.getDrawable(context!!, android.R.drawable.ic_menu_agenda)?.apply {
                        mutate().setColorFilter(getPrimaryFontColor(), PorterDuff.Mode.SRC_IN)
                    }
                    requireView().findViewById<ViewPager>(R.id.view_pager)?.visibility = View.VISIBLE
                    // The empty view is detached before the list is hidden, so an adapter change
                    // cannot show the list or the empty view over the pages.
                    requireView().findViewById<ListView>(R.id.events_list)?.emptyView = null
                    requireView().findViewById<TextView>(R.id.empty_view)?.visibility = View.GONE
                    requireView().findViewById<ListView>(R.id.events_list)?.visibility = View.GONE
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // region AppointmentsDialogue Listeners

    override fun showCorrespondentInfo(dialogue: AppointmentsDialog, person: Person) {
        // The appointments dialog closes before any profile screen opens.
        dialogue.dismiss()
        // Exhibitors and speakers are logged with accountId, every other state with id. All three
        // screens get CLEAR_TOP and the is_hierarchy extra.
        when (person.personState) {
            PersonState.Exhibitor -> {
                val infoIntent = Intent(context, ExhibitorProfileActivity::class.java).apply {
                    putExtra("com.teldelor.demo.exhibitor.ExhibitorProfileActivity.exhibitor", person)
                }
                sendAnalytics(AnalyticPage.ExhibitorInfo, person.accountId)
                infoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                infoIntent.putExtra("is_hierarchy", true)
                startActivity(infoIntent)
            }
            PersonState.Speaker -> {
                val infoIntent = Intent(context, SpeakerProfileActivity::class.java).apply {
                    putExtra("com.teldelor.SpeakerProfileActivity.speaker", person)
                }
                sendAnalytics(AnalyticPage.SpeakerInfo, person.accountId)
                infoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                infoIntent.putExtra("is_hierarchy", true)
                startActivity(infoIntent)
            }
            else -> {
                val infoIntent = Intent(context, VisitorProfileActivity::class.java).apply {
                    putExtra("com.teldelor.VisitorProfileActivity.visitor", person)
                }
                sendAnalytics(AnalyticPage.Visitor, person.id)
                infoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                infoIntent.putExtra("is_hierarchy", true)
                startActivity(infoIntent)
            }
        }
    }
    // endregion

    // region loading data
    private fun updateDataSource() {
        // The worker thread posts its results through this main-looper handler, so the fields the
        // UI reads change only on the main thread.
        val handler = Handler(Looper.getMainLooper())
        Thread(Runnable {
            // If dbHelper is null the thread ends without posting, and the maps and spinner stay
            // as they were.
            AppDelegate.instance.dbHelper?.let {dbHelper ->
                sessionTracks = dbHelper.allEventCategories
                // Tracks with a blank color get a neutral grey, so every track has a color.
                sessionTracks.forEach { if (TextUtils.isEmpty(it.color)) { it.color = "#888888" } }
                val eventsSessions = prepareSessions(dbHelper.allEvent, sessionTracks)
                val coachSessions = prepareSessions(dbHelper.allMeetings, meetCategories)

                // Favorites are merged per day over the union of days that have any session or
                // meeting. A day with meetings but no favorites gets an empty set, not a missing
                // key.
                val keys = eventsSessions.days.keys.union(coachSessions.days.keys)

                val days = HashMap<DateTime, HashSet<BaseEventModel>>()

                keys.forEach {key ->
                    var daySessions = days[key]
                    if (daySessions == null) {
                        daySessions = HashSet()
                        days[key] = daySessions
                    }
                    val sessions = eventsSessions.favs[key]
                    daySessions.addAll(sessions ?: arrayListOf())
                    val coaches = coachSessions.favs[key]
                    daySessions.addAll(coaches ?: arrayListOf())
                }

                val newDates = ArrayList<DateTime>()
                if (keys.isEmpty()) {
                    // no scheduled items: fall back to every day of the event
                    AppDelegate.instance.event?.let {
                        // Event bounds are in seconds, so they are converted to milliseconds
                        // before being cut to UTC midnight. The end day is included: a start one
                        // hour into day one and an end one hour into day three give three dates.
                        var date = DateTime(it.start * 1000L, DateTimeZone.UTC).withTimeAtStartOfDay()
                        val eventEndDate = DateTime(it.end * 1000L, DateTimeZone.UTC).withTimeAtStartOfDay()
                        while (!date.isAfter(eventEndDate)) {
                            newDates.add(date)
                            date = date.plusDays(1)
                        }
                    }
                } else {
                    // DateTime is Comparable, so the keys sort chronologically.
                    newDates.addAll(keys.toList().sorted())
                }

                handler.post(Runnable {
                    dates.clear()
                    dates.addAll(newDates)
                    sessionsMap = eventsSessions.days
                    meetingsMap = coachSessions.days
                    favoritesMap = days
                    // The date list may have changed, so the date pager must be refreshed on the
                    // next updateAdapters.
                    needUpdateDates = true
                    // A day the user already picked is kept across reloads while it is still in
                    // dates. It becomes null only when dates is empty.
                    if (selectedDay == null || !dates.contains(selectedDay)) {
                        selectedDay = dates.firstOrNull()
                        updateDateArrows()
                    }
                    updateAdapters()
                })
            }
        }).start()
    }

    /**
     * Groups entries by the UTC day of startTime, which is in seconds. It sets each entry's track
     * to the first entry of list2 that matches. Sessions match by categoryId and meetings by
     * meetingStatus; any other type never matches.
     */
    fun prepareSessions(list: ArrayList<out BaseEventModel>, list2: ArrayList<SessionTrack>): ReturnSessions {
        val days = HashMap<DateTime, HashSet<BaseEventModel>>()
        val favs = HashMap<DateTime, HashSet<BaseEventModel>>()
        list.forEach {
            // startTime 90000 is one hour into the second UTC day, so its key is that day's
            // midnight, 86400 seconds.
            val dateTime = DateTime(it.startTime * 1000).withZone(DateTimeZone.UTC).withTimeAtStartOfDay()
            // if isFavorite
            // save to favMap
            if (it.isFavorite) {
                var daySessionsFav = favs[dateTime]
                if (daySessionsFav == null) {
                    daySessionsFav = HashSet<BaseEventModel>()
                    favs[dateTime] = daySessionsFav
                }
                daySessionsFav.add(it)
            }
            // save to rootMap
            var daySessions = days[dateTime]
            if (daySessions == null) {
                daySessions = HashSet<BaseEventModel>()
                days[dateTime] = daySessions
            }
            val track = list2.firstOrNull {cat ->
                when (it) {
                    is Session -> cat.id == it.categoryId
                    is Meeting -> cat.meetingStatus == it.meetingStatus
                    else -> false
                }
            }
            // Entries without a track are left out of days, and their track is not changed.
            if (track != null) {
                it.track = track
                daySessions.add(it)
            }
        }
        return ReturnSessions(days, favs)
    }

    //endregion

    // region updating UI
    fun updateAdapters() {
        // Called from many places, including before the view exists; the early return makes those
        // calls do nothing.
        if (!isVisible) {return}
        // Each adapter is created once per view and only after all three maps exist. Later calls
        // just feed new data.
        if (sessionsMap != null && meetingsMap != null && favoritesMap != null) {
            if (requireView().findViewById<ListView>(R.id.events_list).adapter == null) {
                requireView().findViewById<ListView>(R.id.events_list).adapter = ScheduleSessionsAdapter(sessionTracks, meetCategories, favTracks)
            }
            if (requireView().findViewById<ViewPager>(R.id.view_pager).adapter == null) {
                requireView().findViewById<ViewPager>(R.id.view_pager).adapter = SchedulePagerAdapter(sessionTracks, meetCategories, favTracks, this)
            }

            if (requireView().findViewById<ViewPager>(R.id.datePager).adapter == null) {
                requireView().findViewById<ViewPager>(R.id.datePager).adapter = DatePagerAdapter().apply {
                    textColor = getSecondaryFontColor()
                }
            }

            requireView().findViewById<ProgressBar>(R.id.scheduleProgress).visibility = View.GONE
        }

        // If the date adapter does not exist yet, the cast gives null and nothing is pushed, but
        // the flag is still cleared. The completed load sets it again before its own call.
        if (needUpdateDates) {
            (requireView().findViewById<ViewPager>(R.id.datePager).adapter as? DatePagerAdapter)?.apply {
                items = dates
            }
            requireView().findViewById<ViewPager>(R.id.datePager).adapter?.notifyDataSetChanged()
            // indexOf gives -1 when selectedDay is null or absent, and coerceAtLeast turns that
            // into page 0.
            requireView().findViewById<ViewPager>(R.id.datePager).setCurrentItem(dates.indexOf(selectedDay).coerceAtLeast(0), false)
            updateDateArrows()
            needUpdateDates = false
        }

        // The chosen handler also sends an analytics page, so every redraw in that mode logs it
        // again.
        when (pageType) {
            PageType.Sessions -> { onAllEventsSelected() }
            PageType.Meetings -> { onAppointmentsSelected() }
            PageType.MySchedule -> { onMyEventsSelected() }
        }

    }

    /**
     * The stroke under the active tab is shown and the other two are hidden.
     */
    private fun onAllEventsSelected() {
        requireView().findViewById<View>(R.id.all_events_stroke)?.visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.all_appointments_stroke)?.visibility = View.INVISIBLE
        requireView().findViewById<View>(R.id.my_schedule_stroke)?.visibility = View.INVISIBLE
        // Both the flat list adapter and the paged adapter get the same day's set, so switching
        // modes shows matching data.
        selectedDay?.let {date ->
            sessionsMap?.let {sessionsMap ->
                val activeSessions = sessionsMap[date] ?: HashSet<BaseEventModel>()
                // A day with no entry in this map is an empty day.
                (requireView().findViewById<ListView>(R.id.events_list)?.adapter as? ScheduleSessionsAdapter)?.updateDataSource(activeSessions)
                requireView().findViewById<ViewPager>(R.id.view_pager)?.apply {
                    (adapter as? SchedulePagerAdapter)?.apply {
                        setDate(date)
                        updateDataSource(PageType.Sessions, activeSessions)
                    }
                    // The paged adapter also receives the date and page type, so it can lay the
                    // entries out for that day.
                    invalidate()
                }
            }
        }
        sendAnalytics(AnalyticPage.AllEventsSchedule)
    }

    private fun onAppointmentsSelected() {
        Log.d(TAG, "all_appointments")
        requireView().findViewById<View>(R.id.all_events_stroke)?.visibility = View.INVISIBLE
        requireView().findViewById<View>(R.id.all_appointments_stroke)?.visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.my_schedule_stroke)?.visibility = View.INVISIBLE
        selectedDay?.let {date ->
            meetingsMap?.let {meetingsMap ->
                val activeMeetings = meetingsMap[date] ?: HashSet<BaseEventModel>()
                (requireView().findViewById<ListView>(R.id.events_list)?.adapter as?
                        ScheduleSessionsAdapter)?.updateDataSource(activeMeetings)
                requireView().findViewById<ViewPager>(R.id.view_pager)?.apply {
                    (adapter as? SchedulePagerAdapter)?.apply {
                        setDate(date)
                        updateDataSource(PageType.Meetings, activeMeetings)
                    }
                    invalidate()
                }
            }
        }
        sendAnalytics(AnalyticPage.AllAppoinmentsSchedule)
    }

    private fun onMyEventsSelected() {
        requireView().findViewById<View>(R.id.all_events_stroke)?.visibility = View.INVISIBLE
        requireView().findViewById<View>(R.id.all_appointments_stroke)?.visibility = View.INVISIBLE
        requireView().findViewById<View>(R.id.my_schedule_stroke)?.visibility = View.VISIBLE
        selectedDay?.let {date ->
            favoritesMap?.let { favoritesMap ->
                val activeFavorites = favoritesMap[date] ?: HashSet<BaseEventModel>()
                (requireView().findViewById<ListView>(R.id.events_list)?.adapter as?
                        ScheduleSessionsAdapter)?.updateDataSource(activeFavorites)
                requireView().findViewById<ViewPager>(R.id.view_pager)?.apply {
                    (adapter as? SchedulePagerAdapter)?.apply {
                        setDate(date)
                        updateDataSource(PageType.MySchedule, activeFavorites)
                    }
                    invalidate()
                }
            }
        }
        sendAnalytics(AnalyticPage.MySchedule)
    }

    fun updateDateArrows() {
        // With three dates and index 2, previous is enabled and next is disabled. With index -1,
        // previous is disabled and next is enabled unless dates is empty.
        val index = dates.indexOf(selectedDay)
        val isPrevAllowed = index > 0
        requireView().findViewById<ImageButton>(R.id.datePagerPrev).isEnabled = isPrevAllowed
        requireView().findViewById<ImageButton>(R.id.datePagerPrev).alpha = if (isPrevAllowed) 1.0f else 0.3f
        val isNextAllowed = index < dates.lastIndex
        requireView().findViewById<ImageButton>(R.id.datePagerNext).isEnabled = isNextAllowed
        requireView().findViewById<ImageButton>(R.id.datePagerNext).alpha = if (isNextAllowed) 1.0f else 0.3f
    }

    // endregion

    //region Schedule View DB Updated
    private val mDBUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "mDBUpdatedReceiver: receive notification from: $context, intent: $intent")
            // The maps are reloaded from the database, as on opening, and then redrawn.
            updateDataSource()
        }
    }
    //endregion

    // region Event Dialog
    private fun performEventDialog(event: Session) {
        // Only one dialog at a time: a second tap while one is open is ignored. eventForDialog is
        // recorded so onViewCreated can restore it.
        if (!dialogDidShow) {
            eventForDialog = event
            showEventDialog(event)
        }
    }

    /**
     * Also called by the pager adapter through EventActionListener. The dismiss listener resets
     * all three dialog fields, so the next tap opens a new dialog.
     */
    override fun showEventDialog(event: Session) {
        dialogDidShow = true
        eventDialog = EventDialog(activity!!, event).apply {
            setOnDismissListener {
                dialogDidShow = false
                eventForDialog = null
                eventDialog = null
            }
            show()
        }
    }

    /**
     * Pager taps on meetings take the same path as list taps.
     */
    override fun showMeetingDialog(meeting: Meeting) {
        return performMeetingDialog(meeting)
    }

    /**
     * Looks up the other party: the guest when the current user hosts the meeting, otherwise the
     * host. Without a stored visitor it shows a toast instead of opening the screen.
     */
    private fun performMeetingDialog(meeting: Meeting) {
        if (!dialogDidShow) {
            // The flag is set and reset within this call, so it blocks only while an event dialog
            // is open. It does not block while the meeting screen is showing.
            dialogDidShow = true
            val correspondent: Person? = AppDelegate.instance.dbHelper
                    ?.obtainVisitorWithIdFromDb(if (meeting.host == AppDelegate.instance.userId) meeting.guest else meeting.host)
            if (correspondent != null) {
                meeting.correspondent = correspondent
                Intent(context, MeetingProfileActivity::class.java).apply {
                    putExtra("com.teldelor.demo.meeting.MeetingProfileActivity.meeting", meeting)
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    // The request code brings the result back to onActivityResult, which reloads
                    // the data.
                    startActivityForResult(this, TAG_MEETING_REQUESTCODE)
                }
            } else {
                Toast.makeText(activity, R.string.visitor_not_found, Toast.LENGTH_SHORT).show()
            }
            dialogDidShow = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == TAG_MEETING_REQUESTCODE) {
            // The meeting screen returns OK after a confirm or reschedule and CANCELED after a
            // cancel; either may have changed meeting data, so everything is reloaded.
            updateDataSource()
        }
    }
    // endregion
}
