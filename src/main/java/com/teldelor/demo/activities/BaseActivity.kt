/*
 * Keeps the action bar, status bar and toolbar tinted with colors read from ColorManager, and
 * re-tints them when a "colors_updated" notification arrives. Colors are applied on every onStart,
 * and a toolbar passed to setSupportActionBar is tinted at once and remembered so later updates
 * can reach it. The notification receiver is registered in onResume and unregistered in onPause,
 * so notifications are only handled while the activity is in the foreground; colors changed while
 * it is stopped are picked up by the next onStart.
 */
package com.teldelor.demo.activities

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.WindowManager
import android.widget.ImageView

import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.NotificationCenter

/**
 * The base activity: tints the action bar, status bar and toolbar with the app colors
 */
@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {

    /**
     * Pairs registration with unregistration, so onPause unregisters only after onResume
     * registered and a second onResume does not register again.
     */
    private var registeredColorUpdateReceiver: Boolean = false
    /**
     * Cleared in onDestroy so the activity stops holding the view after it is destroyed.
     */
    private var toolbarBase: Toolbar? = null
    /**
     * One instance for the activity's lifetime, because unregisterReceiver must get the same
     * object that was registered.
     */
    private val mColorUpdatedReceiver = ColorUpdatedReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On Lollipop and later the status bar must draw its own background, or the statusBarColor
        // set in updateColors would have no visible effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so a color change made while this activity was stopped shows as
        // soon as it returns.
        updateColors()
    }

    override fun onResume() {
        super.onResume()

        if (!registeredColorUpdateReceiver) {
            NotificationCenter.registerReceiver(mColorUpdatedReceiver, "colors_updated")
            registeredColorUpdateReceiver = true
        }
    }

    override fun onPause() {
        if (registeredColorUpdateReceiver) {
            NotificationCenter.unregisterReceiver(mColorUpdatedReceiver)
            registeredColorUpdateReceiver = false
        }

        super.onPause()
    }


    override fun onDestroy() {
        toolbarBase = null
        super.onDestroy()
    }

    override fun setSupportActionBar(toolbar: Toolbar?) {
        super.setSupportActionBar(toolbar)

        // Stored before tinting so that later calls to updateColors also reach this toolbar.
        toolbarBase = toolbar
        colorizeToolbar(toolbar)
    }

    /**
     * Applies the current primary colors to the action bar, status bar and toolbar
     */
    open protected fun updateColors() {
        val toolbarColor = ColorManager.getPrimaryTintColor()
        val actBar = supportActionBar
        actBar?.setBackgroundDrawable(ColorDrawable(toolbarColor))

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ColorManager.changeColorHSB(toolbarColor)
        }

        // The stored toolbar is null until a subclass calls setSupportActionBar, in which case
        // only the action bar and status bar change.
        colorizeToolbar(toolbarBase)
    }

    private fun colorizeToolbar(toolbar: Toolbar?) {
        toolbar?.setTitleTextColor(ColorManager.getPrimaryFontColor())
        // A null toolbar gives a count of 0, so the loop does nothing.
        val toolbarChildCount = toolbar?.childCount ?: 0

        for (i in 0 until toolbarChildCount) {
            val view = toolbar?.getChildAt(i)

            if (view is ImageView) {
                // SRC_ATOP paints the font color only over the drawable's opaque pixels, so icon
                // shapes keep their outline.
                view.drawable?.setColorFilter(ColorManager.getPrimaryFontColor(), PorterDuff.Mode.SRC_ATOP)
            }
        }

        val drawable = toolbar?.overflowIcon
        if (drawable != null) {
            // The wrapped, mutated copy takes the tint without changing the shared drawable state,
            // and is set back so the toolbar shows it.
            val wrapDrawable = DrawableCompat.wrap(drawable)
            DrawableCompat.setTint(wrapDrawable.mutate(), ColorManager.getPrimaryFontColor())
            toolbar!!.overflowIcon = wrapDrawable
        }

    }

    /**
     * BroadcastReceiver for color update
     */
    inner class ColorUpdatedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Re-applies all colors with whatever ColorManager now returns.
            updateColors()
        }
    }

}
