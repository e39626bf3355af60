/*
 * Supplies rows for a navigation drawer list from a list of menu items, showing only entries that
 * are not hidden and drawing each as either a selectable menu row or a section header. Six colors
 * are resolved once at construction from the common settings' track colors, each with a built-in
 * fallback, and both holder kinds then read them. getView reuses recycled rows through a Holder
 * kept in the view tag and fills it with the item and whether its position is the selected one.
 * After items change, callers must call notifyDataSetChanged so the visible list is rebuilt.
 */
package com.teldelor.demo.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.teldelor.demo.R
import com.teldelor.demo.models.menu.ApplicationMenuItemBase
import com.teldelor.demo.models.menu.ApplicationMenuType
import com.teldelor.demo.models.menu.Section
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.ui.widget.BadgeView

class DrawerAdapter(private val context: Context, private val items: List<ApplicationMenuItemBase>) : BaseAdapter() {
    /**
     * Filtered copy of items without hidden entries; every position used by the adapter indexes
     * into this list, not into items.
     */
    private val visibleItems: MutableList<ApplicationMenuItemBase> = mutableListOf()

    /**
     * Accepts only positions that point at a menu row, so a section index, an out-of-range index
     * or -1 leaves the previous value in place.
     */
    var selectedItemPosition: Int = -1
        set(value) {
            if (visibleItems.getOrNull(value)?.isMenuItem == true) {
                field = value
            }
        }

    val itemTextColor: Int
    val itemTextSelectedColor: Int
    val itemBgColor: Int
    val itemBgSelectedColor: Int
    private val sectionTextColor: Int
    val sectionBgColor: Int

    private val inflater: LayoutInflater

    init {

        // Each color starts from a default and is replaced only when its setting is non-empty and
        // parses; a value such as "#3366CC" becomes that color, while a string parseColor rejects
        // throws IllegalArgumentException, which is logged and keeps the default.
        var color = ColorManager.primaryTintColor
        try {
            AppDelegate.instance.commonSettings.trackColors?.menuText?.takeIf { it.isNotEmpty() }?.let { color = Color.parseColor(it) }
        } catch (e: IllegalArgumentException) {
            Crashlytics.logException(e)
            Log.e(TAG, "", e)
        }

        itemTextColor = color


        color = ContextCompat.getColor(context, R.color.white)
        try {
            AppDelegate.instance.commonSettings.trackColors?.selectedMenuText?.takeIf { it.isNotEmpty() }?.let { color = Color.parseColor(it) }
        } catch (e: IllegalArgumentException) {
            Crashlytics.logException(e)
            Log.e(TAG, "", e)
        }

        itemTextSelectedColor = color


        color = ContextCompat.getColor(context, R.color.white)
        try {
            AppDelegate.instance.commonSettings.trackColors?.menuBackground?.takeIf { it.isNotEmpty() }?.let { color = Color.parseColor(it) }
        } catch (e: IllegalArgumentException) {
            Crashlytics.logException(e)
            Log.e(TAG, "", e)
        }

        itemBgColor = color


        color = ColorManager.primaryTintColor
        try {
            AppDelegate.instance.commonSettings.trackColors?.selectedMenuBackground?.takeIf { it.isNotEmpty() }?.let { color = Color.parseColor(it) }
        } catch (e: IllegalArgumentException) {
            Crashlytics.logException(e)
            Log.e(TAG, "", e)
        }

        itemBgSelectedColor = color


        color = ColorManager.primaryTintColor
        try {
            AppDelegate.instance.commonSettings.trackColors?.menuSectionHeaderText?.takeIf { it.isNotEmpty() }?.let { color = Color.parseColor(it) }
        } catch (e: IllegalArgumentException) {
            Crashlytics.logException(e)
            Log.e(TAG, "", e)
        }

        sectionTextColor = color


        color = ContextCompat.getColor(context, R.color.white)
        try {
            AppDelegate.instance.commonSettings.trackColors?.menuSectionBackground?.takeIf { it.isNotEmpty() }?.let { color = Color.parseColor(it) }
        } catch (e: IllegalArgumentException) {
            Crashlytics.logException(e)
            Log.e(TAG, "", e)
        }

        sectionBgColor = color

        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // visibleItems must be filled here before the list first asks for the count.
        updateVisibleItems()
    }

    override fun getCount(): Int = visibleItems.size

    override fun getItem(position: Int): ApplicationMenuItemBase? = visibleItems.getOrNull(position)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getViewTypeCount(): Int = 2

    /**
     * The two values match getViewTypeCount, so a recycled view handed back to getView comes from
     * the same layout as the row being drawn.
     */
    override fun getItemViewType(position: Int): Int {
        return if (visibleItems[position].isMenuItem) VIEW_TYPE_MENU else VIEW_TYPE_SECTION
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        var holder: Holder

        val base = visibleItems[position]

        if (view == null) {
            if (getItemViewType(position) != VIEW_TYPE_SECTION) {
                view = inflater.inflate(R.layout.drawer_item, parent, false)
                holder = HolderMenu(view)
            } else {
                view = inflater.inflate(R.layout.drawer_header_item, parent, false)
                holder = HolderSection(view)
            }
            view.tag = holder
        } else {
            // Recycling by view type means this tag is the holder kind that getItemViewType chose
            // for this position.
            holder = view.tag as Holder
        }

        holder.fill(base, position == selectedItemPosition)
        return view!!
    }

    public override fun notifyDataSetChanged() {
        // Rebuilt before super so the list already sees the new count when it re-queries.
        updateVisibleItems()
        super.notifyDataSetChanged()
    }

    fun setSelectedMenu(selectedMenu: ApplicationMenuItemBase) {
        // indexOf relies on item equality; a hidden or absent menu gives -1, which the setter
        // ignores, so the old selection stays while the list still redraws.
        selectedItemPosition = visibleItems.indexOf(selectedMenu)
        notifyDataSetChanged()
    }

    private fun updateVisibleItems() {
        visibleItems.clear()

        for (base in items) {
            // isHidden is read only at rebuild time, so later changes show after the next
            // notifyDataSetChanged.
            if (!base.isHidden) {
                Log.d(TAG, "add visible menu: " + base.toString())
                visibleItems.add(base)
            }
        }
    }

    /**
     * Both row kinds implement this so getView can fill any recycled row without checking its
     * type.
     */
    interface Holder {
        fun fill(menu: ApplicationMenuItemBase, isSelected: Boolean)
    }

    inner class HolderMenu(val view: View) : Holder {
        val title = view.findViewById<TextView>(R.id.drawer_item_title)
        val icon = view.findViewById<AppCompatImageView>(R.id.drawer_item_icon)
        val arrow = view.findViewById<AppCompatImageView>(R.id.drawer_item_side_arrow)
        private val badgeView: BadgeView = BadgeView(context, title)

        /**
         * Styling that never depends on the item is done once per inflated view; fill changes only
         * what depends on the item or selection.
         */
        init {
            badgeView.setTextSize(10f)
            arrow.visibility = View.VISIBLE
            icon.setColorFilter(itemBgColor, PorterDuff.Mode.SRC_IN)
            icon.background.setColorFilter(itemBgSelectedColor, PorterDuff.Mode.SRC_IN)
        }

        override fun fill(menu: ApplicationMenuItemBase, isSelected: Boolean) {
            icon.setImageResource(menu.getIconResourceId(context))
            setBadgeText(menu.badgeText)

            // Background, title and arrow switch together between the selected and normal color
            // pairs.
            view.background = ColorDrawable(if (isSelected) itemBgSelectedColor else itemBgColor)

            title.setTextColor(if (isSelected) itemTextSelectedColor else itemTextColor)
            title.text = menu.getTitle(context)
            arrow.setColorFilter(if (isSelected) itemTextSelectedColor else itemTextColor, PorterDuff.Mode.SRC_IN)
        }

        private fun setBadgeText(text: String? = null) {

            // Null or empty text hides the badge; anything else is shown.
            if (TextUtils.isEmpty(text)) {
                badgeView.hide()
            } else {
                badgeView.text = text
                badgeView.show()
            }
        }
    }

    inner class HolderSection(val view: View) : Holder {


        val title = view.findViewById<TextView>(R.id.drawer_item_title)
        val icon = view.findViewById<AppCompatImageView>(R.id.drawer_item_icon)

        /**
         * Header colors are fixed, so they are applied once when the view is created.
         */
        init {
            view.isEnabled = false
            view.setBackgroundColor(sectionBgColor)

            icon.setColorFilter(sectionBgColor, PorterDuff.Mode.SRC_ATOP)
            icon.background.setColorFilter(itemBgSelectedColor, PorterDuff.Mode.SRC_IN)

            title.setTextColor(sectionTextColor)
        }

        override fun fill(menu: ApplicationMenuItemBase, isSelected: Boolean) {
            // Relies on every non-menu row being a Section; any other type throws
            // ClassCastException here.
            fill(menu as Section, isSelected)

        }


        fun fill(menu: Section, isSelected: Boolean) {
            icon.setImageResource(menu.getIconResourceId(context))

            // The event section header shows the current event's title when one is loaded,
            // otherwise the menu's own title.
            if (menu.menuType == ApplicationMenuType.SectionEvent) {
                val event = AppDelegate.instance.event
                val sequence = event?.title ?: menu.getTitle(context)

                title.text = sequence
            } else {
                title.text = menu.getTitle(context)
            }
        }
    }

    companion object {

        private const val TAG = "DrawerAdapter"

        /**
         * Returned by getItemViewType and must stay between 0 and getViewTypeCount minus one.
         */
        private val VIEW_TYPE_SECTION = 0
        private val VIEW_TYPE_MENU = 1
    }
}
