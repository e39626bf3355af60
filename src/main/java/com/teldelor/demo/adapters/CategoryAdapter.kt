/*
 * Abstract list adapter that draws Category items in the categories_list_item layout and recycles
 * rows through a Holder kept in each view's tag. Each row shows the title and a count, written
 * child/items when there are child items, plus an arrow shown only for categories that have
 * children. Tapping the count passes that row's category to the owning CategoriesFragment through
 * didSelectCategory. Subclasses must set iconResource before rows are inflated, since each Holder
 * reads it only once, at creation.
 */
package com.teldelor.demo.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.fragments.catalogues.CategoriesFragment
import com.teldelor.demo.models.Category
import com.teldelor.demo.tools.ColorManager

abstract class CategoryAdapter : CustomArrayAdapter<Category> {

    /**
     * Drawable set on the icon when a Holder is created; rows already built keep their old icon if
     * this changes later.
     */
    var iconResource: Int = 0

    private var categoriesFragment: CategoriesFragment? = null

    /**
     * ArrayList(categories) copies the list, so the adapter owns a separate mutable list.
     */
    constructor(context: Context, categories: List<Category>, categoriesFragment: CategoriesFragment) : super(context, 0, ArrayList(categories)) {
        this.categoriesFragment = categoriesFragment
    }
    constructor(context: Context, categoriesFragment: CategoriesFragment) : super(context, 0) {
        this.categoriesFragment = categoriesFragment
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: Holder
        var convertView = convertView
        // A row is inflated and given a Holder only when no view is recycled; a recycled view must
        // carry a Holder tag from this adapter, or the cast fails.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.context).inflate(R.layout.categories_list_item, parent, false)
            holder = Holder(convertView)
            convertView!!.tag = holder
        } else
            holder = convertView.tag as Holder
        holder.bind(position)
        return convertView
    }

    inner class Holder(view: View) {
        private val countSubItems: TextView
        private val categoryName: TextView
        private val categoryIcon: ImageView
        /**
         * One listener per row, reused across binds; bind rewrites its pos so a recycled row
         * reports its current item.
         */
        private val iconClickListener: IconClickListener
        private val arrow: ImageView

        init {
            countSubItems = view.findViewById<View>(R.id.number_of_subproducts) as TextView
            categoryName = view.findViewById<View>(R.id.track_item_name) as TextView
            categoryIcon = view.findViewById<View>(R.id.track_item_icon) as ImageView
            iconClickListener = IconClickListener()
            arrow = view.findViewById<View>(R.id.category_item_arrow) as ImageView

            categoryIcon.setImageResource(iconResource)
            countSubItems.setOnClickListener(iconClickListener)
        }

        fun bind(position: Int) {
            countSubItems.setTextColor(ColorManager.secondaryFontColor)
            categoryIcon.setColorFilter(ColorManager.primaryTintColor)
            arrow.setColorFilter(ColorManager.secondaryFontColor)
            val item = this@CategoryAdapter.getItem(position)
            // Example: 3 child items and 12 items display "3/12"; 0 child items display just "12".
            var countItems: String? = item.itemsCount.toString()
            if (item.childItemsCount > 0)
                countItems = item.childItemsCount.toString() + "/" + countItems
            countSubItems.text = countItems
            categoryName.text = item.title.toString()
            // INVISIBLE rather than GONE keeps the arrow's space in the row.
            arrow.visibility = if (item.childs.size > 0)  View.VISIBLE else View.INVISIBLE
            iconClickListener.pos = position
        }
    }

    inner class IconClickListener : View.OnClickListener {

        var pos: Int = 0

        override fun onClick(v: View) {
            // Uses the position from the row's last bind; categoriesFragment is asserted non-null.
            categoriesFragment!!.didSelectCategory(this@CategoryAdapter.getItem(pos))
        }
    }

    companion object {
        private val TAG = "CategoryAdapter"
    }
}
