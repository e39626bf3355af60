/*
 * Base class for streaming a JSON file through key-to-helper maps that subclasses supply.
 * readJsonObjects opens the file as UTF-8 and wraps it in a counting JsonBufferedReader. It then
 * sets the shared bufferedReader and progressListener and dispatches the top-level object through
 * jsonMapTopLevel. Helpers in that map can call readCreate, readUpdate or readDelete to dispatch a
 * nested section through the matching map. Both lateinit fields may only be used after
 * readJsonObjects has assigned them.
 */
package com.teldelor.demo.tools.json

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log

import com.teldelor.demo.tools.SynchroProgressListener
import com.teldelor.demo.tools.SynchroProgressListener.SynchroState.PrepareData
import com.teldelor.demo.tools.SynchroProgressListener.SynchroState.Unknown
import com.teldelor.demo.tools.UnauthorizedException
import com.teldelor.demo.tools.db.DBHelper
import com.teldelor.demo.tools.json.JsonHelper.Companion.readObjects

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

abstract class JsonHandler(protected val context: Context, exhId: Long) {

    val dbHelper: DBHelper = DBHelper.getHelper(context, exhId)
    protected lateinit var bufferedReader: JsonBufferedReader
    lateinit var progressListener: SynchroProgressListener

    @Throws(IOException::class, UnauthorizedException::class)
    protected fun readCreate(reader: JsonReader) {
        Log.d(TAG, "start user create synchronization")
        // The section is either an object of keyed entries or an array that must be empty;
        // beginArray and endArray throw on any other token.
        when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> readObjects(jsonMapHelperCreated, reader)
            else -> {
                reader.beginArray()
                reader.endArray()
            }
        }
        Log.d(TAG, "end user create synchronization")
    }

    @Throws(IOException::class, UnauthorizedException::class)
    protected fun readUpdate(reader: JsonReader) {
        Log.d(TAG, "start user update synchronization")
        when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> readObjects(jsonMapHelperUpdated, reader)
            else -> {
                reader.beginArray()
                reader.endArray()
            }
        }
        Log.d(TAG, "end user update synchronization")
    }

    @Throws(IOException::class, UnauthorizedException::class)
    protected fun readDelete(reader: JsonReader) {
        Log.d(TAG, "start user delete synchronization")
        when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> readObjects(jsonMapHelperDeleted, reader)
            else -> {
                reader.beginArray()
                reader.endArray()
            }
        }
        Log.d(TAG, "end user delete synchronization")
    }

    @Throws(IOException::class, UnauthorizedException::class)
    fun readJsonObjects(outFile: File, listener: SynchroProgressListener) {
        // Closing fis in finally releases the file even when parsing throws, for example with
        // UnauthorizedException.
        val fis = FileInputStream(outFile)
        try {
            val isr = InputStreamReader(fis, "UTF-8")
            // Assigned before parsing starts, so helpers reading bufferedReader or
            // progressListener find them set.
            bufferedReader = JsonBufferedReader(isr)
            progressListener = listener
            progressListener.synchroChangeState(PrepareData)
            readObjects(jsonMapTopLevel, JsonReader(bufferedReader))
            // Reached only when parsing finished without throwing; otherwise the listener is left
            // in PrepareData.
            progressListener.synchroChangeState(Unknown)
        } finally {
            fis.close()
        }
    }

    /**
     * Each key maps to the helper that is invoked for that key's value; readObjects skips keys
     * absent from the map.
     */
    abstract val jsonMapTopLevel: Map<String, JsonHelper>
    abstract val jsonMapHelperCreated: Map<String, JsonHelper>
    abstract val jsonMapHelperUpdated: Map<String, JsonHelper>
    abstract val jsonMapHelperDeleted: Map<String, JsonHelper>

    companion object {
        const val JSON_CREATED = "created"
        const val JSON_UPDATED = "updated"
        const val JSON_DELETED = "deleted"
        const val JSON_TIME_STAMP = "synchronisation_time_stamp"

        const val TAG = "JsonHandler"
    }
}
