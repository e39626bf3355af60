/*
 * Shows hall floor plans as ViewPager pages, with one WebView drawing each hall, and lets the user
 * tap stands, filter stands and set marks. On creation a background thread reads all halls from
 * the database, builds the JavaScript data string and picks the starting page. It then posts back
 * to the main thread to build the pager once the view is visible. FloorPlanPagerAdapter recycles
 * three WebViews, and prepareHall or the WebViewClient pushes data, hall and highlights into each
 * page through FloorPlan JavaScript calls. The page calls back to report finished hall loads and
 * stand taps, and FilterStandsThread turns filter results into highlights and a page change.
 */
package com.teldelor.demo.floorplan

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.ColorUtils
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextSwitcher
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.exhibitor.ExhibitorProfileShortFragment
import com.teldelor.demo.models.Exhibitor
import com.teldelor.demo.models.floorplan.Hall
import com.teldelor.demo.models.floorplan.Sector
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.WebAppInterface

import java.io.Serializable
import java.lang.ref.WeakReference
import kotlin.experimental.and

/**
 * Receives the mark choice from MarkSelectDialog through onMarkDialogDismiss. The instance is
 * retained, so loaded halls, highlights and filters outlive view recreation.
 */
class HallPlanFragment : Fragment(), MarkSelectDialog.MarkSelectDialogListener {
    /**
     * Bit set of the user's marks with one bit per BIT_ constant below. For example, 9 (8 + 1)
     * reads as visited and in connection, with the other two flags false.
     */
    private var marked: Byte = 0

    /**
     * Each of these four flags tests a single bit of marked and is true only when that bit is set.
     */
    private val isVisitedMark: Boolean
        get() = marked.and(BIT_VISITED) > 0

    private val isInConnectionMark: Boolean
        get() = marked.and(BIT_CONNECTED) > 0

    private val isHasMeetingMark: Boolean
        get() = marked.and(BIT_HAS_MEETING) > 0

    private val isProductFavoritedMark: Boolean
        get() = marked.and(BIT_PRODUCT_FAVORITED) > 0

    /**
     * Read from the intent in onCreate, defaulting to -1 when the extra is missing; here it is
     * only logged.
     */
    private var exhibitorId: Long? = 0

    /**
     * Matched against loaded hall ids in retrieveHalls, and used only when no Hall parcel arrived;
     * it is 0 when the extra is absent.
     */
    private var hallId: Long? = 0

    /**
     * Hall to open first; FilterStandsThread replaces it with the hall holding the first matching
     * sector.
     */
    var hall: Hall? = null
    /**
     * Sector whose exhibitors should be shown. It is read in onViewCreated, set in
     * showAlertExhibitorsOnSector and cleared by showExhibitorInfo right after use.
     */
    var selectedSector: Sector? = null

    /**
     * JavaScript object literal covering every hall. It is built in retrieveHalls before halls is
     * assigned on the same thread, and handed to each page in onPageFinished.
     */
    private lateinit var hallsData: String

    /**
     * Sector ids from the last filter, kept so pages loaded or recycled later get the same
     * highlights.
     */
    val highLightSectors = ArrayList<Long>()
    /**
     * Ids of halls whose load was requested but not yet reported through didFinishLoadInfo; the
     * loading overlay and the filter item depend on it.
     */
    val loadedPages = HashSet<Long>()

    /**
     * Last filter choice, passed to the filter screen as its starting values and replaced by that
     * screen's result.
     */
    var filterParams: HashMap<String, String> = hashMapOf()

    private var filtersMenuItem: MenuItem? = null

    /**
     * Null until the background load finishes; every page index refers into this list.
     */
    var halls: ArrayList<Hall>? = null

    /**
     * Index of the shown page, set from the start hall and from page changes, and read by the
     * previous and next arrows.
     */
    var currentHallPosition: Int = 0

    private val html = FloorPlanInfoHelper.getInstance().html
    /**
     * Both values are read when the fragment is constructed, so baseUrl must already be non-null
     * or construction throws.
     */
    private val baseUrl: String = FloorPlanInfoHelper.getInstance().baseUrl!!

    /**
     * While false, stand taps are ignored and the progress bar shows; the setter requires the view
     * to exist.
     */
    var enableInteraction: Boolean = true
        set(value) {
            field = value
            view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = when (value) {
                true -> View.GONE
                false -> View.VISIBLE
            }
        }

    private val enabledColor = ColorManager.getPrimaryFontColor()
    /**
     * Same colour at alpha 90 of 255, used for an arrow that cannot move further.
     */
    private val disabledColor = ColorUtils.setAlphaComponent(enabledColor, 90)

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With the instance retained, onCreate runs once per instance, so halls load once while
        // only the view is rebuilt.
        retainInstance = true
        exhibitorId = activity?.intent?.getLongExtra("com.teldelor.demo.floorplan.HallPlanActivity.exhibitor_id", -1L)
        Log.d(TAG, ".onCreate exhibitor $exhibitorId")
        hallId = activity?.intent?.getLongExtra("com.teldelor.demo.floorplan.HallPlanActivity.hall_id", 0)
        Log.d(TAG, ".onCreate hallId $hallId")
        // A Hall parcel takes precedence over hallId when retrieveHalls chooses the start page.
        hall = activity?.intent?.getParcelableExtra("com.teldelor.demo.floorplan.HallPlanActivity.hall")

        // The result reaches the pager through prepareSource if the fragment is visible by then,
        // otherwise through onViewCreated once halls is set.
        retrieveHalls()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_hall_plan, container, false)

        // Touches are consumed while interaction is enabled
        view?.setOnTouchListener { _, _ -> enableInteraction }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A sector chosen before the view existed is shown now, and showExhibitorInfo clears it so
        // it opens only once.
        selectedSector?.let {
            showExhibitorInfo(it)
        }

        view.findViewById<LinearLayout>(R.id.downloadPlanLayout)
                .setBackgroundColor(ColorManager.getSecondaryTintColor())

        view.findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                Log.d(TAG, ".onPageScrolled selected: $position")
            }

            // Keeps currentHallPosition, the arrow states and the title in step with swipes as
            // well as arrow clicks.
            override fun onPageSelected(position: Int) {
                Log.d(TAG, ".onPageSelected selected: $position")
                currentHallPosition = position
                updateButtons(position)
                view.findViewById<TextSwitcher>(R.id.pageTitleSwitcher).setText(halls!![position].title)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // The factory must be in place before any setText, which is why it comes before
        // prepareViewPager below.
        view.findViewById<TextSwitcher>(R.id.pageTitleSwitcher).setFactory {
            val tv = TextView(context)
            tv.gravity = Gravity.CENTER
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.action_bar_text_size))
            tv.setTextColor(ColorManager.getPrimaryFontColor())
            tv.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            tv.ellipsize = TextUtils.TruncateAt.END
            tv
        }
        view.findViewById<TextSwitcher>(R.id.pageTitleSwitcher).inAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
        view.findViewById<TextSwitcher>(R.id.pageTitleSwitcher).outAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out)

        // Moves one page from currentHallPosition; updateButtons disables this arrow on the first
        // page and the next arrow on the last.
        view.findViewById<ImageView>(R.id.previousPage).setOnClickListener {
            view.findViewById<ViewPager>(R.id.viewPager).currentItem = currentHallPosition - 1
        }
        view.findViewById<ImageView>(R.id.previousPage).drawable.setColorFilter(enabledColor, PorterDuff.Mode.SRC_ATOP)
        view.findViewById<ImageView>(R.id.nextPage).setOnClickListener {
            view.findViewById<ViewPager>(R.id.viewPager).currentItem = currentHallPosition + 1
        }
        view.findViewById<ImageView>(R.id.nextPage).drawable.setColorFilter(enabledColor, PorterDuff.Mode.SRC_ATOP)

        Log.d(TAG, "onViewCreated")
        // If the background load finished while the view was missing, prepareSource skipped the
        // pager, so it is built here.
        if (halls != null)
            prepareViewPager()

        view.findViewById<LinearLayout>(R.id.pageNav).setBackgroundColor(ColorManager.getPrimaryTintColor())
    }

    private fun retrieveHalls() {
        Log.d(TAG, "retrieveHalls start")
        // The posted callback reaches the fragment only through this weak reference and does
        // nothing once it is gone.
        val reference = WeakReference(this)
        // Main-looper handler, so prepareSource touches views on the UI thread.
        val handler = Handler(Looper.getMainLooper())
        val t = Thread(Runnable {
            val loaded = AppDelegate.getInstance().dbHelper?.getAllHalls()

            Log.d(TAG, "retrieveHalls obtained halls")
            loaded?.also {
                // joinToString separates entries with ", ", so halls A and B give "{" +
                // A.toJSData() + ", " + B.toJSData() + "}".
                hallsData = "{"+ it.joinToString { it.toJSData() } + "}"
                // A hall from the intent wins; otherwise the first hall whose id equals hallId is
                // taken, or null if none matches.
                if (hall == null && hallId != null)
                    hall = it.firstOrNull { it.id == hallId }

                // indexOf gives -1 for a hall missing from the list, so the start page falls back
                // to 0.
                hall?.also { current ->
                    currentHallPosition = Math.max(it.indexOf(current), 0)
                }
            }
            // Assigned even when the query returned null, in which case the adapter reports a
            // count of 0.
            halls = loaded

            handler.post {
                reference.get()?.prepareSource()
            }
        })
        t.start()
    }

    internal fun prepareSource() {
        // Skips work while the view is not shown; onViewCreated builds the pager later if halls is
        // set by then.
        if (!isVisible)
            return

        Log.d(TAG, "prepareSource isVisible")
        prepareViewPager()
    }

    /**
     * Each call installs a fresh adapter with empty WebView slots, then jumps to the remembered
     * page and sets its title.
     */
    private fun prepareViewPager() {
        Log.d(TAG, "prepareViewPager")
        if (view!!.findViewById<ViewPager>(R.id.viewPager) != null) {
            view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            view!!.findViewById<ViewPager>(R.id.viewPager)?.adapter = FloorPlanPagerAdapter()
            view!!.findViewById<ViewPager>(R.id.viewPager)?.currentItem = currentHallPosition
            view!!.findViewById<TextSwitcher>(R.id.pageTitleSwitcher)?.setText(halls?.get(currentHallPosition)?.title ?: "")
        }
        updateButtons(currentHallPosition)
    }

    fun updateButtons(position: Int) {
        val isPrevEnabled = position > 0
        view!!.findViewById<ImageView>(R.id.previousPage)?.isEnabled = isPrevEnabled
        view!!.findViewById<ImageView>(R.id.previousPage)?.drawable?.setColorFilter(if (isPrevEnabled) enabledColor else disabledColor, PorterDuff.Mode.SRC_ATOP)
        // With three halls, position 0 enables only next and position 2 only previous. When halls
        // is null the limit is -1, so next stays disabled.
        val isNextEnabled = position < (halls?.size ?: 0) - 1
        view!!.findViewById<ImageView>(R.id.nextPage)?.isEnabled = isNextEnabled
        view!!.findViewById<ImageView>(R.id.nextPage)?.drawable?.setColorFilter(if (isNextEnabled) enabledColor else disabledColor, PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * Routes the sector to a profile or a chooser, then clears selectedSector so onViewCreated
     * does not show it again.
     */
    private fun showExhibitorInfo(sector: Sector) {
        onSelectedSector(sector)
        selectedSector = null
    }

    /**
     * Keeps at most three WebViews, one per position mod 3. destroyItem never removes them, so a
     * slot's WebView is re-pointed to a new hall instead of rebuilt.
     */
    inner class FloorPlanPagerAdapter : PagerAdapter() {

        /**
         * Slot i serves positions i, i + 3, i + 6 and so on; FilterStandsThread reads these slots
         * to highlight every created page.
         */
        val webViews = arrayOfNulls<WebView>(3)
        /**
         * Returns null, so the adapter keeps no state across restoration.
         */
        override fun saveState(): Parcelable? {
            return null
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // For example, position 4 maps to slot 1 and reuses the WebView made for position 1.
            val i = position.rem(3)
            val view: WebView
            val old = webViews[i]
            // A reused WebView already has the page loaded, so prepareHall only switches the hall,
            // and the view is not added to the container again.
            if (old != null) {
                Log.d(TAG, "reuse old webview for position $position")
                prepareHall(position, old)
                view = old
            } else {
                Log.d(TAG, "create new webview for position $position")
                // A new WebView loads the shared HTML; the hall data and hall selection follow in
                // onPageFinished.
                view = createWebViewForPosition(position)
                view.loadDataWithBaseURL("file://$baseUrl",
                        html,
                        "text/html",
                        "UTF-8",
                        null)
                webViews[i] = view
                Log.d(TAG, "use view: ${view.toString()}")

                container.addView(view)
            }
            view.parent
            return view
        }

        /**
         * Leaves the WebView in place so its slot can reuse it for a later position.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            Log.d(TAG, "destroyItem on position $position, object: ${`object`}")
        }

        override fun getCount(): Int = halls?.size ?: 0


    }

    /**
     * Switches a WebView whose page is already loaded to another hall. That hall counts as loading
     * until the page reports it through didFinishLoadInfo.
     */
    fun prepareHall(position: Int, webView: WebView) {
        Log.d(TAG, "prepare hall for webView: $webView")

        val hall = halls!![position]
        // Because this is a set, preparing the same hall twice leaves one entry, which a single
        // report removes.
        loadedPages.add(hall.id)
        Log.d(TAG, "added to loaded pages: ${loadedPages.toString()}")

        // The overlay shows and filtering stays off until the load is reported.
        view!!.findViewById<LinearLayout>(R.id.downloadLayout)?.visibility = View.VISIBLE
        filtersMenuItem?.isEnabled = false
        webView.loadUrl("javascript:FloorPlan.setHall(${hall.id})")
        // The tag tells onPageFinished and didTapOnStand which hall this WebView shows.
        webView.tag = hall

        // Re-apply current highlights
        highLightSectors.forEach { sector ->
            webView.loadUrl("javascript:FloorPlan.standHighlight($sector)")
        }
    }

    /**
     * Creates the WebView with the activity as its context, then applies settings, client and
     * JavaScript bridge through setupWebView.
     */
    private fun createWebViewForPosition(position: Int): WebView {
        val webView = WebView(activity)

        halls?.get(position)?.apply {

        }

        setupWebView(webView, position)
        return webView
    }

    companion object {
        const val TAG = "HallPlanFragment"
        private const val TAG_SELECT_MARK_DIALOG = "select mark dialog"
        const val TAG_CHILD_EXHIBITOR_PROFILE_DIALOG: String = "com.teldelor.demo.floorplan.HallPlanActivity.exhibitor_profile"
        const val FILTER_TAG = "filter_params"
        private const val FILTERS_INTENT = 1


        /**
         * Each mark has its own bit, so marks combine by addition into marked.
         */
        private const val BIT_VISITED: Byte = 8
        private const val BIT_PRODUCT_FAVORITED: Byte = 4
        private const val BIT_HAS_MEETING: Byte = 2
        private const val BIT_CONNECTED: Byte = 1
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        Log.d(TAG, "onCreateOptionsMenu")
        // Mark menu is only offered to logged-in users of the demo application
        if (AppDelegate.getInstance().user != null && "com.teldelor.successk.app1" == "com.teldelor.demo") {
            val item = menu?.add(0, R.id.floorPlanMarkMenuItem, 0, R.string.floorplan_mark_menu_title)
            item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            item?.also {
                val drawable = ContextCompat.getDrawable(context!!, R.drawable.ic_settings)
                drawable?.mutate()?.setColorFilter(ColorManager.getPrimaryFontColor(), PorterDuff.Mode.SRC_IN)
                it.icon = drawable
            }
        }
        // Starts disabled; onPageFinished or didFinishLoadInfo enables it once no hall is still
        // loading.
        filtersMenuItem = menu?.add(0, R.id.filterMenuItem, 0, "filter")
        filtersMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        filtersMenuItem?.also {
            val drawable = ContextCompat.getDrawable(context!!, android.R.drawable.ic_menu_search)
            drawable?.mutate()?.setColorFilter(ColorManager.getPrimaryFontColor(), PorterDuff.Mode.SRC_IN)
            it.icon = drawable
        }
        filtersMenuItem?.isEnabled = false
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.filterMenuItem -> {
                val intent = Intent(activity, FloorPlanFiltersActivity::class.java).apply {
                    putExtra(FILTER_TAG, filterParams as Serializable)
                }

                // The result arrives in onActivityResult under FILTERS_INTENT, and the item stays
                // disabled until then.
                startActivityForResult(intent, FILTERS_INTENT)
                filtersMenuItem?.isEnabled = false
            }
            R.id.floorPlanMarkMenuItem -> {
                showMarkConfigDialog()
            }
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Re-enabled for every result, including a cancel.
        filtersMenuItem?.isEnabled = true
        // Only an accepted result that carries filter values replaces filterParams and starts the
        // search; other results leave the highlights as they are.
        if (resultCode == Activity.RESULT_OK && requestCode == FILTERS_INTENT && data?.hasExtra(FILTER_TAG) == true) {
            filterParams = data.getSerializableExtra(FILTER_TAG) as HashMap<String, String>
            // The database query runs on its own thread, and the highlights and page switch come
            // back on the main thread.
            FilterStandsThread(this, filterParams).start()
        }
    }

    private fun showMarkConfigDialog() {
        // The booleans are in the order connected, meeting, favorited, visited, and pair by index
        // with the items of R.array.floorplan_mark.
        val dialog = MarkSelectDialog.newInstance(R.string.floorplan_select_mark_title, R.array.floorplan_mark,
                booleanArrayOf(isInConnectionMark, isHasMeetingMark, isProductFavoritedMark, isVisitedMark))
        dialog.show(childFragmentManager, TAG_SELECT_MARK_DIALOG)
    }

    override fun onMarkDialogDismiss(marked: Byte?) {
        // A null result keeps the previous marks.
        marked?.also {
            this.marked = it
        }
    }

    private fun onSelectedSector(sector: Sector) {
        // One stand opens its exhibitor's profile directly, no stands does nothing and several
        // open a chooser; null stands also does nothing.
        sector.stands?.also { stands ->
            when (stands.size) {
                1 -> try {
                    stands.first().exhibitor?.also { exhibitor ->
                        showExhibitor(sector, exhibitor)
                    }
                }
                catch (e: NoSuchElementException){}
                0 -> return
                else -> showSelectExhibitorDialog(sector)
            }
        }
    }

    internal fun showExhibitor(sector: Sector, exhibitor: Exhibitor) {
        ExhibitorProfileShortFragment.newInstance(sector, exhibitor).show(childFragmentManager, TAG_CHILD_EXHIBITOR_PROFILE_DIALOG)
    }

    private fun showSelectExhibitorDialog(sector: Sector) {
        sector.stands?.also { stands ->
            val dialog = AlertDialog.Builder(context!!)
            // Names and click indices come from the same sorted list, so which picks the tapped
            // stand. For example, stands Beta and Alpha are listed as Alpha, Beta, and row 0 opens
            // Alpha.
            val sortedStands = stands.sortedBy { it.exhibitor?.companyname }
            val adapter = ArrayAdapter<String>(context!!, android.R.layout.simple_list_item_1, sortedStands.map { it.exhibitor?.companyname })

            dialog.setTitle(R.string.select_exhibitor)
            dialog.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            dialog.setAdapter(adapter) { _, which ->
                showExhibitor(sector, sortedStands[which].exhibitor!!)
            }
            dialog.show()
        }

    }

    /**
     * Turns on JavaScript, zoom and local file access, tags the view with its hall, and wires
     * page-load handling plus the "Android" bridge that the page calls.
     */
    @SuppressLint("AddJavascriptInterface", "SetJavaScriptEnabled")
    private fun setupWebView(webView: WebView, position: Int) {
        webView.settings.apply {
            javaScriptEnabled = true
            builtInZoomControls = true
            displayZoomControls = false
            domStorageEnabled = true
            useWideViewPort = false
            cacheMode = WebSettings.LOAD_NO_CACHE
            setAppCacheEnabled(false)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                @Suppress("DEPRECATION")
                allowFileAccessFromFileURLs = true
                @Suppress("DEPRECATION")
                allowUniversalAccessFromFileURLs = true
            }
        }

        // The tag is set before the first load so onPageFinished can select this hall.
        webView.tag = halls?.get(position)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                Log.d(TAG, "onPageFinished webView: $view")
                // After every page load, the data, then the hall, then the stored highlights are
                // sent, in that order.
                view?.loadUrl("javascript:FloorPlan.setData($hallsData)")
                (view?.tag as? Hall)?.also {
                    view.loadUrl("javascript:FloorPlan.setHall(${it.id})")
                }

                // Re-apply current highlights
                highLightSectors.forEach { sector ->
                    view?.loadUrl("javascript:FloorPlan.standHighlight($sector)")
                }

                // Covers new WebViews, which never enter loadedPages: once nothing is pending, the
                // overlays hide and filtering opens.
                if (loadedPages.isEmpty()) {
                    filtersMenuItem?.isEnabled = true
                    this@HallPlanFragment.view!!.findViewById<LinearLayout>(R.id.downloadLayout)?.visibility = View.GONE
                    this@HallPlanFragment.view!!.findViewById<LinearLayout>(R.id.downloadPlanLayout)?.visibility = View.GONE
                }
            }
        }

        webView.addJavascriptInterface(object : WebAppInterface(webView) {
            override fun didFinishLoadInfo(view: WebView, param: String) {
                Log.d("WebAppInterface", "didFinishLoadInfo webView: $view, param: $param")
                param.toLong().also { id ->
                    loadedPages.remove(id)
                    Log.d("WebAppInterface", "loadedPages: ${loadedPages.toString()}")
                    // Hides the overlays when every pending hall has reported, or when the report
                    // is for the page on screen. For example, with loadedPages {3, 5} and current
                    // hall 5, a report of 5 leaves {3} and still hides them.
                    if (loadedPages.isEmpty() || halls?.get(currentHallPosition)?.let { it.id == id } == true) {
                        filtersMenuItem?.isEnabled = true
                        this@HallPlanFragment.view!!.findViewById<LinearLayout>(R.id.downloadLayout)?.visibility = View.GONE
                        this@HallPlanFragment.view!!.findViewById<LinearLayout>(R.id.downloadPlanLayout)?.visibility = View.GONE
                    }

                }
            }

            override fun didTapOnStand(view: WebView, param: String) {
                // Ignores taps while an earlier tap is handled; clearing the flag also shows the
                // progress bar until showAlertExhibitorsOnSector sets it again.
                if (enableInteraction) {
                    enableInteraction = false
                    // param carries the sector id as text, and the tagged Hall tells where to look
                    // it up.
                    showAlertExhibitorsOnSector(view.tag as? Hall, param.toLong())
                }
            }

            override fun didPageLoaded(view: WebView) {
                Log.d("WebAppInterface", "onPageFinished webView: $view")
            }
        }, "Android")
    }

    private fun showAlertExhibitorsOnSector(hall: Hall?, selectedSector: Long) {
        Log.d(TAG, "Tapped selectedSector with id $selectedSector")
        // If no sector of that hall matches the id, nothing opens, but interaction is still
        // re-enabled below.
        hall?.sectors?.firstOrNull {
            it.id == selectedSector
        }?.let {
            this@HallPlanFragment.selectedSector = it
            showExhibitorInfo(it)
        }
        enableInteraction = true
    }

    /**
     * Runs the filter query off the main thread and posts the highlight and page change back to
     * it. The fragment is held weakly, so a gone fragment is skipped.
     */
    class FilterStandsThread(fragment: HallPlanFragment, val params: Map<String, String>) : Thread() {
        private val weakFragment = WeakReference(fragment)
        private val handler = android.os.Handler(Looper.getMainLooper())

        override fun run() {
            val sectorId = AppDelegate.getInstance().dbHelper!!.obtainSectorsIdByFilterParams(params)
                    .also { sectorsIdList ->
                        weakFragment.get()?.also { fragment ->
                            val found = ArrayList<Long>()
                            found.addAll(sectorsIdList)
                            
                            // Stays on the current page unless a hall contains a match.
                            var index = fragment.view!!.findViewById<ViewPager>(R.id.viewPager)?.currentItem ?: 0
                            Log.d(TAG, "high light selectedSector: $found")
                            // Only the first found sector picks the page: the first hall whose
                            // sectors contain it becomes current. For example, found [12, 40] with
                            // sector 12 in hall index 2 gives index 2.
                            if (found.size != 0) {
                                run sectors@ {
                                    fragment.halls!!.forEachIndexed { i, hall ->
                                        if (hall.sectors?.map { it.id!! }?.contains(found[0]) == true) {
                                            index = i
                                            fragment.hall = hall
                                            return@sectors
                                        }
                                    }
                                }
                            }
                            // Comma list for the JavaScript array, e.g. "12,40" for found [12,
                            // 40].
                            val hlStands = TextUtils.join(",", sectorsIdList.asIterable())
                            
                            handler.post {
                                // Replaced rather than merged, so an earlier filter's highlights
                                // do not reach pages loaded later.
                                fragment.highLightSectors.clear()
                                fragment.highLightSectors.addAll(found)
                                val adapter = fragment.view!!.findViewById<ViewPager>(R.id.viewPager)?.adapter as FloorPlanPagerAdapter
                                // Only WebViews already created get this call; pages created later
                                // pick up highlights from highLightSectors.
                                adapter.webViews.filterNotNull().forEach { webView ->
                                    webView.loadUrl("javascript:FloorPlan.standsHighlight([$hlStands])")
                                }
                                val prevIndex = fragment.view!!.findViewById<ViewPager>(R.id.viewPager)?.currentItem ?: 0
                                // Switches only when the page differs and index lies within the
                                // hall list.
                                if (prevIndex != index && index < fragment.halls?.size ?: 0) {
                                    Log.d(TAG, "set current page: $index")
                                    fragment.view!!.findViewById<ViewPager>(R.id.viewPager)?.currentItem = index
                                }
                            }
                            
                        }

                    }

        }
    }
}
