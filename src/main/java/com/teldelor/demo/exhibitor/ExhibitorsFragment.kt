/*
 * Shows the exhibitor catalogue. It gives an ExhibitorsAdapter itself as the favorite listener and
 * reloads the list whenever the category, the country or a reset changes it. Results come back
 * through queryListener, and a tapped row is forwarded to the hosting activity.
 */
package com.teldelor.demo.exhibitor

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.fragments.catalogues.CatalogueFragment
import com.teldelor.demo.interfaces.ExhibitorsItemClickListener
import com.teldelor.demo.interfaces.FilteredPagerInterface
import com.teldelor.demo.models.Exhibitor
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.testing.EspressoIdlingResource

class ExhibitorsFragment : CatalogueFragment<Exhibitor>() {
    companion object {
        private val TAG = "ExhibitorsFragment"
    }
    override fun createAdapter(context: Context): CustomArrayAdapter<Exhibitor> = ExhibitorsAdapter(context, this)


    override fun onSetCategoryId() {
        updateList()
    }

    override fun onSetCountry() {
        Log.d(TAG, "onSetCountry: $country")
        updateList()
    }

    /**
     * Also asks the parent pager, when it implements FilteredPagerInterface, to reset its
     * adapters.
     */
    override fun resetAdapterList() {
        updateList()
        (parentFragment as? FilteredPagerInterface)?.resetAdapters()
    }

    /**
     * Sources are tried in order: favorites, then the category, then a non-empty country, then all
     * exhibitors, so a set category wins over a country.
     */
    override fun updateList() {
        EspressoIdlingResource.increment()

        when {
            isFavorited -> {
                // Favorites are read on a plain thread, and the result is posted to the main
                // looper so queryListener runs on the UI thread.
                val handler = Handler(Looper.getMainLooper())
                Thread {
                    val exhibitors = AppDelegate.getInstance().dbHelper!!.allFavoriteExhibitors
                    handler.post { queryListener?.onSuccessCollectionQuery(exhibitors)}
                }.start()
            }
            category != null -> AppDelegate.getInstance().dbHelper?.getExhibitorsListOnCategory(category!!.id, queryListener)
            !TextUtils.isEmpty(country) -> AppDelegate.getInstance().dbHelper?.getExhibitorsListOnCountry(country, queryListener)
            else -> AppDelegate.getInstance().dbHelper?.getAllExhibitorsList(queryListener)
        }
    }

    /**
     * Anything that is not an Exhibitor is ignored, and so is a tap when the activity does not
     * implement ExhibitorsItemClickListener.
     */
    override fun detailsForObject(any: Any, v: View?) {
        val ex = any as? Exhibitor
        if (ex != null)
            (activity as? ExhibitorsItemClickListener)?.exhibitorsItemClicked(ex, null)
    }
}
