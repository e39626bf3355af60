/*
 * Underlines the whole string; exclusive span flags leave text inserted at either edge unstyled.
 */
package com.teldelor.demo.tools.extension

import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan

fun String.underline(): SpannableString {
    return SpannableString(this).apply {
        setSpan(UnderlineSpan(), 0, this@underline.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
