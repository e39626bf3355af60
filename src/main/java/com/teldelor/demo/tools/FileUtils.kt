package com.teldelor.demo.tools

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/**
 * Turns a Uri into a File that can be read or uploaded.
 */
object FileUtils {

    /**
     * A file:// Uri gives its own file. The content of any other Uri is copied into a file in the
     * cache folder, named as the provider names it.
     */
    @JvmStatic
    fun getFile(context: Context, uri: Uri): File {
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) {
            return File(uri.path)
        }
        val file = File(context.cacheDir, displayName(context, uri))
        context.contentResolver.openInputStream(uri)!!.use { input ->
            file.outputStream().use { output -> input.copyTo(output) }
        }
        return file
    }

    private fun displayName(context: Context, uri: Uri): String {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return File(cursor.getString(0)).name
            }
        }
        return uri.lastPathSegment?.let { File(it).name } ?: "upload"
    }
}
