/*
 * Compound view that stacks a remote front image and a tintable back icon inside a wrapper
 * inflated from flip_image_layout, and shows one face at a time. Each constructor reads the back
 * drawable and the placeholder resource from styled attributes, falling back to defaults. Then
 * init inflates the layout and binds the children. setShowFront switches faces instantly by
 * visibility, while flip runs a FlipAnimation on the wrapper. Image sources are forwarded only to
 * the front view.
 */
package com.teldelor.demo.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teldelor.demo.R;
import com.teldelor.demo.animations.FlipAnimation;
import com.teldelor.demo.ui.views.CacheableExternalImage;

public class FlipExternalImageView extends RelativeLayout {

    private Drawable backDrawable;
    private int stubDrawable;
    private CacheableExternalImage frontImageView;
    private ImageView backImageView;
    private View wrapperView;
    private LayoutInflater mInflater;

    /**
     * True while the front image is the intended face.
     */
    private boolean showFront = true;

    public FlipExternalImageView(Context context) {
        // Delegates to the attribute constructor so the layout is inflated with the default
        // drawables.
        this(context, null);
    }

    public FlipExternalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FlipExternalImageView);
        // Index 0 of the styleable is the back drawable; when the attribute is absent getDrawable
        // returns null, so the tick icon is used instead.
        backDrawable = ta.getDrawable(0);
        if (backDrawable == null) {
            backDrawable = context.getResources().getDrawable(R.drawable.ic_select_tick_transp);
        }
        // Index 1 is the placeholder resource id, defaulting to no_photo.
        stubDrawable = ta.getResourceId(1, R.drawable.no_photo);
        // The TypedArray must be recycled once read; the values it needs are already held in
        // fields by this point.
        ta.recycle();

        init(context);
    }

    public FlipExternalImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FlipExternalImageView, defStyle, 0);
        backDrawable = ta.getDrawable(0);
        if (backDrawable == null) {
            backDrawable = context.getResources().getDrawable(R.drawable.ic_select_tick_transp);
        }
        stubDrawable = ta.getResourceId(1, R.drawable.no_photo);
        ta.recycle();
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FlipExternalImageView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FlipExternalImageView, defStyle, defStyleRes);
        backDrawable = ta.getDrawable(0);
        if (backDrawable == null) {
            backDrawable = context.getResources().getDrawable(R.drawable.ic_select_tick_transp);
        }
        stubDrawable = ta.getResourceId(1, R.drawable.no_photo);
        ta.recycle();
        init(context);
    }

    private void init(Context context) {
        mInflater = LayoutInflater.from(context);
        // Attaching to this makes the layout's views children of this view, so the findViewById
        // calls below can find back, cachable_image and wrapper.
        mInflater.inflate(R.layout.flip_image_layout, this, true);

        backImageView = findViewById(R.id.back);
        backImageView.setImageDrawable(backDrawable);
        backImageView.setDrawingCacheEnabled(true);

        frontImageView = findViewById(R.id.cachable_image);
        frontImageView.setNoPhotoResourceId(stubDrawable);
        // The placeholder is registered as the no-photo fallback and also displayed at once, so
        // something shows before any source is set.
        frontImageView.setImageResource(stubDrawable);

        wrapperView = findViewById(R.id.wrapper);
        // Starts with the front visible and the back gone.
        setShowFront(true);
    }

    public void setImageSource(String cacheUrl, long expoId, int customWidth, int customHeight, boolean isCompany) {
        frontImageView.setImageSource(cacheUrl, expoId, customWidth, customHeight, isCompany);
    }

    public void setImageSource(String cacheUrl, long expoId, boolean isCompany) {
        frontImageView.setImageSource(cacheUrl, expoId, isCompany);
    }

    public void setColor(int color) {
        // SRC_ATOP paints the color only where the back image has pixels, so the icon keeps its
        // shape.
        backImageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public void setShowFront(boolean show) {
        showFront = show;
        frontImageView.setVisibility(show ? View.VISIBLE : View.GONE);
        backImageView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    synchronized public void flip(boolean display) {
        // Drops any running flip so the new one starts from a clean transform.
        wrapperView.clearAnimation();
        FlipAnimation anim = new FlipAnimation(frontImageView, backImageView);
        // display true flips to the back: showFront becomes false and the animation runs forward.
        // display false sets showFront to true and reverses the animation to return to the front.
        showFront = !display;
        if(showFront) {
            anim.reverse();
        }
        wrapperView.startAnimation(anim);
    }
}
