/*
 * Binds favourite products into list rows with a title, a plain-text description, an image and a
 * star. getView reuses rows through Holder, and each row's StarClickListener is pointed at the
 * bound product again on every bind. A star click swaps the star for a spinner and asks the
 * product to change its favourite state. On the handler's thread, a successful change removes the
 * product from the adapter, and the star comes back if the row still shows that product.
 * checkValue filters on titles, ignoring case.
 */
package com.teldelor.demo.adapters.selectable;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.adapters.base.CustomArrayAdapter;
import com.teldelor.demo.interfaces.OnChangeFavoriteListener;
import com.teldelor.demo.models.FavouritableModel;
import com.teldelor.demo.models.Product;
import com.teldelor.demo.tools.ColorManager;
import com.teldelor.demo.ui.views.CacheableExternalImage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MyFavoriteProductsAdapter extends CustomArrayAdapter<Product> {

    private static final String TAG = MyFavoriteProductsAdapter.class.getSimpleName();

    public MyFavoriteProductsAdapter(Context context, ArrayList<Product> objects) {
        super(context, 0, objects);
    }

    /**
     * Cached child views and listener of one inflated row. The holder is stored as the row's tag,
     * so recycled rows skip findViewById.
     */
    static class Holder {
        TextView title;
        TextView company;
        ImageView star;
        CacheableExternalImage image;
        StarClickListener starClickListener;
        ProgressBar progressBar;
    }

    @Override
    public long getItemId(int position) {
        Product item = getItem(position);
        return item.getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Product product = getItem(position);
        Holder holder;
        View resultView;
        // No view to recycle, so this inflates a row, caches its children, tints the spinner and
        // attaches one listener that is reused for every later bind.
        if (convertView == null) {
            holder = new Holder();
            resultView = mInflater.inflate(R.layout.my_favorite_products_list_item, parent, false);

            holder.title = resultView.findViewById(R.id.product_title);
            holder.company = resultView.findViewById(R.id.product_company);
            holder.star = resultView.findViewById(R.id.star_icon);
            holder.image = resultView.findViewById(com.teldelor.successk.app1.R.id.image_view);
            holder.progressBar = resultView.findViewById(com.teldelor.successk.app1.R.id.progressBar);
            holder.progressBar.getIndeterminateDrawable().setColorFilter(ColorManager.getPrimaryTintColor(), PorterDuff.Mode.SRC_IN);

            holder.starClickListener = new StarClickListener();
            resultView.findViewById(R.id.star_wrapper).setOnClickListener(holder.starClickListener);
            resultView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
            resultView = convertView;
        }

        holder.title.setText(product.getTitle());
        // Descriptions are read as HTML and shown with the tags stripped. An empty or null
        // description clears the text, so a recycled row shows no leftover description.
        if (!TextUtils.isEmpty(product.getDescriptions()))
            holder.company.setText(Html.fromHtml(product.getDescriptions()).toString());
        else
            holder.company.setText(null);

        holder.image.setImageSource("product", product.getId());
        holder.star.setSelected(product.isFavorite());
        // Points the shared listener at this product, since a recycled row may have held another.
        holder.starClickListener.product = product;
        // Spinner and star are shown in turn: while the product reports an update in progress,
        // only the spinner is visible.
        holder.progressBar.setVisibility(product.getProgressUpdate() ? View.VISIBLE : View.INVISIBLE);
        holder.star.setVisibility(product.getProgressUpdate() ? View.INVISIBLE : View.VISIBLE);

        return resultView;
    }

    @Override
    protected boolean checkValue(String filterText, Product item) {
        // Substring match on the title, ignoring case; for example, filter "cof" matches "Coffee
        // Maker".
        if (item.getTitle().toLowerCase().contains(filterText.toLowerCase()))
            return true;
        return false;
    }

    private class StarClickListener implements View.OnClickListener {

        public Product product;
        /**
         * Built inside getView, so it posts to the looper of the thread that bound the row.
         */
        final Handler handler = new Handler();

        @Override
        public void onClick(View v) {
            // Clicks are ignored while the product already reports an update in progress.
            if (!product.getProgressUpdate()) {
                final ImageView star = v.findViewById(R.id.star_icon);
                star.setVisibility(View.INVISIBLE);
                final ProgressBar progressBar = v.findViewById(com.teldelor.successk.app1.R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);
                // Weak references let the pending callback run without keeping the row views
                // alive; either view may be gone by then.
                final WeakReference<ImageView> starRef = new WeakReference<>(star);
                final WeakReference<ProgressBar> progressRef = new WeakReference<>(progressBar);
                product.changeFavoriteState(new OnChangeFavoriteListener() {
                    @Override
                    public void statusChanged(final FavouritableModel model, final boolean success) {
                        // The result is applied on the handler's thread, where the adapter and
                        // view changes are made.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    // A successful change drops the product from the list before
                                    // the row check below.
                                    MyFavoriteProductsAdapter.this.remove((Product) model);
                                }
                                // The row may have been rebound to another product meanwhile.
                                if (StarClickListener.this.product != model)
                                    return;
                                ImageView starIcon = starRef.get();
                                if (starIcon != null)
                                    starIcon.setVisibility(View.VISIBLE);

                                ProgressBar progress = progressRef.get();
                                if (progress != null)
                                    progress.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                });
            }
        }
    }

}
