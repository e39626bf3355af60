/*
 * Shows one exhibitor's profile: its title, locations, stands grouped by hall, description, image
 * and categories, plus three child fragments for products, contents and action buttons. The
 * exhibitor arrives as a parcelable argument that onCreate reads, and it must be set before
 * onCreateView and fillInfo use it. The products and contents children report their item counts
 * through the listener callbacks. The setters of the four visibility flags then show or hide the
 * matching section and spinner. onViewCreated reapplies those stored flags, so a rebuilt view
 * matches the state kept by the retained instance. Button-block actions and stand-tag taps go to
 * the host activity through OnInteractionListener, and categories are loaded once on a background
 * thread and then drawn on the main thread.
 */
package com.teldelor.demo.exhibitor

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.CardView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.fragments.ButtonsBlockFragment
import com.teldelor.demo.models.Category
import com.teldelor.demo.models.Exhibitor
import com.teldelor.demo.models.FavouritableModel
import com.teldelor.demo.models.PersonState
import com.teldelor.demo.models.floorplan.Hall
import com.teldelor.demo.products.ExhibitorProductsFragment
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.extension.setHtml
import com.teldelor.demo.ui.views.CacheableExternalImage
import com.google.android.flexbox.FlexboxLayout
import java.util.ArrayList

/**
 * Implements the children's callback interfaces so the products, contents and button-block
 * fragments can report back to this profile.
 */
class ExhibitorProfileFragment : Fragment(),

    ExhibitorProductsFragment.OnProductListReadyListener,
    ExhibitorContentFragment.OnContentListReadyListener,
    ButtonsBlockFragment.OnButtonsBlockInteractionListener {

    /**
     * The host activity must implement this: onAttach casts the attaching context to it, so a host
     * that does not implement it fails with a ClassCastException.
     */
    interface OnInteractionListener {
        fun sendMessage()
        fun requestMeeting()
        /**
         * Called with the hall of whichever stand tag the user taps in fillInfo.
         */
        fun selectHall(hall: Hall)
    }

    /**
     * Assigned in onCreate from the arguments; if the argument is missing it stays uninitialized
     * and the first read in onCreateView throws.
     */
    lateinit var exhibitor: Exhibitor
    private var isDscrExpanded = false
    /**
     * Left uninitialized until the background load in prepareCategories assigns it, so
     * isInitialized doubles as the "already loaded" marker.
     */
    lateinit var categories: ArrayList<Category>
    /**
     * Resolved once at construction through AppDelegate's context, so it does not need the
     * fragment to be attached.
     */
    private val cStandTitle = AppDelegate.instance.context.resources.getString(R.string.stand)

    /**
     * Each of the four flags pushes its value onto a view in its setter; when no view exists the
     * safe call skips that, and onViewCreated applies the stored value later.
     */
    private var showProductsList: Boolean = true
        set(value) {
            field = value
            view?.findViewById<LinearLayout>(R.id.productsWrap)?.visibility =
                    if (value) View.VISIBLE else View.GONE
        }
    /**
     * Starts true so the spinner shows until productsListReady arrives.
     */
    private var productsInProgress: Boolean = true
        set(value) {
            field = value
            view?.findViewById<ProgressBar>(R.id.productsProgressBar)?.visibility =
                if (value) View.VISIBLE else View.GONE
        }

    private var showContentsList: Boolean = true
        set(value) {
            field = value
            view?.findViewById<LinearLayout>(R.id.contentWrap)?.visibility =
                if (value) View.VISIBLE else View.GONE
        }
    private var contentInProgress: Boolean = true
        set(value) {
            field = value
            view?.findViewById<ProgressBar>(R.id.contentProgressBar)?.visibility =
                 if (value) View.VISIBLE else View.GONE
        }

    private var listener: OnInteractionListener? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        listener = context as OnInteractionListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment object, with its exhibitor and loaded categories, survives configuration
        // changes while only the view is rebuilt.
        retainInstance = true
        arguments?.let {
            it.getParcelable<Exhibitor>(ARG_EXHIBITOR)?.let {
                exhibitor = it
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_exhibitor_profile, container, false)

        // The child manager restores earlier children on recreation, so each child is added only
        // when no fragment with its tag exists; otherwise a second, fresh instance would replace
        // the restored one.
        if (childFragmentManager.findFragmentByTag(TAG_FRAGMENT_PRODUCTS) == null) {
            childFragmentManager
                .beginTransaction()
                .replace(
                    R.id.products_list,
                    ExhibitorProductsFragment.newInstance(exhibitor),
                    TAG_FRAGMENT_PRODUCTS
                )
                .commit()
        }

        if (childFragmentManager.findFragmentByTag(TAG_FRAGMENT_CONTENTS) == null) {
            childFragmentManager
                .beginTransaction()
                .replace(
                    R.id.contents_list,
                    ExhibitorContentFragment.newInstance(exhibitor),
                    TAG_FRAGMENT_CONTENTS
                )
                .commit()
        }

        if (childFragmentManager.findFragmentByTag(FRAGMENT_BUTTONS) == null) {
            childFragmentManager
                .beginTransaction()
                .replace(
                    R.id.buttons_block,
                    ButtonsBlockFragment.newInstance(exhibitor),
                    FRAGMENT_BUTTONS
                )
                .commit()
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // fillInfo reads the fragment's view property, which is already set when onViewCreated
        // runs.
        fillInfo()

        val person = AppDelegate.instance.user?.person
        val personState = person?.personState
        // For a person in the Exhibitor state the person's own id is compared; for anyone else
        // their exhibitorId is, so a person with exhibitorId 7 viewing exhibitor 7 counts as its
        // own company.
        val isExhibitor = if (personState == PersonState.Exhibitor) {
            AppDelegate.instance.user?.person?.id == exhibitor.id
        } else {
            AppDelegate.instance.user?.person?.exhibitorId == exhibitor.id
        }
        val buttonsContainer = view.findViewById<FrameLayout>(R.id.buttons_block)
        // Logged-out users and the exhibitor's own account get no message or meeting buttons and a
        // company-profile title instead.
        if (!AppDelegate.instance.isUserLoggedIn || isExhibitor) {
            activity?.setTitle(R.string.company_profile)
            buttonsContainer.visibility = View.GONE
        } else {
            buttonsContainer.visibility = View.VISIBLE
        }


        prepareCategories()

        // The list callbacks may have fired before this view existed, when the setters could not
        // reach it, so the stored flags are applied here.
        view.findViewById<LinearLayout>(R.id.productsWrap)?.visibility =
            if (showProductsList) View.VISIBLE else View.GONE
        view.findViewById<LinearLayout>(R.id.contentWrap)?.visibility =
            if (showContentsList) View.VISIBLE else View.GONE

        (view.findViewById<ProgressBar>(R.id.productsProgressBar))?.apply {
            visibility = if (productsInProgress) View.VISIBLE else View.GONE
        }?.indeterminateDrawable?.apply {
            setColorFilter(ColorManager.primaryTintColor, PorterDuff.Mode.SRC_IN)
        }

        (view.findViewById<ProgressBar>(R.id.contentProgressBar))?.apply {
            visibility = if (contentInProgress) View.VISIBLE else View.GONE
        }?.indeterminateDrawable?.apply {
            setColorFilter(ColorManager.primaryTintColor, PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Dropping the listener keeps late callbacks from reaching a detached activity.
     */
    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    /**
     * A count of 0 hides the whole products section; any positive count, such as 3, shows it.
     */
    override fun productsListReady(count: Int) {
        productsInProgress = false
        showProductsList = count > 0
    }

    override fun contentsListReady(count: Int) {
        contentInProgress = false
        showContentsList = count > 0
    }

    /**
     * The fragment and model arguments are ignored because the host's actions take no parameters.
     */
    override fun sendMessage(fragment: Fragment, model: FavouritableModel) {
        listener?.sendMessage()
    }

    override fun changeFavoriteState(fragment: Fragment, model: FavouritableModel) {
        // No actions
    }

    override fun addMeeting(fragment: Fragment, model: FavouritableModel) {
        listener?.requestMeeting()
    }

    private fun fillInfo() {
        view?.run {

            findViewById<TextView>(R.id.exhibitorTitle).setTextColor(ColorManager.secondaryFontColor)
            findViewById<TextView>(R.id.locations).setTextColor(ColorManager.primaryFontColor)
            findViewById<ImageButton>(R.id.descriptionBtn)
                .drawable
                ?.setColorFilter(
                    ColorManager.primaryTintColor,
                    PorterDuff.Mode.SRC_ATOP
                )

            // TextUtils.isEmpty treats null and "" alike, so both hide the title.
            if (TextUtils.isEmpty(exhibitor.companyname)) {
                findViewById<TextView>(R.id.exhibitorTitle).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.exhibitorTitle).setHtml(exhibitor.companyname ?: "")
                findViewById<TextView>(R.id.exhibitorTitle).visibility = View.VISIBLE
            }

            if (exhibitor.location.isEmpty()) {
                findViewById<TextView>(R.id.locations).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.locations).visibility = View.VISIBLE
                findViewById<TextView>(R.id.locations).setHtml(exhibitor.location)
            }

            // Cleared first so repeated calls do not stack duplicate stand tags.
            findViewById<FlexboxLayout>(R.id.standsFlexBoxView).removeAllViews()
            // Each entry pairs a hall with its stand names, sorted before joining: stands ["B2",
            // "A1"] give "<hall title> <stand word>: A1, B2".
            exhibitor.standsTitles?.forEach { (hall, s) ->
                inflateStandsTagView(
                    findViewById(R.id.standsFlexBoxView),
                    "${hall.title} $cStandTitle: ${s.sorted().joinToString()}"
                ).setOnClickListener {
                    listener?.selectHall(hall)
                }
            }

            findViewById<TextView>(R.id.descriptionText).setTextColor(ColorManager.secondaryFontColor)

            if (TextUtils.isEmpty(exhibitor.description)) {
                findViewById<ConstraintLayout>(R.id.descriptionWrap).visibility = View.GONE
            } else {
                findViewById<ConstraintLayout>(R.id.descriptionWrap).visibility = View.VISIBLE
                findViewById<TextView>(R.id.descriptionText).setHtml(exhibitor.description)
                findViewById<ImageButton>(R.id.descriptionBtn).isEnabled = false
            }

            findViewById<CacheableExternalImage>(R.id.exhibitorImage).setImageSource(exhibitor)
        }
    }

    private fun prepareCategories() {
        // On the first call the thread assigns categories and then posts a second call, which
        // takes the else branch on the main thread.
        if (!this::categories.isInitialized) {

            // Load categories off the main thread, then re-run on the main thread to show them
            val handler = Handler(Looper.getMainLooper())
            Thread {

                val dbHelper = AppDelegate.instance.dbHelper

                categories = dbHelper!!.getCategoriesForExhibitor(this@ExhibitorProfileFragment.exhibitor)
                handler.post {
                    prepareCategories()
                }
            }.start()
        } else {
            // If the view is gone by the time the post runs, nothing is drawn; the next
            // onViewCreated calls this again, and because categories are now set they are drawn at
            // once.
            view?.run {
                // run is inline, so this return leaves prepareCategories entirely when the layout
                // has no categories section.
                if (findViewById<LinearLayout>(R.id.categoriesWrap) == null) {
                    return
                }
                findViewById<FlexboxLayout>(R.id.categoriesFlexbox).removeAllViews()
                categories.forEach {
                    // Categories without a title get no tag view.
                    if (it.title == null) {
                        return@forEach
                    }
                    inflateCategoryView(findViewById(R.id.categoriesFlexbox), it.title!!)
                }

                findViewById<LinearLayout>(R.id.categoriesWrap).visibility =
                    if (categories.isEmpty()) View.GONE
                    else View.VISIBLE
            }
        }
    }

    /**
     * Inflated with attachToRoot false and added by hand, so the tag itself is returned for the
     * caller's click listener rather than the root.
     */
    private fun inflateStandsTagView(root: ViewGroup?, text: String): View {
        val view = layoutInflater.inflate(R.layout.location_tag_item, root, false)
        view.findViewById<ImageView>(R.id.stand_icon)
            .drawable.setColorFilter(ColorManager.primaryTintColor, PorterDuff.Mode.SRC_IN)
        view.findViewById<CardView>(R.id.stand_wrap_view)
            .setCardBackgroundColor(ColorManager.secondaryTintColor)
        view.findViewById<TextView>(R.id.standTitle).run {
            setHtml(text)
            setTextColor(ColorManager.primaryTintColor)
        }
        root?.addView(view)
        return view
    }

    /**
     * Same inflate-then-add pattern as the stand tags, but without tinting.
     */
    private fun inflateCategoryView(rootView: ViewGroup?, text: String): View {
        val view = layoutInflater.inflate(R.layout.tag_cards_item, rootView, false)
        view.findViewById<TextView>(R.id.tag_text).setHtml(text)
        rootView?.addView(view)
        return view
    }

    companion object {

        private const val ARG_EXHIBITOR =
            "com.teldelor.demo.exhibitor.ExhibitorProfileFragment.exhibitor"
        /**
         * onCreateView looks up these tags to tell whether each child was already restored.
         */
        private const val TAG_FRAGMENT_PRODUCTS =
            "com.teldelor.demo.exhibitor.ExhibitorProfileFragment.products"
        private const val TAG_FRAGMENT_CONTENTS =
            "com.teldelor.demo.exhibitor.ExhibitorProfileFragment.contents"
        private const val FRAGMENT_BUTTONS =
            "com.teldelor.demo.exhibitor.ExhibitorProfileFragment.buttons"

        /**
         * The exhibitor is placed in the arguments so the framework keeps it across recreation,
         * and onCreate reads it back under ARG_EXHIBITOR.
         */
        fun newInstance(
            exhibitor: Exhibitor
        ): ExhibitorProfileFragment {
            val fragment = ExhibitorProfileFragment()
            val args = Bundle()
            args.putParcelable(ARG_EXHIBITOR, exhibitor)
            fragment.arguments = args
            return fragment
        }
    }
}
