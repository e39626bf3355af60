/*
 * Draws tab decorations behind a row of child title views: a colored underline under the selected
 * tab, a thin border along the whole bottom edge, and vertical separators between neighbouring
 * children. Colors come from a TabColorizer, which is either one set from outside or the built-in
 * SimpleTabColorizer whose color arrays the setters replace. onViewPagerPageChanged stores the
 * selected index and the fraction scrolled toward the next tab, highlights the selected child's
 * background and invalidates. onDraw then slides and blends the underline between the two tabs.
 * Sizes given in dips are turned into pixels once, in the constructor, using the display density.
 */
package com.teldelor.demo.sliding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.teldelor.demo.tools.ColorManager;
import com.teldelor.demo.ui.views.ColorizedRelativeLayout;

class SlidingTabRelativeStrip extends ColorizedRelativeLayout {
    private static final byte DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;
    private static final int DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS = 1;
    private static final byte DEFAULT_DIVIDER_COLOR_ALPHA = 0x20;

    /**
     * Fraction of the strip's height used by each vertical separator; onDraw clamps it to the 0..1
     * range before multiplying by the height.
     */
    private static final float DEFAULT_DIVIDER_HEIGHT = 0.5f;
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 4;

    private static final int DEFAULT_DIVIDER_THICKNESS_DIPS = 1;

    private final Paint mBottomBorderPaint;
    private final Paint mSelectedIndicatorPaint;
    private final Paint mDividerPaint;
    private final float mDividerHeight;

    /**
     * When non-null this replaces mDefaultTabColorizer in onDraw; calling either color setter
     * below clears it again.
     */
    private SlidingTabScrollLayout.TabColorizer mCustomTabColorizer;
    private final SimpleTabColorizer mDefaultTabColorizer;

    private final int mDefaultBottomBorderColor;

    private final int mBottomBorderThickness;
    private final int mSelectedIndicatorThickness;

    /**
     * Index of the child the underline sits under. mSelectionOffset is the 0..1 fraction scrolled
     * toward the next child, and 0 leaves the underline fully under this child.
     */
    private int mSelectedPosition;
    private float mSelectionOffset;

    private static final String TAG = "SlidingTabStrip";

    SlidingTabRelativeStrip(Context context) {
        this(context, null);
    }

    SlidingTabRelativeStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; clearing the flag lets the underline, border and
        // separators be painted.
        setWillNotDraw(false);

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);

        // Packed ARGB foreground color of the current theme; its RGB is reused with new alphas for
        // the border and the separators.
        int themeForegroundColor = outValue.data;

        // Pixels per dip; the int casts below truncate, so 4 dips at density 1.5 become 6 px and 1
        // dip at density 0.75 becomes 0 px.
        final float density = getResources().getDisplayMetrics().density;

        // Use the colorForeground of the Context's Theme, with an opacity of ~15% (alpha = 38)
        mDefaultBottomBorderColor = setColorAlpha(themeForegroundColor,
                DEFAULT_BOTTOM_BORDER_COLOR_ALPHA);

        mDefaultTabColorizer = new SimpleTabColorizer();
        // In the layout editor a fixed color is used instead of the ColorManager lookup.
        mDefaultTabColorizer.setIndicatorColors(isInEditMode()? 0xFF6E2568 : ColorManager.getPrimaryTintColor());
        mDefaultTabColorizer.setDividerColors(setColorAlpha(themeForegroundColor,
                DEFAULT_DIVIDER_COLOR_ALPHA));

        // thickness, in pixels
        mBottomBorderThickness = (int) (DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS * density);
        mBottomBorderPaint = new Paint();
        mBottomBorderPaint.setColor(mDefaultBottomBorderColor);

        // thickness, in pixels
        mSelectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        mSelectedIndicatorPaint = new Paint();

        mDividerHeight = DEFAULT_DIVIDER_HEIGHT;
        mDividerPaint = new Paint();
        // Separator lines are stroked with the bottom border's pixel thickness.
        mDividerPaint.setStrokeWidth(mBottomBorderThickness) ;
    }

    /**
     * Takes over all coloring until setSelectedIndicatorColors or setDividerColors is called;
     * invalidate redraws with it.
     */
    void setCustomTabColorizer(SlidingTabScrollLayout.TabColorizer customTabColorizer) {
        mCustomTabColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        mCustomTabColorizer = null;
        mDefaultTabColorizer.setIndicatorColors(colors);
        invalidate();
    }

    void setDividerColors(int... colors) {
        // Make sure that the custom colorizer is removed
        mCustomTabColorizer = null;
        mDefaultTabColorizer.setDividerColors(colors);
        invalidate();
    }

    /**
     * Both the previous and the new position must index existing children, because getChildAt's
     * result is used without a check. The old child is cleared before the index moves, so only the
     * selected child carries the translucent white background.
     */
    void onViewPagerPageChanged(int position, float positionOffset) {
        getChildAt(mSelectedPosition).setBackgroundColor(Color.TRANSPARENT);
        mSelectedPosition = position;
        getChildAt(mSelectedPosition).setBackgroundColor(setColorAlpha( Color.WHITE,  DEFAULT_DIVIDER_COLOR_ALPHA));
        mSelectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        final int height = getHeight();
        final int childCount = getChildCount();

        final SlidingTabScrollLayout.TabColorizer tabColorizer = (mCustomTabColorizer == null) ? mDefaultTabColorizer : mCustomTabColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            View selectedTitle = getChildAt(mSelectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(mSelectedPosition);

            // The underline only moves toward a next tab that exists, so on the last tab it stays
            // put whatever the offset.
            if (mSelectionOffset > 0f && mSelectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(mSelectedPosition + 1);
                if (color != nextColor) {
                    // With offset 0.25, a next red of 200 and a current red of 0, blendColors
                    // gives red 50, so the color shifts toward the next tab's color as the offset
                    // grows.
                    color = blendColors(nextColor, color, mSelectionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(mSelectedPosition + 1);
                // Both edges are interpolated linearly: a current left of 0, a next left of 100
                // and an offset of 0.25 give left 25.
                left = (int) (mSelectionOffset * nextTitle.getLeft() +
                        (1.0f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * nextTitle.getRight() +
                        (1.0f - mSelectionOffset) * right);
            }

            mSelectedIndicatorPaint.setColor(color);

            canvas.drawRect(left, height - mSelectedIndicatorThickness, right,
                    height, mSelectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - mBottomBorderThickness, getWidth(), height, mBottomBorderPaint);

        // With a 48 px strip and a height fraction of 0.5 this gives 24 px, and separatorTop
        // becomes 12, which centers the line vertically.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, mDividerHeight), 1f) * height);
        final int separatorTop = (height - dividerHeightPx) / 2;

        // Vertical separators between the titles
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            mDividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, mDividerPaint);
        }
    }

    /**
     * Keeps the RGB of color and replaces only its alpha.
     */
    private static int setColorAlpha(int color, byte alpha) {
        return Color.argb((byte) alpha,
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Per-channel weighted mean in which ratio weights color1. The result is fully opaque because
     * Color.rgb sets alpha to 255, and the int casts truncate the fractions.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Picks colors by position modulo array length, so with three colors tab 4 gets index 1. The
     * setters store the passed array as it is, without copying it. An array must be set before any
     * lookup, and an empty one makes the modulo throw ArithmeticException.
     */
    private static class SimpleTabColorizer implements SlidingTabScrollLayout.TabColorizer {
        private int[] mIndicatorColors;
        private int[] mDividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            return mIndicatorColors[position % mIndicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return mDividerColors[position % mDividerColors.length];
        }

        void setIndicatorColors(int... colors) {
            mIndicatorColors = colors;
        }

        void setDividerColors(int... colors) {
            mDividerColors = colors;
        }
    }
}
