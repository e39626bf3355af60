/*
 * Application subclass that stores itself in the companion as soon as it is constructed. In
 * `onCreate` it sets up crash reporting, the Twitter SDK, the AppDelegate, the floor-plan helper,
 * Facebook app events, startup analytics and activity lifecycle callbacks. Keys come from a
 * bundled properties file that is loaded on first use and cached in the companion. The lateinit
 * companion fields can only be read after construction or after `onCreate`.
 */
package com.teldelor.demo.tools

import android.content.res.Configuration
import android.support.multidex.MultiDexApplication
import android.support.v7.app.AppCompatDelegate
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.analytic.AnalyticService
import com.teldelor.demo.floorplan.FloorPlanInfoHelper
import com.facebook.appevents.AppEventsLogger
import com.twitter.sdk.android.core.DefaultLogger
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterConfig
import io.fabric.sdk.android.Fabric
import java.io.IOException
import java.util.Properties

class TeldelorApplication: MultiDexApplication() {

    /**
     * Runs at construction, so `epApp` is set before `onCreate` and before any component code
     * runs.
     */
    init{
        epApp = this
    }

    /**
     * Assigned in `onCreate`; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var appDelegate : AppDelegate
    private set

    override fun onCreate() {
        Log.d("Application", "on create")
        super.onCreate()

        // Enable vector drawables loaded from resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Both values are null if the key is missing or the file cannot be read.
        TWITTER_KEY = getProperty("TWITTER_KEY")
        TWITTER_SECRET = getProperty("TWITTER_SECRET")
        // Crashlytics is explicitly enabled (`disabled(false)`), so crash reporting is active for
        // everything initialised after this line.
        Fabric.with(this, Crashlytics.Builder().core(CrashlyticsCore.Builder().disabled(false).build()).build())
        val config = TwitterConfig.Builder(this)
                .logger(DefaultLogger(Log.DEBUG))
                .debug(false)
                .build()
        Twitter.initialize(config)

        // `prepare()` runs only after `create()` has returned the delegate that the broadcast
        // helpers and `onConfigurationChanged` later use.
        appDelegate = AppDelegate.create(this)
        appDelegate.prepare()


        floorPlanInfoHelper = FloorPlanInfoHelper.create(this)
        AppEventsLogger.activateApp(this)

        // Sent last, after every service above is set up.
        AnalyticService.sendAnalytics(AnalyticPage.StartApplication)

        registerActivityLifecycleCallbacks(MyLifecycleHandler())
    }


    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Log.d("Application", "onTrimMemory, level: " + level)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Needs `onCreate` to have already assigned `appDelegate`.
        appDelegate.onConfigurationChanged()
    }

    override fun onTerminate() {
        super.onTerminate()
        AnalyticService.sendAnalytics(AnalyticPage.AppFinish)
        Log.d(TAG, "onDestroy: AppFinish")
        AnalyticService.stopAnalyticService()
        Log.d(TAG, "onDestroy: " + "stopAnalyticService")

    }

    /**
     * On the first call, it loads "assets/app.properties" through the class loader into the shared
     * companion Properties; later calls reuse that cache. It returns null for a missing key or
     * when loading throws IOException.
     */
    fun getProperty(key: String): String? =
            try {
                if (TeldelorApplication.properties == null) {
                    TeldelorApplication.properties = Properties()
                    val cl = this.javaClass.classLoader
                    val inputStream = cl?.getResourceAsStream("assets/app.properties")
                    // The finally block closes the stream whether or not `load` succeeds.
                    try { TeldelorApplication.properties?.load(inputStream) } finally { inputStream?.close() }
                }

                TeldelorApplication.properties?.getProperty(key)
            } catch (e: IOException) {
                Log.d("Application", "Error reading properties file: " + e.toString())
                null
            }

    companion object {
        lateinit var epApp:TeldelorApplication
        private var TAG = "TeldelorApplication"
        var TWITTER_KEY: String? = null
        var TWITTER_SECRET: String? = null
        lateinit var floorPlanInfoHelper: FloorPlanInfoHelper
        /**
         * The property already produces a JVM getter named `getFloorPlanInfoHelper`; renaming this
         * function avoids a clash between the two signatures.
         */
        @JvmName("obtainFloorPlanInfoHelper") fun getFloorPlanInfoHelper() = floorPlanInfoHelper
        private var properties: Properties? = null
    }
}
