package com.teldelor.demo.tools

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts the app's activities through their lifecycle, so the app can tell whether any of its
 * activities is visible (started) or in the foreground (resumed).
 */
class MyLifecycleHandler : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        ++started
    }

    override fun onActivityResumed(activity: Activity) {
        ++resumed
    }

    override fun onActivityPaused(activity: Activity) {
        ++paused
    }

    override fun onActivityStopped(activity: Activity) {
        ++stopped
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private var resumed = 0
        private var paused = 0
        private var started = 0
        private var stopped = 0

        @JvmStatic
        fun isApplicationVisible(): Boolean = started > stopped

        @JvmStatic
        fun isApplicationInForeground(): Boolean = resumed > paused
    }
}
