/*
 * A drawer menu row that inflates a layout holding an icon, a title and a side arrow, puts a badge
 * on the title, and takes its colors from the track color strings in AppDelegate's common
 * settings. setItemContent fills a normal item and calls setStyle, which builds state lists for
 * the background, the text and the icon tints. setHeaderContent instead gives a section header
 * fixed colors. Each color string is parsed; if it is empty, if trackColors is null, or if parsing
 * throws IllegalArgumentException, a white or primary-tint default is used. setPressed and
 * setActivated put an SRC_ATOP color filter over the icon and arrow, on top of the tint lists.
 */
package com.teldelor.demo.ui.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.widget.ImageViewCompat
import android.support.v7.widget.AppCompatImageView
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.models.menu.ApplicationMenuItemBase
import com.teldelor.demo.models.menu.ApplicationMenuType
import com.teldelor.demo.models.menu.Section
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.ui.widget.BadgeView

class DrawerItemLayout : ColorizedLinearLayout {

    internal lateinit var icon: AppCompatImageView
    internal lateinit var title: TextView
    internal lateinit var arrow: AppCompatImageView
    /**
     * Holds the context given to the constructor; every color lookup below resolves resource
     * colors against it.
     */
    internal lateinit var context: Context
    /**
     * Built around the title view, so the badge is placed relative to the title text.
     */
    private lateinit var badgeView: BadgeView
    /**
     * Both state lists are rebuilt from the current track colors each time setStyle runs.
     */
    private lateinit var colorStates: ColorStateList
    private lateinit var bgStateList: StateListDrawable

    /**
     * Lets the caller swap the default layout for another one; that layout must still contain the
     * icon, title and arrow ids, because init looks them up.
     */
    constructor(context: Context, layoutResource: Int) : super(context) {
        init(context, layoutResource)
    }

    /**
     * XML inflation always uses the default drawer_item layout.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)

    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    /**
     * A layoutResource of 0 selects the default layout. The lateinit views are assigned here, so
     * every other method depends on init having run first.
     */
    private fun init(context: Context, layoutResource: Int = 0) {
        this.context = context
        val inflater = LayoutInflater.from(context)
        if (layoutResource == 0) {
            inflater.inflate(R.layout.drawer_item, this, true)
        }else{
            inflater.inflate(layoutResource, this, true)
        }
        icon = findViewById(R.id.drawer_item_icon)
        title = findViewById(R.id.drawer_item_title)
        arrow = findViewById(R.id.drawer_item_side_arrow)
        badgeView = BadgeView(context, title)
        badgeView.setTextSize(10f)
        orientation = VERTICAL
    }


    /**
     * Overrides only add debug logging around the platform behavior.
     */
    override fun dispatchSetSelected(selected: Boolean) {
        super.dispatchSetSelected(selected)
        Log.d(TAG, "Dispatch selected " + selected)
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        Log.d(TAG, "Set selected " + selected)
    }

    /**
     * setBackground exists only from Jelly Bean on, so older releases go through the deprecated
     * setter.
     */
    private fun changeBackground(drawable: Drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(drawable)
        } else {
            background = drawable
        }
    }

    /**
     * StateListDrawable uses the first entry whose states match, so the empty catch-all set must
     * come last. For example, a row that is pressed, activated or both gets pressedColor; a row
     * that is neither gets bgColor.
     */
    private fun createBackgroundStateList() : StateListDrawable {
        val stateListDrawable = StateListDrawable()
        var pressedColor: Int = ColorManager.getPrimaryTintColor()
        try {
            val selectedMenuBackground = AppDelegate.getInstance().commonSettings.trackColors?.selectedMenuBackground
            if (!TextUtils.isEmpty(selectedMenuBackground)) {
                pressedColor = Color.parseColor(selectedMenuBackground)
            }
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "", e)
        }

        var bgColor = ContextCompat.getColor(context, R.color.white)
        try {
            val menuBackground = AppDelegate.getInstance().commonSettings.trackColors?.menuBackground
            if (!TextUtils.isEmpty(menuBackground)) {
                bgColor = Color.parseColor(menuBackground)
            }
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "", e)
        }
        stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(pressedColor))
        stateListDrawable.addState(intArrayOf(android.R.attr.state_activated), ColorDrawable(pressedColor))
        stateListDrawable.addState(intArrayOf(), ColorDrawable(bgColor))
        return stateListDrawable
    }

    /**
     * Pressing applies the selected-text color as a filter, which covers the tint list. Releasing
     * clears both filters even when the row is activated, and from then on the tint lists from
     * setStyle control the color.
     */
    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        if(pressed) {
            var color: Int = ContextCompat.getColor(context, R.color.white)
            try {
                val selectedMenuText = AppDelegate.getInstance().commonSettings.trackColors?.selectedMenuText
                if (!TextUtils.isEmpty(selectedMenuText)) {
                    color = Color.parseColor(selectedMenuText)
                }
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "", e)
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            arrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }else{
            icon.clearColorFilter()
            arrow.clearColorFilter()
        }
    }

    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        // While the row is pressed, the filter set by setPressed is left as it is.
        if(isPressed){
            return
        }else if(activated) {
            var color: Int = ContextCompat.getColor(context, R.color.white)
            try {
                val selectedMenuText = AppDelegate.getInstance().commonSettings.trackColors?.selectedMenuText
                if (!TextUtils.isEmpty(selectedMenuText)) {
                    color = Color.parseColor(selectedMenuText)
                }
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "", e)
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            arrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }else{
            // Filters are cleared on deactivation only when the arrow is visible; if the arrow is
            // hidden, the icon keeps the activated filter.
            if(arrow.visibility == View.VISIBLE){
                icon.clearColorFilter()
                arrow.clearColorFilter()
            }
        }
    }

    /**
     * The states and colors arrays match index by index, and ColorStateList takes the first
     * matching entry. So pressed and activated both map to pressedColor, and the empty set at the
     * end supplies textColor for every other state.
     */
    private fun createForegroundStateList(): ColorStateList{
        val states = arrayOf(intArrayOf(android.R.attr.state_pressed),intArrayOf(android.R.attr.state_activated),intArrayOf())
        var pressedColor: Int = ContextCompat.getColor(context, R.color.white)
        try {
            val selectedMenuText = AppDelegate.getInstance().commonSettings.trackColors?.selectedMenuText
            if (!TextUtils.isEmpty(selectedMenuText)) {
                pressedColor = Color.parseColor(selectedMenuText)
            }
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "", e)
        }
        var textColor: Int = ColorManager.getPrimaryTintColor()
        try {
            val menuText = AppDelegate.getInstance().commonSettings.trackColors?.menuText
            if (!TextUtils.isEmpty(menuText)) {
                textColor = Color.parseColor(menuText)
            }
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "", e)
        }
        val colors = intArrayOf(pressedColor, pressedColor, textColor)
        return ColorStateList(states, colors)
    }

    /**
     * Clearing any filter left over from an earlier press or activation lets the new tint lists
     * show. The badge is updated last and does not depend on the style.
     */
    fun setItemContent(drawerMenu: ApplicationMenuItemBase) {
        icon.setImageResource(drawerMenu.getIconResourceId(context))
        title.text = drawerMenu.getTitle(context)
        icon.clearColorFilter()
        setStyle()
        setBadgeText(drawerMenu.badgeText)
    }

    /**
     * Both null and empty text hide the badge.
     */
    fun setBadgeText(text: String?) {
        if (TextUtils.isEmpty(text)) {
            badgeView.hide()
        } else {
            badgeView.setText(text)
            badgeView.show()
        }
    }

    /**
     * A header uses plain colors with no state lists, so this method gives no pressed or activated
     * feedback. If the resource id is not positive, the icon keeps whatever image it already had.
     */
    fun setHeaderContent(drawerObject: Section) {
        val iconRes = drawerObject.getIconResourceId(context)
        if (iconRes > 0) {
            icon.setImageResource(iconRes)
        }
        // check if this item is "Event" item in menu
        if (drawerObject.menuType === ApplicationMenuType.SectionEvent) {
            val event = AppDelegate.getInstance().event
            // For the event section, the current event's title is used when an event exists;
            // otherwise the section's own title is used.
            title.text = event?.title ?: drawerObject.getTitle(context)
        } else {
            title.text = drawerObject.getTitle(context)
        }
        var color: Int = ColorManager.getPrimaryTintColor()
        try {
            val menuSectionHeaderText = AppDelegate.getInstance().commonSettings.trackColors?.menuSectionHeaderText
            if (!TextUtils.isEmpty(menuSectionHeaderText)) {
                color = Color.parseColor(menuSectionHeaderText)
            }
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "", e)
        }
        var bgColor: Int = ContextCompat.getColor(context, R.color.white)
        try {
            val menuBackground = AppDelegate.getInstance().commonSettings.trackColors?.menuBackground
            if (!TextUtils.isEmpty(menuBackground)) {
                bgColor = Color.parseColor(menuBackground)
            }
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "", e)
        }

        // The header text color is used both as the icon filter and as the title color.
        icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        title.setTextColor(color)
        setBackgroundColor(bgColor)
    }

    /**
     * Rebuilds the state lists from the settings as they are now, so calling it again after the
     * track colors change brings the row up to date. The same foreground list tints the title, the
     * icon and the arrow.
     */
    override fun setStyle() {
        Log.d(TAG, "update style")
        colorStates = createForegroundStateList()
        bgStateList = createBackgroundStateList()
        changeBackground(bgStateList)
        title.setTextColor(colorStates)
        ImageViewCompat.setImageTintList(icon, colorStates)
        ImageViewCompat.setImageTintList(arrow, colorStates)

    }

    companion object {

        private const val TAG = "DrawerItemLayout"
    }
}
