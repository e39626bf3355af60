/*
 * Builds the pages of a schedule ViewPager, where each page is a time grid of event blocks laid
 * out in columns by track. updateDataSource replaces the shared event set, picks the track list
 * for the requested page type and triggers a rebuild. Because getItemPosition returns
 * POSITION_NONE, every page is then rebuilt. instantiateItem inflates a page, draws headers for
 * that page's slice of tracks, and sizes the time ruler from all events' UTC hours. It then hands
 * off to one of three prepare methods, which create session or meeting block views. Taps on blocks
 * go through one shared listener that dispatches to EventActionListener by the view's tag.
 */
package com.teldelor.demo.session.schedule

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Parcelable
import android.support.annotation.ColorInt
import android.support.v4.graphics.ColorUtils
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.AppCompatTextView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.teldelor.demo.R
import com.teldelor.demo.models.BaseEventModel
import com.teldelor.demo.models.Meeting
import com.teldelor.demo.models.PersonState
import com.teldelor.demo.models.Session
import com.teldelor.demo.models.SessionTrack
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.NotificationCenter
import com.teldelor.demo.tools.extension.setHtml
import com.teldelor.demo.interfaces.OnChangeFavoriteListener
import com.teldelor.demo.models.FavouritableModel
import com.teldelor.demo.ui.block.BlocksLayout
import com.teldelor.demo.ui.block.TimeRulerView
import com.teldelor.demo.ui.views.CacheableExternalImage

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * Holds three track lists, one per page type; only the one chosen by setPageType is paged over.
 * The listener receives taps on session and meeting blocks.
 */
class SchedulePagerAdapter(private val sessionTracks: ArrayList<SessionTrack>, private val meetingTracks: ArrayList<SessionTrack>, private val favTracks: ArrayList<SessionTrack>, private val listener: EventActionListener) : PagerAdapter() {

    /**
     * Stays null until updateDataSource runs setPageType. While it is null, instantiateItem draws
     * no headers, and getCount treats the data as one track, which gives one page for any positive
     * perPage.
     */
    private var tracks: ArrayList<SessionTrack>? = null

    interface EventActionListener {
        fun showEventDialog(event: Session)
        fun showMeetingDialog(meeting: Meeting)
    }

    /**
     * Chooses the track list, the value of perPage, the number of grid columns and which prepare
     * method fills a page.
     */
    private var pageType = ScheduleFragment.PageType.Sessions

    /**
     * Shared by every page; each prepare method filters it by event type and by the tracks on that
     * page.
     */
    private val events = hashSetOf<BaseEventModel>()
    var date: DateTime = DateTime.now()
    /**
     * The property's own setter already compiles to setDate(DateTime), so this function needs
     * another JVM name to avoid a signature clash. The date is read only to decide whether the
     * "now" marker is shown.
     */
    @JvmName("setDateFn") fun setDate(date: DateTime) { this.date = date }
    /**
     * Views whose tag is neither a Meeting nor a Session fall through the when and are ignored.
     */
    private val blockClickListener = View.OnClickListener { view ->
        if (view != null) {
            when (val tag = view.tag) {
                null -> return@OnClickListener
                is Meeting -> listener.showMeetingDialog(tag)
                is Session -> listener.showEventDialog(tag)
            }
        }
    }

    /**
     * Called only from updateDataSource, so the track list and page type always change together.
     */
    private fun setPageType(value: ScheduleFragment.PageType){
        pageType = value
        tracks = when(value) {
            ScheduleFragment.PageType.Sessions -> sessionTracks
            ScheduleFragment.PageType.Meetings -> meetingTracks
            ScheduleFragment.PageType.MySchedule -> favTracks
        }
    }

    // My schedule is one page of both favourite tracks, whatever the tracks per page.
    private val perPage: Int
        get() = if (pageType == ScheduleFragment.PageType.MySchedule) favTracks.size else AppDelegate.instance.commonSettings.scheduleCategoriesCount

    /**
     * Page position selects a slice of tracks starting at position * perPage. For example, with
     * perPage 3 and position 2, indexes 6 to 8 are used; if only 7 tracks exist, index 6 gets a
     * header and 7 and 8 get invisible placeholders, so the weightSum keeps the column widths
     * even.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        Log.d(TAG, "start instantiateItem position=$position")
        val layout = LayoutInflater.from(container.context).inflate(R.layout.schedule_page, container, false)
        val viewColumns = layout.findViewById<BlocksLayout>(R.id.blocks)
        // My schedule always has two grid columns, because prepareMySchedule puts sessions in
        // column 0 and meetings in column 1. Its header count still follows favTracks.size.
        if (pageType == ScheduleFragment.PageType.MySchedule) {
            viewColumns.columns = 2
        } else {
            viewColumns.columns = perPage
        }

        // Only the tracks that exist for this page are collected here, so a block's column index
        // in the prepare methods matches its header position.
        val columns = java.util.ArrayList<SessionTrack>()

        var index = position * perPage
        tracks?.apply {
            val categories = layout.findViewById<LinearLayout>(R.id.category_layout)
            categories.weightSum = perPage.toFloat()
            var last = index + perPage
            while (index < last) {
                val inflater = LayoutInflater.from(container.context)
                val item = inflater.inflate(R.layout.schedule_pager_header, categories, false)
                categories.addView(item)
                val text = item.findViewById<AppCompatTextView>(R.id.category)
                if (index < size) {
                    text.visibility = View.VISIBLE
                    text.text = get(index).title
                    // The primary tint colour is kept when the track has no colour or its string
                    // cannot be parsed.
                    var calculatedColorInt = ColorManager.primaryTintColor
                    try {
                        get(index).color?.apply { calculatedColorInt = Color.parseColor(this) }
                    } catch (e: IllegalArgumentException) {
                        Log.e(TAG, "wrong color text ", e)
                    }
                    text.setBackgroundColor(calculatedColorInt)
                    // Backgrounds with luminance below 0.5 get white text and lighter ones get
                    // black text, to keep contrast.
                    text.setTextColor(if (ColorUtils.calculateLuminance(calculatedColorInt) < 0.5) Color.WHITE else Color.BLACK)
                    columns.add(get(index))
                } else {
                    text.visibility = View.INVISIBLE
                }
                index++
            }
        }

        // The default 9 to 19 range is widened by every event in the set, not only this page's, so
        // all pages share one ruler range. hourOfDay truncates minutes: an event ending 21:30 UTC
        // raises maxHour to 21.
        var minHour = 9
        var maxHour = 19
        for (item in events){
            val startHour = DateTime(item.startTime * 1000, DateTimeZone.UTC).hourOfDay
            val endHour = DateTime(item.endTime * 1000, DateTimeZone.UTC).hourOfDay
            minHour = Math.min(startHour, minHour)
            maxHour = Math.max(endHour, maxHour)
        }

        val ruler = layout.findViewById<TimeRulerView>(R.id.blocks_ruler)
        ruler.startHour = minHour
        ruler.endHour = maxHour
        ruler.setLabelColor(ColorManager.secondaryFontColor)
        // Clears earlier blocks before the prepare method adds new ones.
        viewColumns.removeAllBlocks()
        when (pageType){
            ScheduleFragment.PageType.Sessions -> prepareAllSessions(columns, viewColumns)
            ScheduleFragment.PageType.Meetings -> prepareAllMeetings(columns, viewColumns)
            ScheduleFragment.PageType.MySchedule -> prepareMySchedule(viewColumns)
        }

        layout.tag = columns
        val now = DateTime.now()
        // True only while the current moment lies strictly inside the calendar day of date.
        val isNow = now.isAfter(date.withTimeAtStartOfDay()) && now.isBefore(date.plusDays(1).withTimeAtStartOfDay())
        layout.findViewById<View>(R.id.blocks_now).visibility = if(isNow) View.VISIBLE else View.GONE
        // The check treats exactly two children as an empty page, so no_data is shown when no
        // block was added beyond those two.
        if (viewColumns.childCount == 2) layout.findViewById<View>(R.id.no_data).visibility = View.VISIBLE
        val progressView = layout.findViewById<ProgressBar>(R.id.progress)
        // Posting defers hiding the progress bar until the queued message runs after the page is
        // attached.
        layout.post { progressView.visibility = View.GONE }
        container.addView(layout)
        Log.d(TAG, "finish instantiateItem position=$position")
        return layout
    }

    /**
     * Events are replaced before the page type is set and the pager is notified, because the
     * notification rebuilds pages from both.
     */
    fun updateDataSource(type: ScheduleFragment.PageType, list: HashSet<BaseEventModel>){
        this.events.clear()
        this.events.addAll(list)
        setPageType(type)
        notifyDataSetChanged()
    }

    /**
     * Function set events to columns.
     *
     * @return 2D bidimentional array of events (first key of an array of rows(: arrayOfEvents,
     * row is max count of events busy at the same time and events in row don't conflict),
     * second key of an array of event in same row), result in coutner
     */
    private fun configureEventsColumn(): java.util.ArrayList<java.util.ArrayList<BaseEventModel>>
    {
        // Greedy first fit: each event goes into the lowest level where it overlaps nothing.
        // Example: A 10–11, B 10:30–12, C 11–12 gives [[A, C], [B]], because C only touches A's
        // end. Events come from a HashSet, so the level layout depends on iteration order, not on
        // start time.
        val columns = ArrayList<java.util.ArrayList<BaseEventModel>>()
        var counter = 0
        for (event in events){
            var placed = false
            var toPlace = 0
            val startTime = event.startTime
            val endTime = event.endTime
            //iterate through counters (each counter mean one grid "level")
            for (i in 0 until counter){
                //check if found grid don't have another event with start time between given event start time and end time
                for (element in columns[i])
                {
                    val start = element.startTime
                    // Half-open overlap test: intervals that only share an endpoint do not
                    // conflict.
                    if (startTime < element.endTime && endTime > start) {
                        placed = true
                        break
                    }
                }
                // After a conflict, toPlace moves to i + 1. If every existing level conflicts, it
                // ends equal to counter, and the check below adds a new level for the event.
                if (!placed) {
                    //found first level where given event not conflicting with others (it event not intersaction)
                    toPlace = i
                    break
                }
                else {
                    //unlock for conflict detection
                    placed = false
                }
                //wound level available for placing
                toPlace = i + 1
            }
            //check if no place found during events check (this level is excess, need to add new level for placing)
            if (counter < (toPlace+1))
            {
                columns.add(java.util.ArrayList<BaseEventModel>()) //add new empty level for after placing given event
                counter++ //shift counter to excess level
                Log.d(TAG, "max columns = $counter")
            }
            //place event
            columns[toPlace].add(event)
        }
        return columns
    }

    /**
     * Function for conjunct if it needs in blocks in same group into one block with multiple columns.
     *
     * @param columns workspace which holds block views (models) group by columns like built in
     *              @configureEventsColumn() function
     */
    private fun extendColumnsOfEvents(columns: java.util.ArrayList<java.util.ArrayList<View>>) {
        // Each block in column i that overlaps nothing in column i + 1 gets its endColumn widened
        // by one. It is also added to column i + 1, so the next pass can widen it again into
        // column i + 2.
        for (counter in 0 until columns.size - 1)
        {
            val firstColumn = columns[counter]
            val secondColumn = columns[counter + 1]
            for (firstEvent in firstColumn) {
                val firstLayout = firstEvent.layoutParams as? BlocksLayout.LayoutParams
                firstLayout?.apply {
                    var toAdd = true
                    for (secondEvent in secondColumn) {
                        val secondLayout = secondEvent.layoutParams as? BlocksLayout.LayoutParams
                        secondLayout?.let {
                            val firstStart = startTime
                            val firstEnd = endTime
                            val secondStart = it.startTime
                            val secondEnd = it.endTime
                            // toAdd is overwritten for each block in the next column and the loop
                            // stops at the first false. Example in ms: first 10:00–11:00 and
                            // second 11:00–12:00 give false on both clauses, so toAdd stays true.
                            toAdd = !(firstStart <= secondStart && firstEnd - 1 >= secondStart ||
                                    firstStart + 1 <= secondEnd && firstEnd >= secondEnd)
                        }
                        if (!toAdd) break
                    }
                    if (toAdd) {
                        setEndColumn(endColumn + 1)
                        firstEvent.layoutParams = firstLayout
                        secondColumn.add(firstEvent)
                    }
                }
            }
        }
    }

    /**
     * function place all events to grid by date and category
     */
    private fun prepareAllSessions(pageTracks: ArrayList<SessionTrack>, blocksLayout: BlocksLayout){
        Log.d(TAG, "prepareAllSessions: start")
        // Each session goes in the column of the first page track whose id equals its categoryId.
        // Sessions from tracks not on this page are skipped, and a track without a colour falls
        // back to black.
        events.forEach {
            if(it is Session){
                var col = -1
                var color = "#000000"
                for ((index, item) in pageTracks.withIndex()){
                    if (it.categoryId == item.id){
                        col = index
                        color = item.color ?: "#000000"
                        break
                    }
                }
                if(col > -1) blocksLayout.addView(createSessionBlockView(blocksLayout, it, color, col))
            }
        }
    }

    /**
     * Event times are seconds, so they are multiplied by 1000 for the layout params. Start and end
     * column are equal, so the block spans one column.
     */
    private fun createSessionBlockView(parent: ViewGroup, item: Session, color: String, column: Int): View {
        val context = parent.context
        var calculatedColor = ColorManager.primaryTintColor
        try {
            calculatedColor = Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "color: $color", e)
        }
        val blockView = LayoutInflater.from(context).inflate(R.layout.session_block_item, parent, false)
        blockView.findViewById<View>(R.id.sessionColorWrap).setBackgroundColor(calculatedColor)
        val layout = BlocksLayout.LayoutParams()
        layout.setStartColumn(column)
        layout.setEndColumn(column)
        layout.setStartTime((item.startTime * 1000))
        layout.setEndTime((item.endTime * 1000))
        blockView.layoutParams = layout

        val titleTextView = blockView.findViewById<AppCompatTextView>(R.id.sessionTitle)
        val speakerTitleTextView = blockView.findViewById<AppCompatTextView>(R.id.sessionSpeakerTitle)
        val favoriteImageButton = blockView.findViewById<ImageButton>(R.id.sessionFavorite)

        titleTextView.setHtml(item.title ?: "")
        titleTextView.setTextColor(calculatedColor)
        speakerTitleTextView.setTextColor(calculatedColor)

        // Only the first speaker is shown, as title and company joined by " - ".
        if (item.speakers.isNotEmpty()){
            item.speakers.firstOrNull()?.let {
                speakerTitleTextView.text = ArrayList<String?>().apply {
                    add(it.title)
                    add(it.companyname)
                }.joinToString(separator = " - ")
            }
        }

        // The favourite button carries the session in its tag. On a click, changeFavoriteState
        // reports back, the selection state follows the model, and a successful change posts the
        // "db_updated" local notification.
        favoriteImageButton?.isSelected = item.isFavorite
        favoriteImageButton?.tag = item

        favoriteImageButton?.drawable?.setColorFilter(ColorManager.primaryTintColor, PorterDuff.Mode.SRC_IN)

        favoriteImageButton?.setOnClickListener { v ->
            val post = v.tag as? Session
            post?.changeFavoriteState(object : OnChangeFavoriteListener {
                override fun statusChanged(model: FavouritableModel, success: Boolean) {
                    favoriteImageButton.isSelected = model.isFavorite
                    if (success) NotificationCenter.sendLocalNotification("db_updated")
                }
            })
        }
        // blockClickListener reads this tag to choose the dialog.
        blockView.tag = item
        blockView.setOnClickListener(blockClickListener)

        return blockView
    }

    private fun prepareAllMeetings(pageCategories: ArrayList<SessionTrack>, blocksLayout: BlocksLayout){
        Log.d(TAG, "prepareAllMeetings: start")
        // A meeting is placed in the first page track whose meetingStatus matches its own.
        // Meetings with no matching track are not shown.
        events.forEach {
            if(it is Meeting){
                for((index, item) in pageCategories.withIndex()){
                    if(it.meetingStatus == item.meetingStatus){
                        val color = item.color ?: "#000000"
                        blocksLayout.addView(createMeetingBlockView(blocksLayout, it, color, index))
                        break
                    }
                }
            }
        }
    }

    private fun createMeetingBlockView(parent: ViewGroup, item: Meeting, color: String, column: Int): View {
        @ColorInt val color = Color.parseColor(color)
        val blockView = LayoutInflater.from(parent.context).inflate(R.layout.meeting_block_item, parent, false)
        blockView.findViewById<View>(R.id.sessionColorWrap).setBackgroundColor(color)
        val layout = BlocksLayout.LayoutParams()
        layout.setStartColumn(column)
        layout.setEndColumn(column)
        layout.setStartTime((item.startTime * 1000))
        layout.setEndTime((item.endTime * 1000))
        blockView.layoutParams = layout

        val pTitle = blockView.findViewById<AppCompatTextView>(R.id.meetingPersonTitle)
        val pPosition = blockView.findViewById<AppCompatTextView>(R.id.meetingPersonPosition)
        val sTitle = blockView.findViewById<AppCompatTextView>(R.id.meetingSubject)
        val location = blockView.findViewById<AppCompatTextView>(R.id.meetingLocation)
        val logo = blockView.findViewById<CacheableExternalImage>(R.id.meetingPersonLogo)

        pTitle.setTextColor(ColorManager.primaryFontColor)
        pPosition.setTextColor(ColorManager.primaryFontColor)
        sTitle.setTextColor(ColorManager.primaryFontColor)
        location.setTextColor(ColorManager.primaryFontColor)

        // Exhibitors show only their title. Other correspondents also show position and company,
        // with nulls dropped and the rest joined by ", ". The position line is hidden when that
        // text is empty.
        if(item.correspondent?.personState == PersonState.Exhibitor){
            pTitle.setHtml(item.correspondent?.title)
            pPosition.visibility = View.GONE
        }else{
            pTitle.setHtml(item.correspondent?.title)
            val position = ArrayList<String?>().apply {
                add(item.correspondent?.position)
                add(item.correspondent?.companyname)
            }.filterNotNull().joinToString()
            if(position.isEmpty()){
                pPosition.visibility = View.GONE
            }else{
                pPosition.setHtml(position)
            }
        }

        sTitle.setHtml(item.title)
        location.setHtml(item.location)

        // The logo image is loaded from the meeting's correspondent.
        logo.setImageSource(item.correspondent)

        blockView.tag = item
        blockView.setOnClickListener(blockClickListener)

        return blockView
    }

    private fun prepareMySchedule(blocksLayout: BlocksLayout){
        Log.d(TAG, "prepareMySchedule: start")
        // The column is fixed by event type: sessions go to 0 and meetings to 1. The levels from
        // configureEventsColumn only set the order in which views are created and added.
        val columns = configureEventsColumn()
        val views = ArrayList<ArrayList<View>>(columns.size)
        val count = columns.size
        for(row in 0 until count) {
            val rowArray = ArrayList<View>()
            views.add(rowArray)
            val rowCount = columns[row].size
            for (col in 0 until rowCount) {
                val event = columns[row][col]
                val color = colorFromEvent(event)
                val v = when(event) {
                    is Session -> createSessionBlockView(blocksLayout, event as Session, color, 0)
                    is Meeting -> createMeetingBlockView(blocksLayout, event as Meeting, color, 1)
                    else -> null
                }
                if(v != null){
                    v.setOnClickListener(blockClickListener)
                    rowArray.add(v)
                    blocksLayout.addView(v)
                }
            }
        }
    }

    /**
     * Falls back to "#cccccc". For meetings, every matching meeting track is checked without a
     * break, so the last match wins. For sessions, the colour of the session's own track comes
     * first, then the first track in the current list whose id equals categoryId.
     */
    private fun colorFromEvent(event: BaseEventModel): String{
        var color = "#cccccc"
        if(event is Meeting){
            for(item in meetingTracks){
                if(event.meetingStatus == item.meetingStatus){
                    color = item.color ?: color
                }
            }
        }else if(event is Session){
            var extracted : String? = null
            event.track?.let { extracted = it.color }
            if( extracted == null ){
                tracks?.apply {
                    for(item in this){
                        if (event.categoryId == item.id){
                            color = item.color ?: color
                            break
                        }
                    }
                }
            } else {
                color = extracted ?: "#000000"
            }
        }
        return color
    }

    /**
     * The object returned by instantiateItem is the page view itself, so it can be removed
     * directly.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        val trackCount = if(tracks != null) tracks!!.size else 1
        // Ceiling division of tracks by perPage: 7 tracks with 3 per page give 3 pages.
        return if(trackCount % perPage == 0) trackCount / perPage else trackCount / perPage + 1
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    /**
     * Reporting every page as gone makes notifyDataSetChanged recreate all visible pages from the
     * current events.
     */
    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }

    /**
     * No adapter state is saved, so pages are always rebuilt from the current data.
     */
    override fun saveState(): Parcelable? {
        return null
    }

    companion object {
        private const val TAG = "SchedulePagerAdapter"
    }
}
