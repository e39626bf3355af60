/*
 * Scroller whose startScroll durations are scaled by an adjustable factor, so a caller that passes
 * a fixed duration can be slowed down or sped up.
 */
package com.teldelor.demo.ui.widget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class CustomDurationScroller extends Scroller {

    /**
     * The default of 1 leaves durations unchanged.
     */
    private double scrollFactor = 1;

    public CustomDurationScroller(Context context) {
        super(context);
    }

    public CustomDurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public CustomDurationScroller(Context context, Interpolator interpolator, boolean flywheel) {
        super(context, interpolator, flywheel);
    }

    /**
     * Set the factor by which the duration will change
     */
    public void setScrollDurationFactor(double scrollFactor) {
        this.scrollFactor = scrollFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The product is truncated to int, so 250 ms becomes 375 with factor 1.5 and 75 with
        // factor 0.3.
        super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
    }

}
