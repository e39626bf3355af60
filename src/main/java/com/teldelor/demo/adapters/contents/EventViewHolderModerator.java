/*
 * Moderator row: shows the moderator's name, position, company and location, hiding each field
 * whose text is empty, and loads the image from the moderator's source type and id. The favorite
 * star is hidden, and the row gets the moderator background color.
 */
package com.teldelor.demo.adapters.contents;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.models.contents.EventContentModel;
import com.teldelor.demo.tools.ColorManager;
import com.teldelor.demo.ui.views.CacheableExternalImage;

class EventViewHolderModerator extends EventViewHolder {

    @Override
    void updateData (EventContentModel model) {
        name.setText(model.moderator.getTitle());
        // Visibility is set on every bind because recycled rows keep the state left by the
        // previous moderator.
        name.setVisibility(TextUtils.isEmpty(model.moderator.getTitle()) ? View.GONE : View.VISIBLE);
        position.setVisibility(TextUtils.isEmpty(model.moderator.getPosition()) ? View.GONE : View.VISIBLE);
        position.setText(model.moderator.getPosition());
        company.setText(model.moderator.getCompanyname());
        company.setVisibility(TextUtils.isEmpty(model.moderator.getCompanyname()) ? View.GONE : View.VISIBLE);
        String loc = model.moderator.getLocation();
        location.setText(loc);
        location.setVisibility(TextUtils.isEmpty(loc) ? View.GONE : View.VISIBLE);

        image.setImageSource(model.moderator.getImageSourceType(), model.moderator.getId());
    }

    private final TextView name;
    private final TextView position;
    private final TextView company;
    private final TextView location;
    private final CacheableExternalImage image;

    /**
     * getView checks this against the item's cType before it reuses the row.
     */
    static final EventContentModel.ContentType TYPE = EventContentModel.ContentType.Moderator;
    static int LayoutId = R.layout.visitors_list_item;

    EventViewHolderModerator (View view) {
        super(view);
        itemType = TYPE;

        image = view.findViewById(R.id.image_view);
        name = view.findViewById(R.id.visitor_name);
        // The name is tinted once with the primary tint color, since binding never changes it.
        name.setTextColor(ColorManager.getPrimaryTintColor());
        position = view.findViewById(R.id.position);
        company = view.findViewById(R.id.visitor_company);
        location = view.findViewById(R.id.location);
        // The shared list item's star area is hidden for the life of this row.
        View star = view.findViewById(R.id.star_wrapper);
        star.setVisibility(View.GONE);
        view.setBackgroundColor(view.getContext().getResources().getColor(R.color.event_moderator_bg));
    }
}
