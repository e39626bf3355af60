/*
 * Lists products, limited to one exhibitor when that id is passed in arguments. The list reloads
 * from the database whenever the favorites, category or country filter changes. Queries report
 * through queryListener, so results are applied by the base class rather than here. Clicks send
 * analytics before being forwarded to the hosting activity, and favorite changes are broadcast
 * only when they succeed.
 */
package com.teldelor.demo.products

import android.content.Context
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.text.TextUtils
import android.view.View
import android.widget.Filterable
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.analytic.AnalyticService
import com.teldelor.demo.fragments.catalogues.CatalogueFragment
import com.teldelor.demo.interfaces.FilteredPagerInterface
import com.teldelor.demo.interfaces.OnChangeFavoriteListener
import com.teldelor.demo.interfaces.ProductsItemClickListener
import com.teldelor.demo.models.FavouritableModel
import com.teldelor.demo.models.Product
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.NotificationCenter

/**
 * Products fragment
 */
open class ProductsFragment : CatalogueFragment<Product>, OnChangeFavoriteListener {

    companion object {
        private val TAG = "ProductsFragment"

        const val TAG_EXHIBITOR = "exhibitor"
    }

    /**
     * Stays 0 when no exhibitor argument is given, and is passed unchanged to every non-favorites
     * query.
     */
    private var exhibitorId: Long = 0

    // default constructor required
    constructor() : super() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        exhibitorId = arguments?.getLong(TAG_EXHIBITOR) ?: 0
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewCompat.setNestedScrollingEnabled(listView, true)
    }

    override fun createAdapter(context: Context): CustomArrayAdapter<Product> {
        return ProductsAdapterNew(context, ArrayList<Product>(), this)
    }

    override fun onSetCategoryId() {
        updateList()
    }

    /**
     * Reapplies the current search text to the adapter's filter before reloading. This step is
     * skipped when the adapter is not Filterable.
     */
    override fun onSetCountry() {
        (listAdapter as? Filterable)?.filter?.filter(searchText)
        updateList()
    }

    /**
     * Asks the parent pager to reset its category list, then reloads this list without a filter
     * change.
     */
    override fun resetAdapterList() {
        (parentFragment as? FilteredPagerInterface)?.resetAdapters()
        updateList()
    }

    override fun detailsForObject(any: Any, v: View?) {
        (any as? Product)?.let {
            AnalyticService.sendAnalytics(AnalyticPage.Product, it.id)
            (activity as? ProductsItemClickListener)?.productsItemClicked(it)
        }
    }


    /**
     * Only one filter applies, checked in this order: favorites, category, country, then all. For
     * example, with a category and a country both set, only the category query runs. The favorites
     * query ignores exhibitorId, and nothing loads when dbHelper is null.
     */
    override fun updateList() {
        // if favorited
        if (isFavorited) {
            AppDelegate.instance.dbHelper?.getFavoriteProductsList(queryListener)
        } else if (category != null) {
            AppDelegate.instance.dbHelper?.getProductsListCategoryFiltered(category!!.id, exhibitorId, queryListener)
        } else if (!TextUtils.isEmpty(country)) {
            AppDelegate.instance.dbHelper?.getProductsListCountryFiltered(country, exhibitorId, queryListener)
        } else {
            AppDelegate.instance.dbHelper?.getProductsList(exhibitorId, queryListener)
        }
    }

    /**
     * A failed favorite change is not broadcast.
     */
    override fun statusChanged(model: FavouritableModel, success: Boolean) {
        if (success) NotificationCenter.sendFavoriteChange(model)
    }
}
