/*
 * Header with a title, a description and an external image view, inflated from a layout resource
 * and filled through setters. It does not style itself during construction. Callers apply the
 * title color through setStyleContactHeader, and color updates reach the same setStyle.
 */
package com.teldelor.demo.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teldelor.demo.R;

public class EPContactHeaderLayout extends ColorizedLinearLayout {

    private static final String TAG = "EPContactsHeaderLayout";

    private CacheableExternalImage imageView;
    private TextView titleView;
    private TextView descriptionView;
    private LayoutInflater inflater;
    private View view;
    private Context context;

    /**
     * Both sizes are constants, so the static getters return 100 for every instance.
     */
    private static final int IMAGE_HEIGHT = 100;
    private static final int IMAGE_WIDTH = 100;

    public EPContactHeaderLayout(final Context context) {
        super(context);
        init(context);
    }

    public EPContactHeaderLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EPContactHeaderLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        // Runs in the layout editor as well, since there is no edit-mode check here.
        this.context = context;
        inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.ep_contacts_header_layout, this, true);
        titleView = findViewById(com.facebook.R.id.title);
        descriptionView = findViewById(R.id.description);
        imageView = findViewById(com.facebook.R.id.image);
    }

    public void setTitle(String text) {
        titleView.setText(text);
    }

    public void setDescription(String text) {
        descriptionView.setText(text);
    }

    @Override
    protected void setStyle() {
        // Uses a fixed color resource rather than ColorManager, so a color update just sets the
        // same resource color again.
        titleView.setTextColor(getResources().getColor(R.color.text_black));
    }

    public void setStyleContactHeader() {
        setStyle();
    }

    private void mSetBackground(Drawable d) {
        // setBackground exists only from API level 16 (JELLY_BEAN); older versions use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(d);
        } else {
            setBackground(d);
        }
    }

    public CacheableExternalImage getImageView() {
        return imageView;
    }

    public static int getImageHeight() {
        return IMAGE_HEIGHT;
    }

    public static int getImageWidth() {
        return IMAGE_WIDTH;
    }
}
