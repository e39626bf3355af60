/*
 * Gson adapter that reads loosely typed booleans and writes them as 1 or 0. It accepts JSON
 * booleans, numbers and strings when reading, and yields null for JSON null, arrays and objects.
 */
package com.teldelor.demo.tools.json

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class BooleanSerializer : JsonSerializer<Boolean>, JsonDeserializer<Boolean?> {
    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Boolean? {
        return when {
            json.isJsonNull -> null
            !json.isJsonPrimitive -> null
            json.asJsonPrimitive.isBoolean -> json.asBoolean
            json.asJsonPrimitive.isString -> {
                val str = json.asString
                if (str != null) {
                    // numeric strings: positive means true, otherwise parse "true"/"false"
                    try {
                        // For example, "2" gives true, while "0" and "-1" give false. A
                        // non-integer string such as "true" fails here and falls through to
                        // parseBoolean.
                        return Integer.parseInt(str) > 0
                    } catch (ignored: NumberFormatException) {
                    }
                    // parseBoolean ignores case and returns false for any string other than
                    // "true".
                    java.lang.Boolean.parseBoolean(str)
                } else {
                    false
                }
            }
            json.asJsonPrimitive.isNumber -> json.asInt > 0
            else -> null
        }
    }

    override fun serialize(src: Boolean?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // Null and false both serialize to 0.
        return JsonPrimitive(if (src == true) 1 else 0)
    }
}
