/*
 * Draws a ring in the app's primary tint, sized from the view's height. The view redraws whenever
 * a "colors_updated" notification arrives while it is attached to a window. Registration happens
 * on attach and is removed on detach, so only on-screen instances listen.
 */
package com.teldelor.demo.ui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.teldelor.demo.R;
import com.teldelor.demo.tools.ColorManager;
import com.teldelor.demo.tools.NotificationCenter;

public class ImageCircleView extends View{
    private Paint mPaint = new Paint();
    private BroadcastReceiver mColorUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only invalidates; the new color is picked up because onDraw reads the primary tint
            // again on every pass.
            invalidate();
        }
    };

    public ImageCircleView(Context context) {
        super(context);
    }

    public ImageCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int primaryTintColor;
        if (isInEditMode()) {
            // The editor cannot reach ColorManager, so the preview falls back to the static
            // resource color.
            primaryTintColor = getResources().getColor(R.color.primary_tint_color);
        } else {
            primaryTintColor = ColorManager.getPrimaryTintColor();
        }

        mPaint.setColor(primaryTintColor);

        mPaint.setAntiAlias(true);
        // Integer division, so any height under 16 gives a zero width, which Paint treats as a
        // one-pixel hairline.
        int strokeWidth = getHeight() / 16;
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);

        // Insetting the radius by half the stroke keeps the outer edge inside the view. At height
        // 160 the stroke is 10 and the radius 75, so the ring reaches exactly 80 from the center.
        // The circle is sized from height alone, so a view narrower than it is tall clips the
        // sides.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getHeight() / 2 - strokeWidth / 2, mPaint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        NotificationCenter.registerReceiver(mColorUpdatedReceiver, "colors_updated");

    }

    @Override
    protected void onDetachedFromWindow() {
        NotificationCenter.unregisterReceiver(mColorUpdatedReceiver);
        super.onDetachedFromWindow();
    }
}
