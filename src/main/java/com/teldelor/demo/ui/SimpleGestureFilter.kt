package com.teldelor.demo.ui

import android.app.Activity
import android.graphics.Rect
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * Recognises vertical swipes among the touches it is fed (an activity passes on every touch from
 * dispatchTouchEvent). Only a swipe that starts on the given view counts, or anywhere when the
 * view is null. The listener gets SWIPE_UP or SWIPE_DOWN.
 */
class SimpleGestureFilter(activity: Activity?, private val listener: SimpleGestureListener, private val view: View?) {

    interface SimpleGestureListener {
        fun onSwipe(direction: Int)
    }

    private var startedOnView = false

    private val detector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null || !startedOnView) return false
            val dx = e2.rawX - e1.rawX
            val dy = e2.rawY - e1.rawY
            if (Math.abs(dy) < SWIPE_MIN_DISTANCE || Math.abs(dy) < Math.abs(dx) ||
                    Math.abs(velocityY) < SWIPE_MIN_VELOCITY) {
                return false
            }
            listener.onSwipe(if (dy < 0) SWIPE_UP else SWIPE_DOWN)
            return true
        }
    })

    /**
     * Feeds one touch event; true when it completed a swipe.
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            startedOnView = view == null || isOnView(view, event)
        }
        return detector.onTouchEvent(event)
    }

    private fun isOnView(view: View, event: MotionEvent): Boolean {
        if (!view.isShown) return false
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val rect = Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
        return rect.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    companion object {
        const val SWIPE_UP = 1
        const val SWIPE_DOWN = 2
        private const val SWIPE_MIN_DISTANCE = 100
        private const val SWIPE_MIN_VELOCITY = 100
    }
}
