/*
 * Holds two nullable, reassignable fragment references: one CategoriesFragment and one
 * ItemsFragmentInterface.
 */
package com.teldelor.demo.interfaces

import com.teldelor.demo.fragments.catalogues.CategoriesFragment

interface CataloguePagerFragment {

    var categoriesFragment: CategoriesFragment?

    var itemsFragment: ItemsFragmentInterface?

}
