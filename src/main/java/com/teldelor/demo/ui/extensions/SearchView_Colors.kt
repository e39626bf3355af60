/*
 * Recolors an appcompat SearchView: four icons get a SRC_IN color filter, the query text gets the
 * color and its hint a faded copy, and the text cursor is recolored by reflection into TextView
 * internals. Each part sits in its own try block, so a missing view or a failed reflection step
 * skips only that part.
 */
package com.teldelor.demo.ui.extensions

import android.graphics.PorterDuff
import android.support.annotation.ColorInt
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.ColorUtils
import android.support.v7.widget.SearchView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.teldelor.demo.R

fun SearchView.setTintColor(@ColorInt color: Int) {
    try {
        // mutate() gives this view its own drawable state, so the filter does not spread to other
        // users of the same drawable.
        findViewById<ImageView>(R.id.search_button)?.drawable?.mutate()
                ?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    } catch (e: Exception) {
    }
    try {
        findViewById<ImageView>(R.id.search_go_btn)?.drawable?.mutate()
                ?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    } catch (e: Exception) {
    }
    try {
        findViewById<ImageView>(R.id.search_close_btn)?.drawable?.mutate()
                ?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    } catch (e: Exception) {
    }
    try {
        findViewById<ImageView>(R.id.search_mag_icon)?.drawable?.mutate()
                ?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    } catch (e: Exception) {
    }
    try {
        val item = findViewById<EditText>(R.id.search_src_text)
        item?.apply {
            setTextColor(color)
            // Alpha 64 of 255 leaves the hint at about a quarter of the text's opacity.
            setHintTextColor(ColorUtils.setAlphaComponent(color, 64))

            // Cursor drawable is only reachable through TextView's private fields
            var drawableRes = 0
            val setDrawableRes = {
                val textViewClass = TextView::class.java
                val editorField = textViewClass.getDeclaredField("mCursorDrawableRes")
                if (!editorField.isAccessible) editorField.isAccessible = true
                drawableRes = editorField.getInt(this)
            }
            // Must run before the drawable lookup below, since drawableRes stays 0 until the field
            // is read.
            setDrawableRes()

            val editorObj = TextView::class.java.getDeclaredField("mEditor").run {
                if (!isAccessible) isAccessible = true
                this.get(this@apply)
            }

            // One tinted drawable fills both slots of the array. Any reflection or lookup failure
            // here goes to the catch below, and the text colors already set are kept.
            val cursorDrawable = ContextCompat.getDrawable(context, drawableRes)!!.apply { setColorFilter(color, PorterDuff.Mode.SRC_IN) }
            var cursorDrawables = arrayOf(cursorDrawable, cursorDrawable)
            // Replaces the editor's cursor drawable array with the tinted one.
            editorObj.javaClass.getDeclaredField("mCursorDrawable").run {
                if (!isAccessible) isAccessible = true
                set(editorObj, cursorDrawables)
            }
        }
    } catch (e: Exception) {
    }
}
