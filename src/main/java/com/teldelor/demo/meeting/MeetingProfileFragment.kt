/*
 * Shows one meeting: its date and time in UTC, location, title, description, the people on the
 * correspondent's side, and cancel, reschedule and confirm buttons chosen by the meeting's status.
 * The meeting comes from the arguments bundle built by newInstance, and onCreate must find it
 * there before any view code reads it. Cancel and confirm results arrive through callbacks and are
 * stored in setter-backed fields. A setter passes a result to the attached activity at once and
 * then clears it; with no activity attached, the result waits for onActivityCreated, and
 * retainInstance keeps it alive across recreation.
 */
package com.teldelor.demo.meeting

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.dialogs.AlertDialogFragment
import com.teldelor.demo.models.Meeting
import com.teldelor.demo.models.Person
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.DateTimeFormatterBuilder

private const val ARG_PARAM = "meeting param"
private const val TAG_DIALOG_FRAGMENT = "dialog"
private const val TAG = "MeetingProfFr"

/**
 * A simple [Fragment] subclass.
 * Use the [MeetingProfileFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class MeetingProfileFragment : Fragment(), View.OnClickListener {

    lateinit var meeting: Meeting
    private var listener: MeetingProfileFragmentInterface? = null

    private var persons: ArrayList<Person>? = null
    private var person: Person? = null

    private var isMeetingCancelled: Boolean = false
        set(value) {
            field = value
            // onMeetingCancelled returns Unit, so the run block executes whenever a listener
            // exists and clears the flag; with no listener the flag stays true for
            // onActivityCreated.
            if (value) listener?.onMeetingCancelled()?.run { field = false }
        }
    private var isMeetingConfirmed: Boolean = false
        set(value) {
            field = value
            if (value) listener?.onMeetingConfirmed()?.run { field = false }
        }
    private var errorMessage: String? = null
        set(value) {
            field = value
            // Null is stored as is; a non-null message is delivered and cleared only if a listener
            // is attached, otherwise it is kept.
            value?.let { listener?.onError(it)?.run { field = null} }
        }
    private var inProgress: Boolean = false
        set(value) {
            field = value
            // view is null before onCreateView and after the view is destroyed; then only the
            // field changes, and onViewCreated applies it later.
            view.run {
                val v = this?.findViewById<FrameLayout>(R.id.meetingProfileProgressBar)
                v?.visibility = if (value) View.VISIBLE else View.GONE
            }
        }

    /**
     * Prints the day-of-week name, a comma, the unpadded day of month, the month name and a
     * four-digit year.
     */
    private val dateFormatter: DateTimeFormatter = DateTimeFormatterBuilder()
        .appendDayOfWeekText().appendLiteral(", ")
        .appendDayOfMonth(1).appendLiteral(" ")
        .appendMonthOfYearText().appendLiteral(" ")
        .appendYear(4,4).toFormatter()

    /**
     * Hour has no padding and minutes always have two digits, so 9 hours 5 minutes prints as 9:05.
     */
    private val timeFormatter: DateTimeFormatter = DateTimeFormatterBuilder()
        .appendHourOfDay(1).appendLiteral(":")
        .appendMinuteOfHour(2).toFormatter()

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param meeting Meeting to show.
         * @return A new instance of fragment MeetingProfileFragment.
         */
        fun newInstance(meeting: Meeting?) =
            MeetingProfileFragment().apply {
                // A null meeting is stored too, but onCreate then leaves the lateinit meeting
                // unset and prepareMeeting throws.
                arguments = Bundle().apply {
                    putParcelable(ARG_PARAM, meeting)
                }
            }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // An activity that doesn't implement the interface leaves listener null, so results are
        // held rather than delivered.
        listener = context as? MeetingProfileFragmentInterface
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The retained instance keeps meeting, persons and pending results when the activity is
        // recreated.
        retainInstance = true
        arguments?.let {
            it.getParcelable<Meeting>(ARG_PARAM)?.let { m -> meeting = m }
        }

        prepareMeeting(meeting)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_meeting_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Times are seconds multiplied into milliseconds and shown in UTC, not the device zone:
        // startTime 3600 and endTime 5400 give the time text 1:00 - 1:30.
        val startTime = DateTime(meeting.startTime*1000).withZone(DateTimeZone.UTC)
        val endTime = DateTime(meeting.endTime*1000).withZone(DateTimeZone.UTC)

        view.findViewById<TextView>(R.id.meetingDate).text = dateFormatter.print(startTime)
        val timeText: String = timeFormatter.print(startTime) + " - " + timeFormatter.print(endTime)
        view.findViewById<TextView>(R.id.meetingTime).text = timeText
        view.findViewById<TextView>(R.id.meetingLocation).text = meeting.location
        view.findViewById<TextView>(R.id.meetingTitle).text = meeting.title
        view.findViewById<TextView>(R.id.meetingDescription).text = meeting.description
        view.findViewById<Button>(R.id.meetingCancelButton).setOnClickListener(this)
        view.findViewById<Button>(R.id.meetingRescheduleButton).setOnClickListener(this)
        view.findViewById<Button>(R.id.meetingConfirmButton).setOnClickListener(this)

        view.findViewById<RecyclerView>(R.id.meetingPersonsList).layoutManager = LinearLayoutManager(context)
        // Each new view starts with no adapter, so the list built in onCreate is attached once per
        // view.
        if (persons != null && view.findViewById<RecyclerView>(R.id.meetingPersonsList).adapter == null) {
            view.findViewById<RecyclerView>(R.id.meetingPersonsList).adapter = MeetingProfileInfoAdapter(persons!!)
        }

        // Restores the overlay from state, because the setter may have run while no view existed.
        view.findViewById<FrameLayout>(R.id.meetingProfileProgressBar).visibility = if (inProgress) View.VISIBLE else View.GONE

        // Confirm appears only for Incoming, and Cancelled hides all three buttons; any other
        // status keeps the layout's defaults.
        when(meeting.meetingStatus) {
            Meeting.MeetingStatus.Incoming -> {
                view.findViewById<Button>(R.id.meetingCancelButton).visibility = View.VISIBLE
                view.findViewById<Button>(R.id.meetingConfirmButton).visibility = View.VISIBLE
                view.findViewById<Button>(R.id.meetingRescheduleButton).visibility = View.VISIBLE
            }
            Meeting.MeetingStatus.Pending -> {
                view.findViewById<Button>(R.id.meetingCancelButton).visibility = View.VISIBLE
                view.findViewById<Button>(R.id.meetingConfirmButton).visibility = View.GONE
                view.findViewById<Button>(R.id.meetingRescheduleButton).visibility = View.VISIBLE
            }
            Meeting.MeetingStatus.Confirmed -> {
                view.findViewById<Button>(R.id.meetingCancelButton).visibility = View.VISIBLE
                view.findViewById<Button>(R.id.meetingConfirmButton).visibility = View.GONE
                view.findViewById<Button>(R.id.meetingRescheduleButton).visibility = View.VISIBLE
            }
            Meeting.MeetingStatus.Cancelled -> {
                view.findViewById<Button>(R.id.meetingCancelButton).visibility = View.GONE
                view.findViewById<Button>(R.id.meetingConfirmButton).visibility = View.GONE
                view.findViewById<Button>(R.id.meetingRescheduleButton).visibility = View.GONE
            }
            else -> {}
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Delivers results that arrived while no listener was attached; resetting through the
        // setters with false or null only stores the value.
        listener?.let {
            if (isMeetingCancelled) {
                it.onMeetingCancelled()
                isMeetingCancelled = false
            }
            if (isMeetingConfirmed) {
                it.onMeetingConfirmed()
                isMeetingConfirmed = false
            }
            errorMessage?.let { msg ->
                it.onError(msg)
                errorMessage = null
            }
        }
    }

    override fun onDetach() {
        // After this, callback results stay in the fields until an activity attaches again.
        listener = null
        super.onDetach()
    }

    override fun onClick(p0: View?) {
        // The clicked view is compared with each button looked up on the current view; any other
        // view does nothing.
        when(p0) {
            view?.findViewById<Button>(R.id.meetingCancelButton) -> cancelMeeting()
            view?.findViewById<Button>(R.id.meetingRescheduleButton) -> rescheduleMeeting()
            view?.findViewById<Button>(R.id.meetingConfirmButton) -> confirmMeeting()
        }
    }

    interface MeetingProfileFragmentInterface {
        fun onMeetingCancelled()
        fun onMeetingReschedule(meeting: Meeting)
        fun onMeetingConfirmed()
        fun onError(message: String)
    }

    /**
     * Lists the side that the correspondent belongs to: the guest side when it equals guestPerson,
     * otherwise the host side. The main person comes first (the lists hold it too, shown once), and
     * nulls are dropped.
     */
    private fun prepareMeeting(meeting: Meeting) {
        val left = ArrayList<Person?>()
        left.add(meeting.hostPerson)
        left.addAll(meeting.hosts)

        val right = ArrayList<Person?>()
        right.add(meeting.guestPerson)
        right.addAll(meeting.guests)

        persons = ArrayList<Person>()
        person = meeting.correspondent

        // For example, if the correspondent equals guestPerson G and guests are [G, X, null],
        // right becomes [G, G, X, null] and persons becomes [G, X].
        persons?.addAll(
            (if (meeting.correspondent == meeting.guestPerson) right else left).filterNotNull().distinct())
    }

    private fun cancelMeeting() {

        val reasonHint = this.context?.resources?.getString(R.string.cancel_meeting_reason)
        val alertDialog = AlertDialogFragment.newInstance(R.string.title_meeting_cancel_reason,
            reasonHint, R.string.ok, R.string.cancel, true)

        alertDialog.listener = object : AlertDialogFragment.AlertDialogListener {
            override fun onConfirm(confirmed: Boolean, text: String?) {
                // Dismissing without confirming sends no request; the typed text, possibly null,
                // becomes the cancel reason.
                if (confirmed) {
                    cancelMeetingRequest(text)
                }
            }
        }

        // The dialog is a child of this fragment, so it is managed by this fragment's own fragment
        // manager.
        alertDialog.show(childFragmentManager, TAG_DIALOG_FRAGMENT)
    }

    private fun cancelMeetingRequest(reason: String?) {
        // The assignment inside run yields Unit, so the elvis branch runs only when e is null; an
        // error whose message is null stores null and reports nothing.
        meeting.cancel(reason) { e ->
            e?.run { errorMessage = e.message } ?: run { isMeetingCancelled = true }
        }
    }

    private fun rescheduleMeeting() {
        // No state is kept, so with no listener attached the click has no effect.
        this.listener?.onMeetingReschedule(meeting)
    }

    private fun confirmMeeting() {
        // Same pattern as cancelMeetingRequest: an error sets errorMessage, success sets
        // isMeetingConfirmed, and the setters deliver or hold each result.
        meeting.confirm { e ->
            e?.run { errorMessage = e.message } ?: run { isMeetingConfirmed = true }
        }
    }
}
