/*
 * Binds one exhibitor content entry into a list row: its title, a favorite star, and a thumbnail
 * whose fallback icon depends on the media type or MIME type. The constructor looks up the views
 * once, tints the star's progress spinner and attaches a single StarClickListener to the star
 * wrapper. updateData runs on each bind and gives that listener the content just shown, so a star
 * tap acts on the item in this row.
 */
package com.teldelor.demo.adapters.contents;

import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.adapters.StarClickListener;
import com.teldelor.demo.interfaces.OnChangeFavoriteListener;
import com.teldelor.demo.models.contents.Content;
import com.teldelor.demo.models.contents.ExhibitorContentModel;
import com.teldelor.demo.tools.ColorManager;
import com.teldelor.demo.tools.MimeResourcesHandler;
import com.teldelor.demo.ui.views.CacheableExternalImage;

class ViewHolderContent extends ViewHolder {
    static final ExhibitorContentModel.ContentType TYPE = ExhibitorContentModel.ContentType.Content;
    static int LayoutId = R.layout.exhibitor_item_content;
    private final TextView title;
    private final CacheableExternalImage imageView;
    private final ImageView star;
    private final ProgressBar starProgressBar;
    private final StarClickListener<Content> starClickListener;
    private final View starWrap;

    ViewHolderContent(View itemView, OnChangeFavoriteListener onChangeFavoriteListener) {
        super(itemView);
        this.itemType = TYPE;
        title = itemView.findViewById(R.id.name);
        imageView = itemView.findViewById(R.id.image);
        star = itemView.findViewById(R.id.star_icon);
        starProgressBar = itemView.findViewById(R.id.progressBar);
        starProgressBar.getIndeterminateDrawable().setColorFilter(ColorManager.getPrimaryTintColor(), PorterDuff.Mode.SRC_IN);

        starClickListener = new StarClickListener<>(star, starProgressBar);
        starClickListener.setListener(onChangeFavoriteListener);
        starWrap = itemView.findViewById(R.id.star_wrapper);
        starWrap.setOnClickListener(starClickListener);
    }

    @Override
    public void updateData(ExhibitorContentModel item) {
        title.setText(item.content.getTitle());
        // TextUtils.isEmpty treats null as empty, so a null or blank title removes the text view
        // from the layout instead of leaving a gap.
        title.setVisibility(TextUtils.isEmpty(item.content.getTitle()) ? View.GONE : View.VISIBLE);

        star.setSelected(item.content.isFavorite());
        // The holder and its listener are reused across binds, so the item must be replaced here;
        // otherwise a tap would toggle the previously bound content.
        starClickListener.setItem(item.content);

        if (item.content.getMediaType().type().equals("image")) {
            imageView.setNoPhotoResourceId(R.drawable.ic_mime_image);
        } else {
            // A MIME type missing from the map gives null, which falls back to the unknown-file
            // icon.
            Integer id = MimeResourcesHandler.mime.get(item.content.getMime());
            int resId = id != null ? id : R.drawable.ic_mime_unknown;
            imageView.setNoPhotoResourceId(resId);
        }
        imageView.setImageURI(Uri.parse(item.content.getUrl()));

        title.setTextColor(ColorManager.getPrimaryTintColor());
    }
}
