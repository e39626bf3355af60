/*
 * Contact card built from a header plus labelled rows for address, phone, fax and email. init
 * inflates the layout, binds the rows and gives the header its contact style. It then colors row
 * titles and link text. setContact fills everything from a Contact: it hides rows whose value is
 * empty and linkifies the phone, fax and email. It also asks the header image to load by the
 * contact's id. setContact needs a non-null contact.
 */
package com.teldelor.demo.ui.views.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.teldelor.demo.R;
import com.teldelor.demo.models.Contact;
import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.tools.ColorManager;
import com.teldelor.demo.ui.views.ColorizedLinearLayout;
import com.teldelor.demo.ui.views.EPContactHeaderLayout;

import java.util.List;

public class EPContactLayout extends ColorizedLinearLayout {

    /**
     * Kept so setContact can look up the localized row labels.
     */
    private Context context;
    private LayoutInflater inflater;
    private AppDelegate appDelegate;
    private EPContactHeaderLayout headerLayout;
    private EPContactsContentItemLayout addressLayout;
    private EPContactsContentItemLayout phoneLayout;
    private EPContactsContentItemLayout faxLayout;
    private EPContactsContentItemLayout emailLayout;

    public EPContactLayout(Context context) {
        super(context);
        init(context);
    }

    public EPContactLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public EPContactLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.appDelegate = AppDelegate.instance;
        this.inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.ep_contact_layout, this, true);
        headerLayout = findViewById(R.id.header);
        addressLayout = findViewById(R.id.address);
        phoneLayout = findViewById(R.id.phone);
        faxLayout = findViewById(R.id.fax);
        emailLayout = findViewById(R.id.email);
        // The header gets its contact-specific style before this layout colors the rows.
        headerLayout.setStyleContactHeader();
        setStyle();
        setOrientation(VERTICAL);
    }

    public void setContact(Contact contact) {
        headerLayout.setTitle(contact.getTitle());
        headerLayout.setDescription(contact.getCompany_position());

        // TextUtils.isEmpty treats null and "" alike, so either one hides the row. Nothing here
        // sets a row back to VISIBLE, so a row hidden for one contact stays hidden if a later
        // contact has that value.
        if (TextUtils.isEmpty(contact.getAddress())) {
            addressLayout.setVisibility(GONE);
        } else {
            addressLayout.setTitle(context.getString(R.string.address));
            addressLayout.setContent(contact.getAddress());
        }

        if (TextUtils.isEmpty(contact.getPhone())) {
            phoneLayout.setVisibility(GONE);
        } else {
            phoneLayout.setTitle(context.getString(R.string.phone));
            phoneLayout.setContent(contact.getPhone());
            // Makes the number tappable. Its black color comes from setStyle, since content color
            // applies to link text only.
            phoneLayout.setAutoLink(Linkify.PHONE_NUMBERS);
        }

        if (TextUtils.isEmpty(contact.getFax())) {
            faxLayout.setVisibility(GONE);
        } else {
            faxLayout.setTitle(context.getString(R.string.fax));
            faxLayout.setContent(contact.getFax());
            faxLayout.setAutoLink(Linkify.PHONE_NUMBERS);
        }

        if (TextUtils.isEmpty(contact.getEmail())) {
            emailLayout.setVisibility(GONE);
        } else {
            emailLayout.setTitle(context.getString(R.string.email));
            emailLayout.setContent(contact.getEmail());
            // Only link the address when some app can handle mailto:
            Intent mail = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("mailto:" + contact.getEmail()));
            // Flags 0 returns every matching activity. An empty list leaves the address as plain
            // text, which then does not use the secondary tint.
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(mail, 0);
            if (resInfoList.size() > 0) {
                emailLayout.setAutoLink(Linkify.EMAIL_ADDRESSES);
            }
        }

        // The header image is requested by the type key "contact" and the contact's id, not by a
        // URL.
        headerLayout.getImageView().setImageSource("contact", contact.getId());

    }

    @Override
    protected void setStyle() {
        // Every row title shares the primary tint. Content colors are set only for rows that get
        // linkified, because setContentColor changes link text and the address is never linked.
        int primaryTintColor = ColorManager.getPrimaryTintColor();
        addressLayout.setTitleColor(primaryTintColor);
        phoneLayout.setTitleColor(primaryTintColor);
        phoneLayout.setContentColor(Color.BLACK);
        faxLayout.setTitleColor(primaryTintColor);
        faxLayout.setContentColor(Color.BLACK);
        emailLayout.setTitleColor(primaryTintColor);
        emailLayout.setContentColor(ColorManager.getSecondaryTintColor());
    }

}
