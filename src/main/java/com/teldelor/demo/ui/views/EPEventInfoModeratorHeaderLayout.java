/*
 * Inflates a moderator header layout into this view and keeps references to its name, position,
 * company, email, phone and photo children. Each constructor runs init, which binds those children
 * and then applies the email tint, except in the layout editor. The text setters show a field only
 * when given a non-empty string. A null or empty argument leaves that view's current text and
 * visibility untouched, so an earlier value is not cleared.
 */
package com.teldelor.demo.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.tools.ColorManager;

public class EPEventInfoModeratorHeaderLayout extends ColorizedLinearLayout {

    private TextView nameView;
    private TextView postView;
    private TextView companyView;
    private TextView emailView;
    private TextView phoneView;
    /**
     * Public so callers can load the moderator picture directly; it is bound in init like the text
     * views.
     */
    public DoubleImageCircleView photoView;

    public EPEventInfoModeratorHeaderLayout(Context context) {
        super(context);
        init(context);
    }

    public EPEventInfoModeratorHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EPEventInfoModeratorHeaderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.ep_event_info_moderator_header, this, true);
        nameView = findViewById(R.id.name);
        postView = findViewById(R.id.post);
        companyView = findViewById(R.id.company);
        emailView = findViewById(R.id.email);
        phoneView = findViewById(R.id.phone);
        photoView = findViewById(R.id.moderator_image);

        // The editor preview still gets the inflated and bound children, but ColorManager is not
        // consulted there.
        if (isInEditMode()) return;

        setStyle();
    }

    @Override
    protected void setStyle() {
        // Only the email line gets the secondary tint; the other text keeps the colors from the
        // inflated layout.
        this.emailView.setTextColor(ColorManager.getSecondaryTintColor());
    }

    /**
     * Sets the text and then forces VISIBLE, so a field hidden by the layout appears once it has
     * real content, e.g. "Anna" shows while "" or null does nothing.
     */
    public void setName(String name){
        if (name != null && !name.isEmpty()){
            nameView.setText(name);
            nameView.setVisibility(VISIBLE);
        }
    }

    public void setEmail(String email){
        if (email != null && !email.isEmpty()){
            emailView.setText(email);
            emailView.setVisibility(VISIBLE);
        }
    }

    public void setPhone(String phone){
        if (phone != null && !phone.isEmpty()){
            phoneView.setText(phone);
            phoneView.setVisibility(VISIBLE);
        }
    }

    public void setCompany(String company){
        if (company != null && !company.isEmpty()){
            companyView.setText(company);
            companyView.setVisibility(VISIBLE);
        }
    }

    public void setPosition(String position){
        if (position != null && !position.isEmpty()){
            postView.setText(position);
            postView.setVisibility(VISIBLE);
        }
    }

}
