/*
 * Shows a searchable list of country names supplied by a subclass, which also decides what a row
 * click does. onCreate fetches the names once through getCountryNames, and because the instance is
 * retained, that list outlives view recreation. onViewCreated wraps the list in a CountryAdapter
 * and shows either the list or an empty-state label. The options menu adds a search action whose
 * text is passed to the adapter's filter on every change. A receiver for the "colors_updated"
 * notification is registered while the fragment is attached and removed on detach, with a flag
 * keeping it registered at most once.
 */
package com.teldelor.demo.fragments.catalogues

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.SearchView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.adapters.CountryAdapter
import com.teldelor.demo.interfaces.ChildFragment
import com.teldelor.demo.interfaces.DrawerControllerEnableMenuInterface
import com.teldelor.demo.sliding.SlidingFragment
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.NotificationCenter
import com.teldelor.demo.ui.extensions.setTintColor

import java.util.ArrayList

abstract class CountriesFragment : Fragment(), ChildFragment {

    /**
     * Set from the attached context only when that context implements the menu-control interface;
     * it stays null otherwise, and then the search item's visibility is left alone.
     */
    private var drawerController: DrawerControllerEnableMenuInterface? = null
    /**
     * Captured in onPrepareOptionsMenu so that onDestroyOptionsMenu can clear its focus.
     */
    private var searchView: SearchView? = null

    var mParentFragment: SlidingFragment? = null
    /**
     * Keeps onAttach from registering the receiver twice and onDetach from unregistering one that
     * was never added.
     */
    private var registeredReceiver = false

    protected var countries: ArrayList<String>? = null

    private val mColorUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            setStyle()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.retainInstance = true
        this.countries = getCountryNames()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_countries, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<ListView>(R.id.countriesList).adapter = CountryAdapter(view.context, countries ?: arrayListOf())
        this.view!!.findViewById<ListView>(R.id.countriesList).setOnItemClickListener(getItemClickListener())

        this.setHasOptionsMenu(true)

        // countries is non-null here because onCreate runs first and getCountryNames returns a
        // non-null list. An empty list shows the label and makes the list INVISIBLE, which hides
        // it but keeps its layout space.
        if (countries!!.isEmpty()) {
            this.view!!.findViewById<TextView>(R.id.countriesEmptyView).visibility = View.VISIBLE
            this.view!!.findViewById<ListView>(R.id.countriesList).visibility = View.INVISIBLE
        } else {
            this.view!!.findViewById<ListView>(R.id.countriesList).visibility = View.VISIBLE
            this.view!!.findViewById<TextView>(R.id.countriesEmptyView).visibility = View.GONE
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (!registeredReceiver) {
            NotificationCenter.registerReceiver(mColorUpdatedReceiver, "colors_updated")
            registeredReceiver = true
        }
        drawerController = context as? DrawerControllerEnableMenuInterface
    }

    override fun onDetach() {
        if (registeredReceiver) {
            NotificationCenter.unregisterReceiver(mColorUpdatedReceiver)
            registeredReceiver = false
        }
        super.onDetach()
    }

    private fun setStyle() {
    }

    protected abstract fun getItemClickListener(): AdapterView.OnItemClickListener?

    protected abstract fun getCountryNames(): ArrayList<String>

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        val menuItem = menu?.add(0, R.id.searchMenuItem, 0, "Search")
        menuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menuItem?.let {
            val searchView = SearchView(this.context)
            searchView.setTintColor(ColorManager.primaryFontColor)
            it.actionView = searchView
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        val menuItem = menu?.findItem(R.id.searchMenuItem)
        searchView = menuItem?.actionView as? SearchView

        if (drawerController != null && menuItem != null) {
            // The item is hidden only when the controller reports true; false keeps it visible.
            menuItem.isVisible = drawerController?.hideOptionsMenu() != true
        }

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(newText: String): Boolean {
                return false
            }


            override fun onQueryTextChange(newText: String): Boolean {
                // Each text change refilters the adapter; returning false leaves the event to
                // SearchView's default handling.
                val country = view!!.findViewById<ListView>(R.id.countriesList)?.adapter as? CountryAdapter
                country?.filter?.filter(newText)
                return false
            }
        })
        // Resets the search text to empty each time the menu is prepared, so a leftover query is
        // replaced and the change listener refilters with an empty string.
        searchView?.setQuery("", true)
    }

    override fun onDestroyOptionsMenu() {
        Log.d("itemsFragment", "destroy")
        searchView?.clearFocus()
        super.onDestroyOptionsMenu()
    }

    /**
     * Stores the parent passed in through the ChildFragment interface; nothing in this class reads
     * it.
     */
    override fun setChildLinkFragment(parentFragment: SlidingFragment) {
        mParentFragment = parentFragment
    }
}
