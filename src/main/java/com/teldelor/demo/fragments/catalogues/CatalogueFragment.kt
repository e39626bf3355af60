/*
 * Shows a list of catalogue items that can be narrowed by a category or by a country. Query
 * results reach the fragment through the inherited queryListener, which hands them to
 * listItemUpdate. That method builds the adapter on first use, loads the items, reapplies the
 * current search text and reports the count to the host activity. The filter row shows the active
 * filter, and clicking it clears both filters and asks the subclass to reset its list. Subclasses
 * supply the adapter and react through onSetCategoryId, onSetCountry and resetAdapterList.
 */
package com.teldelor.demo.fragments.catalogues

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filterable
import com.teldelor.demo.R
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.fragments.myconnections.MyConnectionsFragment
import com.teldelor.demo.interfaces.CataloguePagerFragment
import com.teldelor.demo.interfaces.ItemsFragmentInterface
import com.teldelor.demo.interfaces.db.OnFinishQueryCollectionListener
import com.teldelor.demo.models.Category
import com.teldelor.demo.models.FavouritableModel
import com.teldelor.demo.tools.testing.EspressoIdlingResource
import com.teldelor.demo.ui.views.EPFilteredParamRow

abstract class CatalogueFragment<T : FavouritableModel> : MyConnectionsFragment<T>(), ItemsFragmentInterface {
    protected var category: Category? = null
    protected var country: String? = null
    private var mUpdateInfoListener: OnUpdateFragmentInfoListener? = null

    init {
        // Assigned during construction, so the listener is already in place before any lifecycle
        // callback of this fragment runs.
        queryListener = object : OnFinishQueryCollectionListener<T> {
            override fun onSuccessCollectionQuery(list: Collection<T>) {
                Log.d(TAG, "finish query listener - list count: " + list.size)
                listItemUpdate(list)
            }
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Stays null when the host does not implement the interface; listItemUpdate then skips the
        // count report.
        mUpdateInfoListener = context as? OnUpdateFragmentInfoListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps category and country across configuration changes, and
        // onViewCreated re-applies whichever one is set to the new view.
        retainInstance = true
        (parentFragment as? CataloguePagerFragment)?.let {
            // Only a parent that is a CataloguePagerFragment receives this back-reference; with
            // any other parent nothing is registered.
            it.itemsFragment = this
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A click resets the row, drops both filters and lets the subclass rebuild the unfiltered
        // list.
        this.view!!.findViewById<EPFilteredParamRow>(R.id.filtered_param_row).setOnClickListener(object : EPFilteredParamRow.OnClickListener {
            override fun onClick(view: EPFilteredParamRow) {
                this@CatalogueFragment.view!!.findViewById<EPFilteredParamRow>(R.id.filtered_param_row)?.reset()
                category = null
                country = null
                resetAdapterList()
            }
        })

        val tmpCategory = this.category
        val tmpCountry = this.country

        // Category is checked first, so it wins if both happen to be set; the prepare methods
        // below each clear the other field.
        if (tmpCategory != null) prepareFragmentWithCategory(tmpCategory)
        else if (tmpCountry != null) prepareFragmentWithCountry(tmpCountry)
    }

    override fun onDetach() {
        mUpdateInfoListener = null
        super.onDetach()
    }

    override fun prepareFragmentWithCategory(category: Category) {
        // The view!! calls require the view to exist, so this must not be called before
        // onCreateView. A category with a null title shows empty text.
        view!!.findViewById<EPFilteredParamRow>(R.id.filtered_param_row)?.visibility = View.VISIBLE
        view!!.findViewById<EPFilteredParamRow>(R.id.filtered_param_row)?.setFilteredParamText((category.title ?: ""))
        this.category = category
        country = null
        onSetCategoryId()
    }

    override fun prepareFragmentWithCountry(countryName: String) {
        view!!.findViewById<EPFilteredParamRow>(R.id.filtered_param_row)?.visibility = View.VISIBLE
        view!!.findViewById<EPFilteredParamRow>(R.id.filtered_param_row)?.setFilteredParamText(countryName)
        category = null
        country = countryName
        onSetCountry()
    }

    abstract fun createAdapter(context: Context): CustomArrayAdapter<T>?

    protected abstract fun onSetCategoryId()

    protected abstract fun onSetCountry()

    protected abstract fun resetAdapterList()

    fun listItemUpdate(list: Collection<T>) {
        val ctx: Context? = activity
        // The adapter is created once, and only while an activity is attached.
        if (ctx != null && listAdapter == null) {
            listAdapter = createAdapter(ctx)
        }
        updateAllItems(list)
        (listAdapter as? Filterable)?.filter?.filter(searchText)
        if (!EspressoIdlingResource.getIdlingResource().isIdleNow) {
            // The decrement happens only while the idling resource reports busy.
            EspressoIdlingResource.decrement()
        }

        // The reported count is the unfiltered size, so 12 loaded items report 12 even if the
        // search text hides some.
        mUpdateInfoListener?.listItemsUpdated(this, list.size)
    }

    companion object {
        private const val TAG = "CatalogueFragment"
    }

    interface OnUpdateFragmentInfoListener {
        fun listItemsUpdated(fragment: Fragment, recordsCount: Int)
    }
}
