/*
 * Lets the user pick a day within the current event and a 15-minute slot between 9:00 and 18:00
 * for a meeting request, and exposes the chosen instant as startTime. onCreate builds the day
 * list, the slot list and the hour labels once. It also asks the server which slots are taken for
 * the contacts supplied by contactsListener, and preselects the day and slot of an existing
 * meeting. onViewCreated then binds three RecyclerViews to those lists. Taps on days and slots
 * change selectedDay and selectedInterval, which the adapters read back on each bind, and setting
 * selectedDay reapplies availability to the slot grid. Days are UTC midnights and slots are UTC
 * offsets from midnight, so an instant is day millis plus slot millis.
 */
package com.teldelor.demo.meeting

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.interfaces.OnShowMessageInterface
import com.teldelor.demo.models.Meeting
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.request.ApiError
import com.teldelor.demo.tools.request.ApiRequest

import java.text.DecimalFormat
import java.util.Locale

import com.teldelor.demo.models.Person
import kotlinx.android.synthetic.main.fragment_meeting_request_schedule.*
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MeetingRequestScheduleFragment : Fragment(), MeetingRequestFragment.RequestTimeListener, View.OnClickListener {
    interface OnFragmentInteractionListener : OnShowMessageInterface {
        fun onDoneButtonClicked()
        fun onPrevButtonClicked()
    }

    /**
     * Supplies hosts, guests and duration for the availability query. It must be assigned before
     * onCreate, where the first request is made; a null listener or a null result means no request
     * is sent.
     */
    interface GetContactsInfoInterface {
        fun getContactsInfo(): ContactsInfo?
    }

    data class ContactsInfo(val guests: List<Person>, val hosts: List<Person>, val duration: Int)

    private var meeting: Meeting? = null
    private var disabledIntervals: MeetingCheckTimes? = null

    /**
     * Midnight UTC of the chosen day, or null. The setter refreshes the slot grid through its
     * adapter. Before the view exists the lookup yields null and nothing is refreshed, which is
     * why onViewCreated calls prepareEnabledIntervals itself.
     */
    private var selectedDay: DateTime? = null
        set(value) {
            field = value
            (view?.findViewById<RecyclerView>(R.id.timesGridView)?.adapter as? IntervalRecyclerViewAdapter)?.prepareEnabledIntervals()
        }

    /**
     * Chosen slot as a UTC offset from midnight, in the same form as the entries of intervals, so
     * the equality checks in bind and onClick can find it.
     */
    private var selectedInterval: DateTime? = null

    private val days: ArrayList<DateTime> = ArrayList()
    private val intervals: ArrayList<DateTime> = ArrayList()
    private val timeLineList: ArrayList<Int> = ArrayList()

    var contactsListener: MeetingRequestScheduleFragment.GetContactsInfoInterface? = null

    private var actionListener: MeetingRequestScheduleFragment.OnFragmentInteractionListener? = null

    /**
     * Slot plus display state. When enabled is false the cell is hidden and taps are ignored; busy
     * marks slots covered by the meeting being edited.
     */
    data class IntervalWrapper(val time: DateTime, var enabled: Boolean, var busy: Boolean)

    inner class DaysRecyclerViewAdapter(items: ArrayList<DateTime>) : RecyclerView.Adapter<DaysRecyclerViewAdapter.ViewHolder>() {
        var items: ArrayList<DateTime> = items

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.meeting_request_day_card_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            private val dateLabel: TextView = view.findViewById(R.id.dateLabel)
            private val monthLabel: TextView = view.findViewById(R.id.monthLabel)

            private val cardWrap: CardView = view.findViewById(R.id.wrapContent)
            private val marker: ImageView = view.findViewById(R.id.marker)
            private var item: DateTime? = null

            init {
                cardWrap.setCardBackgroundColor(colorStates)
                cardWrap.setOnClickListener(this)
            }

            /**
             * Tapping the selected day again clears it. Any day tap drops the slot, so Done is
             * always disabled right after.
             */
            override fun onClick(v: View?) {
                selectedInterval = null
                selectedDay = if (item != selectedDay) item else null
                doneBtn.isEnabled = selectedDay != null && selectedInterval != null
                // Rebinds all day cards so only the new selection shows the marker.
                notifyDataSetChanged()
            }

            fun bind(item: DateTime) {
                this.item = item

                dateLabel.text = dayFormatter.print(item)
                monthLabel.text = monthFormatter.print(item)

                // Plain equality works here because both days and selectedDay are UTC midnights.
                if (item == selectedDay) {
                    cardWrap.isSelected = true
                    marker.visibility = View.VISIBLE
                } else {
                    cardWrap.isSelected = false
                    marker.visibility = View.GONE
                }
            }
        }
    }

    inner class TimeLineRecyclerViewAdapter(val items: ArrayList<Int>) : RecyclerView.Adapter<TimeLineRecyclerViewAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.meeting_request_time_column_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // hourFormatter pads to two digits, so 9 shows as 09:00.
            holder.timeLabel.text = "${hourFormatter.format(items[position])}:00"
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val timeLabel: TextView = itemView.findViewById(R.id.columnTimeLabel)
        }
    }

    inner class IntervalRecyclerViewAdapter(intervals: ArrayList<DateTime>) : RecyclerView.Adapter<IntervalRecyclerViewAdapter.ViewHolder>() {
        val items = ArrayList<IntervalWrapper>()

        init {
            // Every slot starts enabled and not busy. prepareEnabledIntervals, called right after
            // construction in onViewCreated, sets the real flags.
            this.items.addAll(intervals.map { IntervalWrapper(it, true, false) })
            meeting?.let { meeting ->
                items.forEach {
                    val start = meeting.startTime
                    val end = meeting.endTime
                    // Slot times are offsets from midnight in UTC, so day millis plus slot millis
                    // gives the absolute instant. Dividing by 1000 converts it to seconds to match
                    // the meeting's start and end. With no day selected, the slot is left not busy.
                    val timeStamp = ((selectedDay?.millis ?: return@forEach) + it.time.millis) / 1000
                    // A slot is busy when its instant falls from start up to but excluding end.
                    // For example, a meeting from 10:00 to 10:30 marks 10:00 and 10:15 but not
                    // 10:30.
                    it.busy = start <= timeStamp && end > timeStamp
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.meeting_request_time_card_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        // Enables all slots of the selected day except those already taken
        fun prepareEnabledIntervals() {
            val day = selectedDay
            meeting?.let { meeting ->
                items.forEach {
                    // With no day the sum uses 0, but the null check on the next line still leaves
                    // every slot not busy.
                    val timeStamp = ((day?.millis ?: 0L) + it.time.millis) / 1000
                    it.busy = day != null && meeting.startTime <= timeStamp && meeting.endTime > timeStamp
                }
            }
            // Without a day every slot is disabled, so bind hides the whole grid and no slot can
            // be tapped.
            if (selectedDay == null) {
                items.forEach {
                    it.enabled = false
                }
            } else {
                items.forEach {
                    it.enabled = true
                }
                // When no availability has arrived, or the request failed, every slot of the day
                // stays enabled.
                disabledIntervals?.let {
                    val times = it.times
                    if (times != null) {
                        val disabledIntervals = HashSet<IntervalWrapper>()
                        items.forEach {
                            it.enabled = true
                        }
                        // Keeps only server entries whose time falls on the selected day. Joda
                        // equality compares chronology as well as instant, so an entry in another
                        // zone does not match here.
                        val buffer = times.values.filter {
                            selectedDay == it.time?.withTimeAtStartOfDay()
                        }
                        buffer.forEach { meetingTimes ->
                            val arr = this@IntervalRecyclerViewAdapter.items.filter {
                                val time = it
                                // A slot is disabled only when its absolute UTC instant equals a
                                // server entry's time exactly, so an entry off the 15-minute grid
                                // disables nothing.
                                DateTime(selectedDay!!.millis + time.time.millis, DateTimeZone.UTC) == meetingTimes.time
                            }
                            disabledIntervals.addAll(arr)
                        }
                        disabledIntervals.forEach {
                            it.enabled = false
                        }
                    }
                }
            }
            // Rebinds every cell so the new enabled and busy flags reach the views.
            notifyDataSetChanged()
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            val timeLabel: TextView = view.findViewById(R.id.timeLabel)
            private val marker: ImageView = view.findViewById(R.id.timeMarker)
            private val cardWrap: CardView = view.findViewById(R.id.cardWrap)
            private lateinit var item: IntervalWrapper

            init {
                cardWrap.setCardBackgroundColor(colorStates)
                cardWrap.setOnClickListener(this)
            }

            override fun onClick(v: View?) {
                // Taps on disabled slots are ignored, and tapping the selected slot again clears
                // it.
                if (item.enabled) {
                    selectedInterval = if (item.time == selectedInterval) null else item.time
                    doneBtn.isEnabled = selectedDay != null && selectedInterval != null
                    notifyDataSetChanged()
                }
            }

            fun bind(item: IntervalWrapper) {
                this.item = item
                timeLabel.text = intervalFormatter.print(this.item.time)
                // Activated maps to light grey in colorStates, unless the card is also selected,
                // whose state set comes first.
                cardWrap.isActivated = this.item.busy
                if (this.item.time == selectedInterval) {
                    cardWrap.isSelected = true
                    marker.visibility = View.VISIBLE
                } else {
                    cardWrap.isSelected = false
                    marker.visibility = View.GONE
                }
                // INVISIBLE rather than GONE keeps the cell's place, so the grid does not shift.
                itemView.visibility = if (!this.item.enabled) View.INVISIBLE else View.VISIBLE
            }
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Null when the host does not implement the listener; the button clicks are then ignored.
        actionListener = context as? MeetingRequestScheduleFragment.OnFragmentInteractionListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained fragment is not re-created on a configuration change, so onCreate does not
        // run again and the lists filled below are not doubled.
        retainInstance = true

        arguments?.let {
            meeting = it.getParcelable(MEETING_ARGUMENT)
        }
        prepareDays()
        prepareIntervals()

        // Sent before the view exists. The callback stores the result, and if the view is still
        // missing, onViewCreated applies it later.
        requestEnabledIntervals()
        if (meeting != null) {
            (meeting!!.startTime * 1000).let {
                val time = DateTime(it).withZone(DateTimeZone.UTC)
                selectedDay = time.withTimeAtStartOfDay()
                selectedInterval = DateTime(time.millis - selectedDay!!.millis).withZone(DateTimeZone.UTC)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_meeting_request_schedule, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter's init reads selectedDay and meeting, so it must be built after onCreate has
        // set them. prepareEnabledIntervals then applies any availability already received.
        val intervalAdapter = IntervalRecyclerViewAdapter(intervals)
        intervalAdapter.prepareEnabledIntervals()

        val dateAdapter = DaysRecyclerViewAdapter(days)

        val timeLineAdapter = TimeLineRecyclerViewAdapter(timeLineList)

        // True at this point only when a meeting preselected both day and slot, or a selection
        // survived from a retained instance.
        doneBtn.isEnabled = selectedDay != null && selectedInterval != null
        doneBtn.setOnClickListener(this)

        view.findViewById<RecyclerView>(R.id.datesGridView).apply {
            adapter = dateAdapter
        }

        view.findViewById<RecyclerView>(R.id.timeLineView).apply {
            adapter = timeLineAdapter
        }

        view.findViewById<RecyclerView>(R.id.timesGridView).apply {
            adapter = intervalAdapter
        }

        prevPageBtn.setOnClickListener(this)
        prevPageBtn.background.setColorFilter(ColorManager.getPrimaryTintColor(), PorterDuff.Mode.SRC_IN)
    }

    override fun onDetach() {
        super.onDetach()
        actionListener = null
    }

    override fun onClick(v: View?) {
        // View equality is identity, so each branch matches only the exact button instance.
        when (v) {
            prevPageBtn -> actionListener?.onPrevButtonClicked()
            doneBtn -> actionListener?.onDoneButtonClicked()
        }
    }

    private fun prepareDays() {
        // Event bounds are seconds and both are cut to UTC midnight. The do-while always adds at
        // least one day, so a missing event yields just the epoch day. An event from one afternoon
        // to the morning two days later yields three days.
        var start = DateTime((AppDelegate.instance.event?.start
                ?: 0L) * 1000, DateTimeZone.UTC).withTimeAtStartOfDay()
        val end = DateTime((AppDelegate.instance.event?.end
                ?: 0L) * 1000, DateTimeZone.UTC).withTimeAtStartOfDay()
        do {
            days.add(start)
            start = start.plusDays(1)
        } while (start <= end)
    }

    // Hour labels and 15-minute slots from 9:00 to 18:00
    private fun prepareIntervals() {
        // Yields 9 hour labels and 36 slots, the last at 17:45. For example, hour 9 adds offsets
        // of 540, 555, 570 and 585 minutes, the first being 32,400,000 ms.
        for (hour in 9 until 18) {
            timeLineList.add(hour)
            val startMinute = 60 * hour
            val endMinute = startMinute + 60
            val minuteStep = 15

            for (minute in startMinute until endMinute step minuteStep) {
                intervals.add(DateTime(minute * 60 * 1000L, DateTimeZone.UTC))
            }
        }
    }

    private fun requestEnabledIntervals() {
        contactsListener?.getContactsInfo()?.let {
            // Ids are joined with joinToString's default comma-and-space separator. Hosts go
            // first, then guests, then duration.
            ApiRequest.retrofit.create(ApiMeetings::class.java).checkTimes(it.hosts.map { person -> person.id }.joinToString(), it.guests.map { person -> person.id }.joinToString(), it.duration)
                    .enqueue(object : Callback<MeetingCheckTimes> {
                // A transport failure only logs, and disabledIntervals keeps its previous value.
                override fun onFailure(call: Call<MeetingCheckTimes>?, t: Throwable?) {
                    Log.e(TAG, "request fail", t)
                }

                override fun onResponse(call: Call<MeetingCheckTimes>?, response: Response<MeetingCheckTimes>?) {
                    Log.d(TAG, "response: $response")

                    // A successful response whose body lacks status true is treated as cancelled.
                    // Both error paths leave result null, which replaces any earlier availability.
                    val (error, result) = if (response?.isSuccessful == true) {
                        val body = response.body()
                        if (body?.status == true) {
                            null to body
                        } else {
                            ApiError.CancelledRequest to null
                        }
                    } else {
                        ApiError.parseError(response) to null
                    }

                    Log.d(TAG, "Error: $error")
                    // If the view is gone when the response arrives, the refresh below finds no
                    // adapter and is skipped; the stored value is still used once a view is
                    // created.
                    disabledIntervals = result
                    (view?.findViewById<RecyclerView>(R.id.timesGridView)?.adapter as? IntervalRecyclerViewAdapter)?.prepareEnabledIntervals()
                }
            })
        }
    }

    /**
     * Combines day and slot into one UTC instant; for example, midnight plus 33,300,000 ms gives
     * 9:15 UTC. With either part missing it returns the current time in the default zone.
     */
    override val startTime: DateTime get() {
        return if (selectedDay != null && selectedInterval != null) {
            DateTime(selectedDay!!.millis + selectedInterval!!.millis, DateTimeZone.UTC)
        } else {
            DateTime()
        }
    }

    /**
     * Called when the query inputs change. The new response replaces disabledIntervals and
     * refreshes the grid.
     */
    override fun didChangedInterval() {
        requestEnabledIntervals()
    }

    companion object {
        private const val TAG = "RequestScheduleFr"
        private const val MEETING_ARGUMENT = "meeting"

        /**
         * A null meeting is stored as is and leads to no preselection in onCreate.
         */
        fun newInstance(meeting: Meeting?) = MeetingRequestScheduleFragment().apply {
            arguments = Bundle().apply {
                putParcelable(MEETING_ARGUMENT, meeting)
            }
        }

        private var dayFormatter: DateTimeFormatter = DateTimeFormat
                .forPattern("dd")
                .withLocale(Locale.getDefault())
                .withZoneUTC()

        private var monthFormatter: DateTimeFormatter = DateTimeFormat
                .forPattern("MMM")
                .withLocale(Locale.getDefault())
                .withZoneUTC()

        private var intervalFormatter: DateTimeFormatter = DateTimeFormat
                .forPattern("HH:mm")
                .withLocale(Locale.getDefault())
                .withZoneUTC()

        private var hourFormatter: DecimalFormat = DecimalFormat("00")

        /**
         * ColorStateList uses the first state set a view matches. Selected wins over activated,
         * disabled comes next, and the empty set gives white for every other state.
         */
        private val states = arrayOf(intArrayOf(android.R.attr.state_selected),
                intArrayOf(android.R.attr.state_activated),
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf())

        private val colors = intArrayOf(ColorManager.getPrimaryTintColor(), Color.LTGRAY, Color.GRAY, Color.WHITE)

        /**
         * Used as the card background by both the day and the slot view holders.
         */
        var colorStates: ColorStateList = ColorStateList(states, colors)
    }
}
