/*
 * Shows a scanned badge's person details and lets the user edit the badge's notes, category,
 * client status, contacted flag, star rating and product list, then save it. On creation it reads
 * the badge from the arguments and looks up the person in the local database on a background
 * thread, falling back to a server request whose answer arrives in requestFinish. fillInfo copies
 * badge data into the views, and every user edit writes straight back into badge and sets
 * enableSave, which refreshes the save menu item. Saving locks the views, stores the badge, sends
 * it and sets the result code, which is reported to the host through EditContactListener. Because
 * the instance is retained, onAttach replays the badge, result code and not-found state to each
 * new host.
 */
package com.teldelor.demo.barcode

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.util.Linkify
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.adapters.SpinnerMyAdapter
import com.teldelor.demo.fragments.ContactProductsFragment
import com.teldelor.demo.interfaces.OnFinishListener
import com.teldelor.demo.interfaces.OnFinishRequestListener
import com.teldelor.demo.models.Badge
import com.teldelor.demo.models.Person
import com.teldelor.demo.models.Product
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.request.ApiError
import com.teldelor.demo.ui.views.CacheableExternalImage
import com.teldelor.demo.ui.extensions.requireView

/**
 * Fragment handling edit contact information
 */

class EditContactFragment : Fragment(), OnFinishRequestListener<Badge>,
    ContactProductsFragment.OnListFragmentInteractionListener,
    TextWatcher, CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener {

    /**
     * Holds every edit made in this screen; when it is null, most fill and edit steps do nothing.
     */
    var badge: Badge? = null
    /**
     * Copies the person into badge and redraws the views only while the fragment is visible;
     * requestPerson sets it on the main thread.
     */
    var visitor: Person? = null
        set(value){
            field = value
            badge?.person=value
            if (value != null && isVisible){
                fillInfo()
            }
        }
    private var sendMenuVisible: Boolean = false
    /**
     * Every assignment invalidates the options menu, so onPrepareOptionsMenu enables or disables
     * the save item to match.
     */
    private var enableSave: Boolean = true
        set(value) {
            field = value
            activity?.invalidateOptionsMenu()
        }
    // Disable fragment contact information change
    private var disableChanges: Boolean = false
        set(value) {
            field = value
            // Only true has an effect: it locks the views, and setting false does not unlock them.
            if(disableChanges) {
                disableChangeInfo()
            }
        }
    private var activityResultCode: Int = Activity.RESULT_CANCELED
        set(value) {
            field = value
            // Only RESULT_OK is pushed to the host here; onAttach reports whatever value is
            // current to a newly attached host.
            if (activityResultCode == Activity.RESULT_OK) {
                listener?.updateResultCode(activityResultCode)
            }
        }
    private var notFoundPerson: Boolean = false
        set(value) {
            field = value
            // Set from requestFinish when the server reports the person missing; the host is told
            // and editing is locked.
            if (notFoundPerson){
                listener?.personNotFound()
                disableChanges = true
            }
        }
    /**
     * The spinner reports its first selection right after its adapter and selection are set; this
     * flag lets that first callback pass without enabling save.
     */
    private var categoryEnableListener = false
    var listener: EditContactListener? = null

    /**
     * With retainInstance the same instance is attached to each recreated activity, so the badge,
     * result code and not-found state are reported again to keep the new host in step.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A host that does not implement EditContactListener leaves listener null, and every
        // callback to it is skipped.
        listener = context as? EditContactListener
        badge?.let { listener?.updateBadge(it) }
        listener?.updateResultCode(activityResultCode)
        if (notFoundPerson) {
            listener?.personNotFound()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the badge and the pending person lookup across activity recreation, so
        // requestPerson below runs once per instance.
        retainInstance = true
        badge = arguments?.getParcelable(TAG_BARCODE)
        requestPerson()
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.edit_contact_fragment_layout, container, false)
        // The child fragment manager restores an existing products fragment when the view is
        // recreated, so a new one is added only when none is found by tag.
        if (childFragmentManager.findFragmentByTag(TAG_PRODUCTS) == null) {
            val transaction = childFragmentManager.beginTransaction()
            transaction.add(R.id.products_grid_fragment,
                ContactProductsFragment.newInstance(badge?.products), TAG_PRODUCTS).commit()
        }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The disableChanges setter locks the views now that they exist, and filling is skipped
        // because no person is available.
        if (notFoundPerson){
            disableChanges = true
            return
        }
        fillInfo()
        // Reapplies a lock that was set before this view existed, such as one set during a save.
        if (disableChanges){
            disableChangeInfo()
        }
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.save, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        menu?.findItem(R.id.save_menu_item)?.isEnabled = enableSave
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId==R.id.save_menu_item){
            // press `save` menu item
            saveBadge()
        }
        // The super result is returned even after saving, so the save click is not reported as
        // consumed here.
        return super.onOptionsItemSelected(item)
    }

    // store badge, then send it to server and report a successful result
    private fun saveBadge(){
        Log.d(TAG, "saveBadge")
        // Locking first keeps the views from changing the badge while it is being stored, and it
        // disables the save item; with a null badge only the lock happens.
        disableChanges = true
        // The local copy gives the callback the same badge even if the property is reassigned
        // later.
        val b = badge
        if (b != null) {
            b.storeNewBadge(object: OnFinishListener {
                override fun didFinish() {
                    // The send runs only after the store reports completion, and setting RESULT_OK
                    // then notifies the host.
                    b.sendRequest(AppDelegate.instance.isTeam())
                    activityResultCode = Activity.RESULT_OK
                }
            })
        }
    }

    private fun disableChangeInfo() {
        // Views change only while a view exists. onViewCreated calls this again for a view created
        // later.
        if (view != null) {
            requireView().findViewById<ProgressBar?>(R.id.progress)?.visibility = View.VISIBLE
            requireView().findViewById<EditText?>(R.id.notes_edit_text)?.isEnabled = false
            requireView().findViewById<EditText?>(R.id.notes_edit_text)?.inputType = InputType.TYPE_NULL
            requireView().findViewById<Switch?>(R.id.client_switch)?.isEnabled = false
            requireView().findViewById<ImageView?>(R.id.button_star_1)?.isEnabled = false
            requireView().findViewById<ImageView?>(R.id.button_star_2)?.isEnabled = false
            requireView().findViewById<ImageView?>(R.id.button_star_3)?.isEnabled = false
            requireView().findViewById<Spinner?>(R.id.category_spinner)?.isEnabled = false
            requireView().findViewById<Switch?>(R.id.switch_contacted)?.isEnabled = false
            // The products list is locked as well, so product toggles stop too.
            var fragment = childFragmentManager.findFragmentByTag(TAG_PRODUCTS)
            if (fragment is ContactProductsFragment) {
                fragment.disableChangeInfo()
            }
        }
        // Last, since making the notes read-only sets their text again, which enables save.
        enableSave = false
    }

    /**
     * The value argument is not read; fillInfo reads from badge. Errors other than status code
     * 1001 change nothing.
     */
    override fun requestFinish(value: Badge?, error: ApiError?) {
        if (error == null) {
            if (isVisible) {
                fillInfo()
            }
        } else {
            // person not found
            if (error.statusCode == 1001) {
                notFoundPerson = true
            }
        }
    }

    // fill all edit view field from badge object
    private fun fillInfo() {
        // requireView throws without a view, so callers run this only from onViewCreated or while
        // the fragment is visible.
        requireView().findViewById<ProgressBar?>(R.id.progress)?.indeterminateDrawable?.setColorFilter(
            ColorManager.getPrimaryTintColor(),
            PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<TextView>(R.id.barcode).text = badge?.barcode ?: ""
        fillTextViews()
        configureCategorySpinner()
        configureClientSwitch()
        configureContactSwitch()
        configureStarButtons()
    }

    /**
     * A non-empty value is shown with clickable web, email and phone links; a null or empty value
     * clears the text. A null textView throws.
     */
    private fun setText(textView: TextView?, value: String?) {
        if (!TextUtils.isEmpty(value)) {
            textView!!.text = value
            Linkify.addLinks(textView, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS)
            textView.linksClickable = true
        } else {
            textView!!.text = ""
            textView.linksClickable = false
        }
    }

    /**
     * With no badge or no person, the person fields are left untouched, but the notes below are
     * still filled.
     */
    private fun fillTextViews() {
        badge?.let { badge ->
            badge.person?.let { visitor ->
                requireView().findViewById<CacheableExternalImage>(R.id.photo)?.setImageSource(visitor)
                setText(requireView().findViewById<TextView?>(R.id.name_edit_text), visitor.firstName)
                setText(requireView().findViewById<TextView?>(R.id.surname_edit_text), visitor.lastName)
                setText(requireView().findViewById<TextView?>(R.id.company_name_edit_text), visitor.companyname)
                setText(requireView().findViewById<TextView?>(R.id.job_title_edit_text), visitor.position)
                setText(requireView().findViewById<TextView?>(R.id.country), visitor.countryname)

                // Email is shown only when it is non-empty and the app config allows it; otherwise
                // its row is hidden. A null config throws here.
                if (! TextUtils.isEmpty(visitor.email)) {
                    if (AppDelegate.instance.config!!.isEnableVisitorEmailShow) {
                        setText(requireView().findViewById<TextView?>(R.id.email_edit_text), visitor.email)
                        requireView().findViewById<LinearLayout>(R.id.wrap_email).visibility = View.VISIBLE

                    } else {
                        requireView().findViewById<LinearLayout>(R.id.wrap_email).visibility = View.GONE
                    }
                } else {
                    requireView().findViewById<LinearLayout>(R.id.wrap_email).visibility = View.GONE
                }

                if (! TextUtils.isEmpty(visitor.phone)) {
                    if (AppDelegate.instance.config!!.isEnableVisitorPhoneShow) {
                        setText(requireView().findViewById<TextView?>(R.id.phone_edit_text), visitor.phone)
                        requireView().findViewById<LinearLayout>(R.id.wrap_phone).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.wrap_phone).visibility = View.GONE
                    }
                } else {
                    requireView().findViewById<LinearLayout>(R.id.wrap_phone).visibility = View.GONE
                }
                setText(requireView().findViewById<TextView?>(R.id.web_edit_text), visitor.web)
                sendMenuVisible = false
            }
        }
        // The watcher is removed before the text is set, so filling does not run onTextChanged,
        // which would enable save and rewrite notes; it is added again afterwards.
        requireView().findViewById<EditText?>(R.id.notes_edit_text)?.removeTextChangedListener(this)
        requireView().findViewById<EditText?>(R.id.notes_edit_text)?.setText(badge?.notes ?: "")
        requireView().findViewById<EditText?>(R.id.notes_edit_text)?.onFocusChangeListener = this
        requireView().findViewById<EditText?>(R.id.notes_edit_text)?.addTextChangedListener(this)
        activity?.invalidateOptionsMenu()
    }

    private fun configureCategorySpinner() {
        val categoryAdapter = SpinnerMyAdapter(activity,
            android.R.layout.simple_spinner_dropdown_item,
            AppDelegate.instance.getContactCategoriesName())
        assert(requireView().findViewById<Spinner?>(R.id.category_spinner) != null)
        requireView().findViewById<Spinner?>(R.id.category_spinner)?.adapter = categoryAdapter
        badge?.let { badge ->
            requireView().findViewById<Spinner?>(R.id.category_spinner)?.setSelection(badge.categoryId + 1)
        }

        requireView().findViewById<Spinner?>(R.id.category_spinner)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {}

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int,
                id: Long) {
                // Reverses the offset: position 0 stores -1, position 3 stores 2.
                badge?.categoryId = position - 1
                if (categoryEnableListener ) {
                    enableSave = true
                }
                categoryEnableListener = true
            }
        }
    }

    private fun configureClientSwitch() {
        badge?.let { badge ->
            requireView().findViewById<Switch?>(R.id.client_switch)?.isChecked = badge.statusNew
        }
        requireView().findViewById<Switch?>(R.id.client_switch)?.setOnCheckedChangeListener(this)
    }

    private fun configureStarButtons() {
        val starButtons = mutableListOf<ImageView>()
        val onClickListener = View.OnClickListener {
            // Each star's tag holds its rating as text. Clicking the star equal to the current
            // rating lowers it by one: with hot 2, clicking star 2 gives 1, and clicking star 3
            // gives 3.
            var selectedStarsAmount = (it.tag as String).toInt()
            if (badge!=null && selectedStarsAmount == badge!!.hot) {
                selectedStarsAmount--
            }
            for (i in starButtons) {
                // A star is selected when its rating is at most the chosen amount; with amount 1,
                // only star 1 is selected.
                i.isSelected = (i.tag as String).toInt() <= selectedStarsAmount
            }
            badge?.hot = selectedStarsAmount
            enableSave = true
        }
        requireView().findViewById<ImageView?>(R.id.button_star_1)?.let { starButtons.add(it) }
        requireView().findViewById<ImageView?>(R.id.button_star_2)?.let { starButtons.add(it) }
        requireView().findViewById<ImageView?>(R.id.button_star_3)?.let { starButtons.add(it) }
        for (i in starButtons) {
            i.setOnClickListener(onClickListener)
        }

        badge?.let { badge ->
            val hotAmount = badge.hot
            // Selects the first hot stars in list order: star 1, then 2, then 3.
            for (i in 0 until hotAmount) {
                starButtons[i].isSelected = true
            }
        }
    }

    private fun configureContactSwitch() {
        // The switch shows the inverse of contacted, and onCheckedChanged inverts it back. A null
        // badge throws here.
        requireView().findViewById<Switch?>(R.id.switch_contacted)?.isChecked = badge!!.contacted.not()
        requireView().findViewById<Switch?>(R.id.switch_contacted)?.setOnCheckedChangeListener(this)
    }

    private fun requestPerson() {
        val barcode = badge?.barcode ?: return

        // The database lookup runs on a new thread; the handler posts its result to the main
        // looper, so the visitor setter and its view updates run on the UI thread.
        val h = Handler(Looper.getMainLooper())
        Thread(Runnable {
            val v = AppDelegate.instance.dbHelper?.obtainVisitorWithBarCodeFromDb(barcode)
            h.post(Runnable {
                if (v != null) visitor = v else {
                    // With no local record, the server is asked for the person and the answer
                    // comes back through requestFinish.
                    badge?.requestPersonFromServer(this)
                }
            })
        }).start()
    }

    interface EditContactListener {
        /**
         * Receives the badge from onAttach so the host can hold a reference to it.
         */
        fun updateBadge(badge: Badge)
        fun personNotFound()
        fun updateResultCode(code: Int)
    }

    override fun onSelectListProduct(item: Product) {
        badge?.let { badgeCard ->
            badgeCard.products?.let {
                // Toggles the product: it is removed if present, otherwise added; nothing happens
                // when the badge has no product list.
                if (!it.remove(item)) {
                    it.add(item)
                }
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        enableSave = true
        badge?.let {
            // Stores the whole current text on every change, not only the changed part.
            it.notes = s.toString()
        }
    }

    override fun afterTextChanged(s: Editable) { enableSave = true }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        enableSave = true
        // The two switches are told apart by comparing against the views found by id; contacted is
        // stored as the inverse of the switch.
        if (buttonView == requireView().findViewById<Switch>(R.id.client_switch)) {
            badge?.let {
                it.statusNew = isChecked
            }
        } else if (buttonView == requireView().findViewById<Switch?>(R.id.switch_contacted)) {
            badge?.let {
                it.contacted = ! isChecked
            }
        }
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {}

    companion object {
        /**
         * Puts the badge in the arguments under TAG_BARCODE, where onCreate reads it back; this
         * keeps it across fragment recreation.
         */
        fun instantiate(badge: Badge): EditContactFragment {
            val f = EditContactFragment()
            val b = Bundle()
            b.putParcelable(TAG_BARCODE, badge)
            f.arguments = b
            return f
        }
        private const val TAG = "EditContactFragment"
        private const val TAG_BARCODE = "barcode"
        /**
         * Tags the child products fragment, so it is found again in onCreateView and
         * disableChangeInfo.
         */
        private const val TAG_PRODUCTS = "roducts fragment"
    }
}
