/*
 * Keeps the floor plan's web content on local storage and hands it to a WebView. A single helper
 * instance, made by create and fetched with getInstance, works out lazily the storage folder
 * (baseUrl) and the text of its index.html. prepareFloorPlanInfo copies the bundled floorPlan
 * assets into that folder on a background thread. requestMashFloorData serves floor data from
 * shared preferences at once, then refreshes it from the network and caches the result.
 * convertedImageUrl and loadFilesFromAssetFolder map web urls onto files already on disk or in
 * assets.
 */
package com.teldelor.demo.floorplan

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse

import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.TeldelorApplication
import com.teldelor.demo.tools.request.ApiError
import com.teldelor.demo.tools.request.ApiRequest
import com.teldelor.demo.tools.request.ResponseListener

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.RejectedExecutionException

class FloorPlanInfoHelper(private val context: Context) {
    /**
     * Worked out on first read and kept after that: the external files dir is used when storage is
     * mounted, else the internal one. The trailing empty element leaves a closing slash, e.g.
     * /x/files becomes /x/files/floorPlan/. A null dir leaves the field empty, so the next read
     * tries again.
     */
    var baseUrl: String? = null
        get() {
            if (field.isNullOrEmpty()) {
                field = when (Environment.getExternalStorageState()) {
                    Environment.MEDIA_MOUNTED ->
                        context.getExternalFilesDir(null)?.let {
                            TextUtils.join("/",
                                    arrayOf(it.path,  //(/path-to/sd/Android/data/com.teldelor.../files"
                                            FLOOR_PLAN_PATH,  //   /floorPlan
                                            ""))             //  /
                        } ?: ""
                    else ->
                        context.filesDir?.let {
                            TextUtils.join("/", arrayOf(it.path, //(/data/data/com.teldelor.../files/"
                                    FLOOR_PLAN_PATH,    //  /floorPlan
                                    ""))
                        } ?: ""
                }
            }
            return field
        }
        private set

    /**
     * Read from index.html under baseUrl; getHtml gives an empty string when the file is missing
     * or unreadable, so later reads retry until the asset copy exists.
     */
    var html: String? = null
        get() {
            if (field.isNullOrEmpty()) {
                val path = baseUrl + "/index.html"
                field = getHtml(path)
            }
            return field
        }
        private set

    /**
     * Reads the whole file as UTF-8, prints any error and closes the stream in finally, returning
     * an empty string instead of throwing.
     */
    private fun getHtml(url: String): String {
        var html = ""
        var inputStream: FileInputStream? = null
        try {
            val file = File(url)
            inputStream = FileInputStream(file)
            html = inputStream.readBytes().toString(Charsets.UTF_8)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return html
    }

    interface OnUpdateFloorDataListener {
        fun updatedFloorData(floorData: String?)
    }

    /**
     * The listener may fire twice: first synchronously with the cached value, if there is one,
     * then on the main thread with fresh data. The default listener does nothing, so a caller can
     * use this just to refresh the cache.
     */
    fun requestMashFloorData(listener: OnUpdateFloorDataListener = object : OnUpdateFloorDataListener {
        override fun updatedFloorData(floorData: String?) {
        }
    }) {
        val prefFloorData = AppDelegate.getInstance().sharedPreferences.getString(TAG_FLOOR_DATA, null)
        if (!TextUtils.isEmpty(prefFloorData)) listener.updatedFloorData(prefFloorData)

        val handler = Handler(Looper.getMainLooper())
        // The request runs on a plain thread; the main-looper handler brings the result back so
        // the preference write and the listener call run on the UI thread. Errors and null
        // responses are dropped and the cached value stays.
        Thread(Runnable {
            val apiRequest = ApiRequest()
            apiRequest.doGetRequestSimple(AppDelegate.getInstance().config!!.floorDataUrl!!, object : ResponseListener<String> {
                override fun onResponse(response: String?, error: ApiError?) {
                    if (error == null && response != null)
                        handler.post {
                            AppDelegate.getInstance().sharedPreferences.put(TAG_FLOOR_DATA, response)
                            listener.updatedFloorData(response)
                        }
                }
            })
        }).start()
    }

    fun convertedImageUrl(url: String): String {
        if (url.isEmpty()) return url
        val uri = Uri.parse(url)
        if (uri.scheme.isNullOrEmpty() || uri.path.isNullOrEmpty()) return url
        try {
            val outFile = File(baseUrl, uri.path)
            Log.d(TAG, "out file: $outFile")
            if (outFile.exists() && outFile.length() > 0)
                return uri.path!!.removePrefix("/")
        } catch (e: IOException) {
            Log.e(TAG, "", e)
        } catch (e: NullPointerException) {
            Log.e(TAG, "", e)
        }
        return url
    }

    companion object {
        private const val TAG = "FloorPlanInfoHelper"
        private const val TAG_FLOOR_DATA = "floor data"
        private const val FLOOR_PLAN_PATH = "floorPlan"
        /**
         * A stored version below this number makes every bundled asset be copied again, skipping
         * the exists check.
         */
        private const val FLOOR_PLAN_VERSION = 14
        private const val FLOOR_PLAN_VERSION_TAG = "floor plan version"

        /**
         * baseUrl is read on the calling thread; the worker thread then writes each asset file
         * that is missing locally, or every file when the stored version is older than
         * FLOOR_PLAN_VERSION.
         */
        fun prepareFloorPlanInfo(context: Context) {
            val baseUrl = TeldelorApplication.getFloorPlanInfoHelper().baseUrl
            Log.d(TAG, "prepareFloorPlanInfo")
            Thread(Runnable {
                val pref = AppDelegate.getInstance().sharedPreferences
                val version = pref.getInt(FLOOR_PLAN_VERSION_TAG, 0)
                val assetManager = context.assets
                var files: Array<String>? = null
                try {
                    files = assetManager.list(FLOOR_PLAN_PATH)
                } catch (e: IOException) {
                    Log.e(TAG, "Failed to get asset file list.", e)
                }
                if (files != null) {
                    files.forEach { fileName ->
                        val inFileName = "$FLOOR_PLAN_PATH/$fileName"
                        val outFile = File(baseUrl, fileName)
                        if (!outFile.exists() || version < FLOOR_PLAN_VERSION) {
                            Log.d(TAG, "out file: $outFile")
                            var inStream: InputStream? = null
                            var outStream: OutputStream? = null
                            try {
                                val floorPlanFolder = File(baseUrl, FLOOR_PLAN_PATH)
                                if (!floorPlanFolder.exists()) {
                                    floorPlanFolder.mkdirs()
                                }

                                inStream = assetManager.open(inFileName)
                                outStream = FileOutputStream(outFile)
                                inStream?.copyTo(outStream)
                                Log.d(TAG, "file's copied: $inFileName")
                            } catch (e: IOException) {
                                Log.e(TAG, "Failed to copy asset file: $fileName", e)
                            } finally {
                                try {
                                    inStream?.close()
                                } catch (ignore: IOException) {
                                }
                                try {
                                    outStream?.close()
                                } catch (ignore: IOException) {
                                }
                            }
                        }
                    }
                    // Saved once the asset list was read, whether or not each copy succeeded, so
                    // later runs copy only missing files.
                    pref.put(FLOOR_PLAN_VERSION_TAG, FLOOR_PLAN_VERSION)
                }
            }).start()
        }

        /**
         * Serves the listed asset whose name is the last segment of the url path; null lets the
         * WebView load the url itself.
         */
        fun loadFilesFromAssetFolder(folder: String, url: String): WebResourceResponse? {
            // Matching uses only the url's path, so a query string does not matter; the slash
            // before the name keeps plan.svg from matching /b/floorplan.svg.
            val urlPath = Uri.parse(url).path ?: url
            for (fileName in listAssetFiles(folder)) {
                if (urlPath == fileName || urlPath.endsWith("/$fileName"))
                    try {
                        Log.i(TAG, "File: $fileName")

                        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
                        // When the extension is unknown, mime is null and is passed on as it is.
                        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

                        val stream = TeldelorApplication.epApp.assets?.open("$folder/$fileName")

                        if (stream != null)
                            return WebResourceResponse(mime, "UTF-8", stream)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

            }
            return null
        }

        /**
         * Gives the asset names under path, or an empty list when listing fails.
         */
        fun listAssetFiles(path: String): ArrayList<String> {
            val list = ArrayList<String>()
            var files: Array<String>? = arrayOf()
            try {
                files = TeldelorApplication.epApp.assets?.list(path) ?: arrayOf()
                for (file in files) {
                    list.add(file)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return list
        }

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: FloorPlanInfoHelper? = null

        /**
         * Double-checked locking on the volatile field: only the first context passed is kept, and
         * later calls return the same instance.
         */
        fun create(context: Context): FloorPlanInfoHelper {
            if (instance == null)
                synchronized(this) {
                    if (instance == null)
                        instance = FloorPlanInfoHelper(context)
                }
            return instance!!
        }

        /**
         * Throws RejectedExecutionException until create has been called.
         */
        fun getInstance(): FloorPlanInfoHelper {
            if (instance == null)
                throw RejectedExecutionException(FloorPlanInfoHelper::class.java.name + " not init.")
            return instance!!
        }
    }
}
