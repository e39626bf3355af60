/*
 * Hosts HallPlanFragment under a toolbar whose up button either goes back or opens the floor plan
 * menu entry. It also gives the fragment back its interactive state when an exhibitor dialog
 * closes.
 */
package com.teldelor.demo.floorplan

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View

import com.teldelor.demo.R
import com.teldelor.demo.activities.BaseCheckAuthActivity
import com.teldelor.demo.activities.MainActivity
import com.teldelor.demo.exhibitor.ExhibitorProfileShortFragment
import com.teldelor.demo.models.menu.ApplicationMenuItemBase
import com.teldelor.demo.tools.AppDelegate

class HallPlanActivity : BaseCheckAuthActivity(),
        ExhibitorProfileShortFragment.OnFragmentInteractionListener {

    companion object {
        private const val TAG = "HallPlanActivity"
        const val HALL_ID = "com.teldelor.demo.floorplan.HallPlanActivity.hall_id"
        const val STAND_ID = "com.teldelor.demo.floorplan.HallPlanActivity.stand_id"
        const val EXHIBITOR_ID = "com.teldelor.demo.floorplan.HallPlanActivity.exhibitor_id"
        const val HALL = "com.teldelor.demo.floorplan.HallPlanActivity.hall"
        const val EXHIBITOR = "com.teldelor.demo.floorplan.HallPlanActivity.exhibitor"
        const val TAG_FRAGMENT = "com.teldelor.demo.floorplan.HallPlanActivity.fragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_floor_plan)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.title_activity_hall_plan)
        // The fragment is looked up by tag first, so that after recreation, when the fragment
        // manager has restored it, a second copy is not added on top.
        if (supportFragmentManager.findFragmentByTag(TAG_FRAGMENT) == null)
            supportFragmentManager.beginTransaction().add(R.id.container, HallPlanFragment(), TAG_FRAGMENT).commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // With the is_hierarchy extra set to true, up behaves like back; when it is absent or
            // false, the floor plan menu item is selected through MainActivity. The superclass
            // still gets the item afterwards.
            android.R.id.home ->
                if (intent.getBooleanExtra("is_hierarchy", false))
                    onBackPressed()
                else MainActivity.selectMenu(this, AppDelegate.getInstance().config?.getAppMenuFloorplan() as ApplicationMenuItemBase?)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Runs when the exhibitor profile dialog closes: the fragment found by tag gets interaction
     * back and loses its selected sector; if that fragment is not a HallPlanFragment, nothing
     * changes.
     */
    override fun onExhibitorDialogDismiss(fragment: ExhibitorProfileShortFragment) {
        val fragmentFragment = supportFragmentManager.findFragmentByTag(HallPlanActivity.TAG_FRAGMENT)
        if (fragmentFragment is HallPlanFragment) {
            fragmentFragment.enableInteraction = true
            fragmentFragment.selectedSector = null
        }
    }
}
