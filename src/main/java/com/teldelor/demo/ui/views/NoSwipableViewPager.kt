/*
 * A ViewPager whose page swiping can be switched off. Both touch hooks return false while
 * swipeEnabled is false, so drags are neither intercepted from children nor turn pages.
 */
package com.teldelor.demo.ui.views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class NoSwipableViewPager : ViewPager {
    /**
     * Starts false, so a new pager ignores swipes until this is set.
     */
    var swipeEnabled: Boolean = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Swiping between pages only while enabled
        return if (!swipeEnabled) {
            false
        } else {
            super.onTouchEvent(event)
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Swiping between pages only while enabled
        return if (!swipeEnabled) {
            false
        } else {
            super.onInterceptTouchEvent(event)
        }
    }
}
