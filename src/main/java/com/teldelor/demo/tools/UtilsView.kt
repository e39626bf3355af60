/*
 * Display helpers: screen size in pixels from the window manager, and conversion from dp to
 * pixels.
 */
package com.teldelor.demo.tools

import android.annotation.SuppressLint
import android.content.res.Resources
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

class UtilsView{
    companion object{
        @SuppressLint("ObsoleteSdkInt")
        fun getDisplaySize(windowManager: WindowManager) : Point {
            var point = Point(0,0)
            try {
                val apiVersion = Build.VERSION.SDK_INT
                if (apiVersion > 16) {
                    val display = windowManager.defaultDisplay
                    val metrics = DisplayMetrics()
                    display.getMetrics(metrics)
                    point = Point(metrics.widthPixels, metrics.heightPixels)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                point = Point(0, 0)
            }
            return point
        }

        /**
         * Uses the system density and truncates the result, e.g. 10 dp at density 2.75 gives 27.5,
         * which becomes 27 px.
         */
        fun dpToPx(dp: Int): Int =
                (dp * Resources.getSystem().displayMetrics.density).toInt()
    }
}
