/*
 * Base layout that restyles itself when colors change. While attached to a window it listens for
 * the "colors_updated" notification, and each one runs the setStyle hook and then redraws.
 * Subclasses override the empty setStyle to apply their own colors.
 */
package com.teldelor.demo.ui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.teldelor.demo.tools.NotificationCenter;

public class ColorizedLinearLayout  extends LinearLayout {
    private static final String TAG = "ColorizedLinearLayout";

    /**
     * True between a registration in onAttachedToWindow and the matching unregistration in
     * onDetachedFromWindow, so repeated attach or detach calls do not register or unregister
     * twice.
     */
    private boolean registeredReceiver = false;

    public ColorizedLinearLayout(Context context) {
        super(context);
    }

    public ColorizedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorizedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG, "onAttachedToWindow: " + this);

        if (!registeredReceiver) {
            try {
                // Drops any earlier registration first. The IllegalArgumentException raised when
                // the receiver is not registered is ignored, so the registration below still goes
                // ahead.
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
                Log.e(TAG, "", e);
            }
            registeredReceiver = false;
        }
        super.onDetachedFromWindow();
    }

    private BroadcastReceiver mColorUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setStyle();
            invalidate();
        }
    };

    protected void setStyle() {}
}
