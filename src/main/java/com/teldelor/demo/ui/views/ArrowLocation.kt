package com.teldelor.demo.ui.views

import android.graphics.Canvas

/**
 * Contract for setting up how a TooltipViewGroup draws, given the view and its canvas.
 */
interface ArrowLocation {
    fun configureDraw(view: TooltipViewGroup, canvas: Canvas)
}
