/*
 * Hosts FloorPlanFiltersFragment under a fixed tag and reports leaving by back or up as a
 * cancelled result.
 */
package com.teldelor.demo.floorplan

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import com.teldelor.demo.R
import com.teldelor.demo.activities.BaseCheckAuthActivity

class FloorPlanFiltersActivity : BaseCheckAuthActivity() {

    companion object {
        const val TAG_FRAGMENT = "com.teldelor.demo.floorplan.FloorPlanFiltersActivity.fragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_floor_plan_filters)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The tag check stops a second fragment being added when the activity is recreated and the
        // first is restored.
        if (supportFragmentManager.findFragmentByTag(TAG_FRAGMENT) == null) {
            supportFragmentManager.beginTransaction().add(R.id.content, FloorPlanFiltersFragment(),
                    TAG_FRAGMENT).commit()
        }
    }

    override fun onBackPressed() {
        // Set before super so the caller receives RESULT_CANCELED when back finishes the activity.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up is routed through onBackPressed so it also reports a cancel; the item is then
            // still passed to super.
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

}
