/*
 * Draws tinted dividers between the tabs of a TabLayout, but only when its first child is a
 * LinearLayout. Any other layout is left unchanged.
 */
package com.teldelor.demo.ui.extensions

import android.support.annotation.ColorInt
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.ColorUtils
import android.support.v4.graphics.drawable.DrawableCompat
import android.widget.LinearLayout
import com.teldelor.demo.R

fun TabLayout.setDividersColor(@ColorInt color: Int){
    val tabStrip = this.getChildAt(0)
    if (tabStrip is LinearLayout) {
        tabStrip.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        tabStrip.dividerPadding = 2

        tabStrip.dividerDrawable = ContextCompat.getDrawable(this.context, R.drawable.divider)?.apply {
            // Alpha 100 of 255 gives about 40% opacity. If the divider resource cannot be loaded,
            // the divider drawable becomes null.
            DrawableCompat.setTint(this, ColorUtils.setAlphaComponent(color, 100))
        }
    }
}
