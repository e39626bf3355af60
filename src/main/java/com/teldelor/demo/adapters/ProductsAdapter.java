/*
 * Lists products through the cursor base class. The id cursor comes from the database helper and
 * is narrowed by category, by country, or by exhibitor alone. Each row is then loaded by id and
 * bound into a holder with a title, an HTML description, an image and a favorite star. Filter
 * text, category and country changes each rerun doQuery and notify the list. A star tap toggles
 * the product's favorite state, and the star is updated through a Handler when the result arrives.
 */
package com.teldelor.demo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.interfaces.OnChangeFavoriteListener;
import com.teldelor.demo.models.FavouritableModel;
import com.teldelor.demo.models.Product;
import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.tools.ColorManager;
import com.teldelor.demo.ui.views.CacheableExternalImage;

import java.lang.ref.WeakReference;

public class ProductsAdapter extends CursorAdapter implements Filterable {
    private static final String TAG = "ProductsAdapter";
    /**
     * Zero means no category. When set, it takes precedence over country in getRowIds.
     */
    private long categoryId;
    private String country;
    private long exhibitorId;
    private String filterString = "";

    /**
     * The super constructor runs doQuery before exhibitorId is assigned, so that first query sees
     * exhibitorId 0. Calling doQuery again here reruns it with the real id and closes the earlier
     * cursor.
     */
    public ProductsAdapter(Context context, long exhibitorId) {
        super(context);
        this.exhibitorId = exhibitorId;
        Log.d(TAG, "Setting exhibitor id " + this.exhibitorId + " " + exhibitorId);
        doQuery("");
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = getInflater().inflate(R.layout.products_list_item, null);
        final Holder holder = new Holder();
        holder.title = view.findViewById(R.id.product_title);
        holder.descriptions = view.findViewById(R.id.product_company);
        holder.star = view.findViewById(R.id.star_icon);
        holder.progressBar = view.findViewById(R.id.progressBar);
        // Tints the progress spinner with the primary tint colour, the same colour used for the
        // title below.
        Drawable tintedDrawable = holder.progressBar.getIndeterminateDrawable();
        tintedDrawable.setColorFilter(ColorManager.getPrimaryTintColor(), PorterDuff.Mode.SRC_IN);
        View starWrapper = view.findViewById(R.id.star_wrapper);
        holder.image = view.findViewById(R.id.image);
        // Each inflated row gets its own listener. bindView rewrites its id, so a reused row acts
        // on the product it currently shows.
        holder.starClickListener = new StarClickListener();
        starWrapper.setOnClickListener(holder.starClickListener);
        holder.title.setTextColor(ColorManager.getPrimaryTintColor());
        view.setTag(holder);
        return view;
    }

    public void bindView(View view, Context context, Cursor cursor) {
        Holder holder = (Holder) view.getTag();
        // Row columns: 0 is the product id, 1 the title, 2 the HTML description, and 3 the
        // favorite flag, where any value above 0 marks the star selected.
        holder.title.setText(cursor.getString(1));
        holder.descriptions.setText(Html.fromHtml(cursor.getString(2)));
        holder.image.setImageSource("product", cursor.getLong(0));
        holder.star.setSelected(cursor.getInt(3) > 0);
        holder.starClickListener.id = cursor.getLong(0);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // The query runs in publishResults on the main thread, so mRowIds and the count
                // change there just before the list is told.
                results.values = mRowIds;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The constraint is stored so that resetFiltered can reapply the same text later.
                filterString = constraint.toString();
                doQuery(filterString);
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public Cursor getRowIds(String filter) {
        Log.d(TAG, "getRowIds: Exhibitor id is " + exhibitorId);
        // Category is checked first, then country, then all products of the exhibitor. The filter
        // text is passed through in every case.
        if (categoryId != 0) {
            return AppDelegate.instance.getDbHelper().getProductsIdsCursorByCategory(filter, categoryId, exhibitorId);
        } else if (country != null) {
            return AppDelegate.instance.getDbHelper().getProductsIdsCursorByCountry(filter, country, exhibitorId);
        } else {
            return AppDelegate.instance.getDbHelper().getProductsIdsCursor(filter, exhibitorId);
        }
    }

    @Override
    public Cursor getRowById(long id) {
        return AppDelegate.instance.getDbHelper().getProductCursorById(id);
    }

    private class StarClickListener implements View.OnClickListener {
        public long id;
        /**
         * Bound to the looper of the thread that builds the listener in newView. The favorite
         * callback posts to it, so the star is changed on that thread.
         */
        final Handler handler = new Handler();

        @Override
        public void onClick(View v) {
            // The product is reloaded by id on each tap, so its progress flag and favorite state
            // are current.
            final Product p = AppDelegate.instance.getDbHelper().obtainProductById(id);
            // Taps are ignored while a previous favorite change for this product is still in
            // progress.
            if (!p.getProgressUpdate()) {
                final View star = v.findViewById(R.id.star_icon);
                // A weak reference, so the pending callback does not keep the row view alive. If
                // the view is gone, the update is skipped.
                final WeakReference<View> starRef = new WeakReference<>(star);
                p.changeFavoriteState(new OnChangeFavoriteListener() {
                    @Override
                    public void statusChanged(final FavouritableModel model, boolean success) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                View v = starRef.get();
                                if (v != null) {
                                    v.setSelected(model.isFavorite());
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    private class Holder {
        TextView title;
        TextView descriptions;
        ImageView star;
        public ProgressBar progressBar;
        StarClickListener starClickListener;
        CacheableExternalImage image;
    }

    /**
     * Selecting a category clears the country and the filter text. setCountry below does the
     * reverse by clearing the category.
     */
    public void setCategoryId(long categoryId) {
        filterString = "";
        country = null;
        this.categoryId = categoryId;
        doQuery(filterString);
        notifyDataSetChanged();
    }

    public void setCountry(String country) {
        filterString = "";
        this.country = country;
        this.categoryId = 0;
        doQuery(filterString);
        notifyDataSetChanged();
    }

    /**
     * Drops both category and country but keeps the current filter text, so the text search still
     * applies across all the exhibitor's products.
     */
    public void resetFiltered() {
        country = null;
        this.categoryId = 0;
        doQuery(filterString);
        notifyDataSetChanged();
    }
}
