package com.teldelor.demo.ui.block;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.teldelor.demo.R;

import java.util.TimeZone;

/**
 * The grid of a schedule page. Its two fixed children come from the layout: the hour ruler
 * (blocks_ruler), which sets the page's height and the y of every time, and the current-time
 * marker (blocks_now). Every other child is a block placed by its LayoutParams: across its
 * columns after the ruler's header, and from its start to its end time.
 */
public class BlocksLayout extends ViewGroup {

    private int mColumns = 1;

    private TimeRulerView mRulerView;
    private View mNowView;

    public BlocksLayout(Context context) {
        this(context, null);
    }

    public BlocksLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlocksLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The ruler is drawn under the blocks and the marker over them, whatever the child order.
        setChildrenDrawingOrderEnabled(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mRulerView = findViewById(R.id.blocks_ruler);
        mNowView = findViewById(R.id.blocks_now);
    }

    public int getColumns() {
        return mColumns;
    }

    public void setColumns(int columns) {
        mColumns = columns;
        requestLayout();
    }

    /**
     * Removes every block, keeping the ruler and the marker.
     */
    public void removeAllBlocks() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child != mRulerView && child != mNowView) {
                removeViewAt(i);
            }
        }
    }

    private int columnWidth(int width) {
        return (width - mRulerView.getHeaderWidth()) / Math.max(mColumns, 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mRulerView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = mRulerView.getMeasuredWidth();
        int height = mRulerView.getMeasuredHeight();
        int columnWidth = columnWidth(width);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == mRulerView || child.getVisibility() == GONE) continue;

            LayoutParams params = (LayoutParams) child.getLayoutParams();
            if (child == mNowView) {
                // Across all the columns, as tall as the layout file says.
                int nowHeight = params.height >= 0
                        ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                child.measure(MeasureSpec.makeMeasureSpec(width - mRulerView.getHeaderWidth(), MeasureSpec.EXACTLY), nowHeight);
            } else {
                int blockWidth = (params.getEndColumn() - params.getStartColumn() + 1) * columnWidth;
                int blockHeight = mRulerView.getTimeVerticalOffset(params.getEndTime())
                        - mRulerView.getTimeVerticalOffset(params.getStartTime());
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(blockWidth, 0), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.max(blockHeight, 0), MeasureSpec.EXACTLY));
            }
        }

        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int header = mRulerView.getHeaderWidth();
        int columnWidth = columnWidth(width);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            if (child == mRulerView) {
                child.layout(0, 0, width, mRulerView.getMeasuredHeight());
            } else if (child == mNowView) {
                // Schedule times keep the event's wall clock as UTC, so the local wall clock of now
                // is shifted the same way.
                long now = System.currentTimeMillis();
                long wallClockNow = now + TimeZone.getDefault().getOffset(now);
                int top = mRulerView.getTimeVerticalOffset(wallClockNow);
                child.layout(header, top, width, top + child.getMeasuredHeight());
            } else {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                int left = header + params.getStartColumn() * columnWidth;
                int top = mRulerView.getTimeVerticalOffset(params.getStartTime());
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        int rulerIndex = indexOfChild(mRulerView);
        int nowIndex = indexOfChild(mNowView);
        // Draw position 0 is the ruler, the last is the marker, the blocks in between in order.
        if (i == 0 && rulerIndex >= 0) return rulerIndex;
        if (i == childCount - 1 && nowIndex >= 0) return nowIndex;

        int position = rulerIndex >= 0 ? 1 : 0;
        for (int index = 0; index < childCount; index++) {
            if (index == rulerIndex || index == nowIndex) continue;
            if (position == i) return index;
            position++;
        }
        return i;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Where a block goes: its first and last column and its start and end time (ms, UTC).
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        private int mStartColumn = 0;
        private int mEndColumn = 0;
        private long mStartTime = 0;
        private long mEndTime = 0;

        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public int getStartColumn() {
            return mStartColumn;
        }

        public void setStartColumn(int startColumn) {
            mStartColumn = startColumn;
        }

        public int getEndColumn() {
            return mEndColumn;
        }

        public void setEndColumn(int endColumn) {
            mEndColumn = endColumn;
        }

        public long getStartTime() {
            return mStartTime;
        }

        public void setStartTime(long startTime) {
            mStartTime = startTime;
        }

        public long getEndTime() {
            return mEndTime;
        }

        public void setEndTime(long endTime) {
            mEndTime = endTime;
        }
    }
}
