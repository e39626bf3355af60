/*
 * Lists exhibitor categories and turns a tap on one into a filter on the exhibitor list tab of the
 * parent pager. It loads the root category off the main thread.
 */
package com.teldelor.demo.exhibitor

import android.os.Handler
import android.os.Looper

import com.teldelor.demo.adapters.CategoryAdapter
import com.teldelor.demo.adapters.ExhibitorCategoryAdapter
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.analytic.AnalyticService
import com.teldelor.demo.fragments.catalogues.CategoriesFragment
import com.teldelor.demo.interfaces.CataloguePagerFragment
import com.teldelor.demo.models.Category
import com.teldelor.demo.sliding.SlidingFragment
import com.teldelor.demo.tools.AppDelegate

open class ExhibitorCategoriesFragment : CategoriesFragment() {
    /**
     * Throws if the fragment is not attached to an activity.
     */
    override fun createAdapter(): CategoryAdapter? = ExhibitorCategoryAdapter(activity!!, this)
    override fun didSelectCategory(category: Category) {
        // A detached fragment or a missing parent skips the whole selection, analytics included.
        if (isAdded && parentFragment != null) {
            (parentFragment as? SlidingFragment)?.setCurrentItem(0)
            (parentFragment as? CataloguePagerFragment)?.itemsFragment?.prepareFragmentWithCategory(category)
            AnalyticService.sendAnalytics(AnalyticPage.FilterExhibitorCategory, category.id)
        }
    }

    // Loads the root category on a background thread and delivers it on the main thread
    override fun requestBaseCategory(finish: (Category) -> Unit) {
        Handler(Looper.getMainLooper()).let { handler ->
            Thread {
                // `Category(0L)` asks for the tree under id 0. If `dbHelper` or the result is
                // null, `finish` is never called.
                AppDelegate.instance.dbHelper?.getExhibitorCategoriesList(Category(0L))?.let {
                    handler.post { finish(it) }
                }
            }.start()
        }
    }
}
