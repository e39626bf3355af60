/*
 * Header row that shows the title string resource of the item's cType, with the moderator
 * background color applied for the moderators header.
 */
package com.teldelor.demo.adapters.contents;

import android.view.View;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.models.contents.EventContentModel;

class EventViewHolderHeader extends EventViewHolder {

    static int LayoutId = R.layout.exhibitor_item_header;

    private final TextView title;

    EventViewHolderHeader (View view) {
        super(view);
        title = view.findViewById(R.id.title);
    }

    @Override
    void updateData (EventContentModel data) {
        // setText with an int reads a string resource, so getTitleId must return a valid resource
        // id.
        title.setText(data.cType.getTitleId());
        if (data.cType == EventContentModel.ContentType.HeaderModerators)
            title.setBackgroundColor(title.getContext().getResources().getColor(R.color.event_moderator_bg));
    }
}
