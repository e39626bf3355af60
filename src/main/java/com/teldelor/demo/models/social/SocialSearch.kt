/*
 * Base class for network searches. The constructor splits a comma-separated terms field from
 * config JSON into an ordered, duplicate-free set. requestInThread stores the listener and runs
 * the subclass's request on one background thread, and cancelRequest clears the listener and shuts
 * that thread down.
 */
package com.teldelor.demo.models.social

import android.text.TextUtils
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

abstract class SocialSearch() {

    protected val searches: LinkedHashSet<String> = LinkedHashSet()
    protected val executor: ExecutorService = Executors.newSingleThreadExecutor()

    protected var listener: SocialRequestListener? = null

    constructor(json: JSONObject, social: String) : this() {
        val results = optString(json, social)
        if (!TextUtils.isEmpty(results)) {
            // For example, "#x, y," splits into "#x" and " y" after the trailing empty piece is
            // dropped, and is stored as #x and y.
            val parts = results!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (value in parts) {
                searches.add(value.trim { it <= ' ' })
            }
        }
    }

    fun requestInThread(listener: SocialRequestListener) {
        this.listener = listener
        executor.execute { this.request() }
    }

    /**
     * Repeats shutdownNow until the executor reports terminated; clearing the listener first keeps
     * late results from reaching it.
     */
    fun cancelRequest() {
        while (!executor.isTerminated) {
            listener = null
            executor.shutdownNow()
            Log.i(TAG, "Stop threads: " + "the threads are not terminated yet")
        }
    }

    abstract fun request()

    companion object {
        private const val TAG = "SocialSearch"

        // Returns null both for a missing key and for an explicit JSON null.
        fun optString(json: JSONObject, key: String): String? {
            return if (!json.isNull(key)) json.optString(key, null) else null
        }
    }
}
