/*
 * Hosts one filter detail fragment full-screen for the MatchingFilterContent passed in under
 * "item_id" and hands the edited item back to the caller. The fragment calls returnResult when
 * done, and the toolbar Up button also ends in backToParentActivity. Only the fragment path sets
 * RESULT_OK before navigating to the parent declared in the manifest.
 */
package com.teldelor.demo.matching.config

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.NavUtils
import android.support.v4.app.TaskStackBuilder
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import com.teldelor.demo.R
import com.teldelor.demo.activities.BaseCheckAuthActivity
import com.teldelor.demo.matching.model.MatchingFilterContent

class BMFilterConfigActivity : BaseCheckAuthActivity(), FilterDetailFragment.OnFinishFilter {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_detail)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // The fragment is added only when none with this tag exists yet, so a recreated activity
        // keeps the restored fragment instead of stacking a second one.
        if (supportFragmentManager.findFragmentByTag(TAG_FRAGMENT) == null) {
            // If the extra is absent this is null, and it is passed to newInstance as is.
            val item = intent.getParcelableExtra<MatchingFilterContent>("item_id")
            supportFragmentManager.beginTransaction().replace(R.id.frameLayout, FilterDetailFragment.newInstance(item), TAG_FRAGMENT).commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            backToParentActivity(null)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun returnResult(item: MatchingFilterContent?) {
        backToParentActivity(item)
    }

    /**
     * A null item (toolbar Up) navigates up without setting a result. A non-null item sets
     * RESULT_OK with the item in the result data under "item_id".
     */
    private fun backToParentActivity(item: MatchingFilterContent?) {
        val upIntent = NavUtils.getParentActivityIntent(this)
        if (item != null) {
            setResult(Activity.RESULT_OK, Intent().putExtra("item_id", item))
        }

        // If the parent is not in this task, a new task is built with the parent's back stack.
        // Otherwise navigateUpTo returns to the existing parent and finishes this activity.
        if (NavUtils.shouldUpRecreateTask(this, upIntent!!)) {
            val stackBuilder = TaskStackBuilder.create(this)
            stackBuilder.addNextIntentWithParentStack(upIntent).startActivities()
        } else {
            NavUtils.navigateUpTo(this, upIntent)
        }
    }

    companion object {
        private val TAG_FRAGMENT = "com.teldelor.demo.matching.detail.fragment"
    }
}
