package com.teldelor.demo.products

import android.widget.AdapterView
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.analytic.AnalyticService
import com.teldelor.demo.fragments.catalogues.CountriesFragment
import com.teldelor.demo.interfaces.CataloguePagerFragment
import com.teldelor.demo.tools.AppDelegate

/**
 * Offers product countries from the database as a filter. A click switches the parent pager to
 * page 0 and has the items fragment filter by the chosen country, then logs an analytics event.
 */
class ProductCountriesFragment : CountriesFragment() {

    override fun getCountryNames(): ArrayList<String>
        = AppDelegate.instance.dbHelper!!.productCountries

    override fun getItemClickListener(): AdapterView.OnItemClickListener?
        = AdapterView.OnItemClickListener { parent, view, position, id ->
            if(isAdded) {
                mParentFragment?.setCurrentItem(0)

                // If the item is not a String, the handler stops without filtering or analytics,
                // but the page has already been switched.
                val country = parent.getItemAtPosition(position) as? String ?: return@OnItemClickListener

                val catFragment = mParentFragment as? CataloguePagerFragment
                val itemsFragment = catFragment?.itemsFragment
                itemsFragment?.prepareFragmentWithCountry(country)

                AnalyticService.sendAnalytics(AnalyticPage.FilterProductCountry, country)
            }
        }
}
