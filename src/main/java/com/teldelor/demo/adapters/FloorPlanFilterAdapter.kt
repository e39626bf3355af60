/*
 * Drives a filter list in which each row shows an icon, a title and a side icon. The side icon
 * shows a cancel drawable when the row's filter is selected and an arrow otherwise. Each inflated
 * row gets one SideClickListener, whose position is rewritten on every bind. Tapping a selected
 * row's side icon restores its default title and removes its key from the fragment's filterParams.
 * It then starts a new InfoThread with that map. filtersListItems and defaultTitles are read by
 * the same index, so both lists must keep the same order.
 */
package com.teldelor.demo.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.floorplan.FloorPlanFiltersFragment
import com.teldelor.demo.models.FiltersListItem
import com.teldelor.demo.tools.ColorManager

class FloorPlanFilterAdapter(private val floorPlanFiltersFragment: FloorPlanFiltersFragment,
                             val filtersListItems: ArrayList<FiltersListItem>,
                             private val defaultTitles: ArrayList<String>) : BaseAdapter() {

    /**
     * Handles taps on the side icon. A selected row is cleared: its default title comes back, its
     * key is removed from the fragment's filterParams and the count is made again. An unselected row
     * is only redrawn.
     */
    inner class SideClickListener : View.OnClickListener {
        /**
         * Set again in getView on each bind, so a recycled row's listener always acts on the row
         * it currently shows.
         */
        var pos:Int = 0
        override fun onClick(v: View) {
            val listItem = filtersListItems[pos]
            if (listItem.selectedParam) {
                listItem.selectedParam = false
                listItem.title = defaultTitles[pos]

                // The filter key comes from the position alone: 0 is "country", 1 is "category"
                // and any other position is "exhibitor". The row order must match this mapping.
                when (pos) {
                    0 -> floorPlanFiltersFragment.filterParams.remove("country")
                    1 -> floorPlanFiltersFragment.filterParams.remove("category")
                    else -> floorPlanFiltersFragment.filterParams.remove("exhibitor")
                }
                // A new thread is started on each clear, and it gets the fragment's filterParams
                // map after the key has been removed.
                FloorPlanFiltersFragment.InfoThread(floorPlanFiltersFragment, floorPlanFiltersFragment.filterParams).start()
            }
            // Runs whether or not the row was selected, so every visible row is rebound.
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int {
        return filtersListItems.size
    }

    override fun getItem(position: Int): Any {
        return filtersListItems[position]
    }

    override fun getItemId(position: Int): Long {
        // The row id is the model's own id rather than the position.
        return filtersListItems[position].id.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: Holder

        if (convertView == null) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.filters_list_item, null)
            holder = Holder(view)
            // The listener is made only when a view is first inflated and then reused for as long
            // as that view is recycled.
            holder.sideClickListener = SideClickListener()
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as Holder
        }
        val listItem = filtersListItems[position]
        val title = listItem.title
        val iconRes = listItem.iconRes
        val selected = listItem.selectedParam

        holder.icon.setImageResource(iconRes)
        holder.title.text = title
        // The side drawable is set on every bind, because a recycled view may still show the
        // previous row's state.
        if (selected) holder.side.setImageResource(R.drawable.accessory_cancel) else holder.side.setImageResource(R.drawable.icon_side_arrow)
        holder.sideClickListener?.pos = position

        return view
    }

    class Holder(view: View) {
        val title: TextView = view.findViewById(R.id.title)
        val icon: ImageView = view.findViewById(R.id.icon)
        val side: ImageView = view.findViewById(R.id.side_icon)
        // The listener is assigned after construction, so it is attached to the side icon here
        var sideClickListener: SideClickListener? = null
            set(value) {
                field = value
                side.setOnClickListener(value)
            }

        init {
            // Both icons are tinted once, when the holder is created, using the shared secondary
            // tint color.
            icon.setColorFilter(ColorManager.secondaryTintColor)
            side.setColorFilter(ColorManager.secondaryTintColor)
            side.setOnClickListener(sideClickListener)
        }
    }
}
