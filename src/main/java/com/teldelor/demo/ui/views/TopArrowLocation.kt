package com.teldelor.demo.ui.views

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.Log

class TopArrowLocation : ArrowLocation {
    /**
     * Leaves the path unset until layout has set anchorX and both child views exist, so onDraw
     * retries on a later pass.
     */
    override fun configureDraw(view: TooltipViewGroup, canvas: Canvas) {
        Log.d("TooltipViewGroup", "configureDraw anchor: ${view.anchorX}")
        val anchor = view.anchorX ?: return
        val tv = view.textView ?: return
        view.progressView ?: return

        val drawableTooltip = Path()
        val rect = RectF(tv.left.toFloat(),
                         tv.top.toFloat(),
                         tv.right.toFloat(),
                         tv.bottom.toFloat())
        // The bubble keeps the text view's bounds; the arrow goes into the gap above them.
        drawableTooltip.addRoundRect(rect,
                                     view.cornerRadius.toFloat(),
                                     view.cornerRadius.toFloat(),
                                     Path.Direction.CW)

        // The triangle is a separate closed contour. Its base is arrowWidth wide on the bubble's
        // top edge, centred on anchor, and its third point is arrowHeight above that edge. Odd
        // widths truncate, so 13 gives 6 on each side.
        drawableTooltip.moveTo(anchor, rect.top - view.arrowHeight)
        drawableTooltip.lineTo(anchor - view.arrowWidth / 2,
                               rect.top)
        drawableTooltip.lineTo(anchor + view.arrowWidth / 2, rect.top)
        drawableTooltip.close()

        view.tooltipPath = drawableTooltip

        // Paint used to fill the tooltip path.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = view.tooltipColor
        view.paint = paint
    }
}
