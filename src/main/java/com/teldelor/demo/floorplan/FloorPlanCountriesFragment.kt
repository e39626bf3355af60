/*
 * Reuses the exhibitor country list and turns a tap into a countries filter choice sent to the
 * host activity. The host is held as OnSelectItemListener from attach to detach, and
 * retainInstance keeps the fragment across configuration changes.
 */
package com.teldelor.demo.floorplan

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import com.teldelor.demo.exhibitor.ExhibitorCountriesAbstractFragment

class FloorPlanCountriesFragment : ExhibitorCountriesAbstractFragment() {

    private var listener: OnSelectItemListener? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        listener = context as? OnSelectItemListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun getItemClickListener(): AdapterView.OnItemClickListener? {
        return object : AdapterView.OnItemClickListener {
            override fun onItemClick(p0: AdapterView<*>?, p1: View?, position: Int, id: Long) {
                // A click that arrives while the fragment is not added to an activity is ignored.
                if (!isAdded)
                    return

                // The tapped row's country, from the list as the search left it; a non-string entry
                // ends the click without reporting anything.
                val country = p0?.getItemAtPosition(position) as? String ?: return

                // If the host does not implement OnSelectItemListener, listener is null and the
                // choice is dropped.
                listener?.selectedItem(country,
                        FloorPlanFilterActivity.TAG_FILTER_COUNTRIES)
            }
        }
    }
}
