package com.teldelor.demo.ui.block;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The hour ruler of a schedule page: a line for every hour from the start hour to the end of the
 * end hour, and the hour's label in a header column on the left. Hours are UTC hours, as the
 * schedule's times are.
 */
public class TimeRulerView extends View {

    private static final float HOUR_HEIGHT_DP = 72f;
    private static final float HEADER_WIDTH_DP = 48f;
    private static final float LABEL_PADDING_DP = 4f;
    private static final float LABEL_TEXT_SIZE_SP = 12f;

    private final int mHourHeight;
    private final int mHeaderWidth;
    private final int mLabelPadding;
    private final Paint mDividerPaint = new Paint();
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mStartHour = 9;
    private int mEndHour = 19;

    public TimeRulerView(Context context) {
        this(context, null);
    }

    public TimeRulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeRulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mHourHeight = dpToPx(HOUR_HEIGHT_DP);
        mHeaderWidth = dpToPx(HEADER_WIDTH_DP);
        mLabelPadding = dpToPx(LABEL_PADDING_DP);

        mDividerPaint.setColor(Color.LTGRAY);
        mDividerPaint.setStyle(Paint.Style.FILL);

        mLabelPaint.setColor(Color.BLACK);
        mLabelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LABEL_TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));
    }

    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public int getStartHour() {
        return mStartHour;
    }

    public void setStartHour(int startHour) {
        mStartHour = startHour;
        requestLayout();
        invalidate();
    }

    public int getEndHour() {
        return mEndHour;
    }

    /**
     * The last hour shown; the ruler runs to its end, e.g. 19 runs to 20:00.
     */
    public void setEndHour(int endHour) {
        mEndHour = endHour;
        requestLayout();
        invalidate();
    }

    public void setLabelColor(int color) {
        mLabelPaint.setColor(color);
        invalidate();
    }

    /**
     * Width of the label column; the schedule's columns start after it.
     */
    public int getHeaderWidth() {
        return mHeaderWidth;
    }

    /**
     * The y offset of a time (ms) by its UTC hour and minute, e.g. 10:30 with start hour 9 is 1.5
     * hour heights below the top. Times before the start hour give negative offsets.
     */
    public int getTimeVerticalOffset(long timeMillis) {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        time.setTimeInMillis(timeMillis);
        int minutes = (time.get(Calendar.HOUR_OF_DAY) - mStartHour) * 60 + time.get(Calendar.MINUTE);
        return getPaddingTop() + minutes * mHourHeight / 60;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int hours = Math.max(mEndHour - mStartHour + 1, 0);
        // One more pixel for the line at the end of the last hour.
        int height = getPaddingTop() + hours * mHourHeight + 1 + getPaddingBottom();
        int width = mHeaderWidth + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int right = getWidth() - getPaddingRight();
        float labelLeft = getPaddingLeft() + mLabelPadding;
        float labelAscent = -mLabelPaint.ascent();

        for (int hour = mStartHour; hour <= mEndHour + 1; hour++) {
            int y = getPaddingTop() + (hour - mStartHour) * mHourHeight;
            canvas.drawRect(getPaddingLeft(), y, right, y + 1, mDividerPaint);
            // The end of the last hour has a line but no label.
            if (hour <= mEndHour) {
                String label = String.format(Locale.US, "%02d:00", hour % 24);
                canvas.drawText(label, labelLeft, y + mLabelPadding + labelAscent, mLabelPaint);
            }
        }
    }
}
