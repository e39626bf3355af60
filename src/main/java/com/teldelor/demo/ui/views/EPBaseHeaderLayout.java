/*
 * Horizontal header with a title, a category, an optional description and a photo, inflated from a
 * layout resource. Callers fill it through the setters and reach the photo view through getImage.
 * setStyle applies the secondary tint as background and the primary font color to all three texts,
 * both at creation and on each color update.
 */
package com.teldelor.demo.ui.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.tools.ColorManager;

public class EPBaseHeaderLayout extends ColorizedLinearLayout {

    private TextView title, category, description;
    private CacheableExternalImage image;

    public EPBaseHeaderLayout(final Context context) {
        super(context);
        init(context);
    }

    public EPBaseHeaderLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EPBaseHeaderLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(final Context context) {
        // In the layout editor the children are not inflated and the view fields stay null.
        if (isInEditMode()) {
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.ep_exhibitor_header_layout, this, true);

        title = findViewById(com.facebook.R.id.title);
        category = findViewById(R.id.category);
        description = findViewById(R.id.description);
        image = findViewById(com.teldelor.successk.app1.R.id.photo);
        setStyle();
        setOrientation(LinearLayout.HORIZONTAL);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setCategory(String text) {
        category.setText(text);
    }

    public void setDescription(String text) {
        description.setText(text);
        // Uses INVISIBLE rather than GONE, so an empty or null description still keeps its space
        // in the layout.
        description.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
    }

    public CacheableExternalImage getImage() {
        return image;
    }

    @Override
    protected void setStyle() {
        this.setBackgroundColor(ColorManager.getSecondaryTintColor());
        category.setTextColor(ColorManager.getPrimaryFontColor());
        title.setTextColor(ColorManager.getPrimaryFontColor());
        description.setTextColor(ColorManager.getPrimaryFontColor());
    }

}
