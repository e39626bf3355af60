/*
 * Drives a searchable catalogue item list that can be narrowed to one category or country, with
 * the list logic left to subclasses. onCreateOptionsMenu adds a search item backed by a fresh
 * SearchView. onPrepareOptionsMenu then feeds each query change to the list adapter's filter, so
 * the adapter must implement Filterable. It also shows or hides the item as the drawer controller
 * found in onActivityCreated asks. prepareFragmentWithCategory and prepareFragmentWithCountry show
 * a filter row and pass the value to subclass setters; tapping that row hides it and calls
 * resetAdapterList.
 */
package com.teldelor.demo.fragments.catalogues;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;

import com.teldelor.demo.fragments.BaseItemsFragment;
import com.teldelor.demo.interfaces.CataloguePagerFragment;
import com.teldelor.demo.interfaces.ChildFragment;
import com.teldelor.demo.interfaces.DrawerControllerEnableMenuInterface;
import com.teldelor.demo.interfaces.ItemsFragmentInterface;
import com.teldelor.demo.models.Category;
import com.teldelor.demo.sliding.SlidingFragment;
import com.teldelor.demo.ui.views.EPFilteredParamRow;
import com.teldelor.successk.app1.R;

public abstract class ItemsFragment extends BaseItemsFragment implements ChildFragment, ItemsFragmentInterface {

    public final static String TAG = "ItemsFragment";

    private EPFilteredParamRow filteredParamRow;
    private SearchView searchView;
    private MenuItem searchMenuItem;

    protected SlidingFragment parentFragment;

    /**
     * Set in onActivityCreated only when the hosting activity implements the interface, and read
     * each time the options menu is prepared.
     */
    private DrawerControllerEnableMenuInterface drawerController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        filteredParamRow = rootView.findViewById(R.id.filtered_param_row);

        filteredParamRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hiding the row and resetting the list together drop the category or country
                // narrowing set by the prepareFragmentWith methods.
                ItemsFragment.this.filteredParamRow.setVisibility(View.GONE);
                resetAdapterList();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (DrawerControllerEnableMenuInterface.class.isInstance(getActivity())) {

            drawerController = ((DrawerControllerEnableMenuInterface) getActivity());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // searchMenuItem comes from onCreateOptionsMenu, which the framework runs before this
        // method for the same menu.
        searchView = ((SearchView) searchMenuItem.getActionView());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView; filtering already
                // happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                ((Filterable) getListAdapter()).getFilter().filter(newText);
                return false;
            }
        });

        // The search action is visible only while the drawer controller does not ask to hide the
        // options menu.
        searchMenuItem.setVisible(!drawerController.hideOptionsMenu());
    }

    @Override
    public void onDestroyView() {
        // Withdraws this fragment's menu items before its view is torn down.
        setMenuVisibility(false);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        searchMenuItem = menu.add("Search");
        searchMenuItem.setIcon(android.R.drawable.ic_menu_search);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        SearchView sv = new SearchView(getActivity());

        searchMenuItem.setActionView(sv);
    }

    @Override
    public void onDestroyOptionsMenu() {
        Log.d(TAG, "destroy options menu");
        // Drops focus from the search field before the menu holding it is destroyed.
        searchView.clearFocus();
        super.onDestroyOptionsMenu();
    }


    // ITEMS FRAGMENT INTERFACE IMPLEMENTATION -----------------------------------------------------

    @Override
    public void prepareFragmentWithCategory(Category category) {

        filteredParamRow.setVisibility(View.VISIBLE);
        filteredParamRow.setFilteredParamText(category.getTitle());

        // Only the category id reaches the subclass; the title is used just for the filter row
        // text.
        setCategoryId(category.getId());
    }

    @Override
    public void prepareFragmentWithCountry(String country) {

        filteredParamRow.setVisibility(View.VISIBLE);
        filteredParamRow.setFilteredParamText(country);

        setCountry(country);
    }


    /**
     * Subclass hooks: the two setters apply a narrowing to the list, and resetAdapterList undoes
     * it when the filter row is tapped.
     */
    protected abstract void setCategoryId(long categoryId);
    protected abstract void setCountry(String country);
    protected abstract void resetAdapterList();


    @Override
    public void setChildLinkFragment(SlidingFragment fragment) {

        // The parent must be a CataloguePagerFragment, or the cast throws; the parent is handed
        // this fragment so it can reach it later.
        parentFragment = fragment;
        ((CataloguePagerFragment) parentFragment).setItemsFragment(this);
    }
}
