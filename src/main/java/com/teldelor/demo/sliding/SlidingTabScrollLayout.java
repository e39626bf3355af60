package com.teldelor.demo.sliding;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontally scrolling row of tabs, drawn by a SlidingTabRelativeStrip. Only its colorizer
 * interface is used in the code.
 */
public class SlidingTabScrollLayout extends HorizontalScrollView {

    /**
     * Gives the colors of the selected-tab indicator and of the dividers, by tab position.
     */
    public interface TabColorizer {

        int getIndicatorColor(int position);

        int getDividerColor(int position);

    }

    public SlidingTabScrollLayout(Context context) {
        this(context, null);
    }

    public SlidingTabScrollLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
