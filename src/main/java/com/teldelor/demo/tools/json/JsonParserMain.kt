/*
 * Reads JSON objects from an Android streaming JsonReader into ContentValues, renaming each field
 * through a map whose values are either column names or lists to collect numbers into. readObject
 * walks one object and hands array fields to readArrayLong. Both methods skip any value they do
 * not map or cannot read, so the reader moves on to whatever follows.
 */
package com.teldelor.demo.tools.json

import android.content.ContentValues
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import java.io.IOException

open class JsonParserMain {

    companion object {
        private var TAG: String = "JsonParserMain"
        internal var FIELD_ID = "id"
        internal var FIELD_TITLE = "title"
        internal var FIELD_NAME = "name"
        internal var FIELD_URL = "url"

        /**
         * A String in the map means the scalar is stored under that column; an ArrayList means the
         * array's numbers are appended to that caller-owned list. For example, with map
         * {"id"->"_id", "tags"->list} and JSON {"id":7,"tags":[1,"x",2],"x":true}, cv gets _id=7,
         * list gains 1 and 2, and "x" is skipped.
         */
        internal fun readObject(cv: ContentValues, map: HashMap<String, Any>, reader: JsonReader) {
            if (reader.peek() === JsonToken.BEGIN_OBJECT) {
                reader.beginObject()
                while (reader.hasNext()) {
                    val key = map[reader.nextName()]
                    if (key != null) {
                        if (key is String) {
                            when (reader.peek()) {
                                // A fractional or out-of-range number makes nextLong throw, and
                                // skipValue then moves past it so the next nextName stays aligned.
                                JsonToken.NUMBER -> try {
                                    cv.put(key, reader.nextLong())
                                } catch (e: NumberFormatException) {
                                    Log.e(TAG, "readObject: ", e)
                                    reader.skipValue()
                                }
                                JsonToken.STRING -> cv.put(key, reader.nextString())
                                // Booleans are stored as 1 or 0.
                                JsonToken.BOOLEAN -> cv.put(key, if (reader.nextBoolean()) 1 else 0)
                                else -> reader.skipValue()
                            }
                        } else if (key is ArrayList<*>) {
                            val items = key as ArrayList<Long>?
                            items!!.addAll(readArrayLong(reader))
                        } else {
                            reader.skipValue()
                        }
                    } else {
                        // Names missing from the map are dropped together with their value.
                        reader.skipValue()
                    }
                }
                reader.endObject()
            } else {
                // A non-object value, including null, is skipped and cv is left unchanged.
                reader.skipValue()
            }
        }

        /**
         * Returns a new list holding only the numeric elements, so [3,"a",null,4] gives [3,4]; a
         * non-array value gives an empty list.
         */
        @Throws(IOException::class)
        internal fun readArrayLong(reader: JsonReader): ArrayList<Long> {
            val list = ArrayList<Long>()
            if (reader.peek() === JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                while (reader.hasNext()) {
                    if (reader.peek() === JsonToken.NUMBER) {
                        try {
                            list.add(reader.nextLong())
                        } catch (e: IOException) {
                            Log.e(TAG, "readArrayLong: ", e)
                        } catch (e: NumberFormatException) {
                            Log.e(TAG, "readArrayLong: ", e)
                            reader.skipValue()
                        }

                    } else {
                        reader.skipValue()
                    }
                }
                reader.endArray()
            } else {
                reader.skipValue()
            }
            return list
        }
    }

}
