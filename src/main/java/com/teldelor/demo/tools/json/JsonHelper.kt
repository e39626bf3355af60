/*
 * Strategy type for streaming JSON: readObjects walks one object and dispatches each keyed value
 * to a JsonHelper, which consumes that value in execute.
 */
package com.teldelor.demo.tools.json

import android.util.JsonReader
import android.util.JsonToken
import android.util.MalformedJsonException

import com.teldelor.demo.tools.UnauthorizedException

import java.io.IOException

abstract class JsonHelper {
    @Throws(IOException::class, UnauthorizedException::class)
    abstract fun execute(reader: JsonReader)

    companion object {
        // Reads an object and hands each non-null value to the helper registered for its key
        @Throws(IOException::class, UnauthorizedException::class)
        fun readObjects(helperMap: Map<String, JsonHelper>, reader: JsonReader) {
            try {
                reader.beginObject()
                while (reader.hasNext()) {
                    val s: String = reader.nextName()
                    // Peeked before the key is acted on, because the value must still be unread
                    // when it is handed on or skipped.
                    val isNull = reader.peek() == JsonToken.NULL
                    // An "error" key with the value "Invalid token" aborts the whole parse with
                    // UnauthorizedException; any other error string is consumed and ignored.
                    if (s == "error" && !isNull) {
                        val s1 = reader.nextString()
                        if ("Invalid token" == s1) {
                            throw UnauthorizedException(s1)
                        }
                        continue
                    }
                    val jsonHelper = helperMap[s]
                    if (jsonHelper != null && !isNull) {
                        // execute must consume exactly one value, or the next nextName call reads
                        // out of step.
                        jsonHelper.execute(reader)
                    } else {
                        reader.skipValue()
                    }
                }
                reader.endObject()
            } catch (e: MalformedJsonException) {
                e.printStackTrace()
                throw e
            }
        }
    }
}
