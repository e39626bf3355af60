/*
 * Builds a sliding pager with one ContactFragment page per contact category in the database. Each
 * SlidingItem carries the category name, the ContactCategory analytic page and the category id.
 * The callback form of createItems builds the list synchronously and passes it straight to the
 * listener. The menu overrides only log, then defer to the superclass.
 */
package com.teldelor.demo.fragments.contacts

import android.util.Log
import android.view.Menu
import android.view.MenuInflater

import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.models.SlidingItem
import com.teldelor.demo.sliding.SlidingFragment
import com.teldelor.demo.tools.AppDelegate

class ContactsPagerFragment : SlidingFragment() {
    companion object {
        private val TAG = "ContactsPagerFragment"
        val ARGUMENT = "argument"
    }

    fun createItems(): ArrayList<SlidingItem> {
        val items = arrayListOf<SlidingItem>()
        // Throws when the database helper is null rather than returning an empty list.
        val db = AppDelegate.getInstance().dbHelper ?: throw NullPointerException()
        val categories = db.allContactCategories
        // Pages follow the order of allContactCategories. No categories gives an empty list.
        for (category in categories) {
            items.add(SlidingItem(category.name, ContactFragment::class.java, AnalyticPage.ContactCategory, category.id))
        }
        return items
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        Log.d("menu control", "onCreateOptionsMenu")
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        Log.d("menu control", "onPrepareOptionsMenu")
        super.onPrepareOptionsMenu(menu)
    }

    override fun onDestroyOptionsMenu() {
        Log.d("menu control", "onDestroyOptionsMenu")
        super.onDestroyOptionsMenu()
    }

    override fun createItems(listener: SlidingFragment.OnItemsObtained) {
        listener.onItems(createItems())
    }
}
