/*
 * Vertical block of contact details: address, country, city, district and phone, each set through
 * its own setter, plus a tinted icon. The phone and address setters hide both their value and its
 * title when given null. setStyle colors phone links black and tints the icon, both at creation
 * and on each color update.
 */
package com.teldelor.demo.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.tools.ColorManager;

public class EPCatalogueContactsLayout extends ColorizedLinearLayout {
    TextView city, country, district, address, addressTitle, tell, tellTitle;
    private ImageView icon;

    public EPCatalogueContactsLayout(final Context context) {
        super(context);
        init(context);
    }

    public EPCatalogueContactsLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EPCatalogueContactsLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        // In the layout editor nothing is inflated, so every view field stays null.
        if (isInEditMode()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.ep_catalogue_contacts_layout, this, true);
        address = findViewById(R.id.address);
        addressTitle = findViewById(R.id.address_title);
        country = findViewById(com.teldelor.successk.app1.R.id.country);
        city = findViewById(R.id.city);
        district = findViewById(R.id.district);
        tell = findViewById(R.id.tell);
        tellTitle = findViewById(R.id.tell_title);
        icon = findViewById(R.id.icon);
        setStyle();
        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    protected void setStyle() {
        this.tell.setLinkTextColor(Color.BLACK);
        icon.setColorFilter(ColorManager.getPrimaryTintColor(), PorterDuff.Mode.MULTIPLY);
    }

    public void setTell(String value) {
        // Null hides the phone and its title, but the text is set either way. No setter makes
        // these views visible again, so a later non-null value stays hidden.
        if (value == null) {
            tellTitle.setVisibility(View.GONE);
            tell.setVisibility(View.GONE);
        }
        this.tell.setText(value);
    }

    public void setAddress(String value) {
        // Hides the address the same way setTell hides the phone, but a null address leaves the
        // old text in place.
        if (value == null) {
            addressTitle.setVisibility(View.GONE);
            address.setVisibility(View.GONE);
        } else {
            this.address.setText(value);
        }
    }

    public void setCountry(String value) {
        this.country.setText(value);
    }

    public void setCity(String value) {
        this.city.setText(value);
    }

    public void setDistrict(String value) {
        this.district.setText(value);
    }
}
