/*
 * A row that shows one active filter value next to a reset button. Taps on the button go to a
 * listener of the nested OnClickListener type, which receives the row itself so one listener can
 * serve several rows; reset hides the row and clears its text.
 */
package com.teldelor.demo.ui.views

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.tools.ColorManager

class EPFilteredParamRow : ColorizedRelativeLayout, View.OnClickListener {

    private lateinit var filteredParam: TextView
    private lateinit var resetFilterButton: EPButton
    private var clickListener: OnClickListener? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    /**
     * The lateinit fields are assigned right after inflation and before setStyle, which reads
     * filteredParam; calling setStyle first would throw.
     */
    private fun init(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.ep_filtered_param_row, this, true)

        filteredParam = findViewById(R.id.filtered_param)
        resetFilterButton = findViewById(R.id.button_save)
        resetFilterButton.setOnClickListener(this@EPFilteredParamRow)
        setStyle()
    }

    override fun setStyle() {
        // In the editor preview the color comes from the color resource instead of ColorManager,
        // so this style runs in edit mode too.
        filteredParam.setTextColor(if (isInEditMode) ContextCompat.getColor(context, R.color.primary_tint_color) else ColorManager.primaryTintColor)
    }

    /**
     * Takes the nested interface, not View.OnClickListener, so it only stores the listener for
     * reset-button taps; null clears it.
     */
    fun setOnClickListener(listener: OnClickListener?) {
        clickListener = listener
    }

    fun setFilteredParamText(text: String) {
        filteredParam.text = text
    }

    fun reset() {
        visibility = View.GONE
        filteredParam.text = null
    }

    /**
     * Runs for the reset button only; the listener gets this row, not the button.
     */
    override fun onClick(v: View?) {
        clickListener?.onClick(this@EPFilteredParamRow)
    }

   interface OnClickListener {
       fun onClick(view: EPFilteredParamRow)
   }
}
