/*
 * Hosts one filter list, picked by the TAG_FILTER_ID extra, and returns the chosen value to its
 * caller as a result. List fragments report through selectedItem, which packs the filter id and
 * the selected string into a result intent with RESULT_OK and finishes; ExhibitorsFragment reports
 * through exhibitorsItemClicked, which sends the exhibitor id the same way.
 */
package com.teldelor.demo.floorplan

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import com.teldelor.demo.R
import com.teldelor.demo.activities.BaseCheckAuthActivity
import com.teldelor.demo.exhibitor.ExhibitorsFragment
import com.teldelor.demo.interfaces.ExhibitorsItemClickListener
import com.teldelor.demo.models.Person

class FloorPlanFilterActivity : BaseCheckAuthActivity(), OnSelectItemListener, ExhibitorsItemClickListener {

    companion object {
        /**
         * These ids go in, and come back, under the TAG_FILTER_ID extra; the chosen value comes
         * back as a string under TAG_SELECTED_FILTER.
         */
        const val TAG_FILTER_COUNTRIES = 0
        const val TAG_FILTER_CATEGORIES = 1
        const val TAG_FILTER_COMPANIES = 2

        @JvmField
        val TAG_SELECTED_FILTER = "selected_filter"
        @JvmField
        val TAG_FILTER_ID = "filter_id"

        const val TAG_FRAGMENT = "com.teldelor.demo.floorplan.FloorPlanFilterActivity.fragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_floor_plan_filter)

        // On recreation the fragment manager restores the tagged fragment, so a new one is added
        // only on first creation and no duplicate appears.
        if (supportFragmentManager.findFragmentByTag(TAG_FRAGMENT) == null) {
            // A missing extra means countries; any other value besides 0 or 1, such as 2, shows
            // ExhibitorsFragment.
            val fragment: Fragment = when (intent.getIntExtra(TAG_FILTER_ID, TAG_FILTER_COUNTRIES)) {
                TAG_FILTER_COUNTRIES -> FloorPlanCountriesFragment()
                TAG_FILTER_CATEGORIES -> FloorPlanCategoriesFragment()
                else -> ExhibitorsFragment()
            }

            supportFragmentManager.beginTransaction().add(R.id.content, fragment, TAG_FRAGMENT).commit()
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun selectedItem(selected: String, filterId: Int) {
        val intent = Intent().apply {
            putExtra(TAG_FILTER_ID, filterId)
            putExtra(TAG_SELECTED_FILTER, selected)
        }

        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun exhibitorsItemClicked(exhibitor: Person?, options: ActivityOptionsCompat?) {
        exhibitor?.let {
            selectedItem(it.id.toString(), FloorPlanFilterActivity.TAG_FILTER_COMPANIES)
        }
    }
}
