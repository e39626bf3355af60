/*
 * Shows a profile screen for a person, given either directly or through a badge whose person is
 * shown instead. onCreate reads the arguments set by one of the newInstance factories and builds
 * the contact-detail rows once. onViewCreated binds those rows and the header to the layout, and
 * decides whether to host the child buttons fragment. That child calls back through the listener
 * methods: messaging opens a chat, and a meeting request goes to the host activity if it
 * implements OnButtonListener.
 */
package com.teldelor.demo.participant

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListView
import com.teldelor.demo.R
import com.teldelor.demo.adapters.ContactDetailsAdapter
import com.teldelor.demo.fragments.ButtonsBlockFragment
import com.teldelor.demo.messages.ChatActivity
import com.teldelor.demo.models.Badge
import com.teldelor.demo.models.FavouritableModel
import com.teldelor.demo.models.Person
import com.teldelor.demo.models.PersonState
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.ui.views.EPVisitorHeaderLayout

/**
 * Use the [VisitorProfileFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class VisitorProfileFragment : Fragment(), ButtonsBlockFragment.OnButtonsBlockInteractionListener {
    interface OnButtonListener {
        fun requestMeeting()
    }
    private val contactDetails: ArrayList<ContactDetailsAdapter.Info> = ArrayList()
    /**
     * Set in onCreate and read by onViewCreated and sendMessage, so those calls depend on onCreate
     * having run first.
     */
    private lateinit var visitor: Person
    private var badge: Badge? = null
    private var listener: OnButtonListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With the instance retained, onCreate is not run again on a configuration change, so the
        // rows in contactDetails are not added a second time.
        retainInstance = true

        val arguments = arguments

        badge = arguments?.get(ARGUMENT_BADGE) as? Badge
        // The badge argument takes precedence; without it the visitor argument must be present, or
        // the non-null cast fails.
        visitor = if (badge == null) arguments?.get(ARGUMENT_VISITOR) as Person else badge!!.person!!

        // Speaker and team member get their own titles; any other state falls back to the visitor
        // title.
        activity?.setTitle(when (visitor.personState) {
                    PersonState.Speaker -> R.string._speaker
                    PersonState.TeamMember -> R.string._teammember
                    else -> R.string._visitor
                })

        // Rows appear in the order they are added. Address, phone and email also need their config
        // flag, so a null config hides them, while position, company and web only need a non-empty
        // value.
        if (!visitor.address.isNullOrEmpty()) {
            val config = AppDelegate.instance.config
            if (config != null && config.isEnableVisitorAddressShow)
                contactDetails.add(ContactDetailsAdapter.Info(ContactDetailsAdapter.InfoType.Address, visitor.address!!))
        }

        if (!visitor.position.isNullOrEmpty())
            contactDetails.add(ContactDetailsAdapter.Info(ContactDetailsAdapter.InfoType.Position, visitor.position!!))

        if (!visitor.companyname.isNullOrEmpty())
            contactDetails.add(ContactDetailsAdapter.Info(ContactDetailsAdapter.InfoType.Company, visitor.companyname!!))

        if (!visitor.web.isNullOrEmpty()) {
            contactDetails.add(ContactDetailsAdapter.Info(ContactDetailsAdapter.InfoType.Web, visitor.web!!))
        }

        if (!visitor.phone.isNullOrEmpty()) {
            val config = AppDelegate.instance.config
            if (config != null && config.isEnableVisitorPhoneShow)
                contactDetails.add(ContactDetailsAdapter.Info(ContactDetailsAdapter.InfoType.Phone, visitor.phone!!))
        }

        if (!visitor.email.isNullOrEmpty()) {
            val config = AppDelegate.instance.config
            if (config != null && config.isEnableVisitorEmailShow)
                contactDetails.add(ContactDetailsAdapter.Info(ContactDetailsAdapter.InfoType.Email, visitor.email!!))
        }

        // Lead-capture rows are added only for a badge-backed profile when the current user has
        // lead capture enabled.
        if (badge != null) {
            val user = AppDelegate.instance.user
            if (user != null && user.enableLeadCapture) {
                contactDetails.add(ContactDetailsAdapter.Info(ContactDetailsAdapter.InfoType.NewClient, getString(if (badge!!.statusNew) R.string.switch_client_new else R.string.switch_client_old)))
                contactDetails.add(ContactDetailsAdapter.Info(ContactDetailsAdapter.InfoType.Contacted, getString(if (badge!!.contacted) R.string.switch_yes else R.string.switch_contacted_no)))
                // A negative categoryId adds no category row.
                if (badge!!.categoryId >= 0) {
                    val names = AppDelegate.instance.getContactCategoriesName()
                    // Names are read one slot past the id: categoryId 2 reads names[3] and needs
                    // at least 4 names, or no category row is added.
                    if (badge!!.categoryId + 1 < names.size)
                        contactDetails.add(ContactDetailsAdapter.Info(ContactDetailsAdapter.InfoType.Category, names[badge!!.categoryId + 1]))
                }
                // The rate row is always added in this branch; the notes row only when notes are
                // non-empty.
                contactDetails.add(ContactDetailsAdapter.Info(ContactDetailsAdapter.InfoType.Rate, badge!!.hot))
                if (!badge!!.notes.isNullOrEmpty())
                    contactDetails.add(ContactDetailsAdapter.Info(ContactDetailsAdapter.InfoType.Notes, badge!!.notes!!))
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_visitor_profile, container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The buttons are hidden on the user's own profile, when nobody is logged in, or when
        // neither connection nor messaging is enabled; a null config counts as both disabled.
        if (visitor.id == AppDelegate.instance.userId || !AppDelegate.instance.isUserLoggedIn || (AppDelegate.instance.config?.isEnableConnection != true && AppDelegate.instance.config?.isEnableMessaging != true))
            view.findViewById<FrameLayout>(R.id.buttons_block).visibility = View.GONE
        else {
            // The tag lookup finds a child fragment the manager already holds when the view is
            // recreated, so a second buttons fragment is not added.
            var fragmentButtons = childFragmentManager.findFragmentByTag(FRAGMENT_BUTTONS)
            if (fragmentButtons == null) {
                childFragmentManager.beginTransaction()
                        .replace(R.id.buttons_block, ButtonsBlockFragment.newInstance(visitor), FRAGMENT_BUTTONS)
                        .commit()
            }
            view.findViewById<FrameLayout>(R.id.buttons_block).visibility = View.VISIBLE
        }

        // Binds the rows built in onCreate; nothing here adds to or filters them.
        view.findViewById<ListView>(R.id.list_view).adapter = ContactDetailsAdapter(contactDetails)
        view.findViewById<EPVisitorHeaderLayout>(R.id.header).setName(visitor.title)
        view.findViewById<EPVisitorHeaderLayout>(R.id.header).setPosition(visitor.position)
        view.findViewById<EPVisitorHeaderLayout>(R.id.header).setCompany(visitor.companyname)
        view.findViewById<EPVisitorHeaderLayout>(R.id.header).setLocation(visitor.location)
        view.findViewById<EPVisitorHeaderLayout>(R.id.header).getImageView().setImageSource(visitor)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Stays null if the host does not implement OnButtonListener, and then addMeeting does
        // nothing.
        listener = context as? OnButtonListener
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    /**
     * Favourite changes from the buttons block are ignored on this screen.
     */
    override fun changeFavoriteState(fragment: Fragment, model: FavouritableModel) {}

    override fun sendMessage(fragment: Fragment, model: FavouritableModel) {
        // When the host activity's intent has the from-chat extra set to true, the screen goes
        // back instead of starting a new chat.
        if (activity != null && activity!!.intent != null && activity!!.intent.getBooleanExtra("com.teldelor.SpeakerProfileActivity.from.chat", false)) {
            activity?.onBackPressed()
            return
        }
        context?.let { ctx ->
            ChatActivity.startChat(ctx, visitor)
        }
    }

    override fun addMeeting(fragment: Fragment, model: FavouritableModel) {
        listener?.requestMeeting()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided badge.
         *
         * @param badge Badge parameter.
         * @return A new instance of fragment VisitorProfileFragment.
         */
        fun newInstance(badge: Badge): VisitorProfileFragment {
            val fragment = VisitorProfileFragment()

            val bundle = Bundle()
            // Only the badge key is set, and onCreate then takes the person from the badge.
            bundle.putParcelable(ARGUMENT_BADGE, badge)

            fragment.arguments = bundle
            return fragment
        }

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided visitor.
         *
         * @param visitor Visitor object.
         * @return A new instance of fragment VisitorProfileFragment.
         */
        fun newInstance(visitor: Person): VisitorProfileFragment {
            val fragment = VisitorProfileFragment()

            val bundle = Bundle()
            // Only the visitor key is set, so onCreate finds no badge and shows no lead-capture
            // rows.
            bundle.putParcelable(ARGUMENT_VISITOR, visitor)

            fragment.arguments = bundle
            return fragment
        }

        private const val TAG = "VisitorProfileFragment"

        private const val ARGUMENT_VISITOR = "com.teldelor.VisitorProfileFragment.visitor"
        private const val ARGUMENT_BADGE = "com.teldelor.VisitorProfileFragment.badge"
        private const val FRAGMENT_BUTTONS = "com.teldelor.VisitorProfileFragment.fragment_buttons"
    }
}
