/*
 * A RecyclerView adapter that shows product cells, each with an image, a title and a selection
 * overlay. Subclasses decide which positions count as selected and what a tap does. updateProducts
 * replaces the whole list and redraws every cell.
 */
package com.teldelor.demo.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.models.Product;
import com.teldelor.demo.ui.views.CacheableExternalImage;

import java.util.ArrayList;
import java.util.List;

public abstract class ProductPicsRecyclerAdapter extends
        RecyclerView.Adapter<ProductPicsRecyclerAdapter.ViewHolder> {

    /**
     * The adapter's own list. updateProducts copies elements into it, so later changes to the
     * caller's list do not show until the next update.
     */
    private List<Product> mValues = new ArrayList<>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_product_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);
        holder.imageView.setImageSource(holder.mItem);
        holder.titleTextView.setText(holder.mItem.getTitle());
        // The overlay is set on every bind, because a recycled holder may still show the state of
        // an earlier product.
        holder.selectCover.setVisibility(isSelectedItem(position) ? View.VISIBLE : View.GONE);

        // The position is the one captured at bind time. After the subclass handles the tap, only
        // this cell's overlay is refreshed; other cells keep theirs until they are bound again.
        holder.mView.setOnClickListener(v -> {
            didProductSelected(holder.mItem, position);
            holder.selectCover.setVisibility(isSelectedItem(position) ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public void updateProducts(List<Product> products) {
        mValues.clear();
        mValues.addAll(products);
        notifyDataSetChanged();
    }

    protected abstract boolean isSelectedItem(int position);

    protected abstract void didProductSelected(Product product, int position);

    /**
     * Holds the views looked up once per inflated cell, plus the product most recently bound to
     * it.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final CacheableExternalImage imageView;
        final View selectCover;
        final TextView titleTextView;
        final View mView;
        Product mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            titleTextView = view.findViewById(R.id.title);
            imageView = view.findViewById(R.id.grid_item_image);
            selectCover = view.findViewById(R.id.select_cover);
        }
    }
}
