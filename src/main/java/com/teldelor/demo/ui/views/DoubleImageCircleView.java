/*
 * Shows a bitmap cropped to a circle inside a white ring, with a thin white outer border. Each new
 * image is kept as the source and cropped by getclip to 85% of the measured size. onSizeChanged
 * crops the source again once the real size is known, and onDraw centres the crop and draws both
 * circles. While attached it redraws on each "colors_updated" notification, and in the layout
 * editor nothing is cropped or drawn.
 */
package com.teldelor.demo.ui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.teldelor.demo.tools.NotificationCenter;

public class DoubleImageCircleView extends CacheableExternalImage {
    private static final String TAG = "DoubleImageCircleView";
    private Paint mPaint = new Paint();

    private static final double WIDTH_MULTIPLICATOR = 0.85;
    private static final double HEIGHT_MULTIPLICATOR = 0.85;

    final float scale = getContext().getResources().getDisplayMetrics().density;
    final float width1Px = 5/(scale * 2.0f);

    private Bitmap bitmap;
    /**
     * Uncropped image kept so onSizeChanged can crop it again for a new size; bitmap holds the
     * cropped result that onDraw uses.
     */
    private Bitmap sourceBitmap;

    public DoubleImageCircleView(final Context context) {
        super(context);
    }

    public DoubleImageCircleView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DoubleImageCircleView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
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

    private BroadcastReceiver mColorUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidate();
        }
    };

    @Override
    public void setImageBitmap(final Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        if (isInEditMode()) {
            return;
        }

        invalidate();
        mPaint.setAntiAlias(true);
        // getclip uses the measured size, so a bitmap set before measuring is clipped at the
        // fallback size until onSizeChanged clips it again.
        this.sourceBitmap = bitmap;
        this.bitmap = getclip(bitmap);
        invalidate();
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        super.setImageDrawable(drawable);

        if (isInEditMode()) {
            return;
        }

        invalidate();
        if (drawable != null) {
            // The drawable must be a BitmapDrawable because of this cast. A null drawable leaves
            // the previous crop in place.
            this.sourceBitmap = ((BitmapDrawable) drawable).getBitmap();
            this.bitmap = getclip(this.sourceBitmap);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!isInEditMode() && sourceBitmap != null) {
            this.bitmap = getclip(sourceBitmap);
            invalidate();
        }
    }

    /**
     * Returns a new ARGB bitmap at 85% of the measured width and height, falling back to 350 each
     * when not yet measured (so 297x297). It holds the source scaled to cover that area, centred,
     * and masked to a circle whose diameter is the output width.
     */
    public Bitmap getclip(Bitmap bitmap) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if(height == 0) height = 350;
        if(width == 0) width = 350;

        width = (int)(width*WIDTH_MULTIPLICATOR);
        height = (int)(height*HEIGHT_MULTIPLICATOR);

        final Bitmap output = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();

        // Aspect ratio of the source image
        double depends = (1.0d*bitmap.getWidth())/(1.0d*bitmap.getHeight());
        double scaledWidth = depends * height;

        // Scale the image to cover the output area and center it
        final Rect dst;
        // Example: a 340x340 output and a 200x100 source give depends 2.0 and scaledWidth 680. So
        // dst is 680x340 moved left by 170, and the crop keeps the middle of the image.
        if (scaledWidth > width) {
            dst = new Rect(0, 0, (int) scaledWidth, height);
            dst.offset((width - dst.width()) / 2, 0);
        } else {
            dst = new Rect(0, 0, width, (int) (width / depends));
            dst.offset(0, (height - dst.height()) / 2);
        }

        final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final Rect dstf = new Rect(0, 0, width, height);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        canvas.drawCircle(dstf.width() / 2.0f, dstf.height() / 2.0f,
                dstf.width() / 2.0f, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle was just drawn. So the circle
        // must be drawn before this mode is set, and the bitmap after it.
        paint.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, src, dst, paint);

        return output;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (isInEditMode()) {
            return;
        }
        if (bitmap != null) {
            mPaint.setColor(Color.WHITE);
            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.STROKE);

            final float bitmapWidth = bitmap.getWidth();
            final float bitmapHeight = bitmap.getHeight();
            final float viewWidth = getWidth();
            final float viewHeight = getHeight();

            // left is the gap between the crop and the view edge. The ring is half that gap, minus
            // the border, wide, and is centred at radius (crop width + ring width) / 2 so its
            // inner edge sits on the crop's circle. Example: view 400, crop 340 and density 2 give
            // left 30, ring width 14.375 and radius 177.1875, so the ring spans 170 to 184.375.
            final float left = (float) (viewWidth - bitmapWidth) / 2;
            final float rSize = (float) (left - width1Px) / 2;
            final float width2 = (float) (bitmapWidth + rSize) / 2;

            final float xPos = (float)viewWidth/2;
            final float yPos = (float)viewHeight/2;
            mPaint.setStrokeWidth(rSize);

            canvas.drawCircle(xPos, yPos, width2, mPaint);
            canvas.drawBitmap(bitmap, left, ((float) (viewHeight - bitmapHeight) / 2), mPaint);

            mPaint.setStrokeWidth(width1Px);
            mPaint.setAlpha(255);
            // Thin border of width 5 / (2 * density), which is 1.25 at density 2. Its radius (400
            // - 1.25) / 2 = 199.375 plus half the stroke puts its outer edge at the view edge,
            // 200.
            canvas.drawCircle(xPos, yPos, (float)(viewWidth-width1Px) / 2, mPaint);
        }
    }

}
