/*
 * Fills the base country list with the exhibitors' countries read from the shared database helper.
 */
package com.teldelor.demo.exhibitor

import com.teldelor.demo.fragments.catalogues.CountriesFragment
import com.teldelor.demo.tools.AppDelegate

import java.util.ArrayList

abstract class ExhibitorCountriesAbstractFragment: CountriesFragment() {
    override fun getCountryNames(): ArrayList<String> {
        return AppDelegate.instance.dbHelper!!.exhibitorsCountries
    }
}
