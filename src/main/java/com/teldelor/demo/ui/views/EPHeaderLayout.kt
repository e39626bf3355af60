/*
 * Shows a header with a round image, a title, a position line and a location over a background
 * from ColorManager. Each text setter hides its view when given null or empty text and otherwise
 * sets the text and makes the view visible again, so the same header can be refilled for other
 * data without leftover gaps. Children are found by id on each call.
 */
package com.teldelor.demo.ui.views

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.tools.ColorManager
import java.util.ArrayList

class EPHeaderLayout : ColorizedRelativeLayout {

    companion object {
        private val TAG = EPHeaderLayout::class.java.simpleName
    }

    // Always resolved from the inflated layout; the setter only stores the value.
    var imageView: DoubleImageCircleView? = null
        get() = findViewById(R.id.image_view)

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private var view: View? = null

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.ep_header_layout, this, true)

        // The layout editor preview skips setStyle, leaving the inflated layout's own colors.
        if (!isInEditMode) {
            setStyle()
        }
    }

    override fun setStyle() {
        findViewById<TextView>(R.id.title).setTextColor(ColorManager.primaryTintColor)
        findViewById<TextView>(R.id.position).setTextColor(ColorManager.secondaryFontColor)
        findViewById<TextView>(R.id.location).setTextColor(ColorManager.primaryFontColor)

        // Replaces any background from XML with a plain color drawable of the secondary tint
        // color.
        background = ColorDrawable(ColorManager.secondaryTintColor)
    }


    /**
     * Visibility is set in both branches so a title hidden by an earlier empty value reappears
     * once a title is given.
     */
    fun setTitle(title: String?) {
        if (TextUtils.isEmpty(title)) {
            val titleView = findViewById<TextView>(R.id.title)
            titleView?.visibility = View.GONE
        } else {
            val titleView = findViewById<TextView>(R.id.title)
            titleView?.text = title
            titleView?.visibility = View.VISIBLE
        }
    }

    /**
     * Joins the non-empty parts with a comma and a space: pos "Lead" and company "Sales" give
     * "Lead, Sales", pos alone gives "Lead"; if neither is set the joined text is empty and the
     * view is hidden.
     */
    fun setPosition(pos: String?, company: String?) {
        val array = ArrayList<String>()
        if (!TextUtils.isEmpty(pos)) {
            // isEmpty returned false, so the value is non-null here and the assertion cannot
            // throw.
            array.add(pos!!)
        }
        if (!TextUtils.isEmpty(company)) {
            array.add(company!!)
        }
        val text = TextUtils.join(", ", array)

        if (TextUtils.isEmpty(text)) {
            val positionView = findViewById<TextView>(R.id.position)
            positionView.visibility = View.GONE
        } else {
            val positionView = findViewById<TextView>(R.id.position)
            positionView?.text = text
            val positionView2 = findViewById<TextView>(R.id.position)
            positionView2?.visibility = View.VISIBLE
        }
    }

    /**
     * Same hide-or-show rule as setTitle, applied to the location view.
     */
    fun setLocation(text: String?) {
        if (TextUtils.isEmpty(text)) {
            val locationView = findViewById<TextView>(R.id.location)
            locationView?.visibility = View.GONE
        } else {
            val locationView = findViewById<TextView>(R.id.location)
            locationView?.text = text
            val locationView2 = findViewById<TextView>(R.id.location)
            locationView2?.visibility = View.VISIBLE
        }
    }

}
