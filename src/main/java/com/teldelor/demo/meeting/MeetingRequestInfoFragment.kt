/*
 * Collects the details of a meeting request: guest and host persons, subject, description, place
 * and duration. The parent reads them through the info property, and this fragment reports back
 * through the OnInfoInteractionListener callbacks. onCreate fills the spinner lists and then
 * either copies an existing Meeting or starts from the contact passed in, resolving persons on
 * worker threads that post their results to the main looper. The candidate lists (guestPersons,
 * hostPersons) and the selections (selectedGuests, selectedHosts) are shared by the loaders, the
 * view updaters, the dialog callback and the removable person chips. Because the instance is
 * retained, these fields outlive the view, and onViewCreated rebuilds the UI from them.
 */
package com.teldelor.demo.meeting

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.CardView
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.dialogs.ListDialogFragment
import com.teldelor.demo.interfaces.OnShowMessageInterface
import com.teldelor.demo.models.Meeting
import com.teldelor.demo.models.Person
import com.teldelor.demo.models.PersonState
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.google.android.flexbox.FlexboxLayout
import com.teldelor.demo.ui.extensions.requireView

/**
 * Implements RequestInfoListener by exposing info, and ListDialogListener to receive the person
 * picked in the dialog that addPerson opens.
 */
class MeetingRequestInfoFragment : Fragment(), MeetingRequestFragment.RequestInfoListener, ListDialogFragment.ListDialogListener {

    private var meeting: Meeting? = null

    // spinners
    private val places = ArrayList<String>()
    /**
     * Stored location values, parallel to places but without its leading hint entry, so spinner
     * position p maps to placesValue[p - 1].
     */
    private val placesValue = ArrayList<String>()
    /**
     * Hint text followed by minute counts, so index 0 is never a real duration.
     */
    private val durations = ArrayList<String>()

    // text fields
    private var subject: String? = null
    private var description: String? = null
    private var otherLocation: String? = null

    // spinner indexes
    internal var placeIndex: Int? = null
    /**
     * Zero-based index into the real durations (spinner position minus one). Setting a non-null
     * value notifies the listener, including when onCreate restores it from a meeting.
     */
    internal var durationIndex: Int? = null
        set(value) {
            field = value
            if (field != null) {
                listener?.didInfoChanged()
            }
        }

    // guests for meeting
    internal val guestPersons = arrayListOf<Person>()
    /**
     * Persons chosen as guests; guestPersons holds every candidate, with the main guest first and
     * team members appended once loaded.
     */
    private var selectedGuests = arrayListOf<Person>()
    /**
     * The guest the request is for, taken from the arguments or, when a meeting is given, looked
     * up by the meeting's guest id.
     */
    internal lateinit var guestPerson: Person
    /**
     * Set to true only after a loader found team members for an exhibitor guest; it shows or hides
     * the guest team card.
     */
    internal var isGuestWrapVisible: Boolean = false
    /**
     * The setter updates the progress bar only while a view exists; updateGuestsView reapplies the
     * value when the view is built.
     */
    private var loadGuestsInProgress: Boolean = false
        set(value) {
            field = value
            view?.findViewById<ProgressBar>(R.id.guestProgressBarTeammember)?.visibility =
                    if (loadGuestsInProgress) View.VISIBLE else View.GONE
        }

    // hosts for meeting (app's user)
    internal val hostPersons = arrayListOf<Person>()
    /**
     * Persons chosen as hosts; hostPersons holds the main host first, then its team members.
     */
    private var selectedHosts = arrayListOf<Person>()
    /**
     * Resolved from the current user or the meeting's host id on a worker thread, so it is unset
     * until that lookup finishes.
     */
    private lateinit var hostPerson: Person
    /**
     * Set to true only when team members were loaded for an exhibitor host.
     */
    internal var isHostWrapVisible: Boolean = false
    /**
     * Like loadGuestsInProgress, this touches the host progress bar only while a view exists.
     */
    private var loadHostsInProgress: Boolean = false
        set(value) {
            field = value
            view?.findViewById<ProgressBar>(R.id.hostProgressBarTeammember)?.visibility =
                    if (loadHostsInProgress) View.VISIBLE else View.GONE
        }

    // listeners
    private var listener: OnInfoInteractionListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Null when the activity does not implement the interface; every call goes through ?., so
        // callbacks are then skipped.
        this.listener = context as? OnInfoInteractionListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG,"onCreate")
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps the lists, selections and saved text across configuration
        // changes, so onViewCreated can rebuild the screen from them.
        retainInstance = true
        arguments?.run {
            // The contact argument is required: newInstance always stores one, and a missing one
            // throws here.
            guestPerson = getParcelable(ARG_PARAM_CONTACT)!!
            meeting = getParcelable(ARG_PARAM_MEETING)
        }

        assert(::guestPerson.isInitialized)

        val c = context!!
        // Position 0 of each spinner list is a hint entry that HintArrayAdapter disables.
        places.add(c.resources.getString(R.string.meeting_meeting_place_hint))
        places.addAll(c.resources.getStringArray(R.array.places))
        placesValue.addAll(c.resources.getStringArray(R.array.placesValue))
        durations.add(c.resources.getString(R.string.meeting_duration_hint))
        durations.addAll(arrayOf("15", "30", "45", "60"))

        meeting?.let {
            subject = it.title
            description = it.description
            // Only two cases exist. A location equal to the first stored value gives index 0;
            // anything else becomes index 1, with the text kept as the other location.
            if (it.location == placesValue[0]) placeIndex = 0
            else {
                placeIndex = 1
                otherLocation = it.location
            }
            // Worked example: a difference of 1800 gives 1800 / 60 / 15 = 2, minus 1 = 1, which
            // info later reads as durations[2], "30". A difference of 3600 gives 3, read as "60".
            val duration =((it.endTime - it.startTime) / 60 / 15).toInt() - 1
            // Results of 4 and above have no matching entry, so the duration is left unset and
            // must be picked again.
            durationIndex = if (duration < 4) duration else null

            prepareMeeting()
        } ?: also {
            loadGuestsInProgress = true
            prepareForGuest(guestPerson)

            loadHostsInProgress = true
            Thread {
                AppDelegate.instance.user?.let {

                    // Uses the person attached to the user, or else looks one up by the user's
                    // account id.
                    if (it.person == null) {
                        AppDelegate.instance.dbHelper?.getPersonById(it.account)?.let {
                            hostPerson = it
                        }
                    } else hostPerson = it.person!!

                    // prepareForHost touches the lists and the views, so it is posted to the main
                    // thread.
                    Handler(Looper.getMainLooper()).post { prepareForHost(hostPerson) }
                }
                Log.d(TAG, "")
            }.start()
        }
    }

    /**
     * Adds the person to the selection and the candidates at once. Then, on a worker thread, it
     * loads team members for exhibitors and merges them on the main thread before refreshing the
     * view.
     */
    private fun prepareForGuest(person: Person) {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            loadGuestsInProgress = true
        }
        // The contains check prevents a duplicate when a meeting's guest list already holds this
        // person.
        if (!selectedGuests.contains(person)) selectedGuests.add(person)
        guestPersons.add(person)

        Thread {
            // Only exhibitors have team members; for anyone else members is null, which keeps the
            // team card hidden.
            val members = if (person.personState == PersonState.Exhibitor)
                AppDelegate.instance.dbHelper!!.obtainTeammembers(person) else null

            handler.post {
                members?.let { guestPersons.addAll(it) }
                isGuestWrapVisible = members != null
                loadGuestsInProgress = false
                // The view may not exist yet, or any longer; onViewCreated calls updateGuestsView
                // itself.
                if (view != null) updateGuestsView()
            }

        }.start()
    }

    /**
     * Same flow as prepareForGuest, applied to the host lists and views.
     */
    private fun prepareForHost(person: Person) {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            loadHostsInProgress = true
        }
        if (!selectedHosts.contains(person)) selectedHosts.add(person)
        hostPersons.add(person)

        Thread {
            val members = if (person.personState == PersonState.Exhibitor)
                AppDelegate.instance.dbHelper!!.obtainTeammembers(person) else null

            handler.post {
                members?.let { hostPersons.addAll(it) }
                isHostWrapVisible = members != null
                loadHostsInProgress = false
                if (view != null) updateHostsView()
            }

        }.start()
    }

    /**
     * Refreshes the guest section from the fields. The plus button shows only with at least two
     * candidates and some still unselected: 3 candidates with 2 selected shows it, and 3 with 3
     * hides it. The grid is enabled before the chips are rebuilt because tagView shows remove
     * buttons only in an enabled parent.
     */
    internal fun updateGuestsView() {
        requireView().findViewById<AppCompatImageButton>(R.id.guestPlusButton)?.visibility =
                if (guestPersons.size > 1 && guestPersons.size > selectedGuests.size) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<FlexboxLayout>(R.id.guestGridPersonsView)?.isEnabled = (guestPersons.size > 1)
        requireView().findViewById<CardView>(R.id.guestWrapTeamMember)?.visibility = if (isGuestWrapVisible) View.VISIBLE else View.GONE
        prepareSelectedPersons(requireView().findViewById(R.id.guestGridPersonsView), selectedGuests)
        requireView().findViewById<ProgressBar>(R.id.guestProgressBarTeammember)?.visibility =
                if (loadGuestsInProgress) View.VISIBLE else View.GONE
    }

    /**
     * Host counterpart of updateGuestsView, with the same visibility rules.
     */
    internal fun updateHostsView() {
        requireView().findViewById<AppCompatImageButton>(R.id.hostPlusButton)?.visibility =
                if (hostPersons.size > 1 && hostPersons.size > selectedHosts.size) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<FlexboxLayout>(R.id.hostGridPersonsView)?.isEnabled = (hostPersons.size > 1)
        requireView().findViewById<CardView>(R.id.hostWrapTeamMember)?.visibility = if (isHostWrapVisible) View.VISIBLE else View.GONE
        prepareSelectedPersons(requireView().findViewById(R.id.hostGridPersonsView), selectedHosts)
        requireView().findViewById<ProgressBar>(R.id.hostProgressBarTeammember)?.visibility =
                if (loadHostsInProgress) View.VISIBLE else View.GONE
    }

    /**
     * Restores both selections from an existing meeting, then resolves the main host and guest by
     * id on worker threads. Each result goes through prepareForHost or prepareForGuest on the main
     * thread, which also adds it to the candidates.
     */
    private fun prepareMeeting() {

        selectedHosts.addAll(meeting!!.hosts)
        loadHostsInProgress = true
        Thread {
            hostPerson = AppDelegate.instance.dbHelper!!.getPersonById(meeting!!.host)
            Handler(Looper.getMainLooper()).post { prepareForHost(hostPerson) }
        }.start()

        selectedGuests.addAll(meeting!!.guests)
        loadGuestsInProgress = true
        Thread {
            guestPerson = AppDelegate.instance.dbHelper!!.getPersonById(meeting!!.guest)
            Handler(Looper.getMainLooper()).post { prepareForGuest(guestPerson) }
        }.start()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_meeting_request_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The checks run in this order and only the first failure is shown; onNextButtonClick
        // fires only when every check passes.
        requireView().findViewById<FloatingActionButton>(R.id.nextPageBtn).setOnClickListener {

            if (selectedHosts.isEmpty()) {
                listener?.showMessage(R.string.meeting_request_hosts_empty, true)
                return@setOnClickListener
            }

            if (selectedGuests.isEmpty()) {
                listener?.showMessage(R.string.meeting_request_guests_empty, true)
                return@setOnClickListener
            }

            if (TextUtils.isEmpty(requireView().findViewById<AppCompatEditText>(R.id.subjectEdit).text)) {
                listener?.showMessage(R.string.meeting_request_empty_subject, true)
                return@setOnClickListener
            }

            if (TextUtils.isEmpty(requireView().findViewById<AppCompatEditText>(R.id.descriptionEdit).text)) {
                listener?.showMessage(R.string.meeting_request_empty_description, true)
                return@setOnClickListener
            }

            if (placeIndex == null) {
                listener?.showMessage(R.string.meeting_request_place_empty, true)
                return@setOnClickListener
            }

            if (durationIndex == null) {
                listener?.showMessage(R.string.meeting_request_duration_empty, true)
                return@setOnClickListener
            }

            listener?.onNextButtonClick()
        }

        requireView().findViewById<AppCompatEditText>(R.id.subjectEdit).run {
            setText(subject)
        }
        requireView().findViewById<AppCompatEditText>(R.id.descriptionEdit).run {
            setText(description)
            // For action code 5 the keyboard is hidden and false is returned, so the default
            // action still runs; other codes are reported as handled.
            setOnEditorActionListener { _, i, _ ->
                if (i == 5) {
                    val imm: InputMethodManager? = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    val view: View? = activity?.currentFocus
                    view?.let { v ->
                        imm?.hideSoftInputFromWindow(v.windowToken, 2)
                    }
                    false
                } else true
            }
        }

        view.context.run {
            HintArrayAdapter(this, android.R.layout.simple_spinner_item, places).also { adapter ->
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                requireView().findViewById<AppCompatSpinner>(R.id.placeSpinner).run {
                    this.adapter = adapter
                    // Applied before any listener exists; with no stored index the spinner shows
                    // the hint at position 0.
                    setSelection(placeIndex ?: 0, true)
                }
            }
        }
        // Posted so it runs after the spinner is attached. The stored index is applied as spinner
        // position index + 1, and only then is the listener set.
        requireView().findViewById<AppCompatSpinner>(R.id.placeSpinner).post {
            placeIndex?.let {
                requireView().findViewById<AppCompatSpinner>(R.id.placeSpinner).setSelection(it + 1)
            }
            requireView().findViewById<AppCompatSpinner>(R.id.placeSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(p0: AdapterView<*>?) {}

                override fun onItemSelected(p0: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    // The hint at position 0 gives -1. Index 1 reveals the free-text location
                    // field and focuses it; every other index hides it.
                    placeIndex = pos - 1
                    if (placeIndex == null || placeIndex != 1) {
                        requireView().findViewById<TextInputLayout>(R.id.otherLocationWrap)?.visibility = View.GONE
                        requireView().findViewById<TextInputLayout>(R.id.otherLocationWrap)?.clearFocus()
                    } else {
                        requireView().findViewById<TextInputLayout>(R.id.otherLocationWrap)?.visibility = View.VISIBLE
                        requireView().findViewById<AppCompatEditText>(R.id.otherLocationEdit)?.requestFocus()
                    }
                }
            }
        }
        requireView().findViewById<TextInputLayout>(R.id.otherLocationWrap).run {
            // Initial visibility follows the same rule as onItemSelected, so a restored other
            // location appears before any selection event.
            visibility = if (placeIndex == null || placeIndex != 1) View.GONE else View.VISIBLE
        }
        requireView().findViewById<AppCompatEditText>(R.id.otherLocationEdit).run {
            setText(otherLocation)
        }


        view.context.run {
            HintArrayAdapter(this, android.R.layout.simple_spinner_item, durations).also { adapter ->
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                requireView().findViewById<AppCompatSpinner>(R.id.durationSpinner).run {
                    this.adapter = adapter
                }
            }
        }
        // Same deferred restore as the place spinner: index + 1 is the spinner position, and the
        // listener converts back with pos - 1 through the notifying durationIndex setter.
        requireView().findViewById<AppCompatSpinner>(R.id.durationSpinner).post {
            durationIndex?.let {
                requireView().findViewById<AppCompatSpinner>(R.id.durationSpinner)?.setSelection(it + 1, true)
            }
            requireView().findViewById<AppCompatSpinner>(R.id.durationSpinner)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(p0: AdapterView<*>?) {}

                override fun onItemSelected(p0: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    durationIndex = pos - 1
                }
            }
        }

        // The primary tint colours the next button background and both plus signs.
        val color = ColorManager.getPrimaryTintColor()
        requireView().findViewById<FloatingActionButton>(R.id.nextPageBtn).run {
            background.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }

        // Rebuilds guest chips from the current state, which covers loaders that finished while no
        // view existed.
        updateGuestsView()
        requireView().findViewById<AppCompatImageButton>(R.id.guestPlusButton).run {
            // change the color of the plus sign
            drawable.run {
                setColorFilter(color, PorterDuff.Mode.SRC_IN)
            }

            // Both plus buttons share addPerson, which tells them apart by comparing the clicked
            // view.
            findViewById<AppCompatImageButton>(R.id.guestPlusButton)?.setOnClickListener {
                addPerson(it)
            }
        }

        updateHostsView()
        requireView().findViewById<AppCompatImageButton>(R.id.hostPlusButton).run {
            // change the color of the plus sign
            drawable.run {
                setColorFilter(color, PorterDuff.Mode.SRC_IN)
            }

            findViewById<AppCompatImageButton>(R.id.hostPlusButton)?.setOnClickListener {
                addPerson(it)
            }
        }
    }

    /**
     * Treats position 0 as a hint: it cannot be chosen in the drop-down and is drawn grey, while
     * the other rows are black.
     */
    inner class HintArrayAdapter<T>(context: Context, resource: Int, list: ArrayList<T>)
        : ArrayAdapter<T>(context, resource, list) {
        override fun isEnabled(position: Int): Boolean {
            return position > 0
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            return super.getDropDownView(position, convertView, parent).also {
                val tv = it as TextView
                if (position == 0) {
                    tv.setTextColor(Color.GRAY)
                } else {
                    tv.setTextColor(Color.BLACK)
                }
            }
        }
    }

    /**
     * Opens a checkable list of every candidate in the clicked section. Items are built in list
     * order, so the position returned to onListDialogSelectItem indexes the same list. Exhibitors
     * get no subtitle and others show their position; the flag is true only for persons not yet
     * selected.
     */
    private fun addPerson(view: View) {

        val fragment = when (view) {
            requireView().findViewById<AppCompatImageButton>(R.id.guestPlusButton) -> {
                ListDialogFragment.newInstance(TAG_GUEST,
                        R.string.meeting_select_person,
                        guestPersons.run {
                            arrayListOf<ListDialogFragment.ItemCheckable>().also { r ->
                                map { person ->
                                    r.add(ListDialogFragment.ItemCheckable(
                                            person.title,
                                            if (person.personState == PersonState.Exhibitor) null else person.position,
                                            !selectedGuests.contains(person)))
                                }
                            }
                        }
                )
            }
            requireView().findViewById<AppCompatImageButton>(R.id.hostPlusButton) -> {
                ListDialogFragment.newInstance(TAG_HOST,
                        R.string.meeting_select_person,
                        hostPersons.run {
                            arrayListOf<ListDialogFragment.ItemCheckable>().also { r ->
                                map { person ->
                                    r.add(ListDialogFragment.ItemCheckable(
                                            person.title,
                                            if (person.personState == PersonState.Exhibitor) null else person.position,
                                            !selectedHosts.contains(person)))
                                }
                            }
                        }
                )
            }
            else -> null
        }

        // A click from any other view leaves fragment null and opens nothing.
        fragment?.show(childFragmentManager, TAG_LIST_FRAGMENT)
    }

    /**
     * The tag decides which candidate list the position indexes. The chosen person is appended to
     * the selection and gets a chip, and the plus button is re-evaluated with the same rule as the
     * update methods. Any other tag is ignored.
     */
    override fun onListDialogSelectItem(position: Int, tag: String?) {
        when (tag) {
            TAG_GUEST -> {
                guestPersons[position].run {
                    selectedGuests.add(this)
                    listener?.didInfoChanged()

                    val parent = requireView().findViewById<FlexboxLayout>(R.id.guestGridPersonsView)
                    tagView(parent, this)

                    // hide plus button if no more person left to select
                    requireView().findViewById<AppCompatImageButton>(R.id.guestPlusButton).visibility =
                            if (guestPersons.size > 1 && guestPersons.size > selectedGuests.size) View.VISIBLE else View.INVISIBLE
                }
            }
            TAG_HOST -> {
                hostPersons[position].run {
                    selectedHosts.add(this)
                    listener?.didInfoChanged()

                    val parent = requireView().findViewById<FlexboxLayout>(R.id.hostGridPersonsView)
                    tagView(parent, this)

                    // hide plus button if no more person left to select
                    requireView().findViewById<AppCompatImageButton>(R.id.hostPlusButton).visibility =
                            if (hostPersons.size > 1 && hostPersons.size > selectedHosts.size) View.VISIBLE else View.INVISIBLE
                }
            }
        }
    }

    /**
     * Clears the grid and adds one chip per selected person; a null parent does nothing.
     */
    private fun prepareSelectedPersons(parent: ViewGroup?, list: ArrayList<Person>) {
        parent?.run {
            removeAllViews()
            list.forEach { person ->
                tagView(parent, person)
            }
        }
    }

    /**
     * Copies the typed text into fields while the views still exist, so a retained instance can
     * refill them in onViewCreated. The other location is kept only while its field is visible.
     */
    override fun onDestroyView() {

        subject = requireView().findViewById<AppCompatEditText>(R.id.subjectEdit).text.toString()
        description = requireView().findViewById<AppCompatEditText>(R.id.descriptionEdit).text.toString()
        otherLocation = if (requireView().findViewById<TextInputLayout>(R.id.otherLocationWrap).visibility == View.VISIBLE)
            requireView().findViewById<AppCompatEditText>(R.id.otherLocationEdit).text.toString() else null

        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the activity reference so that later callbacks are skipped.
        listener = null
    }

    /**
     * Reads the current text from the views, so the view must exist, and both guestPerson and
     * hostPerson must already be resolved. Location is placesValue at placeIndex, defaulting to
     * index 0. Duration goes back through the hint offset: durationIndex 2 reads durations[3],
     * "45", giving 45, and no index reads durations[1], 15.
     */
    override val info: MeetingRequestFragment.RequestInfo get() {
        subject = requireView().findViewById<AppCompatEditText>(R.id.subjectEdit).text.toString()
        description = requireView().findViewById<AppCompatEditText>(R.id.descriptionEdit).text.toString()
        // The free-text place is sent only while index 1 is chosen.
        otherLocation = if (placeIndex == null || placeIndex != 1) null
        else requireView().findViewById<AppCompatEditText>(R.id.otherLocationEdit).text.toString()

        val guestList = selectedGuests.toList()
        val hostList = selectedHosts.toList()
        val location = placesValue[placeIndex ?: 0]
        val duration = durations[(durationIndex ?: 0) + 1].toInt()

        return MeetingRequestFragment.RequestInfo(
                guest = guestPerson,
                host = hostPerson,
                guests = guestList,
                hosts = hostList,
                subject = subject,
                description = description,
                place = location,
                otherPlace = otherLocation,
                duration = duration
        )
    }

    /**
     * Builds one removable chip. The chip holds its person in its tag and the remove button holds
     * the chip, so the click handler can detach the chip and pass the person to didRemoveItem. The
     * remove button shows only when the parent grid is enabled, which updateGuestsView and
     * updateHostsView tie to having more than one candidate.
     */
    private fun tagView(parent: ViewGroup, person: Person): View {

        val fgView = layoutInflater.inflate(R.layout.person_item_flexbox_layout, parent, false)

        // store the person in the layout view's tag
        fgView.tag = person

        // set title
        (fgView.findViewById<View>(R.id.itemTitle) as TextView).run {
            text = person.title
        }

        // set remove button
        fgView.findViewById<ImageButton>(R.id.itemRemoveButton)?.run {
            visibility = if (parent.isEnabled) View.VISIBLE else View.GONE
            tag = fgView
            setOnClickListener {
                val parentView = it.tag as View
                parent.removeView(parentView)
                didRemoveItem(parentView.tag as Person)
            }
        }

        parent.addView(fgView)
        return fgView
    }

    /**
     * Guests are checked first, and a person found there is not looked for among the hosts.
     * Plus-button visibility uses the same rule as the update methods. The listener is notified
     * even when the person was in neither list.
     */
    private fun didRemoveItem(person: Person) {

        // remove from list and show plus button if necessary
        if (selectedGuests.remove(person)) {

            // show plus button if more selections are available
            requireView().findViewById<AppCompatImageButton>(R.id.guestPlusButton).visibility =
                    if (guestPersons.size > 1 && guestPersons.size > selectedGuests.size) View.VISIBLE else View.INVISIBLE
        } else if (selectedHosts.remove(person)) {

            // show plus button if more selections are available
            requireView().findViewById<AppCompatImageButton>(R.id.hostPlusButton).visibility =
                    if (hostPersons.size > 1 && hostPersons.size > selectedHosts.size) View.VISIBLE else View.INVISIBLE
        }

        listener?.didInfoChanged()
    }

    /**
     * Implemented by the hosting activity; showMessage comes from OnShowMessageInterface.
     */
    interface OnInfoInteractionListener : OnShowMessageInterface {
        fun onNextButtonClick()
        fun didInfoChanged()
    }

    companion object {
        private val TAG = "MeetReqInfoFragment"
        // argument keys and dialog tags
        private const val ARG_PARAM_CONTACT = "request.visitor"
        private const val ARG_PARAM_MEETING = "request.meeting"
        private const val TAG_GUEST = "dialog guest"
        private const val TAG_HOST = "dialog host"
        private const val TAG_LIST_FRAGMENT = "list dialog"

        /**
         * The contact becomes the required guest argument. A null meeting starts a new request,
         * and a non-null one is restored in onCreate.
         */
        fun newInstance(contact: Person, meeting: Meeting?): MeetingRequestInfoFragment {
            val fragment = MeetingRequestInfoFragment()

            val args = Bundle()
            args.putParcelable(ARG_PARAM_CONTACT, contact)
            args.putParcelable(ARG_PARAM_MEETING, meeting)
            fragment.arguments = args

            return fragment
        }
    }
}
