/*
 * Maps event JSON to Event objects with Gson and turns an Event back into pretty-printed JSON. The
 * parsing helpers register a deserializer for ApplicationMenuItemBase and a Boolean adapter, while
 * toString registers the matching menu serializer, so menu items and booleans go through custom
 * code in both directions. parseEvent reads one event object, and parseEvents reads a wrapper
 * whose exhibitions array holds the events. Both catch JsonSyntaxException, log it and return null
 * or an empty list.
 */
package com.teldelor.demo.models

import android.util.Log
import com.teldelor.demo.models.config.Config
import com.teldelor.demo.models.menu.ApplicationMenuItemBase
import com.teldelor.demo.models.menu.MenuInfoDeserializer
import com.teldelor.demo.models.menu.MenuInfoSerializer
import com.teldelor.demo.models.menu.SlidoMenu
import com.teldelor.demo.tools.json.BooleanSerializer
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Several JSON keys differ from the property names, for example backend maps to apiUrl, frontend
 * to webUrl and app to config.
 */
data class Event(
        @Expose val id: Long = 0,
        @Expose val title: String? = null,
        @Expose @SerializedName("backend") val apiUrl: String? = null,
        @Expose @SerializedName("frontend") val webUrl: String? = null,
        @Expose val start: Long = 0,
        @Expose val end: Long = 0,
        @Expose val country: String? = null,
        @Expose val city: String? = null,
        @Expose val address: String? = null,
        @Expose val venue: String? = null,
        @Expose val ts: Int = 0,
        @Expose @SerializedName("place_id") val placeId: Long = 0,
        @Expose @SerializedName("analytics_db") val analyticDB: String? = null,
        @Expose @SerializedName("tags") var tags: ArrayList<EventTag> = ArrayList(),
        @Expose @SerializedName("slido") var slidoMenus: ArrayList<SlidoMenu> = ArrayList(),
        @Expose @SerializedName("app") val config: Config
) {

    /**
     * Joins the non-null, non-empty parts with ", ", so a null address, city "Oslo" and country
     * "Norway" give "Oslo, Norway", and no parts give an empty string.
     */
    var location = listOfNotNull(address, city, country).filter { it.isNotEmpty() }.joinToString()

    /**
     * serializeNulls writes null properties as explicit null entries instead of leaving them out.
     */
    override fun toString(): String = GsonBuilder()
            .serializeNulls()
            .registerTypeAdapter(Boolean::class.java, BooleanSerializer())
            .registerTypeAdapter(ApplicationMenuItemBase::class.java, MenuInfoSerializer())
            .setPrettyPrinting().create().toJson(this)

    companion object {
        private const val TAG = "Event"
        @JvmStatic
        fun parseEvent(json: String): Event? {
            // A new Gson instance is built on each call, and text that is not valid JSON gives
            // null instead of an exception.
            return try {
                GsonBuilder()
                        .registerTypeAdapter(ApplicationMenuItemBase::class.java, MenuInfoDeserializer())
                        .registerTypeAdapter(Boolean::class.java, BooleanSerializer())
                        .create().fromJson(json, Event::class.java)
            } catch (e: JsonSyntaxException) {
                Log.e(TAG, "parseEvents", e)
                null
            }
        }

        @JvmStatic
        fun parseEvents(response: String): ArrayList<Event> {
            Log.d(TAG, "parseEvents: $response")
            return try {
                // A null wrapper or a missing exhibitions array gives an empty list.
                GsonBuilder()
                        .registerTypeAdapter(ApplicationMenuItemBase::class.java, MenuInfoDeserializer())
                        .registerTypeAdapter(Boolean::class.java, BooleanSerializer())
                        .create().fromJson(response, EventWrap::class.java)?.exhibitions ?: ArrayList()
            } catch (e: JsonSyntaxException) {
                Log.e(TAG, "parseEvents", e)
                ArrayList()
            }
        }
    }
}
