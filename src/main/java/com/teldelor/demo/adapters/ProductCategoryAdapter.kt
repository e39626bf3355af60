/*
 * Extends CategoryAdapter and uses the products catalogue drawable as the icon in both
 * constructors. It also makes checkValue reject every text and category pair.
 */
package com.teldelor.demo.adapters

import android.content.Context
import com.teldelor.demo.R
import com.teldelor.demo.fragments.catalogues.CategoriesFragment
import com.teldelor.demo.models.Category

class ProductCategoryAdapter : CategoryAdapter {

    constructor(context: Context, fragment: CategoriesFragment) : super(context, fragment) {
        iconResource = R.drawable.products_catalogue_white
    }

    constructor(context: Context, categories: List<Category>, categoriesFragment: CategoriesFragment) : super(context, categories, categoriesFragment) {
        iconResource = R.drawable.products_catalogue_white
    }

    /**
     * Returns false for any input and never inspects the text or the category.
     */
    override fun checkValue(text: String, value: Category): Boolean {
        return false
    }
}
