package com.teldelor.demo.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.teldelor.demo.R
import com.teldelor.demo.tools.AppDelegate

/**
 * Holds the splash screen over the launch flow. After its delay it hides itself and tells the
 * host, passing whether the host may finish (set by enableFinish). With the splash disabled in
 * the settings the delay is zero, so the host hears at once.
 */
class SplashHolderFragmet : Fragment() {

    interface OnFinishShowSplash {
        /**
         * @param enableFinish true when enableFinish was called before the splash was hidden
         */
        fun finishShowSplash(enableFinish: Boolean)
    }

    var isSplashHidden: Boolean = false
        private set

    private var enableFinish: Boolean = false
    private var delayStarted: Boolean = false
    private var listener: OnFinishShowSplash? = null
    private val handler = Handler(Looper.getMainLooper())
    private val hideSplashTask = Runnable { hideSplash() }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        listener = context as? OnFinishShowSplash
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept across recreation, so a running delay and the hidden state survive rotation.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_splash_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The host starts the delay itself when it begins a download; otherwise the splash shows
        // for the configured time, or goes at once when it is disabled.
        if (!isSplashHidden && !delayStarted) {
            val settings = AppDelegate.instance.commonSettings
            startDelay(if (settings.enableSplashScreen == true) settings.durationSplash ?: 0L else 0L)
        }
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onDestroy() {
        handler.removeCallbacks(hideSplashTask)
        super.onDestroy()
    }

    fun isEnableFinish(): Boolean = enableFinish

    /**
     * Lets the host finish when the splash hides.
     */
    fun enableFinish() {
        enableFinish = true
    }

    /**
     * (Re)starts the delay; the splash hides after the given number of seconds.
     */
    fun startDelay(seconds: Long) {
        Log.d(TAG, "start delay $seconds s")
        delayStarted = true
        handler.removeCallbacks(hideSplashTask)
        handler.postDelayed(hideSplashTask, seconds * 1000L)
    }

    private fun hideSplash() {
        Log.d(TAG, "hide splash, enable finish: $enableFinish")
        isSplashHidden = true
        view?.visibility = View.GONE
        listener?.finishShowSplash(enableFinish)
    }

    companion object {
        private const val TAG = "SplashHolderFragmet"
    }
}
