/*
 * Lists exhibitor countries. A tap on one switches the parent pager to its exhibitor list tab and
 * filters that list by the country. The choice is also sent to analytics.
 */
package com.teldelor.demo.exhibitor

import android.view.View
import android.widget.AdapterView

import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.analytic.AnalyticService
import com.teldelor.demo.interfaces.CataloguePagerFragment
import com.teldelor.demo.interfaces.ItemsFragmentInterface

class ExhibitorCountriesFragment : ExhibitorCountriesAbstractFragment() {

    override fun getItemClickListener(): AdapterView.OnItemClickListener? {
        return object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Taps that arrive after the fragment is detached are ignored.
                if (this@ExhibitorCountriesFragment.isAdded) {
                    // The tapped row's country, from the list as the search left it. A null parent
                    // gives a null country, which is still passed on as the filter.
                    val country: String? = parent?.getItemAtPosition(position) as? String
                    // Tab 0 is the exhibitor list, so it is shown before the filter is applied.
                    mParentFragment?.setCurrentItem(0)
                    val fragment = mParentFragment as? CataloguePagerFragment
                    // If no items fragment is set, the tab still switches and analytics still
                    // fires, but nothing is filtered.
                    if (fragment?.itemsFragment != null) {
                        val itemsFragmentInterface: ItemsFragmentInterface = fragment.itemsFragment!!
                        itemsFragmentInterface.prepareFragmentWithCountry(country)
                    }
                    // A null country is reported as an empty string.
                    AnalyticService.sendAnalytics(AnalyticPage.FilterExhibitorCountry, country ?: "")
                }
            }
        }
    }
}
