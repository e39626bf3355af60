/*
 * Shows a short exhibitor profile in a dialog: company name, locations, stand tags, category tags,
 * a visited checkbox and meeting, message and favourite buttons for logged-in users. onCreate
 * reads the exhibitor and sector from the arguments, picks the exhibitor's stand from the sector,
 * and starts two background threads. One thread loads the stands and the other loads the category
 * titles. Each thread posts back to the main looper and redraws its section only if a view exists.
 * onViewCreated draws both sections too, so whichever happens first, the view ends up showing the
 * loaded data. Favourite and visited toggles report their results back through statusChanged and
 * visitedChanged.
 */
package com.teldelor.demo.exhibitor

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.CardView
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.activities.MainActivity
import com.teldelor.demo.fragments.FixedDialogFragment
import com.teldelor.demo.interfaces.OnChangeFavoriteListener
import com.teldelor.demo.meeting.MeetingRequestActivity
import com.teldelor.demo.messages.CorrespondentFragment
import com.teldelor.demo.models.Exhibitor
import com.teldelor.demo.models.FavouritableModel
import com.teldelor.demo.models.floorplan.Sector
import com.teldelor.demo.models.floorplan.Stand
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.extension.setHtml
import com.teldelor.demo.ui.views.CacheableExternalImage
import com.google.android.flexbox.FlexboxLayout

import java.lang.ref.WeakReference
import com.teldelor.demo.ui.extensions.requireView

class ExhibitorProfileShortFragment : FixedDialogFragment(), OnChangeFavoriteListener, Stand.OnChangeVisitedListener {
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Both exhibitor and sector are read from the arguments in onCreate, and exhibitor is read
     * there before any other use.
     */
    private lateinit var exhibitor: Exhibitor
    private lateinit var sector : Sector
    /**
     * Assigned only when the sector holds a stand whose exhibitor equals this exhibitor; the
     * visited checkbox listener reads it.
     */
    private lateinit var stand : Stand
    /**
     * Resolved once, when the fragment is constructed, from the application-wide context.
     */
    private val cStandTitle  = AppDelegate.instance.context.resources.getString(R.string.stand)
    /**
     * Null means the categories have not loaded yet, and the progress bar stays visible. An empty
     * list hides the categories block and shows the empty text.
     */
    private var items: ArrayList<String>? = null

    /**
     * Holds the fragment only weakly, so a closed dialog is not kept in memory by a running
     * database query; the handler is tied to the main looper so view work runs on the UI thread.
     */
    class ExhibitorRequestThread(fragment: ExhibitorProfileShortFragment, val exhibitor: Exhibitor) : Thread() {

        private val weakFragment: WeakReference<ExhibitorProfileShortFragment> = WeakReference(fragment)
        private val handler: Handler = Handler(Looper.getMainLooper())

        override fun run() {
            // The return value is discarded; prepareStands then rereads exhibitor.standsTitles
            // from the same exhibitor object.
            AppDelegate.instance.dbHelper?.standsForExhibitor(exhibitor)
            weakFragment.get()?.let { handler.post {// Post back to runs on main thread
                // The thread starts in onCreate, so it can finish before the view is created or
                // after it is destroyed; without this check requireView would throw.
                if (it.view != null) it.prepareStands()
            }}
        }
    }

    class CategoriesRequestThread(fragment: ExhibitorProfileShortFragment, val exhibitor: Exhibitor) : Thread() {

        private val weakFragment: WeakReference<ExhibitorProfileShortFragment> = WeakReference(fragment)
        private val handler: Handler = Handler(Looper.getMainLooper())

        override fun run() {
            // Each category must have a non-null title, or the mapping below throws on this
            // background thread.
            val categories = AppDelegate.instance.dbHelper!!.getCategoriesForExhibitor(exhibitor)
            weakFragment.get()?.let {
                // Set before posting, so if the view is created later, onViewCreated already sees
                // the loaded list.
                it.items = ArrayList(categories.map { it.title!! })
                handler.post {     // Post back to runs on main thread
                    // Redraws only when the current view contains the categories container.
                    it.view?.findViewById<LinearLayout>(R.id.categoriesWrap)?.let { _ ->
                        it.prepareFlexView()
                    }
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener stays null unless the host context implements the interface.
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps this instance, with its loaded fields, across configuration changes instead of
        // rebuilding it from the arguments.
        retainInstance = true
        arguments?.getParcelable<Exhibitor>(ARG_EXHIBITOR)?.let {
            exhibitor = it
        }
        arguments?.getParcelable<Sector>(ARG_SECTOR)?.let {
            sector = it
            // If several stands in the sector belong to this exhibitor, the last match wins and
            // every match gets the sector assigned.
            for (stand in it.stands.orEmpty()) {
                if (stand.exhibitor == exhibitor) {
                    this.stand = stand
                    // The hall query leaves a stand's sector unset, and /visitStand sends its id.
                    stand.sector = it
                }
            }
        }
        // Both loads start before any view exists, which is why their callbacks check for a view
        // first.
        ExhibitorRequestThread(this, exhibitor).start()
        requestCategoryItems()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A transparent window background lets the layout's own card shape show. The title feature
        // must be requested before the dialog's content is set, which happens after onCreateView
        // returns.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.fragment_exhibitor_profile_short, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ProgressBar>(R.id.progress).indeterminateDrawable.setColorFilter(
            ColorManager.primaryTintColor,
            PorterDuff.Mode.SRC_IN
        )
        // If the category thread has already finished, the spinner is hidden immediately.
        requireView().findViewById<ProgressBar>(R.id.progress).visibility = if (items == null) View.VISIBLE else View.GONE

        // fillInfo also draws the stand tags, covering the case where the stands thread finished
        // before the view existed.
        fillInfo()
        prepareHeader()
        prepareFlexView()

        if(AppDelegate.instance.isUserLoggedIn) {
            requireView().findViewById<AppCompatCheckBox>(R.id.visitedCheck).visibility = View.VISIBLE
            // Checked if any stand of this exhibitor in the sector is already marked visited.
            requireView().findViewById<AppCompatCheckBox>(R.id.visitedCheck).isChecked =
                    sector.stands?.any { it.exhibitor == exhibitor && it.visited } ?: false
            requireView().findViewById<AppCompatCheckBox>(R.id.visitedCheck)
                .setOnCheckedChangeListener { buttonView, isChecked ->
                    stand.changeVisitedStatus(isChecked, this)
                }
        }else{
            requireView().findViewById<AppCompatCheckBox>(R.id.visitedCheck).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "Resume")
        // A bitmap handed over by the previous screen is used once and cleared, so later resumes
        // load the image from the exhibitor instead.
        if(AppDelegate.instance.transitionImage != null) {
            requireView().findViewById<CacheableExternalImage>(R.id.exhibitorImage)
                .setImageBitmap(AppDelegate.instance.transitionImage)
            AppDelegate.instance.transitionImage = null
        }else{
            requireView().findViewById<CacheableExternalImage>(R.id.exhibitorImage)
                .setImageSource(exhibitor)
        }
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun statusChanged(model: FavouritableModel, success: Boolean) {
        // The result can arrive after the fragment is detached; requireView would throw then.
        if (isAdded) {
            requireView().findViewById<FloatingActionButton>(R.id.connectionButton)?.run {
                isSelected = model.isFavorite
            }
        }
    }

    override fun visitedChanged(model: Stand, success: Boolean) {
        if (isAdded) {
            requireView().findViewById<AppCompatCheckBox>(R.id.visitedCheck)?.run {
                // Shows the stand's visited state as reported back after the change.
                isChecked = model.visited
            }
        }
    }

    private fun fillInfo() {
        // TextUtils.isEmpty treats both null and "" as empty, hiding the title.
        if (TextUtils.isEmpty(exhibitor.companyname))
            requireView().findViewById<TextView>(R.id.exhibitorTitle).visibility = View.GONE
        else {
            requireView().findViewById<TextView>(R.id.exhibitorTitle).setHtml(exhibitor.companyname.orEmpty())
            requireView().findViewById<TextView>(R.id.exhibitorTitle).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.exhibitorTitle).setTextColor(ColorManager.primaryTintColor)
        }

        if (exhibitor.location.isEmpty())
            requireView().findViewById<TextView>(R.id.locations).visibility = View.GONE
        else {
            requireView().findViewById<TextView>(R.id.locations).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.locations).setHtml(exhibitor.location)
        }

        prepareStands()
    }

    private fun prepareHeader() {
        // True when the logged-in user is not this exhibitor's own account. For their own profile,
        // the message and connection buttons open the app menus instead.
        val userIsNotEqualExhibitor = AppDelegate.instance.userId != exhibitor.accountId

        if (AppDelegate.instance.isUserLoggedIn) {
            requireView().findViewById<LinearLayout>(R.id.buttonsWrapView).visibility = View.VISIBLE
            requireView().findViewById<FloatingActionButton>(R.id.meetingButton)
                .background.setColorFilter(ColorManager.primaryTintColor, PorterDuff.Mode.SRC_IN)
            requireView().findViewById<FloatingActionButton>(R.id.messageButton)
                .background.setColorFilter(ColorManager.primaryTintColor, PorterDuff.Mode.SRC_IN)
            requireView().findViewById<FloatingActionButton>(R.id.connectionButton)
                .background.setColorFilter(ColorManager.primaryTintColor, PorterDuff.Mode.SRC_IN)

            requireView().findViewById<FloatingActionButton>(R.id.meetingButton).setOnClickListener {
                requestMeeting()
            }

            requireView().findViewById<FloatingActionButton>(R.id.messageButton).setOnClickListener {
                if (userIsNotEqualExhibitor) {
                    CorrespondentFragment.showSelectContactDialog(this.activity, exhibitor.id)
                } else {
                    MainActivity.selectMenu(requireContext(), AppDelegate.instance.config?.getAppMenuMessages())
                }
            }

            requireView().findViewById<FloatingActionButton>(R.id.connectionButton).setOnClickListener {
                if (userIsNotEqualExhibitor) {
                    // While exhibitor.progressUpdate is true, taps are ignored, so a toggle
                    // already running is not started again.
                    if (!exhibitor.progressUpdate) {
                        exhibitor.changeFavoriteState(this)
                    }
                } else {
                    MainActivity.selectMenu(requireContext(), AppDelegate.instance.config?.getAppMenuConnections())
                }
            }

            requireView().findViewById<FloatingActionButton>(R.id.connectionButton).isSelected = userIsNotEqualExhibitor && exhibitor.isFavorite
        } else {
            requireView().findViewById<LinearLayout>(R.id.buttonsWrapView).visibility = View.GONE
        }

        // Applies the favourite selection even when the button row is hidden for logged-out users.
        if (userIsNotEqualExhibitor) {
            requireView().findViewById<FloatingActionButton>(R.id.connectionButton).isSelected = exhibitor.isFavorite
        }
    }

    private fun requestMeeting() {
        val intent = Intent(context, MeetingRequestActivity::class.java)
        // The exhibitor is passed as a Parcelable under this fully qualified extra key.
        intent.putExtra("com.teldelor.demo.meeting.MeetingRequestActivity.visitor", exhibitor as Parcelable)
        intent.putExtra("is_hierarchy", true)
        // NEW_TASK lets the activity start from the context stored in the intent, which is not
        // required to be an activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Called from fillInfo and from the stands thread. It clears the container first, so repeated
     * calls never duplicate tags.
     */
    fun prepareStands() {
        requireView().findViewById<FlexboxLayout>(R.id.stands)?.run {
            requireView().findViewById<FlexboxLayout>(R.id.stands).removeAllViews()
            // Each entry becomes one tag: the key's title, the stand label, a colon, then the
            // values sorted and joined by ", ", e.g. "Hall A Stand: 3, 12".
            exhibitor.standsTitles?.forEach { (key, value) ->
                inflateStandsTagView(requireView().findViewById<FlexboxLayout>(R.id.stands), key.title + " " + cStandTitle + ": " + value.sorted().joinToString())
            }
        }
    }

    private fun requestCategoryItems() {
        Log.d(TAG, "get items")
        CategoriesRequestThread(this, exhibitor).start()
    }


    /**
     * Called from onViewCreated and from the category thread; it does nothing while items is still
     * null.
     */
    fun prepareFlexView() {
        if(items != null) {
            requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            if (items!!.size == 0) {
                requireView().findViewById<LinearLayout>(R.id.categoriesWrap)?.visibility = View.GONE
                requireView().findViewById<TextView>(R.id.empty_text)?.visibility = View.VISIBLE
            } else {
                // Clearing first keeps a second call from appending a duplicate set of tags.
                requireView().findViewById<FlexboxLayout>(R.id.grid_view)?.removeAllViews()
                for (item in items!!) {
                    requireView().findViewById<FlexboxLayout>(R.id.grid_view)?.addView(inflateTagView(item, requireView().findViewById<FlexboxLayout>(R.id.grid_view)))
                }
                requireView().findViewById<LinearLayout>(R.id.categoriesWrap)?.visibility = View.VISIBLE
                requireView().findViewById<FlexboxLayout>(R.id.grid_view)?.visibility = View.VISIBLE
            }
        }
    }

    private fun inflateTagView(text: String, root: ViewGroup): View {
        // Inflated with attachToRoot false so it gets root's layout params; the caller adds it.
        val v = layoutInflater.inflate(R.layout.tag_cards_item, root, false)
        v.findViewById<TextView>(R.id.tag_text)?.text = text
        return v
    }

    /**
     * Unlike inflateTagView, this adds the inflated tag to root itself, so callers must not add
     * the returned view again.
     */
    private fun inflateStandsTagView(root: ViewGroup?, text: String): View {
        val v = layoutInflater.inflate(R.layout.location_tag_item, root, false)
        v.findViewById<ImageView>(R.id.stand_icon).drawable.setColorFilter(ColorManager.primaryFontColor, PorterDuff.Mode.SRC_IN)
        v.findViewById<CardView>(R.id.stand_wrap_view).setCardBackgroundColor(ColorManager.primaryTintColor)
        v.findViewById<TextView>(R.id.standTitle).setTextColor(ColorManager.primaryFontColor)
        v.findViewById<TextView>(R.id.standTitle).setHtml(text)
        root?.addView(v)
        return v
    }

    /**
     * Host activities implement this interface; onAttach keeps the host as the listener only when
     * it does.
     */
    interface OnFragmentInteractionListener {
        fun onExhibitorDialogDismiss(fragment: ExhibitorProfileShortFragment)
    }

    companion object {
        private const val TAG = "ExhibProfShortFragment"
        private const val ARG_EXHIBITOR = "com.teldelor.demo.exhibitor.ExhibitorProfileShortFragment.exhibitor"
        private const val ARG_SECTOR = "com.teldelor.demo.exhibitor.ExhibitorProfileShortFragment.sector"

        @JvmStatic
        fun newInstance(sector: Sector, exhibitor: Exhibitor): ExhibitorProfileShortFragment = ExhibitorProfileShortFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_EXHIBITOR, exhibitor as Parcelable)
                putParcelable(ARG_SECTOR, sector as Parcelable)
            }
        }
    }
}
