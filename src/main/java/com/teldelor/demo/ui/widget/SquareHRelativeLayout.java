/*
 * RelativeLayout that measures itself as a square by reusing its width constraint for its height.
 */
package com.teldelor.demo.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareHRelativeLayout extends RelativeLayout {

    public SquareHRelativeLayout(Context context) {
        super(context);
    }

    public SquareHRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareHRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SquareHRelativeLayout(Context c, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(c, attrs, defStyleAttr, defStyleRes);
    }

    // width and height are equal (for square view)
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed as both arguments, so when the parent gives EXACTLY 300 px of
        // width, the height is also measured as EXACTLY 300 px, and the parent's height spec is
        // ignored.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
