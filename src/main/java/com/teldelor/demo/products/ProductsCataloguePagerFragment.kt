/*
 * Builds the product catalogue pager's tab list: products, categories and, when the country flag
 * is on, countries. It also holds the items and categories page references, which child fragments
 * reach by casting their parent fragment.
 */
package com.teldelor.demo.products

import com.teldelor.demo.R
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.fragments.catalogues.CategoriesFragment
import com.teldelor.demo.interfaces.CataloguePagerFragment
import com.teldelor.demo.interfaces.FilteredPagerInterface
import com.teldelor.demo.interfaces.ItemsFragmentInterface
import com.teldelor.demo.models.SlidingItem
import com.teldelor.demo.sliding.SlidingFragment
import com.teldelor.demo.tools.db.DBCommonConstants

class ProductsCataloguePagerFragment : SlidingFragment(), CataloguePagerFragment,
    FilteredPagerInterface {

    companion object {
        private val TAG = "ProductsCataloguePagerFragment"
    }

    private fun createItems(): ArrayList<SlidingItem> {
        val result = ArrayList<SlidingItem>()
        result.add(SlidingItem(getString(R.string.products),
                ProductsFragment::class.java, AnalyticPage.ProductsList))
        result.add(SlidingItem(getString(R.string.categories),
                ProductsCategoriesFragment::class.java, AnalyticPage.ProductCategoriesList))
        // The countries tab is added only when this flag is set, so the pager has two or three
        // tabs. Products always stays at index 0, which ProductsCategoriesFragment relies on when
        // it switches back after a category pick.
        if (DBCommonConstants.enableCountryForProduct)
            result.add(SlidingItem(getString(R.string.countries),
                ProductCountriesFragment::class.java, AnalyticPage.ProductCountriesList))
        return result
    }

    /**
     * Both references start null. Calls made through them are skipped until they are assigned.
     */
    override var itemsFragment: ItemsFragmentInterface? = null
    override var categoriesFragment: CategoriesFragment? = null


    override fun resetAdapters() {
        categoriesFragment?.resetCategories()
    }

    /**
     * The tab list is built and handed to the listener synchronously, within this call.
     */
    override fun createItems(listener: SlidingFragment.OnItemsObtained) {
        listener.onItems(createItems())
    }
}
