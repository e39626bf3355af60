package com.teldelor.demo.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

/**
 * ViewPager that moves to the next page by itself every interval milliseconds while auto scroll
 * is on, and back to the first page after the last. A touch pauses it until the finger is lifted.
 * Page changes are animated through a CustomDurationScroller whose duration factor differs for
 * automatic moves and for the user's swipes.
 */
public class AutoScrollViewPager extends ViewPager {
    private static final String TAG = "AutoScrollViewPager";
    private static final long DEFAULT_INTERVAL = 1500;

    private long interval = DEFAULT_INTERVAL;
    private double autoScrollFactor = 1.0;
    private double swipeScrollFactor = 1.0;
    private boolean isAutoScroll = false;
    private boolean isTouching = false;
    private CustomDurationScroller scroller;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            scheduleNext();
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
        setScroller();
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScroller();
    }

    /**
     * Puts a CustomDurationScroller in place of the pager's own scroller.
     */
    private void setScroller() {
        try {
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scroller = new CustomDurationScroller(getContext(), (Interpolator) interpolatorField.get(null));
            scrollerField.set(this, scroller);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e(TAG, "setScroller", e);
        }
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * Factor applied to the duration of the automatic page moves.
     */
    public void setAutoScrollDurationFactor(double factor) {
        autoScrollFactor = factor;
    }

    /**
     * Factor applied to the duration of the moves the user's swipes start.
     */
    public void setSwipeScrollDurationFactor(double factor) {
        swipeScrollFactor = factor;
        if (scroller != null) {
            scroller.setScrollDurationFactor(factor);
        }
    }

    public void startAutoScroll() {
        isAutoScroll = true;
        scheduleNext();
    }

    public void stopAutoScroll() {
        isAutoScroll = false;
        handler.removeCallbacks(scrollTask);
    }

    private void scheduleNext() {
        handler.removeCallbacks(scrollTask);
        if (isAutoScroll && !isTouching) {
            handler.postDelayed(scrollTask, interval);
        }
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count <= 1) {
            return;
        }
        int next = getCurrentItem() + 1;
        if (scroller != null) {
            scroller.setScrollDurationFactor(autoScrollFactor);
        }
        setCurrentItem(next < count ? next : 0, true);
        if (scroller != null) {
            scroller.setScrollDurationFactor(swipeScrollFactor);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                handler.removeCallbacks(scrollTask);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTouching = false;
                scheduleNext();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleNext();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The flag stays, so scrolling goes on when the pager is attached again.
        handler.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }
}
