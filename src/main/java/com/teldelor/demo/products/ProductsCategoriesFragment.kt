/*
 * Shows the product category tree as a pager tab. The tree is loaded from the database on a worker
 * thread and delivered on the main thread. A selected category is handed to the parent pager's
 * items page, after switching the pager to its products tab.
 */
package com.teldelor.demo.products

import android.os.Handler
import android.os.Looper
import com.teldelor.demo.adapters.CategoryAdapter
import com.teldelor.demo.adapters.ProductCategoryAdapter
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.analytic.AnalyticService
import com.teldelor.demo.fragments.catalogues.CategoriesFragment
import com.teldelor.demo.interfaces.CataloguePagerFragment
import com.teldelor.demo.models.Category
import com.teldelor.demo.sliding.SlidingFragment
import com.teldelor.demo.tools.AppDelegate

/**
 * Products categories fragment
 */
class ProductsCategoriesFragment : CategoriesFragment() {
    /**
     * The query starts from Category(0L). If dbHelper is null or the query returns null, finish is
     * never called, so the caller gets no result.
     */
    override fun requestBaseCategory(finish: (Category) -> Unit) {
        val h = Handler(Looper.getMainLooper())
        // load the category tree off the main thread, deliver the result on it
        Thread(Runnable {
            AppDelegate.instance.dbHelper?.getProductCategoriesList(Category(0L))?.let {
                h.post {
                    finish(it)
                }
            }

        }).start()
    }

    override fun createAdapter(): CategoryAdapter {
        // activity!! throws if the fragment is not attached to an activity.
        return ProductCategoryAdapter(activity!!, this)
    }

    /**
     * Index 0 is the products tab in the parent's list. Each parent step is skipped when the
     * parent does not implement that interface.
     */
    override fun didSelectCategory(category: Category) {
        (parentFragment as? SlidingFragment)?.setCurrentItem(0)
        (parentFragment as? CataloguePagerFragment)?.itemsFragment?.prepareFragmentWithCategory(category)
        AnalyticService.sendAnalytics(AnalyticPage.FilterProductCategory, category.id)
    }

    companion object {
        private val TAG = "ProductsCategoriesFragment"
    }

}
