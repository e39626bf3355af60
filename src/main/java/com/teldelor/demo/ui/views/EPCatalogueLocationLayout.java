/*
 * Shows a floor and stand location line with a tinted icon, and a button whose clicks the caller
 * handles through buttonSetOnClickListener. setStyle tints the icon at creation and on each color
 * update.
 */
package com.teldelor.demo.ui.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.tools.ColorManager;

public class EPCatalogueLocationLayout extends ColorizedLinearLayout {

    private EPButton button;
    private LinearLayout locationLayout;
    private TextView location;
    private ImageView icon;

    public EPCatalogueLocationLayout(final Context context) {
        super(context);
        init(context);
    }

    public EPCatalogueLocationLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EPCatalogueLocationLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflates even in the layout editor, so setStyle must work there too. In that case it
        // uses the color resource instead of ColorManager.
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.ep_catalogue_location_layout, this, true);
        icon = findViewById(R.id.icon);
        button = findViewById(R.id.button_save);
        location = findViewById(com.teldelor.successk.app1.R.id.location);
        setStyle();
    }

    @Override
    protected void setStyle() {
        final int color = getResources().getColor(R.color.primary_tint_color);
        int primaryTintColor = !isInEditMode() ? ColorManager.getPrimaryTintColor() : color;
        icon.setColorFilter(primaryTintColor);
    }

    public void setLocation(String floor, String stand) {
        // A null or empty floor becomes "". Example: floor "2" and stand "A5" give "2, " plus the
        // stand string plus " A5". An empty floor gives only the stand part, and an empty stand
        // gives just the floor.
        floor = TextUtils.isEmpty(floor) ? "" : floor;
        String location = floor;
        if (!TextUtils.isEmpty(stand)) {
            location = (TextUtils.isEmpty(floor) ? "" : floor + ", ") + getResources().getString(R.string.stand) + " " + stand;
        }
        this.location.setText(location);
    }

    public void buttonSetOnClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

}
