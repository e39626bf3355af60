/*
 * Parses JSON array text with org.json. parseCoords turns text like
 * [["55.7","37.6"],["55.8","37.5"]] into string pairs. On a JSONException it reports to
 * Crashlytics and returns the pairs built so far.
 */
package com.teldelor.demo.tools.json

import android.support.v4.util.Pair

import com.crashlytics.android.Crashlytics

import org.json.JSONArray
import org.json.JSONException

object JsonWorker {

    private fun parseLongList(jsonArray: JSONArray?): ArrayList<Long> {
        val list = ArrayList<Long>()
        if(jsonArray != null) {
            val length = jsonArray.length()
            for (i in 0 until length) {
                list.add(jsonArray.getLong(i))
            }
        }
        return list
    }

    fun parseCoords(sCoords: String): ArrayList<Pair<String, String>> {
        val list = ArrayList<Pair<String,String>>()
        try {
            val mainArray =JSONArray(sCoords)
            val mainLength = mainArray.length()
            for(i in 0 until mainLength) {
                val subArray = mainArray.getJSONArray(i)
                // Only the first two entries of each inner array are used; an inner array with
                // fewer entries throws and ends the parse.
                list.add(Pair(subArray.getString(0), subArray.getString(1)))
            }
        } catch (e: JSONException) {
            Crashlytics.logException(e)
        }
        return list
    }
}
