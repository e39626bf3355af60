/*
 * Stacks a text view and a progress bar and paints a rounded bubble behind the text, with an arrow
 * pointing at the bar's current progress. init reads sizes, child ids, colour and stacking order,
 * then picks an ArrowLocation; onFinishInflate finds the two children. onMeasure sums their sizes,
 * and onLayout derives anchorX from the progress and places both children around it. onDraw has
 * the ArrowLocation build the path and paint once and reuses them until invalidate clears them.
 */
package com.teldelor.demo.ui.views

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.support.annotation.DimenRes
import android.support.annotation.IdRes
import android.support.annotation.StyleableRes
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.teldelor.demo.R

class TooltipViewGroup : ViewGroup {
    companion object {
        /**
         * Int.MIN_VALUE marks an absent attribute in getDimension, so a real 0 dimension is still
         * used.
         */
        private const val NOT_PRESENT: Int = -2147483648
        const val TAG = "TooltipViewGroup"
    }

    /**
     * Each styling setter goes through the overridden invalidate, so the cached path and paint are
     * rebuilt with the new value.
     */
    @IdRes
    var textViewId: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    @IdRes
    var progressViewId: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    var cornerRadius: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    var arrowHeight: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    var arrowWidth: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    /**
     * 0 puts the text above the bar, and any other value puts it below; init also uses it to
     * choose arrowLocation.
     */
    private var textLocation: Int = 0
        set(value) {
            field = value
            invalidate()
        }
    private lateinit var arrowLocation: ArrowLocation

    var textView: TextView? = null
    var progressView: ProgressBar? = null
    /**
     * Set by onLayout and null before the first layout, during which TopArrowLocation builds no
     * path.
     */
    var anchorX: Float? = null
    var tooltipPath: Path? = null
    var paint: Paint? = null
    var tooltipColor: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Load attributes
        val a = context.obtainStyledAttributes(
                attrs, R.styleable.TooltipViewGroup, defStyle, 0)
        try {
            // Attributes are read by position in the styleable. Missing ids become -1, missing
            // dimensions fall back to the tooltip_default_* resources, and a missing colour
            // becomes 0.
            textViewId = a.getResourceId(2, -1)
            progressViewId = a.getResourceId(0, -1)
            cornerRadius = a.getDimension(6,
                                          R.dimen.tooltip_default_corner_radius)
            arrowHeight = a.getDimension(3,
                                         R.dimen.tooltip_default_arrow_height)
            arrowWidth = a.getDimension(4,
                                        R.dimen.tooltip_default_arrow_width)
            textLocation = a.getInteger(1,
                                        resources.getInteger(R.integer.tooltip_default_arrow_location))
            tooltipColor = a.getColor(5, 0)
        } finally {
            a.recycle()
        }
        arrowLocation = if (textLocation == 0) BottomArrowLocation() else TopArrowLocation()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        textView = findViewById(textViewId)
        progressView = findViewById(progressViewId)

        // A ViewGroup skips onDraw by default, so without this the bubble is never painted.
        this.setWillNotDraw(false)
    }

    /**
     * Returns the attribute in pixels, or the pixel size of the default dimen resource when the
     * attribute is absent.
     */
    private fun TypedArray.getDimension(
            @StyleableRes
            index: Int,
            @DimenRes
            default: Int
    ): Int {
        val value = this.getDimensionPixelSize(index, NOT_PRESENT)
        return if (value == NOT_PRESENT) {
            this@TooltipViewGroup.resources.getDimensionPixelSize(default)
        } else {
            value
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Nothing is placed until both children have been found in onFinishInflate.
        val textView = this.textView ?: return
        val progressView = this.progressView ?: return
        val pb = progressView.layoutParams as MarginLayoutParams
        val tv = textView.layoutParams as MarginLayoutParams

        /*Start and End translate depend on cornerRadius and arrowWidth*/
        val pbStartTranslate = Math.max(pb.leftMargin,
                                        cornerRadius + arrowWidth / 2 + tv.leftMargin)
        // The anchor stays at least cornerRadius plus half an arrow inside the text margin at
        // either end, unless the bar's own margin is larger. For example, radius 8, arrow 12 and
        // margin 4 give 18.
        val pbEndTranslate = Math.max(pb.rightMargin,
                                      cornerRadius + arrowWidth / 2 + tv.rightMargin)

        val startPaddingInViewGroup = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            this.paddingStart
        else
            this.paddingLeft
        // This is an x coordinate, the end of the content area, unlike the padding sum used in
        // onMeasure.
        val endPaddingInViewGroup = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            this.measuredWidth - this.paddingEnd
        else
            this.measuredWidth - this.paddingRight

        // progressView StartPadding change a position of progressBar
        anchorX = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            // The anchor is content start plus inset plus the bar's start padding, plus
            // progress/max of the remaining track. With padding 0, insets 20, a 200 px bar and
            // progress 50 of 100, that is 20 + 50 * 160 / 100 = 100.
            startPaddingInViewGroup + pbStartTranslate + progressView.paddingStart + progressView.progress * (progressView.measuredWidth - progressView.paddingStart - progressView.paddingEnd - pbStartTranslate - pbEndTranslate) / (1f * progressView.max)
        else
            startPaddingInViewGroup + pbStartTranslate + progressView.paddingLeft + progressView.progress * (progressView.measuredWidth - progressView.paddingLeft - progressView.paddingRight - pbStartTranslate - pbEndTranslate) / (1f * progressView.max)

        Log.d(TAG, "onLayout anchor: $anchorX")

        // This centres the text on the anchor without letting it start left of its own margin; an
        // anchor of 100 with text width 80 gives 60 plus the margin.
        val textViewDirtyLeft = Math.max(tv.leftMargin,
                                         anchorX!!.minus(textView.measuredWidth / 2.0f)
                                                 .toInt() + tv.leftMargin)

        // This limit is applied last, so it wins over the left limit when the text is wider than
        // the space available.
        val textLeft = Math.min(textViewDirtyLeft,
                                endPaddingInViewGroup - textView.measuredWidth - tv.rightMargin)

        val textTop: Int
        val textBottom: Int

        val pbTop: Int
        val pbBottom: Int

        // arrowHeight is reserved as the gap between text and bar, and the arrow is drawn there.
        if (textLocation == 0) {
            // Bottom

            textTop = this.paddingTop + tv.topMargin
            textBottom = textTop + textView.measuredHeight
            pbTop = textBottom + arrowHeight + tv.bottomMargin + pb.topMargin
            pbBottom = pbTop + progressView.measuredHeight


        } else {
            // Top
            pbTop = this.paddingTop + pb.topMargin
            pbBottom = pbTop + progressView.measuredHeight
            textTop = pbBottom + pb.bottomMargin + arrowHeight + tv.topMargin
            textBottom = textTop + textView.measuredHeight
        }

        textView.layout(textLeft,
                        textTop,
                        textLeft + textView.measuredWidth,
                        textBottom)

        progressView.layout(startPaddingInViewGroup + pbStartTranslate,
                            pbTop,
                            endPaddingInViewGroup - pbEndTranslate,
                            pbBottom)


    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        Log.d(TAG, "onMeasure anchor: $anchorX")
        // Children are stacked, so their heights add up, plus arrowHeight for the gap. The width
        // is the widest child plus its margins and padding.
        var height: Int = this.paddingTop + this.paddingBottom + arrowHeight
        val startPaddingInViewGroup = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            this.paddingStart
        else
            this.paddingLeft
        val endPaddingInViewGroup = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            this.paddingEnd
        else
            this.paddingRight
        val horizontalPadding = startPaddingInViewGroup + endPaddingInViewGroup
        var width = horizontalPadding
        var childState = 0
        for (index in 0 until this.childCount) {

            val child: View = this.getChildAt(index)
            if (child.visibility == View.GONE) {
                continue
            }
            val lp = child.layoutParams as MarginLayoutParams
            // measureChild subtracts this view's padding but not the child's margins, which are
            // added to the totals afterwards.
            this.measureChild(child, widthMeasureSpec, heightMeasureSpec)

            val startMargin: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                lp.marginStart
            else
                lp.leftMargin
            val endMargin: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                lp.marginEnd
            else
                lp.rightMargin
            width = Math.max(width, (child.measuredWidth) + horizontalPadding + startMargin + endMargin)
            height += child.measuredHeight + lp.topMargin + lp.bottomMargin
            childState = ViewGroup.combineMeasuredStates(childState, child.measuredState)
        }
        height = Math.max(height, this.suggestedMinimumHeight)
        width = ViewGroup.resolveSizeAndState(Math.max(width,
                                                       this
                                                               .suggestedMinimumWidth), widthMeasureSpec, childState)
        // The height state is shifted into the height bits, as resolveSizeAndState expects for
        // heights.
        height = ViewGroup.resolveSizeAndState(height, heightMeasureSpec, childState shl 16)
        this.setMeasuredDimension(width, height)
    }

    /**
     * Only margin params pass, because onMeasure and onLayout cast each child's params to
     * MarginLayoutParams.
     */
    override fun checkLayoutParams(p: LayoutParams): Boolean = p is MarginLayoutParams

    override fun generateDefaultLayoutParams(): LayoutParams {
        return MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                  ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return MarginLayoutParams(context, attrs)
    }

    /**
     * The given size and margins are dropped, and the child gets WRAP_CONTENT with no margins.
     */
    override fun generateLayoutParams(p: LayoutParams): LayoutParams {
        return generateDefaultLayoutParams()
    }

    override fun onDraw(canvas: Canvas) {
        Log.d(TAG, "onDraw anchor: $anchorX")
        // The path is built only while the cache is empty. If the ArrowLocation returns early,
        // both fields stay null and this frame draws no bubble.
        if (tooltipPath == null && paint == null) {
            arrowLocation.configureDraw(this, canvas)
        }

        if (tooltipPath != null && paint != null) {
            canvas.drawPath(tooltipPath!!, paint!!)
        }

        // Children are drawn after onDraw, so the bubble stays behind the text.
        super.onDraw(canvas)
    }

    /**
     * Clearing the cache here makes every invalidate rebuild the path and paint on the next
     * onDraw.
     */
    override fun invalidate() {
        tooltipPath = null
        paint = null
        super.invalidate()
    }
}
