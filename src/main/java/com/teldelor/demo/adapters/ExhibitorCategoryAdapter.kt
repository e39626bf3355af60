/*
 * Category adapter for exhibitor catalogues, using a fixed catalogue icon and a value check that
 * never matches.
 */
package com.teldelor.demo.adapters

import android.support.v4.app.FragmentActivity
import com.teldelor.demo.R
import com.teldelor.demo.fragments.catalogues.CategoriesFragment
import com.teldelor.demo.models.Category

class ExhibitorCategoryAdapter(activity: FragmentActivity, categoriesFragment: CategoriesFragment) : CategoryAdapter(activity, categoriesFragment) {

    init {
        iconResource = R.drawable.exhibitors_catalogue_hl
    }

    /**
     * Returns false for any text and category.
     */
    override fun checkValue(text: String, value: Category): Boolean {
        return false
    }
}
