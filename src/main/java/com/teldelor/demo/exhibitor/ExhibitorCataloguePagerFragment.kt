/*
 * Builds the tabs of the exhibitor catalogue pager and hands them to the listener that
 * `createItems` receives. It also holds the categories and items fragments for the other tabs to
 * use. The category and country tabs read `itemsFragment` through their parent to filter the
 * exhibitor list.
 */
package com.teldelor.demo.exhibitor

import com.teldelor.demo.R
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.fragments.catalogues.CategoriesFragment
import com.teldelor.demo.interfaces.CataloguePagerFragment
import com.teldelor.demo.interfaces.FilteredPagerInterface
import com.teldelor.demo.interfaces.ItemsFragmentInterface
import com.teldelor.demo.models.SlidingItem
import com.teldelor.demo.sliding.SlidingFragment
import com.teldelor.demo.tools.db.DBCommonConstants

class ExhibitorCataloguePagerFragment : SlidingFragment(), CataloguePagerFragment,
    FilteredPagerInterface {
    /**
     * Reset by `resetAdapters`; when null, the reset does nothing.
     */
    override var categoriesFragment: CategoriesFragment? = null
    /**
     * Category and country tabs call `prepareFragmentWithCategory` or `prepareFragmentWithCountry`
     * on this. A null value drops their filter.
     */
    override var itemsFragment: ItemsFragmentInterface? = null

    override fun resetAdapters() {
        categoriesFragment?.resetCategories()
    }

    override fun createItems(listener: OnItemsObtained) {
        // Order sets the tab index: the exhibitor list is index 0, which the category and country
        // tabs select with `setCurrentItem(0)` before filtering.
        ArrayList<SlidingItem>().apply {
            add(
                SlidingItem(
                    getString(R.string.exhibitors),
                    ExhibitorsFragment::class.java,
                    AnalyticPage.ExhibitorsList
                )
            )
            add(
                SlidingItem(
                    getString(R.string.categories),
                    ExhibitorCategoriesFragment::class.java,
                    AnalyticPage.ExhibitorCategoriesList
                )
            )
            // With the flag off there are two tabs; with it on, countries is appended as index 2.
            if (DBCommonConstants.enableCountryForExhibitor)
                add(
                    SlidingItem(getString(R.string.countries),
                        ExhibitorCountriesFragment::class.java,
                        AnalyticPage.ExhibitorCountriesList
                    )
                )
        }.let {
            // The list is delivered synchronously, in this call.
            listener.onItems(it)
        }
    }

    companion object {
        private const val TAG = "ExhibitorCataloguePagerFragment"
    }

}
