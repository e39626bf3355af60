package com.teldelor.demo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * ListView that, when expanded, is as tall as all its rows together, so it does not scroll by
 * itself and can sit inside a scrolling parent.
 */
public class NonScrollListView extends ListView {

    private boolean expanded = false;

    private boolean heightSaved = false;

    private int savedHeight;

    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (!expanded && heightSaved && params != null) {
            params.height = savedHeight;
            heightSaved = false;
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // The largest AT_MOST height lets every row be measured, giving the full height.
            int fullHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, fullHeightSpec);
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                if (!heightSaved) {
                    savedHeight = params.height;
                    heightSaved = true;
                }
                params.height = getMeasuredHeight();
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
