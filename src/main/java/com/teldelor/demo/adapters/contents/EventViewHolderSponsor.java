/*
 * Sponsor row: fills a container with one image per sponsor of the bound model, and each image
 * reports a tap on its sponsor to the adapter's sponsor callback. The container's tag remembers
 * the model last drawn, so rebinding the same instance keeps the existing images.
 */
package com.teldelor.demo.adapters.contents;

import android.view.View;
import android.widget.LinearLayout;

import com.teldelor.demo.R;
import com.teldelor.demo.models.Sponsor;
import com.teldelor.demo.models.contents.EventContentModel;
import com.teldelor.demo.ui.views.CacheableExternalImage;

class EventViewHolderSponsor extends EventViewHolder {
    private final LinearLayout containerView;
    private final EventContentAdapter.OnSelectSponsorListener sponsorListener;

    EventViewHolderSponsor (View view, EventContentAdapter.OnSelectSponsorListener sponsorListener) {
        super(view);
        containerView = view.findViewById(R.id.container_view);
        itemType = TYPE;
        this.sponsorListener = sponsorListener;
    }

    @Override
    void updateData (EventContentModel data) {
        // rebuild the sponsor images only when bound to a different model
        if ((EventContentModel)containerView.getTag() != data) {
            // The check is by reference, so a model whose sponsor list changed in place keeps
            // showing the old images.
            containerView.removeAllViews();
            containerView.setTag(data);
            for (Sponsor sponsor : data.sponsors) {
                containerView.addView(childView(sponsor));
            }
            containerView.invalidate();
        }
    }

    private static final EventContentModel.ContentType TYPE = EventContentModel.ContentType.Sponsor;
    static int LayoutId = R.layout.event_content_sponsors_item;

    /**
     * Builds one unrounded image, as tall as a list item image and as wide as its content, with 2
     * pixels of padding on each side, loaded from the sponsor's source type and account id.
     */
    private View childView (Sponsor sponsor) {
        CacheableExternalImage image = new CacheableExternalImage(context);
        image.setNoPhotoResourceId(R.drawable.no_photo_100);
        image.setRounded(false);
        image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, context.getResources().getDimensionPixelSize(R.dimen.list_item_image_size)));
        image.setPadding(2, 0, 2, 0);
        image.setImageSource(sponsor.getImageSourceType(), sponsor.getAccountId());
        OnSponsorSelectListener listener = new OnSponsorSelectListener();
        listener.sponsor = sponsor;
        image.setOnClickListener(listener);
        return image;
    }

    /**
     * An inner class lets each image's listener reach the holder's sponsorListener; one instance
     * is made per image, holding its sponsor.
     */
    private class OnSponsorSelectListener implements View.OnClickListener {
        Sponsor sponsor;
        @Override
        public void onClick (View v) {
            sponsorListener.selectedSponsor(sponsor);
        }
    }
}
