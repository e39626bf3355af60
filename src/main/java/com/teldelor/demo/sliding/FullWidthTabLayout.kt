/*
 * Widens the tabs of a TabLayout so that, when their natural widths leave spare room, the tabs
 * fill the whole width. After the normal layout pass it reads the measured width of each view in
 * the first child strip, works out one shared width for the narrower tabs, and sets it as every
 * tab's minimum width, which applies on a later measure pass.
 */
package com.teldelor.demo.sliding

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.LinearLayout
import android.support.design.widget.TabLayout

class FullWidthTabLayout : TabLayout  {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        Log.d("SlidingFragment", "FullWidthTabLayout: onLayout ")
        // This runs only when the bounds changed and tabs exist; if the tabs already fill or
        // overflow the width, nothing is changed.
        if (changed && tabCount > 0) {
            val childWidths = mutableListOf<Int>()
            val strip = getChildAt(0) as LinearLayout
            for (i in 0 until strip.childCount) {
                strip.getChildAt(i)?.let { childWidths.add(it.measuredWidth) }
            }
            if (childWidths.isNotEmpty() && childWidths.sum() < measuredWidth) {
                // Tabs wider than their share keep their width; the remaining space is split evenly among the others
                val averageWidth = measuredWidth.toLong() / tabCount
                var high = childWidths.filter { it > averageWidth }
                var low = childWidths.filter { it <= averageWidth }
                var sum = measuredWidth.toLong() - high.sum()
                // Each pass moves tabs that reach the new share out of the narrow group and takes
                // their width from the space. For example, with a width of 600 and tabs of 300, 50
                // and 50, the share of 200 sets 300 aside, leaving 300 for two tabs; the share
                // becomes 150 and the loop stops.
                while (high.isNotEmpty()) {
                    val average = sum / low.size
                    high = low.filter { it >= average }
                    low = low.filter { it < average }
                    sum -= high.sum()
                }
                // One divider per tab is taken out of the remaining space before it is split.
                val dividerWidth = strip.dividerDrawable.intrinsicWidth * tabCount
                val suitableWidth = ((sum - dividerWidth) / low.size).toInt()
                for (i in 0 until strip.childCount) {
                    // Every tab gets this value, but because it is only a minimum, wider tabs keep
                    // their own width.
                    strip.getChildAt(i)?.minimumWidth = suitableWidth
                }
            }
        }
    }

}
