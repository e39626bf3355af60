// Stand-in for com.chauthai.swipereveallayout.SwipeRevealLayout (SwipeRevealLayout, not available here): a
// row of two children, the secondary view (first child, placed at the right edge) under the main view
// (second child). Opening slides the main view left by the secondary view's width to reveal it; a
// sideways drag of the main view opens or closes it.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out the first child at the right edge under the second child. Calling open or close, or
 * dragging with a ViewDragHelper, slides the second child left by the first child's width. Only
 * this one side and layering exist here: the XML attributes are handed to ViewGroup and never
 * read, whereas the library reads dragEdge, mode and similar attributes to choose the side and
 * layering.
 */
public class SwipeRevealLayout extends ViewGroup {

    /** Told when the layout turns open or closed. */
    interface StateListener {
        void onOpenChanged(SwipeRevealLayout layout, boolean open);
    }

    private final ViewDragHelper dragHelper;
    private final float minFlingVelocity;
    private boolean open;
    /** How far the main view is moved left of its closed place (0 or less). */
    private int mainOffset;
    private StateListener stateListener;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
        // The fling threshold is fixed at 300 dp per second, so the library's flingVelocity
        // attribute, which sets it there, has no effect here.
        minFlingVelocity = 300 * context.getResources().getDisplayMetrics().density;
    }

    void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public void open(boolean animation) {
        setOpen(true);
        slideTo(-secondaryWidth(), animation);
    }

    public void close(boolean animation) {
        setOpen(false);
        slideTo(0, animation);
    }

    private void setOpen(boolean value) {
        if (open != value) {
            open = value;
            if (stateListener != null) stateListener.onOpenChanged(this, value);
        }
    }

    private void slideTo(int offset, boolean animation) {
        View main = mainView();
        if (animation && main != null && getWidth() > 0) {
            if (dragHelper.smoothSlideViewTo(main, getPaddingLeft() + offset, main.getTop())) {
                ViewCompat.postOnAnimation(this, settleStep);
            }
        } else {
            dragHelper.abort();
            mainOffset = offset;
            requestLayout();
        }
    }

    private View secondaryView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private View mainView() {
        return getChildCount() > 1 ? getChildAt(1) : getChildAt(0);
    }

    private int secondaryWidth() {
        View secondary = secondaryView();
        return secondary != null ? secondary.getMeasuredWidth() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the row takes the size of the children with their own size; those matching the parent follow it
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            LayoutParams params = child.getLayoutParams();
            if (params.width != LayoutParams.MATCH_PARENT) maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            if (params.height != LayoutParams.MATCH_PARENT) maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        int width = resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST && maxWidth == 0) width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST && maxHeight == 0) height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            if (params.width == LayoutParams.MATCH_PARENT || params.height == LayoutParams.MATCH_PARENT) {
                int w = params.width == LayoutParams.MATCH_PARENT ? innerWidth : child.getMeasuredWidth();
                int h = params.height == LayoutParams.MATCH_PARENT ? innerHeight : child.getMeasuredHeight();
                child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            mainOffset = open ? -secondaryWidth() : 0;
        }
        int top = getPaddingTop();
        View secondary = secondaryView();
        if (secondary != null) {
            int right = r - l - getPaddingRight();
            secondary.layout(right - secondary.getMeasuredWidth(), top, right, top + secondary.getMeasuredHeight());
        }
        View main = mainView();
        if (main != null) {
            int left = getPaddingLeft() + mainOffset;
            main.layout(left, top, left + main.getMeasuredWidth(), top + main.getMeasuredHeight());
        }
    }

    /** Moves a settling main view one animation frame further, until it rests. */
    private final Runnable settleStep = new Runnable() {
        @Override
        public void run() {
            if (dragHelper.continueSettling(false)) {
                ViewCompat.postOnAnimation(SwipeRevealLayout.this, this);
            }
        }
    };

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        return true;
    }

    private final class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == mainView() && secondaryView() != null;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return secondaryWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int closed = getPaddingLeft();
            return Math.max(closed - secondaryWidth(), Math.min(closed, left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            mainOffset = left - getPaddingLeft();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            boolean toOpen;
            if (xvel < -minFlingVelocity) {
                toOpen = true;
            } else if (xvel > minFlingVelocity) {
                toOpen = false;
            } else {
                toOpen = mainOffset < -secondaryWidth() / 2;
            }
            setOpen(toOpen);
            if (dragHelper.settleCapturedViewAt(getPaddingLeft() + (toOpen ? -secondaryWidth() : 0), releasedChild.getTop())) {
                ViewCompat.postOnAnimation(SwipeRevealLayout.this, settleStep);
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_DRAGGING && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }
}
