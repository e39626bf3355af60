/*
 * Shows a visitor's header: a round image, name, position, company and location, plus an edit
 * button, centered and colored from ColorManager. Each text setter hides its view on null or empty
 * input and otherwise sets the text and shows it, so fields a visitor lacks leave no blank line.
 * The edit button is shown or hidden by whether a click listener is passed. getImageView and
 * getEditImage expose children of the inflated layout for callers to fill or style.
 */
package com.teldelor.demo.ui.views

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.tools.ColorManager

class EPVisitorHeaderLayout : ColorizedRelativeLayout {

    companion object {
        private val TAG = EPVisitorHeaderLayout::class.java.simpleName
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    private fun init(context: Context) {
        // The edit icon tint and the centering are applied before the edit-mode check, so they
        // also happen in the layout editor preview; only setStyle is skipped there.
        val view = LayoutInflater.from(context).inflate(R.layout.ep_visitor_header_layout, this, true)
        view.findViewById<ImageView>(R.id.edit_button).setColorFilter(ColorManager.primaryFontColor, PorterDuff.Mode.SRC_ATOP)
        gravity = Gravity.CENTER

        if (isInEditMode) {
            return
        }

        setStyle()
    }

    override fun setStyle() {
        findViewById<TextView>(R.id.name).setTextColor(ColorManager.primaryTintColor)
        findViewById<TextView>(R.id.position).setTextColor(ColorManager.secondaryFontColor)
        findViewById<TextView>(R.id.location).setTextColor(ColorManager.primaryFontColor)
        findViewById<TextView>(R.id.company).setTextColor(ColorManager.primaryFontColor)

        background = ColorDrawable(ColorManager.secondaryTintColor)
    }

    /**
     * A null listener both removes the handler and hides the button; any non-null listener shows
     * it.
     */
    fun setEditImageListener(editImageListener: View.OnClickListener?) {
        findViewById<ImageView>(R.id.edit_button).setOnClickListener(editImageListener)
        findViewById<ImageView>(R.id.edit_button).visibility = if (editImageListener == null) View.GONE else View.VISIBLE
    }

    /**
     * Setting visibility in both branches lets a field hidden for one visitor come back when the
     * next visitor has a value.
     */
    fun setName(name: String?) {
        if (TextUtils.isEmpty(name)) {
            findViewById<TextView>(R.id.name).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.name).text = name
            findViewById<TextView>(R.id.name).visibility = View.VISIBLE
        }
    }

    fun setLocation(location: String?) {
        if (TextUtils.isEmpty(location)) {
            findViewById<TextView>(R.id.location).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.location).text = location
            findViewById<TextView>(R.id.location).visibility = View.VISIBLE
        }
    }

    fun setPosition(position: String?) {
        if (TextUtils.isEmpty(position)) {
            findViewById<TextView>(R.id.position).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.position).text = position
            findViewById<TextView>(R.id.position)?.visibility = View.VISIBLE
        }
    }

    fun setCompany(company: String?) {
        if (TextUtils.isEmpty(company)) {
            findViewById<TextView>(R.id.company).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.company).text = company
            findViewById<TextView>(R.id.company)?.visibility = View.VISIBLE
        }
    }

    /**
     * Looked up by id on each call, so it always returns the child from the inflated layout.
     */
    fun getImageView(): DoubleImageCircleView {
        return findViewById(R.id.image_view)
    }

    fun getEditImage(): ImageView {
        return findViewById(R.id.edit_button)
    }
}
