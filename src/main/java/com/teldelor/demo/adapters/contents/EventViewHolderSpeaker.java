/*
 * Speaker row: binds title, position, company and location, hiding empty ones, loads the speaker
 * image, and drives a favorite star with a progress spinner. One StarClickListener is made per row
 * and attached to the star area. Each bind points it at the current speaker, so a tap on a
 * recycled row acts on the speaker now shown.
 */
package com.teldelor.demo.adapters.contents;

import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.adapters.StarClickListener;
import com.teldelor.demo.models.Person;
import com.teldelor.demo.models.Speaker;
import com.teldelor.demo.models.contents.EventContentModel;
import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.tools.ColorManager;
import com.teldelor.demo.ui.views.CacheableExternalImage;

public class EventViewHolderSpeaker extends EventViewHolder {

    @Override
    void updateData (EventContentModel model) {
        title.setText(model.speaker.getTitle());
        title.setVisibility(TextUtils.isEmpty(model.speaker.getTitle()) ? View.GONE : View.VISIBLE);
        position.setText(model.speaker.getPosition());
        position.setVisibility(TextUtils.isEmpty(model.speaker.getPosition()) ? View.GONE : View.VISIBLE);
        company.setText(model.speaker.getCompanyname());
        company.setVisibility(TextUtils.isEmpty(model.speaker.getCompanyname()) ? View.GONE : View.VISIBLE);
        location.setText(model.speaker.getLocation());
        location.setVisibility(TextUtils.isEmpty(model.speaker.getLocation()) ? View.GONE : View.VISIBLE);

        // The star shows only for a logged-in user and a speaker with a positive account id; an
        // account id of 0 hides it.
        if (AppDelegate.instance.isUserLoggedIn() && model.speaker.getAccountId() > 0)
            starWrapper.setVisibility(View.VISIBLE);
        else
            starWrapper.setVisibility(View.GONE);

        // Unlike moderators, the image source type is the fixed string speaker, not a value from
        // the model.
        image.setImageSource("speaker", model.speaker.getId(), true);
        star.setSelected(model.speaker.isFavorite());
        // While a favorite update is in progress the spinner shows; otherwise INVISIBLE keeps its
        // space so the row does not shift.
        progressBar.setVisibility(!model.speaker.getProgressUpdate() ? View.INVISIBLE : View.VISIBLE);
        starClickListener.setItem(model.speaker);
    }

    private final TextView title;
    private final TextView position;
    private final TextView company;
    private final TextView location;
    private final CacheableExternalImage image;
    private final ImageView star;
    private final ProgressBar progressBar;
    private final View starWrapper;
    private final StarClickListener<Speaker> starClickListener;

    static final EventContentModel.ContentType TYPE = EventContentModel.ContentType.Speaker;
    static int LayoutId = R.layout.speakers_list_item;

    EventViewHolderSpeaker (View view, OnSendMessageListener listener) {
        super(view);
        itemType = TYPE;

        // The title is tinted once at creation, since binding never changes its color.
        title = view.findViewById(R.id.title);
        title.setTextColor(ColorManager.getPrimaryTintColor());
        position = view.findViewById(R.id.position);
        company = view.findViewById(R.id.company);
        location = view.findViewById(R.id.location);
        star = view.findViewById(R.id.star_icon);
        image = view.findViewById(R.id.image_view);
        starWrapper = view.findViewById(R.id.star_wrapper);
        progressBar = view.findViewById(R.id.progressBar);
        // SRC_IN tints the spinner's indeterminate drawable with the primary color while keeping
        // its shape.
        progressBar.getIndeterminateDrawable().setColorFilter(ColorManager.getPrimaryTintColor(), PorterDuff.Mode.SRC_IN);

        starClickListener = new StarClickListener<>(star, progressBar);
        starWrapper.setOnClickListener(starClickListener);
    }

    /**
     * Callback interface that takes a Person.
     */
    public interface OnSendMessageListener {
        void sendMessage (Person person);
    }
}
