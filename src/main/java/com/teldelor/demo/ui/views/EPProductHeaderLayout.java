/*
 * Product header: a horizontal row with a cached external image, a title and a description tinted
 * with the secondary color. init inflates and binds the children on every construction, including
 * in the editor. It also applies the style unconditionally, so ColorManager is queried even in the
 * layout preview. The setters pass text straight through. The image getters return the image's
 * layout size in dp.
 */
package com.teldelor.demo.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.tools.ColorManager;

public class EPProductHeaderLayout extends ColorizedLinearLayout {

    /**
     * Package-private, so other classes in this package can read or replace these views directly.
     */
    TextView title;
    TextView description;
    CacheableExternalImage imageView;

    public EPProductHeaderLayout(Context context) {
        super(context);
        init(context);
    }

    public EPProductHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EPProductHeaderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.ep_product_header_layout, this, true);
        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        imageView = findViewById(R.id.image);
        setStyle();
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void setStyle() {
        this.description.setTextColor(ColorManager.getSecondaryTintColor());
    }

    public void setTitle(String s) {
        this.title.setText(s);
    }

    public void setDescription(String s) {
        this.description.setText(s);
    }

    public CacheableExternalImage getImageView() {
        return imageView;
    }

    /**
     * The layout param's pixel width divided by screen density and truncated to dp, e.g. 240 px at
     * density 3.0 gives 80. It only makes sense for a fixed width in the layout.
     */
    public int getImageWidth() {
        return ((int) (imageView.getLayoutParams().width / getResources().getDisplayMetrics().density));
    }

    public int getImageHeight() {
        return ((int) (imageView.getLayoutParams().height / getResources().getDisplayMetrics().density));
    }

}
