package com.teldelor.demo.ui.views

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.widget.Button
import com.teldelor.demo.tools.ColorManager

/**
 * Button in the event's colours: the primary tint behind the primary font colour.
 */
open class EPButton : Button {

    constructor(context: Context) : super(context) {
        prepareColors()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        prepareColors()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        prepareColors()
    }

    /**
     * Applies the current colours; the layout editor keeps the default look.
     */
    protected open fun prepareColors() {
        if (isInEditMode) return
        // mutate keeps the tint off the background drawable shared with other buttons.
        background?.mutate()?.setColorFilter(ColorManager.primaryTintColor, PorterDuff.Mode.SRC_ATOP)
        setTextColor(ColorManager.primaryFontColor)
    }
}
