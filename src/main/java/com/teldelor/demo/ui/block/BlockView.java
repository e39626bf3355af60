/*
 * Text view that draws one schedule event as a coloured block labelled with the event title. The
 * first layer of the block drawable is tinted with the given colour, or light grey when the colour
 * is empty. The block tracks the first and last column it spans; both start at the given column
 * and can be changed later. Event times are exposed scaled by 1000, and the title is hidden when
 * the laid-out block is too narrow.
 */
package com.teldelor.demo.ui.block;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;

import com.teldelor.demo.R;
import com.teldelor.demo.models.BaseEventModel;

public class BlockView extends AppCompatTextView {

    private static final float TEXT_SIZE = 11.0f;

    private final BaseEventModel mEvent;

    private int mColumnStart = 0;
    private int mColumnEnd   = 0;

    /**
     * Pixel size read from resources while fields initialise, which happens after the super
     * constructor returns.
     */
    private final int padding = (int) getResources().getDimension(R.dimen.schedule_block_padding_left);

    public BlockView(Context context, BaseEventModel event, String color, int column) {
        super(context);

        mEvent        = event;
        mColumnStart  = column;
        mColumnEnd    = column;

        setTypeface(Typeface.DEFAULT);
        setText(event.getTitle());
        setTextColor(Color.BLACK);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
        setGravity(Gravity.LEFT);

        LayerDrawable buttonDrawable = (LayerDrawable) context.getResources().getDrawable(R.drawable.btn_block);
        Drawable bg = buttonDrawable.getDrawable(0);
        // Color.parseColor throws IllegalArgumentException for a non-empty string it cannot parse,
        // such as one missing the leading hash.
        bg.setColorFilter(TextUtils.isEmpty(color) ? Color.LTGRAY : Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
        setBackground(buttonDrawable);
        setEllipsize(TextUtils.TruncateAt.END);

        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        // Example: with padding 8 px, a block under 40 px wide shows no text; a wider one gets 16
        // px left, 8 px right and 1 px bottom padding.
        if(width < padding * 5) {
            setText("");
        } else {
            String title = mEvent.getTitle() != null ? mEvent.getTitle() : "";
            // Only resets the text when it differs, so repeated layouts don't set the same title
            // again.
            if(!TextUtils.equals(getText(), title)) {
                setText(title);
            }
            setPadding(padding*2,0,padding,1);
        }
    }

    public BaseEventModel getBlockModel() {
        return mEvent;
    }

    public long getStartTime() {
        // The long literal makes the multiplication use long arithmetic, so the product cannot
        // overflow int.
        return mEvent.getStartTime() * 1000L;
    }

    public long getEndTime() {
        return mEvent.getEndTime() * 1000L;
    }

    public int getColumnStart() {
        return mColumnStart;
    }

    public int getColumnEnd() {
        return mColumnEnd;
    }

    public void setColumnStart(int columnStart) {
        mColumnStart = columnStart;
    }

    public void setColumnEnd(int columnEnd) {
        mColumnEnd = columnEnd;
    }

    public void setColumn(int column) {
        mColumnStart = column;
        mColumnEnd = column;
    }
}
