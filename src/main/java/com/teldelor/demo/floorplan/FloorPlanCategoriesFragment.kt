/*
 * Reuses the exhibitor category list but sends each tapped category, as its toString text, to the
 * host activity as a categories filter choice.
 */
package com.teldelor.demo.floorplan

import android.content.Context
import com.teldelor.demo.exhibitor.ExhibitorCategoriesFragment
import com.teldelor.demo.models.Category

class FloorPlanCategoriesFragment : ExhibitorCategoriesFragment() {

    private var listener: OnSelectItemListener? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Stays null when the host does not implement the interface, so taps are dropped.
        listener = context as? OnSelectItemListener
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun didSelectCategory(category: Category) {
        listener?.selectedItem(category.toString(), FloorPlanFilterActivity.TAG_FILTER_CATEGORIES)
    }
}
