package com.teldelor.demo.tools

import android.webkit.MimeTypeMap
import com.teldelor.demo.R

/**
 * Icons for content formats. Each drawable named "ic_mime_<format>" is the icon of that format,
 * where '/', '.' and '-' of the format are written as '_' (so "video/mp4" has "ic_mime_video_mp4").
 */
object MimeResourcesHandler {

    private const val PREFIX = "ic_mime_"

    /**
     * Drawable name ("ic_mime_<format>") to drawable id, for every such drawable of the app.
     */
    @JvmField
    val mime: Map<String, Int> = R.drawable::class.java.fields
            .filter { it.name.startsWith(PREFIX) }
            .associate { it.name to it.getInt(null) }

    private fun iconName(format: String) = PREFIX + "[/.-]".toRegex().replace(format, "_")

    /**
     * The icon of the document a URL names, by the MIME type of its file extension, else by the
     * extension itself; the unknown-format icon when neither has one.
     */
    @JvmStatic
    fun mimeIconForUrl(url: String): Int {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url).lowercase()
        if (extension.isEmpty()) return R.drawable.ic_mime_unknown
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        return listOfNotNull(type, extension).firstNotNullOfOrNull { mime[iconName(it)] }
                ?: R.drawable.ic_mime_unknown
    }
}
