/*
 * Shows exhibitors in a searchable list and reports a tapped exhibitor's id to the host activity
 * as a companies filter choice. onCreateOptionsMenu adds a Search item carrying a SearchView, and
 * onPrepareOptionsMenu links that view's text changes to the adapter's filter, so the menu must be
 * created before it is prepared. The host is held as OnSelectItemListener from attach to detach.
 */
package com.teldelor.demo.floorplan

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import com.teldelor.demo.R
import com.teldelor.demo.exhibitor.ExhibitorsAdapter
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.ui.extensions.requireView

class FloorPlanCompaniesFragment : Fragment() {

    private var listener: OnSelectItemListener? = null
    private var searchMenuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this fragment across configuration changes; onAttach still re-reads the listener
        // from each new host.
        retainInstance = true
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        listener = context as? OnSelectItemListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_items, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rootView = requireView().findViewById<ListView>(R.id.items_list)

        rootView.adapter = ExhibitorsAdapter(requireActivity())

        // Without this call the system would not call onCreateOptionsMenu or onPrepareOptionsMenu
        // below.
        setHasOptionsMenu(true)
        rootView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(p0: AdapterView<*>?, p1: View?, position: Int, id: Long) {
                // the adapter's item id is the exhibitor id
                listener?.selectedItem(id.toString(),
                        FloorPlanFilterActivity.TAG_FILTER_COMPANIES)
            }
        }

    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        // Depends on onCreateOptionsMenu having set searchMenuItem, since the !! throws otherwise;
        // each prepare pass installs a fresh query listener.
        val searchView = searchMenuItem!!.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                return false
            }

            override fun onQueryTextChange(s: String): Boolean {
                // The list is looked up on every text change, and if its adapter is not an
                // ExhibitorsAdapter the safe cast skips filtering.
                val rootView = requireView().findViewById<ListView>(R.id.items_list)

                (rootView.adapter as? ExhibitorsAdapter)?.filter?.filter(s)
                // Returning false in both callbacks leaves the SearchView's own handling in place.
                return false
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        searchMenuItem = menu!!.add("Search")
        searchMenuItem?.icon = ContextCompat.getDrawable(requireContext(), android.R.drawable.ic_menu_search)?.apply {
            // mutate() gives this drawable its own state, so the primary font color tint does not
            // spread to other users of the shared system icon.
            mutate().setColorFilter(ColorManager.getPrimaryFontColor(), PorterDuff.Mode.SRC_IN)
        }
        searchMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        searchMenuItem?.setActionView(SearchView(activity))
    }
}
