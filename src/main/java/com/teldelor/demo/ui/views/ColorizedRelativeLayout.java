/*
 * Keeps a layout's colours current: while attached to a window it holds one NotificationCenter
 * registration for "colors_updated" and drops it on detach. Each notification calls setStyle, then
 * redraws.
 */
package com.teldelor.demo.ui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.teldelor.demo.tools.NotificationCenter;

/**
 * RelativeLayout twin of ColorizedLinearLayout: restyles itself when a "colors_updated"
 * notification arrives; subclasses put their coloring in setStyle.
 */
public class ColorizedRelativeLayout extends RelativeLayout {
    private static final String TAG = "ColorizedRelativeLayout";

    /**
     * True while mColorUpdatedReceiver is registered, so a repeated attach does not register twice
     * and a detach only unregisters what was registered.
     */
    private boolean registeredReceiver = false;

    public ColorizedRelativeLayout(Context context) {
        super(context);
    }

    public ColorizedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorizedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG, "onAttachedToWindow: " + this);

        // One registration per attach; any registration left over is dropped first.
        if (!registeredReceiver) {
            try {
                NotificationCenter.unregisterReceiver(mColorUpdatedReceiver);
            }
            catch (IllegalArgumentException ignored) { }
            NotificationCenter.registerReceiver(mColorUpdatedReceiver, "colors_updated");
            registeredReceiver = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow: " + this);

        if (registeredReceiver) {
            try {
                NotificationCenter.unregisterReceiver(mColorUpdatedReceiver);
            }
            catch (IllegalArgumentException e) {
                // A receiver that was not registered is only logged; the flag below is cleared
                // either way.
                Log.e(TAG, "", e);
            }
            registeredReceiver = false;
        }
        super.onDetachedFromWindow();
    }

    private BroadcastReceiver mColorUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // setStyle changes the colours and invalidate redraws the layout with them.
            setStyle();
            invalidate();
        }
    };

    /**
     * Does nothing here. In this class it runs only when a notification arrives, not at
     * construction or attach.
     */
    protected void setStyle() {}
}
