/*
 * Builds the form fields for an analytics upload. The account data list is serialized to JSON with
 * Gson and sent together with the database name and an os marker.
 */
package com.teldelor.demo.analytic

import android.util.Log
import android.util.Pair

import com.teldelor.demo.tools.AppDelegate
import com.google.gson.Gson

class AnalyticApplicationData(@Transient val timestamp: Long) {

	companion object {
		private const val TAG = "AnalyticApplicationData"
		private const val DATA_NAME = "data"
		private const val DB_NAME = "db"
		private const val OS_TITLE = "os"
		private const val OS_NAME = "android"
	}

	private val appId: String
		get() {
			// Read from the current event on every access, falling back to "demo" when there is no
			// event or no analyticDB.
			val event = AppDelegate.getInstance().event
			return event?.analyticDB ?: "demo"
		}
	var list: ArrayList<AnalyticAccountData> = ArrayList()

	/**
	 * Returns the pairs in the order db, data, os, and logs the full JSON at debug level.
	 */
	fun toNameValues(): List<Pair<String, String>> {
		Log.d(TAG, "database app id: $appId")

		val json = Gson().toJson(list)
		Log.d(TAG, json)

		val nameValues = ArrayList<Pair<String, String>>()
		nameValues.add(Pair(DB_NAME, appId))
		nameValues.add(Pair(DATA_NAME, json))
		nameValues.add(Pair(OS_TITLE, OS_NAME))

		return nameValues
	}
}
