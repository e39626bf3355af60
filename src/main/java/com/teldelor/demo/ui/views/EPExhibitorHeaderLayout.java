/*
 * Header for an exhibitor: a horizontal row with a cached external image, a title, a category
 * tinted with the secondary color, and a locations line. The setters write text straight through.
 * The image getters report the image's laid-out size in dp so callers can request a matching
 * image.
 */
package com.teldelor.demo.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.tools.ColorManager;

public class EPExhibitorHeaderLayout extends ColorizedLinearLayout {


    private TextView title;
    private TextView category;
    private TextView locations;
    private CacheableExternalImage image;

    public EPExhibitorHeaderLayout(Context context) {
        super(context);
        init(context);
    }

    public EPExhibitorHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public EPExhibitorHeaderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {

        // Returning before inflation leaves every child field null in the editor, so nothing is
        // drawn there and the setters must not be reached in that mode.
        if (isInEditMode()) return;

        LayoutInflater.from(context).inflate(R.layout.ep_exhibitor_header_layout, this, true);
        title = findViewById(R.id.title);
        category = findViewById(R.id.category);
        locations = findViewById(R.id.locations);
        image = findViewById(R.id.photo);
        setStyle();
        // Orientation is set after inflation and overrides whatever the constructor attributes
        // gave.
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void setStyle() {
        this.category.setTextColor(ColorManager.getSecondaryTintColor());
    }

    public void setTitle(String s) {
        this.title.setText(s);
    }

    public void setCategory(String s) {
        this.category.setText(s);
    }

    public void setLocations(String locations) {
        this.locations.setText(locations);
    }

    public CacheableExternalImage getImage() {
        return image;
    }

    /**
     * Converts the fixed pixel width from the layout params to dp, truncating: 300 px at density
     * 2.0 gives 150. MATCH_PARENT and WRAP_CONTENT are negative constants, so a non-fixed width
     * yields 0 or a negative number.
     */
    public int getImageWidth() {
        return ((int) (image.getLayoutParams().width / getResources().getDisplayMetrics().density));
    }

    public int getImageHeight() {
        return ((int) (image.getLayoutParams().height / getResources().getDisplayMetrics().density));
    }

}
