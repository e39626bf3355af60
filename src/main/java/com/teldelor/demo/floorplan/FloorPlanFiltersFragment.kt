/*
 * Shows three filter rows (countries, tracks, companies) for a floor plan, opens a picker activity
 * when a row is tapped, and hands the chosen filters back to the calling activity. The
 * filterParams map is the shared state. onCreate loads it from the launching intent's
 * "filter_params" extra. onActivityResult updates it from each picker's result. The confirm menu
 * item returns it. The stand and hall count is computed once in onCreate, then recomputed on an
 * InfoThread after each picker returns, and that thread posts the new text back on the main
 * thread.
 */
package com.teldelor.demo.floorplan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.util.Pair
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.adapters.FloorPlanFilterAdapter
import com.teldelor.demo.models.FiltersListItem
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager

import java.lang.ref.WeakReference

class FloorPlanFiltersFragment : Fragment() {

    /**
     * The three filter IDs also serve as list indexes: onCreate adds rows in the order 0, 1, 2,
     * and onActivityResult reads listItems at these IDs.
     */
    companion object {
        private val TAG: String = "FloorPlanFltrsFragment"
        private val FILTERS_INTENT: Int = 1
        private val TAG_FILTER_ID: String = "filter_id"
        private val TAG_POSITION: String = "position"
        private val COUNTRIES_FILTER_ID: Int = 0
        private val CATEGORIES_FILTER_ID: Int = 1
        private val COMPANIES_FILTER_ID: Int = 2
        private val FILTER_REQUEST_CODE: Int = 273
        private val TAG_CONFIRM_MENU_ID: Int = 1
    }

    /**
     * First is the stand count and second is the hall count. It stays null until onCreate sets it,
     * and onViewCreated dereferences it with !!.
     */
    private var standsAndHallsCount: Pair<Int, Int>? = null
    /**
     * Starts false, so the confirm item stays hidden until a picker result leaves at least one
     * filter key in filterParams.
     */
    private var enableConfirmOptionsMenu: Boolean = false

    /**
     * Rows are kept in the order countries, categories, companies so that each index matches its
     * filter ID constant.
     */
    private val filters: ArrayList<FiltersListItem> = ArrayList<FiltersListItem>()
    private val defaultTitles: ArrayList<String> = ArrayList<String>()

    /**
     * Keys are "country", "category" and "exhibitor". The category and exhibitor values are parsed
     * with toLong as database ids, while the country value is shown as the row title as it is.
     */
    var filterParams: HashMap<String, String> = HashMap<String, String>()
        private set

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked, so the confirm item would never appear.
        setHasOptionsMenu(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained fragment skips onCreate when the activity is recreated, so the rows below are
        // built only once and are not appended twice.
        this.setRetainInstance(true)
        if (this.getActivity() != null && this.getActivity()!!.getIntent() != null
            && this.getActivity()!!.getIntent()!!.hasExtra("filter_params")
        ) {
            this.filterParams =
                this.getActivity()!!.getIntent()!!.getSerializableExtra("filter_params") as HashMap<String, String>
        }
        // This first count is queried synchronously, before any view exists, so onViewCreated can
        // show it at once.
        standsAndHallsCount =
            AppDelegate.getInstance().dbHelper!!.obtainStandsAndHallCountByFilterParams(filterParams)
        val country: String? = filterParams.get("country")
        if (country == null) {
            val countryText: String = getResources().getString(R.string.countries)
            filters.add(FiltersListItem(countryText, R.drawable.hall_filter_countries, false, COUNTRIES_FILTER_ID))
        } else {
            filters.add(FiltersListItem(country,  R.drawable.hall_filter_countries, true, COUNTRIES_FILTER_ID))
        }
        val category: String? = filterParams.get("category")
        if (category == null) {
            val categoriesText: String = getResources().getString(R.string.tracks)
            filters.add(FiltersListItem(categoriesText, R.drawable.hall_filter_categories, false, CATEGORIES_FILTER_ID))
        } else {
            // A category id that finds no record gives an empty title, but the row is still marked
            // selected. A value that is not numeric makes toLong throw.
            val selCategory: String = AppDelegate.getInstance().dbHelper
                    ?.findCategoryWithId(category.toLong())?.title ?: ""
            filters.add(FiltersListItem(selCategory, R.drawable.hall_filter_categories, true, CATEGORIES_FILTER_ID))
        }
        val exhibitor: String? = filterParams.get("exhibitor")
        if (exhibitor == null) {
            val companiesText: String = getResources().getString(R.string.companies)
            filters.add(FiltersListItem(companiesText, R.drawable.hall_filter_companies, false, COMPANIES_FILTER_ID))
        } else {
            val selExhid: String = AppDelegate.getInstance().dbHelper
            ?.obtainExhibitorById(exhibitor.toLong())?.companyname ?: ""
            filters.add(FiltersListItem(selExhid, R.drawable.hall_filter_companies, true, COMPANIES_FILTER_ID))
        }
        defaultTitles.add(getString(R.string.countries))
        defaultTitles.add(getString(R.string.tracks))
        defaultTitles.add(getString(R.string.companies))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_floor_plan_filters, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val listView: ListView = this.getView()!!.findViewById<ListView>(R.id.listView)
        // The adapter gets both the live rows and the default titles, in the same three-item
        // order.
        val adapter = FloorPlanFilterAdapter(this, filters, defaultTitles)
        listView.setAdapter(adapter)
        val listViewMain: ListView = this.getView()!!.findViewById<ListView>(R.id.listView)
        listViewMain.setOnItemClickListener(object: AdapterView.OnItemClickListener{
            override fun onItemClick(adapterView: AdapterView<*>?, itemView: View?, index: Int, key: Long) {
                val intent: Intent = Intent(getActivity(), FloorPlanFilterActivity::class.java)
                // The filter ID sent to the picker is the adapter's item id for the tapped row,
                // and the row position is sent separately.
                intent.putExtra(TAG_FILTER_ID, key.toInt())
                intent.putExtra(TAG_POSITION, index)
                this@FloorPlanFiltersFragment.startActivityForResult(intent, FILTER_REQUEST_CODE)
            }
        })
        // For example, Pair(12, 3) produces "Found 12 stands at 3 halls".
        val hallsAndStands: String = "Found " + standsAndHallsCount!!.first + " stands at " + standsAndHallsCount!!.second + " halls"
        val hallsAndStandsText: TextView = this.getView()!!.findViewById<TextView>(R.id.hallsAndStands)
        hallsAndStandsText.setText(hallsAndStands)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, resultCode.toString())
        // A cancelled picker or a foreign request code skips the row update, yet the recount below
        // still runs.
        if (resultCode == Activity.RESULT_OK && requestCode == FILTER_REQUEST_CODE) {
            val listView: ListView? = this@FloorPlanFiltersFragment.getView()!!.findViewById<ListView?>(R.id.listView)
            val adapter: FloorPlanFilterAdapter? = listView?.getAdapter() as? FloorPlanFilterAdapter
            if (adapter != null) {
                var listItems = adapter.filtersListItems
                // This is null when no data came back and -1 when the extra is missing. Neither
                // value matches a branch, so no key changes, but the rows are still refreshed from
                // the existing map.
                val filterId = data?.getIntExtra(TAG_FILTER_ID, -1)
                var atLeastOneSelected: Boolean = false
                when (filterId) {
                    COUNTRIES_FILTER_ID -> {
                        val country: String = data!!.getStringExtra("selected_filter")!!
                        filterParams.put("country", country)
                    }
                    CATEGORIES_FILTER_ID -> {
                        val category: String = data!!.getStringExtra("selected_filter")!!
                        filterParams.put("category", category)
                    }
                    COMPANIES_FILTER_ID -> {
                        val company: String = data!!.getStringExtra("selected_filter")!!
                        filterParams.put("exhibitor", company)
                    }
                }
                // All three rows are refreshed from the whole map, not only the one just picked,
                // so filters preset by the launching intent stay titled and selected.
                if (this.filterParams.get("country") != null) {
                    listItems.get(COUNTRIES_FILTER_ID).title = filterParams.get("country") ?:  ""
                    listItems.get(COUNTRIES_FILTER_ID).setSelectedParam(true)
                    atLeastOneSelected = true
                }
                if (this.filterParams.get("category") != null) {
                    // A missing value falls back to id 0L. The title lookup runs on the main
                    // thread.
                    val category: String = AppDelegate.getInstance().dbHelper!!
                                            .findCategoryWithId(filterParams.get("category")?.toLong() ?: 0L).title ?: ""
                    listItems.get(CATEGORIES_FILTER_ID).title = category
                    listItems.get(CATEGORIES_FILTER_ID).setSelectedParam(true)
                    atLeastOneSelected = true
                }
                if (this.filterParams.get("exhibitor") != null) {
                    val exhibitor: String = AppDelegate.getInstance().dbHelper!!
                                        .obtainExhibitorById(filterParams.get("exhibitor")?.toLong() ?: 0L)
                                        ?.companyname ?: ""
                    listItems.get(COMPANIES_FILTER_ID).title = exhibitor
                    listItems.get(COMPANIES_FILTER_ID).setSelectedParam(true)
                    atLeastOneSelected = true
                }
                // Keys are only ever added, never removed, so once this becomes true a later
                // result cannot switch it back to false.
                enableConfirmOptionsMenu = atLeastOneSelected
                if (atLeastOneSelected) {
                    adapter.notifyDataSetChanged()
                }
                // This triggers onPrepareOptionsMenu, which applies the new
                // enableConfirmOptionsMenu value to the confirm item.
                activity?.invalidateOptionsMenu()
            }
        }
        // Started after every result, whatever its codes. The thread works on its own copy of the
        // map, so later edits to filterParams don't affect a count already in progress.
        InfoThread(this, filterParams).start();
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        if (menu == null) return
        // The ID matches the one given to menu.add in onCreateOptionsMenu.
        val item: MenuItem? = menu.findItem(TAG_CONFIRM_MENU_ID)
        item?.isVisible = enableConfirmOptionsMenu
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        Log.d("HallPlanFragment", "onCreateOptionsMenu")
        // Arguments are group 0, the confirm ID, order 0 and the "ok" title string.
        var item: MenuItem? = menu?.add(0, TAG_CONFIRM_MENU_ID, 0, R.string.ok)
        item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        if ( item != null ) {
            var drawableItem: Drawable? = ContextCompat.getDrawable(this.getContext()!!, R.drawable.ic_menu_confirm)
            // mutate() gives this drawable its own state, so the tint doesn't change other users
            // of the same resource.
            drawableItem?.mutate()?.setColorFilter(ColorManager.getPrimaryFontColor(), PorterDuff.Mode.SRC_IN)
            item.setIcon(drawableItem)
        }
        // The initial visibility follows the flag, so a recreated menu keeps the state that
        // onActivityResult set.
        item?.isVisible = enableConfirmOptionsMenu
        val icon = item?.getIcon()
        icon?.mutate()
        icon?.setColorFilter(ColorManager.getPrimaryFontColor(), PorterDuff.Mode.SRC_IN)

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id: Int? = item?.getItemId();
        if ( id == TAG_CONFIRM_MENU_ID )
        {
            // The result uses the same "filter_params" key that onCreate reads, so the caller can
            // pass this map back in on the next launch.
            val data = Intent()
            data.putExtra("filter_params", this.filterParams)
            activity?.setResult(Activity.RESULT_OK, data)
            activity?.finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // Recounts stands and halls for the given filters off the main thread and shows the result in the fragment.
    class InfoThread(fragment: FloorPlanFiltersFragment, filterParams: HashMap<String, String>) : Thread() {
        /**
         * Bound to the main looper so the posted block can touch views.
         */
        private val handler: Handler = Handler(Looper.getMainLooper())
        /**
         * A weak reference lets the fragment be collected while the database query is still
         * running. The run method then returns without posting.
         */
        private val weakFragment: WeakReference<FloorPlanFiltersFragment> = WeakReference(fragment)
        /**
         * This is a copy of the fragment's map taken when the thread is created.
         */
        val params: HashMap<String, String> = HashMap<String, String>(filterParams)

        override fun run() {
            // The database query runs on this background thread, not the UI thread.
            val standsAndHallsCount: Pair<Int, Int> = AppDelegate.getInstance().dbHelper!!
                                    .obtainStandsAndHallCountByFilterParams(params)

            val fragment: FloorPlanFiltersFragment? = weakFragment.get()
            if ( fragment == null ) {
                return
            }
            handler.post {
                // The count is stored even when the fragment is detached, so the next
                // onViewCreated shows the fresh value. The TextView is updated only while the
                // fragment is added.
                fragment.standsAndHallsCount = standsAndHallsCount
                if (fragment.isAdded) {
                    val hallsAndStands: String = "Found " + standsAndHallsCount!!.first + " stands at " + standsAndHallsCount!!.second + " halls"
                    fragment.view?.findViewById<TextView?>(R.id.hallsAndStands)?.setText(hallsAndStands)
                }
            }
        }
    }
}
