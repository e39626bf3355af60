/*
 * Builds the outline of a tooltip whose arrow points down. It is a rounded rectangle over the text
 * view's bounds, joined to a triangle whose tip sits below it at anchorX. The path and an
 * anti-aliased paint in tooltipColor are stored on the view. Nothing is set unless anchorX,
 * textView and progressView are all non-null, and the canvas is not used.
 */
package com.teldelor.demo.ui.views

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.Log

class BottomArrowLocation : ArrowLocation {
    override fun configureDraw(view: TooltipViewGroup, canvas: Canvas) {
        Log.d("TooltipViewGroup", "configureDraw anchor: ${view.anchorX}")
        view.anchorX?.toFloat()?.let { anchorX ->
            view.textView?.let { textView ->
                view.progressView?.let { _ ->
                    val path = Path()
                    val rectF = RectF(textView.left.toFloat(), textView.top.toFloat(), textView.right.toFloat(), textView.bottom.toFloat())
                    path.addRoundRect(rectF, view.cornerRadius.toFloat(), view.cornerRadius.toFloat(), Path.Direction.CW)
                    // Tip first, then the base corners on the rectangle's bottom edge. For
                    // example, an arrowWidth of 20 spans anchorX-10 to anchorX+10.
                    path.moveTo(anchorX, rectF.bottom + view.arrowHeight)
                    val dwidth = view.arrowWidth / 2
                    path.lineTo(anchorX - dwidth, rectF.bottom)
                    path.lineTo(anchorX + dwidth, rectF.bottom)
                    path.close()
                    view.tooltipPath = path

                    val rectPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                    rectPaint.color = view.tooltipColor
                    view.paint = rectPaint
                }
            }
        }
    }
}
