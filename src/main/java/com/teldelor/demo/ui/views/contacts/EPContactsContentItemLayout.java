/*
 * One labelled row of a contact card: a title text and a content text inflated from a layout into
 * this linear layout. Callers set colors, title and content. They can then call setAutoLink to
 * turn the current content into tappable links.
 */
package com.teldelor.demo.ui.views.contacts;

import android.content.Context;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldelor.demo.R;

public class EPContactsContentItemLayout extends LinearLayout {
    private static final String TAG = EPContactsContentItemLayout.class.getSimpleName();
    private Context context;
    private LayoutInflater inflater;
    private View view;
    private TextView titleView;
    private TextView contentView;

    public EPContactsContentItemLayout(Context context) {
        super(context);
        init(context);
    }

    public EPContactsContentItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EPContactsContentItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Attaching to this view makes the inflated children direct descendants, so findViewById
        // on this view finds them.
        view = inflater.inflate(R.layout.ep_contacts_content_item_layout, this, true);
        titleView = findViewById(R.id.title);
        contentView = findViewById(R.id.content);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    /**
     * This sets the link color, not the plain text color. It has no visible effect until
     * setAutoLink turns part of the content into links.
     */
    public void setContentColor(int color) {
        contentView.setLinkTextColor(color);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setContent(String content) {
        contentView.setText(content);
    }

    /**
     * Linkify scans only the text present now. Call this after setContent, because content set
     * later replaces the linked spans with plain text. The mask selects what is linked, e.g.
     * Linkify.PHONE_NUMBERS or Linkify.EMAIL_ADDRESSES.
     */
    public void setAutoLink(int mask) {
        Linkify.addLinks(contentView, mask);
        contentView.setLinksClickable(true);
    }
}
