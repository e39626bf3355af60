/*
 * Runs a two-page flow for requesting a new meeting or rescheduling an existing one, with details
 * entered on the first page and a start time on the second. A ViewPager holds both pages, and each
 * page registers itself as this fragment's info or time listener when the Pager creates it. On
 * Done, the data from both listeners becomes a Meeting, which is sent with sendSaveRequest.
 * Progress, success and errors go to the hosting context through OnFragmentInteractionListener. A
 * success or error that arrives while no context is attached is held and replayed when the view or
 * activity is recreated.
 */
package com.teldelor.demo.meeting

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.adapters.FixedFragmentStatePagerAdapter
import com.teldelor.demo.models.Meeting
import com.teldelor.demo.models.MeetingCreateResponse
import com.teldelor.demo.models.Person
import com.teldelor.demo.models.PersonState
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.request.ApiError
import com.teldelor.demo.ui.views.CacheableExternalImage

import org.joda.time.DateTime

/**
 * Meeting request
 */
class MeetingRequestFragment : Fragment() {
    /**
     * Null until onAttach, also null when the context does not implement the interface, and
     * cleared in onDetach.
     */
    private var listener: OnFragmentInteractionListener? = null
    private var contact: Person? = null
    private var meeting: Meeting? = null

    /**
     * Pager.getCount and the tab strip both read this flag; onNextButtonClick sets it and nothing
     * here resets it.
     */
    var enableSecondPage = false
    /**
     * Both are set as side effects of Pager.getItem; makeServerRequest does nothing until both
     * exist.
     */
    private var infoListener: RequestInfoListener? = null
    private var timeListener: RequestTimeListener? = null

    /**
     * Every assignment is forwarded to the host at once, and onCreateView replays the current
     * value after reattachment.
     */
    private var inProgress = false
        set(value) {
            field = value
            listener?.setProgressState(value)
        }

    /**
     * If the host and meeting are present, success is delivered and the flag is cleared at once;
     * otherwise it stays true until onCreateView delivers it.
     */
    private var finishRequestSuccess = false
        set(value) {
            field = value
            if (field) {
                listener?.let { listener ->
                    meeting?.let { meeting ->
                        listener.onFinishRequestSuccess(meeting)
                        field = false
                    }
                }
            }
        }

    /**
     * Shown and cleared only when a host is attached; otherwise it is kept for onActivityCreated
     * to re-send.
     */
    private var error: ApiError? = null
        set(value) {
            field = value
            listener?.let {
                it.showError(value?.message)
                field = null
            }
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? OnFragmentInteractionListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The retained instance survives configuration changes, so a pending save callback still
        // lands on this object and its held flags.
        retainInstance = true

        arguments?.let { args ->
            contact = args.getParcelable(ARG_PARAM_PERSON) as Person?
            meeting = args.getParcelable(ARG_PARAM_MEETING) as Meeting?
        }

        // When rescheduling, the contact is recomputed: if the current user's account matches the
        // host or any co-host, the contact is the guest; otherwise it is the host.
        meeting?.let { meeting ->
            val hostsPersons = ArrayList<Person?>()
            hostsPersons.add(meeting.hostPerson)
            hostsPersons.addAll(meeting.hosts)
            val guests = arrayListOf<Person?>()
            guests.add(meeting.guestPerson)
            guests.addAll(meeting.guests)

            // the current user hosts the meeting, so the contact is the guest
            contact = if (hostsPersons.any { it?.id == AppDelegate.instance.user?.account }) {
                meeting.guestPerson
            } else {
                meeting.hostPerson
            }
        }

        // Pager.getItem dereferences contact with !!, so it must come from the arguments or from
        // the meeting.
        assert(contact != null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Delivers a success that completed while no host was attached.
        if (finishRequestSuccess) {
            listener?.let { listener ->
                meeting?.let { meeting ->
                    listener.onFinishRequestSuccess(meeting)
                    finishRequestSuccess = false
                }
            }
        }
        listener?.setProgressState(inProgress)

        return inflater.inflate(R.layout.fragment_meeting_request, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Uses the child fragment manager, so both pages are nested inside this fragment.
        this.view!!.findViewById<ViewPager>(R.id.pager).adapter = Pager(childFragmentManager)
        this.view!!.findViewById<TabLayout>(R.id.tabPager).setupWithViewPager(this.view!!.findViewById(R.id.pager))
        // The also binds only to View.GONE, so alpha is zeroed only while the tabs are hidden;
        // onNextButtonClick later fades them back to 1.
        this.view!!.findViewById<TabLayout>(R.id.tabPager).visibility = if (enableSecondPage) View.VISIBLE else View.GONE.also {
            this.view!!.findViewById<TabLayout>(R.id.tabPager).alpha = 0f
        }

        this.view!!.findViewById<CacheableExternalImage>(R.id.requestLogo).setImageSource(contact)
        // Exhibitor contacts get no header; the others get a reschedule or request title,
        // depending on whether a meeting exists, followed by the highlighted contact title.
        if (contact?.personState == PersonState.Exhibitor) {
            this.view!!.findViewById<LinearLayout>(R.id.wrapTopRequest).visibility = View.GONE
        } else {
            this.view!!.findViewById<LinearLayout>(R.id.wrapTopRequest).visibility = View.VISIBLE

            if (meeting != null) {
                this.view!!.findViewById<TextView>(R.id.requestInfo).text = spanText(resources.getString(R.string.meeting_reschedule_title), contact?.title ?: "")
            } else {
                this.view!!.findViewById<TextView>(R.id.requestInfo).text = spanText(resources.getString(R.string.request_meeting_title), contact?.title ?: "")
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Reassigning the held error runs its setter again, which shows it now that a host is
        // attached and then clears it.
        error?.let { error ->
            listener?.let { listener ->
                this.error = error
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        infoListener = null
        timeListener = null
    }

    /**
     * The flag must be set before notifyDataSetChanged so that getCount already returns 2; then
     * the tabs fade in over 350 ms and the pager moves to page 1.
     */
    fun onNextButtonClick() {
        enableSecondPage = true
        view!!.findViewById<ViewPager>(R.id.pager).adapter?.notifyDataSetChanged()
        view!!.findViewById<TabLayout>(R.id.tabPager).visibility = View.VISIBLE
        view!!.findViewById<TabLayout>(R.id.tabPager).animate().alpha(1f).setDuration(350).start()
        view!!.findViewById<ViewPager>(R.id.pager).setCurrentItem(1, true)
    }

    fun onDoneButtonClick() {
        makeServerRequest()
    }

    fun onPrevButtonClick() {
        view!!.findViewById<ViewPager>(R.id.pager).setCurrentItem(0, true)
    }

    /**
     * Returns without showing progress if either page has not been created yet, for example when
     * Done is pressed before Next.
     */
    private fun makeServerRequest() {
        if (infoListener == null || timeListener == null) {
            return
        }

        inProgress = true

        val info = infoListener!!.info
        val startTime = timeListener!!.startTime
        // Duration is in minutes: a 10:00 start with duration 30 gives a 10:30 end.
        val endTime = startTime.plusMinutes(info.duration)

        // Keeps the existing id when rescheduling and uses 0 for a new meeting; times are sent as
        // epoch seconds, and a missing place becomes "other".
        meeting = Meeting(
            meeting?.id ?: 0,
            info.host.accountId,
            info.guest.accountId,
            info.subject ?: "",
            info.description ?: "",
            info.place ?: "other",
            startTime.millis / 1000,
            endTime.millis / 1000)

        meeting?.hosts = info.hosts
        meeting?.guests = info.guests

        meeting?.meetingStatus = Meeting.MeetingStatus.Pending
        meeting?.guestPerson = info.guest
        meeting?.hostPerson = info.host

        // The callback clears progress, then routes the outcome through the setters, which deliver
        // it now or hold it for reattachment.
        meeting?.sendSaveRequest(info.otherPlace, object : Meeting.MeetingRequestListener {
            override fun onRequestResult(model: MeetingCreateResponse?, error: ApiError?) {
                inProgress = false
                if (error == null) {
                    finishRequestSuccess = true
                } else {
                    this@MeetingRequestFragment.error = error
                }
            }
        })
    }

    /**
     * Does nothing until the schedule page exists.
     */
    fun didChangedInterval() {
        timeListener?.didChangedInterval()
    }

    /**
     * Joins the strings with one space and styles only the second part: "Meet" plus "XYZ" gives
     * "Meet XYZ" with spans from 5 to 8. An empty span1 yields a zero-length span.
     */
    private fun spanText(string: String, span1: String): SpannableString {
        val index1 = string.length + 1
        val index2 = index1 + span1.length
        val sb = string + " " + span1
        val result = SpannableString(sb)
        result.setSpan(StyleSpan(Typeface.BOLD), index1, index2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        result.setSpan(ForegroundColorSpan(ColorManager.secondaryTintColor), index1, index2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        result.setSpan(BackgroundColorSpan(ColorManager.primaryFontColor), index1, index2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return result
    }

    /**
     * Implemented by the hosting context and looked up in onAttach.
     */
    interface OnFragmentInteractionListener {
        fun showError(message: String?)
        fun setProgressState(inProgress: Boolean)
        fun onFinishRequestSuccess(meeting: Meeting)
    }

    /**
     * Implemented by the first page and read when the request is built.
     */
    interface RequestInfoListener {
        val info: RequestInfo
    }

    /**
     * Implemented by the second page, which supplies the start time and reacts to interval
     * changes.
     */
    interface RequestTimeListener {
        val startTime: DateTime
        fun didChangedInterval()
    }

    /**
     * duration is in minutes; otherPlace is passed to sendSaveRequest separately rather than being
     * stored in the Meeting constructor.
     */
    data class RequestInfo(val guest: Person,
                           val host: Person,
                           val guests: List<Person>,
                           val hosts: List<Person>,
                           val subject: String?,
                           val description: String?,
                           val place: String?,
                           val otherPlace: String?,
                           val duration: Int)

    /**
     * As an inner class it reads contact, meeting and enableSecondPage live, and the casts in
     * getItem throw if a page does not implement its listener interface.
     */
    inner class Pager(fm: FragmentManager?) : FixedFragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment? {
            return when (position) {
                0 -> MeetingRequestInfoFragment.newInstance(contact!!, meeting).also {
                    infoListener = it as RequestInfoListener
                }
                1 -> MeetingRequestScheduleFragment.newInstance(meeting).also {
                    timeListener = it as RequestTimeListener
                    // The schedule page pulls participants and duration from the info page when it
                    // needs them, and gets null if that page is gone.
                    it.contactsListener = object : MeetingRequestScheduleFragment.GetContactsInfoInterface {
                        override fun getContactsInfo(): MeetingRequestScheduleFragment.ContactsInfo? {
                            return infoListener?.info?.let { MeetingRequestScheduleFragment.ContactsInfo(it.guests, it.hosts, it.duration) }
                        }
                    }
                }
                else -> null
            }
        }

        override fun getCount(): Int {
            return if (enableSecondPage) 2 else 1
        }
    }

    companion object {

        private const val ARG_PARAM_PERSON = "request.visitor"
        private const val ARG_PARAM_MEETING = "request.meeting"

        /**
         * A null meeting starts a new request; a non-null meeting makes onCreate derive the
         * contact from it.
         */
        fun newInstance(visitor: Person?, meeting: Meeting?): MeetingRequestFragment {
            val fragment = MeetingRequestFragment()
            val args = Bundle()
            args.putParcelable(ARG_PARAM_PERSON, visitor)
            args.putParcelable(ARG_PARAM_MEETING, meeting)
            fragment.arguments = args
            return fragment
        }
    }
}
