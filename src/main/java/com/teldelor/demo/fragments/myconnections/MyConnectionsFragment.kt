/*
 * Base list fragment for connection lists that adds a search box to the options menu and keeps
 * rows in step with favorite changes and data updates broadcast through NotificationCenter. Search
 * text filters the adapter as it is typed, is saved with instance state and is written back into
 * the search view after the menu is rebuilt. Favorite changes confirmed in statusChanged are
 * broadcast and come back through favoriteStatusUpdateReceiver, which either drops the item in
 * favorites mode or updates its flag in place. Whether the search item shows depends on the host
 * activity implementing DrawerControllerEnableMenuInterface.
 */
package com.teldelor.demo.fragments.myconnections

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.SearchView
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Filterable

import com.teldelor.demo.R
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.fragments.MyItemsFragment
import com.teldelor.demo.interfaces.DrawerControllerEnableMenuInterface
import com.teldelor.demo.interfaces.OnChangeFavoriteListener
import com.teldelor.demo.models.FavouritableModel
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.NotificationCenter
import com.teldelor.demo.ui.extensions.setTintColor

abstract class MyConnectionsFragment<T : FavouritableModel> : MyItemsFragment<T>, OnChangeFavoriteListener {

    /**
     * Snapshot of searchText taken when the menu is built. It is read by the posted setQuery and
     * by onPrepareOptionsMenu.
     */
    var queryToSave: String? = null
    var searchText: String? = null
    var searchView: SearchView? = null
    private var drawerController: DrawerControllerEnableMenuInterface? = null

    private val favoriteStatusUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            NotificationCenter.retrieveFavoritableModel<T>(intent)?.let { changedModel ->
                (listAdapter as? CustomArrayAdapter<FavouritableModel>)?.let { adapter ->
                    if (isFavorited) {
                        itemsList?.remove(changedModel)
                        adapter.remove(changedModel)
                    } else {
                        // getPosition matches by equals, so a model that is not shown gives -1 and
                        // is ignored. Otherwise only the favorite flag is copied and the rows are
                        // redrawn.
                        val posModel = adapter.getPosition(changedModel)
                        if (posModel >= 0) {
                            adapter.getItem(posModel)?.let { m ->
                                m.isFavorite = changedModel.isFavorite
                                adapter.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
        }
    }

    var isFavorited: Boolean = false
        protected set

    constructor() : super() {
        // Assigned in the constructor, so the receiver already exists when onAttach registers it.
        mDBUpdatedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.d(TAG, "mDBUpdatedReceiver: receive notification from: $context, intent: $intent")
                // Stops any pull-to-refresh spinner before the list is reloaded.
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout!!.isRefreshing = false
                }
                updateList()
            }
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Both update notifications share one receiver, so either one triggers the same reload.
        NotificationCenter.registerReceiver(mDBUpdatedReceiver, "visitors_updated")
        NotificationCenter.registerReceiver(mDBUpdatedReceiver, "users_data_updated")
        // Null when the host does not implement the interface, and onPrepareOptionsMenu then hides
        // the search item.
        drawerController = context as? DrawerControllerEnableMenuInterface
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Restores the query saved in onSaveInstanceState. It stays null when no query was
            // saved.
            searchText = savedInstanceState.getString(BUNDLE_SEARCH_TEXT)
        }
        // Registered here and unregistered in onDestroy, so favorite updates arrive between those
        // two calls.
        NotificationCenter.registerFavoriteReceiver(favoriteStatusUpdateReceiver, this)
        arguments?.let {
            isFavorited = it.getBoolean(ARG_FAVORITED, false)
        }
        Log.d(TAG, "onCreate: $this")
    }

    override fun onDetach() {
        drawerController = null
        searchView = null
        super.onDetach()
    }

    override fun onDestroy() {
        NotificationCenter.unregisterReceiver(favoriteStatusUpdateReceiver)
        Log.d(TAG, "onDestroy: $this")
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Collapses the search view each time the fragment returns to the foreground.
        searchView?.isIconified = true
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        Log.d(TAG, "onCreateOptionsMenu")
        val searchMenuItem = menu?.add(Menu.NONE, R.id.searchMenuItem, Menu.NONE, "Search")
        searchMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        // The search view is created once and reused each time the menu is rebuilt, until onDetach
        // drops it.
        if (searchView == null) {
            searchView = SearchView(context).apply {
                setTintColor(ColorManager.primaryFontColor)
            }
            searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    Log.d(TAG, "onQueryTextSubmit: $query")
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    Log.d(TAG, "search text: $newText")
                    // Every text change refilters the adapter. Returning false leaves the default
                    // handling in place.
                    searchText = newText
                    (listAdapter as? Filterable)?.filter?.filter(searchText)
                    return false
                }
            })
            searchView?.setOnCloseListener(object : SearchView.OnCloseListener {
                override fun onClose(): Boolean {
                    // Closing the search clears the filter, so all items show again.
                    searchText = null
                    (listAdapter as? Filterable)?.filter?.filter(null)
                    return false
                }
            })
        }

        queryToSave = searchText

        // Restore the saved query once the search view has been laid out
        searchView?.post(object : Runnable {
            override fun run() {
                searchView?.setQuery(queryToSave, false)
            }
        })

        searchMenuItem?.actionView = searchView
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        Log.d(TAG, "onPrepareOptionsMenu")
        super.onPrepareOptionsMenu(menu)
        menu?.findItem(R.id.searchMenuItem)?.let { item ->
            if (drawerController == null) {
                searchView?.isIconified = true
                item.isVisible = false
            } else {
                // Elvis binds tighter than ||, so the view is expanded only when the drawer is not
                // hiding the menu and a query is saved. For example, hideOptionsMenu() returning
                // false with "abc" saved gives iconified false.
                searchView?.isIconified = drawerController?.hideOptionsMenu() ?: false || TextUtils.isEmpty(queryToSave)
                // The item stays visible while the drawer is not hiding the menu, and also
                // whenever a query is saved. A null controller result counts as not hiding.
                // hideOptionsMenu() returning true with an empty query hides the item.
                item.isVisible = drawerController?.hideOptionsMenu() != true || !TextUtils.isEmpty(queryToSave)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyOptionsMenu() {
        Log.d(TAG, "destroy options menu")
        super.onDestroyOptionsMenu()
    }

    override fun onDestroyView() {
        Log.d(TAG, "destroy options menu")
        // Hides this fragment's menu items once its view is gone.
        setMenuVisibility(false)
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (isAdded && searchView != null) {
            // Saves the live text of the search view. An empty query is not stored, so onCreate
            // restores it as null.
            val query: String = searchView!!.query.toString()

            if (!TextUtils.isEmpty(query)) {
                outState.putString(BUNDLE_SEARCH_TEXT, query)
            }
        }

        super.onSaveInstanceState(outState)
    }

    override fun statusChanged(model: FavouritableModel, success: Boolean) {
        // Does nothing while the fragment is not added.
        if (!isAdded) {
            return
        }
        (listAdapter as? CustomArrayAdapter<FavouritableModel>)?.let { adapter ->
            if (success) {
                // The broadcast also reaches this fragment's own favoriteStatusUpdateReceiver,
                // which updates or removes the row. Nothing is sent unless the adapter is a
                // CustomArrayAdapter and the change succeeded.
                NotificationCenter.sendFavoriteChange(model)
            }
        }
    }

    companion object {
        const val ARG_FAVORITED = "favorite argument"
        private const val BUNDLE_SEARCH_TEXT = "search text"
        private const val TAG = "MyConnectionsFragment"

        /**
         * These arguments put a MyConnectionsFragment into favorites mode, which onCreate reads
         * into isFavorited.
         */
        fun favoriteBundle(): Bundle {
            val bundle = Bundle()
            bundle.putBoolean(ARG_FAVORITED, true)
            return bundle
        }
    }
}
