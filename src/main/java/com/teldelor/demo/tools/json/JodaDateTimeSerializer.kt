/*
 * Gson adapter that converts Joda DateTime to and from whole seconds. Parsed values are in UTC,
 * and missing or unreadable input becomes the current time.
 */
package com.teldelor.demo.tools.json

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

// Dates are exchanged as Unix timestamps in seconds
class JodaDateTimeSerializer : JsonSerializer<DateTime?>, JsonDeserializer<DateTime?> {
    override fun serialize(src: DateTime?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        // Null writes 0. Integer division drops the sub-second millis, so 1999 ms becomes 1.
        return JsonPrimitive((src?.millis ?: 0L) / 1000)
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): DateTime {
        if (json != null && !json.isJsonNull) {
            try {
                when {
                    json.isJsonPrimitive && json.asJsonPrimitive.isNumber ->
                        return DateTime(json.asLong * 1000, DateTimeZone.UTC)

                    json.isJsonPrimitive && json.asJsonPrimitive.isString -> {
                        // A non-numeric string such as "abc" throws here; the exception is
                        // swallowed below and the method lands on the fallback.
                        val time = java.lang.Long.parseLong(json.asString)
                        return DateTime(time * 1000, DateTimeZone.UTC)
                    }

                }
            } catch(ignored: Exception) {
            }
        }
        // Reached for null, arrays, objects and bad strings. Unlike parsed values, this current
        // time is in the default zone, not UTC.
        return DateTime()
    }
}
