/*
 * Binds a product entry of the exhibitor list into a row with a title, description, image and
 * favorite star. The views and the star listener are set up once in the constructor. updateData
 * refreshes the texts and image and gives the listener the product now shown.
 */
package com.teldelor.demo.adapters.contents;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.adapters.StarClickListener;
import com.teldelor.demo.interfaces.OnChangeFavoriteListener;
import com.teldelor.demo.models.Product;
import com.teldelor.demo.models.contents.ExhibitorContentModel;
import com.teldelor.demo.tools.ColorManager;
import com.teldelor.demo.ui.views.CacheableExternalImage;

class ViewHolderProduct extends ViewHolder {
    static final ExhibitorContentModel.ContentType TYPE = ExhibitorContentModel.ContentType.Products;
    static int LayoutId = R.layout.products_list_item;
    private final TextView title;
    private final TextView descriptions;
    private final ImageView star;
    private final ProgressBar progressBar;
    private final CacheableExternalImage image;
    private final StarClickListener<Product> starClickListener;

    ViewHolderProduct(View itemView, OnChangeFavoriteListener onChangeFavoriteListener) {
        super(itemView);
        itemType = TYPE;
        title = itemView.findViewById(R.id.product_title);
        descriptions = itemView.findViewById(R.id.product_company);
        star = itemView.findViewById(R.id.star_icon);
        progressBar = itemView.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(ColorManager.getPrimaryTintColor(), PorterDuff.Mode.SRC_IN);
        // The wrapper is needed only to attach the click listener, so it is not kept as a field.
        View starWrap = itemView.findViewById(R.id.star_wrapper);
        image = itemView.findViewById(R.id.image);
        starClickListener = new StarClickListener<>(star, progressBar);
        starClickListener.setListener(onChangeFavoriteListener);
        starWrap.setOnClickListener(starClickListener);

        // Unlike the content row, the title color is set once here, because it does not change
        // between binds.
        title.setTextColor(ColorManager.getPrimaryTintColor());
    }

    @Override
    public void updateData(ExhibitorContentModel item) {
        title.setText(item.product.getTitle());
        descriptions.setText(item.product.getDescriptions());
        // The image is requested by the kind key "product" and the product id, not by a URL.
        image.setImageSource("product", item.product.getId());
        star.setSelected(item.product.isFavorite());
        // Replacing the item on each bind keeps a star tap tied to the product now shown in this
        // recycled row.
        starClickListener.setItem(item.product);
    }
}
