package com.teldelor.demo.tools

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells whether the device has a network connection.
 */
class AppStatus private constructor(context: Context) {

    private val connectivityManager =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    /**
     * True while the active network is connected (or connecting).
     */
    @Suppress("DEPRECATION")
    val isOnline: Boolean
        get() = connectivityManager?.activeNetworkInfo?.isConnectedOrConnecting == true

    companion object {
        private var instance: AppStatus? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AppStatus {
            return instance ?: AppStatus(context).also { instance = it }
        }
    }
}
