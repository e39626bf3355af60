/*
 * Sizes an image view from its drawable's shape. The width comes from the parent's measure spec
 * and the height follows the drawable's intrinsic aspect ratio. Without a drawable, the normal
 * ImageView measuring applies.
 */
package com.teldelor.demo.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    public AspectRatioImageView(final Context context) {
        super(context);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final Drawable drawable = getDrawable();
        if (drawable != null)
        {
            final int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // Only the spec's size is read, not its mode. Example: width 300 with a 400x200
            // drawable gives ceil(300 * 200 / 400) = 150.
            final int height = (int) Math.ceil((float) width * (float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth());
            setMeasuredDimension(width, height);
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
