/*
 * Renders HTML into a TextView, using the compact-mode parser on API 24 and later and the
 * single-argument call below it.
 */
package com.teldelor.demo.tools.extension

import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.widget.TextView

fun TextView.setHtml(html: String?) {
    // A null string clears the text instead of being parsed.
    val spanned: Spanned = if (html == null) SpannableString("") else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(html)
        }
    }
    text = spanned
}
