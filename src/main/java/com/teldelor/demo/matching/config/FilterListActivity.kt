/*
 * Shows the list of matching filters and edits them either side by side or in a separate
 * BMFilterConfigActivity, depending on the layout. mTwoPane comes from whether the inflated layout
 * has filter_detail_container. FilterListFragment clicks then either swap the side-pane detail
 * fragment or start the config activity for a result. Edited items come back through returnResult
 * in two-pane mode or onActivityResult in single-pane mode. Both paths merge the item into the
 * list fragment by key via updateItemOnListFragment. When the list fragment reports done, onFinish
 * sends all items to the parent activity.
 */
package com.teldelor.demo.matching.config

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.NavUtils
import android.support.v4.app.TaskStackBuilder
import android.support.v7.widget.Toolbar
import android.view.View
import com.teldelor.demo.R
import com.teldelor.demo.activities.BaseCheckAuthActivity
import com.teldelor.demo.matching.model.MatchingFilterContent
import com.teldelor.demo.tools.AppDelegate

class FilterListActivity : BaseCheckAuthActivity(), FilterListFragment.OnFilterFragmentListener, FilterDetailFragment.OnFinishFilter {

    // True when the layout holds the detail container next to the list
    private var mTwoPane: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_list)
        setSupportActionBar(findViewById(R.id.toolbar))
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = title

        // Only the two-pane layout contains this container, so its presence decides the mode. It
        // must be checked before the fragments are added, because the detail fragment is only
        // added in two-pane mode.
        if (findViewById<View>(R.id.filter_detail_container) != null) {
            mTwoPane = true
        }

        // The tag lookup keeps the list fragment from being added again on recreation. Because
        // that fragment retains its instance, the existing one and its loaded items are reused.
        if (supportFragmentManager.findFragmentByTag(TAG_FRAGMENT_LIST) == null) {
            supportFragmentManager.beginTransaction().add(R.id.frameLayout,
                    FilterListFragment.newInstance(AppDelegate.getInstance().user), TAG_FRAGMENT_LIST).commit()
        }

        // In two-pane mode a detail fragment built without an item fills the side pane until a
        // filter is picked.
        if (mTwoPane && supportFragmentManager.findFragmentByTag(TAG_FRAGMENT_DETAIL) == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.filter_detail_container, FilterDetailFragment(), TAG_FRAGMENT_DETAIL).commit()
        }
    }

    /**
     * FilterListFragment calls this with the tapped item. In two-pane mode, replace swaps in a
     * fresh detail fragment each time. Otherwise the item goes under the "item_id" key that
     * BMFilterConfigActivity reads, and its reply comes back to onActivityResult with
     * REQUEST_CODE.
     */
    override fun onItemCLick(item: MatchingFilterContent) {
        if (mTwoPane) {
            supportFragmentManager.beginTransaction().replace(R.id.filter_detail_container,
                    FilterDetailFragment.newInstance(item), TAG_FRAGMENT_DETAIL).commit()
        } else {
            val intent = Intent(this, BMFilterConfigActivity::class.java)
            intent.putExtra("item_id", item)
            startActivityForResult(intent, REQUEST_CODE)
        }
    }

    override fun showErrorMessage(message: String) {
        val snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
        snackbar.view.setBackgroundColor(-0x10000)
        snackbar.show()
    }

    /**
     * The list is updated here only in two-pane mode. Single-pane edits come back through
     * onActivityResult instead, and a null item is ignored by updateItem.
     */
    override fun returnResult(item: MatchingFilterContent?) {
        if (mTwoPane) {
            updateItemOnListFragment(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both checks are needed. An Up press in BMFilterConfigActivity sets no result, so it
        // arrives as RESULT_CANCELED and nothing is merged.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
            if (data != null) {
                val filter = data.getParcelableExtra<MatchingFilterContent>("item_id")
                if (filter != null) {
                    updateItemOnListFragment(filter)
                }
            }
        }
    }

    /**
     * If the list fragment is missing or of another type, the cast yields null and the update is
     * skipped.
     */
    private fun updateItemOnListFragment(item: MatchingFilterContent?) {
        val fragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT_LIST)
        (fragment as? FilterListFragment)?.updateItem(item)
    }

    /**
     * The list fragment's done button calls this with all current items. The items travel as an
     * extra on the parent's up intent, not in the result data, because setResult here carries only
     * RESULT_OK. Nothing happens if no parent activity is declared.
     */
    override fun onFinish(items: ArrayList<MatchingFilterContent>) {
        val upIntent = NavUtils.getParentActivityIntent(this)
        if (upIntent != null) {
            setResult(Activity.RESULT_OK)
            upIntent.putExtra("FILTER_ITEMS", items)

            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                val stackBuilder = TaskStackBuilder.create(this)
                stackBuilder.addNextIntentWithParentStack(upIntent).startActivities()
            } else {
                NavUtils.navigateUpTo(this, upIntent)
            }
        }
    }

    companion object {

        private val TAG_FRAGMENT_LIST = "com.teldelor.demo.matching.fragment.list"
        private val TAG_FRAGMENT_DETAIL = "com.teldelor.demo.matching.fragment.detail"
        /**
         * onActivityResult compares against this to recognise the reply from
         * BMFilterConfigActivity.
         */
        const val REQUEST_CODE = 17
    }

}
