/*
 * Builds the header for one Session: a vertical layout with title, date, track, event type, price,
 * an image and a pair of buttons, colored from ColorManager. Each setter looks up its child by id
 * on every call, so the view keeps no child references of its own. fillInfoFrom is the usual entry
 * point; it spreads the session's fields over the single setters and picks the right button's
 * label and the price's visibility from the session. All button methods forward to the one
 * EPDoubleButtonLayout child.
 */
package com.teldelor.demo.ui.views

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.models.Session
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.DateTimeTools
import com.teldelor.demo.tools.db.DBCommonConstants

class EPEventHeaderLayout : ColorizedLinearLayout {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        // Inflating with attachToRoot true adds the layout's views to this view; it must come
        // before setStyle, which finds those views by id.
        LayoutInflater.from(context).inflate(R.layout.ep_event_header_layout, this, true)
        orientation = LinearLayout.VERTICAL

        // In the layout editor preview setStyle is skipped, so ColorManager is not applied and the
        // layout's own colors show.
        if (!isInEditMode) {
            setStyle();
        }
    }

    /**
     * Null or empty input becomes an empty string, so an earlier title is cleared rather than left
     * in place.
     */
    fun setTitle(title: String?) {
        findViewById<TextView>(R.id.title).text = if (TextUtils.isEmpty(title)) "" else title
    }

    fun setDate(date: String) {
        findViewById<TextView>(R.id.date).text = if (TextUtils.isEmpty(date)) "" else date
    }

    fun setTrack(track: String) {
        findViewById<TextView>(R.id.track).text = if (TextUtils.isEmpty(track)) "" else track
    }

    /**
     * Unlike the other text setters, an empty type also hides the whole type_wrap view, not just
     * the text.
     */
    fun setTypeEvent(typeEvent: String) {
        findViewById<TextView>(R.id.type_text).text = if (TextUtils.isEmpty(typeEvent)) "" else typeEvent
        findViewById<View>(R.id.type_wrap).visibility = if (TextUtils.isEmpty(typeEvent)) View.GONE else View.VISIBLE
    }

    fun setLButtonTitle(title: String?) {
        val layout = findViewById<EPDoubleButtonLayout>(R.id.double_buttons_layout)
        layout.setLButtonText(if (TextUtils.isEmpty(title)) "" else title)
    }

    /**
     * Tints the icon by multiplying it with the secondary font color before handing it over; a
     * null icon skips the tint and is passed on as is.
     */
    fun addLIconButton(icon: Drawable?) {
        icon?.setColorFilter(ColorManager.secondaryFontColor, PorterDuff.Mode.MULTIPLY)
        val layout = findViewById<EPDoubleButtonLayout>(R.id.double_buttons_layout)
        layout.addIconLButton(icon)
    }

    fun setRButtonTitle(title: String) {
        val layout = findViewById<EPDoubleButtonLayout>(R.id.double_buttons_layout)
        layout.setRButtonText(if (TextUtils.isEmpty(title)) "" else title)
    }

    fun addRIconButton(icon: Drawable?) {
        icon?.setColorFilter(ColorManager.secondaryFontColor, PorterDuff.Mode.MULTIPLY)
        val layout = findViewById<EPDoubleButtonLayout>(R.id.double_buttons_layout)
        layout.addIconRButton(icon)
    }

    fun setOnClickListenerLButton(clickListener: View.OnClickListener) {
        val layout = findViewById<EPDoubleButtonLayout>(R.id.double_buttons_layout)
        layout.setOnClickListenerLButton(clickListener)
    }

    fun setOnClickListenerRButton(clickListener: View.OnClickListener) {
        val layout = findViewById<EPDoubleButtonLayout>(R.id.double_buttons_layout)
        layout.setOnClickListenerRButton(clickListener)
    }

    fun disableRButton() {
        val layout = findViewById<EPDoubleButtonLayout>(R.id.double_buttons_layout)
        layout.setEnableRButton(false)
    }

    fun disableLeftButton() {
        val layout = findViewById<EPDoubleButtonLayout>(R.id.double_buttons_layout)
        layout.setEnableLButton(false)
    }

    /**
     * Hides the whole button pair at once, left and right together.
     */
    fun hideDoubleButton() {
        val layout = findViewById<EPDoubleButtonLayout>(R.id.double_buttons_layout)
        layout.visibility =  View.GONE
    }

    /**
     * The icons use SRC_ATOP, so their shape is kept and filled with the secondary font color; the
     * header background and category line take the secondary and primary tint colors.
     */
    override fun setStyle() {
        findViewById<LinearLayout>(R.id.headerWrap).setBackgroundColor(ColorManager.secondaryTintColor)
        findViewById<TextView>(R.id.title).setTextColor(ColorManager.primaryTintColor)
        findViewById<TextView>(R.id.date).setTextColor(ColorManager.primaryFontColor)
        findViewById<TextView>(R.id.track).setTextColor(ColorManager.secondaryFontColor)
        findViewById<TextView>(R.id.type_text).setTextColor(ColorManager.secondaryFontColor)
        findViewById<LinearLayout>(R.id.category_line).setBackgroundColor(ColorManager.primaryTintColor)

        findViewById<ImageView>(R.id.track_icon).setColorFilter(ColorManager.secondaryFontColor, PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageView>(R.id.type_icon).setColorFilter(ColorManager.secondaryFontColor, PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * Hands the fixed key "event" and the id to the image child; what that view does with them is
     * up to it.
     */
    fun setImage(id: Long) {
        findViewById<CacheableExternalImage>(R.id.image).setImageSource("event", id)
    }

    /**
     * The date text is the two formatted times joined with nothing between them, so any separator
     * must come from the format strings. The left button carries the location, and isFavorite
     * chooses which of two string resources labels the right button.
     */
    fun fillInfoFrom(event: Session, startTimeFormat: String, endDateFormat: String) {
        setTitle(event.title)
        setTrack(event.categoryTitle)
        setDate(DateTimeTools.getDateFormat(event.startTime, startTimeFormat) + DateTimeTools.getDateFormat(event.endTime, endDateFormat))
        setImage(event.id)
        setLButtonTitle(event.location)
        setRButtonTitle(if (event.isFavorite) this.context.resources.getString(R.string._del_schedule) else this.context.resources.getString(R.string.__schedule))
        // A price above zero shows the currency character, a space and the price's string form,
        // e.g. a price of 15 gives the currency character then " 15"; zero or less hides the price
        // view.
        if (event.price > 0) {
            val text = DBCommonConstants.charForCurrency + " " + event.price.toString()
            findViewById<TextView>(R.id.price).text = text
            findViewById<TextView>(R.id.price).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.price).visibility = View.GONE
        }
    }
}
