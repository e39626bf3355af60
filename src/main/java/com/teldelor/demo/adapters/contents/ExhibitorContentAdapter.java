/*
 * Fills a list with exhibitor content rows, choosing a layout by each ExhibitorContentModel's
 * cType: info, products, content, or a header for any other type. A recycled row is reused only
 * when its tagged ViewHolder has the same type; otherwise the type's layout is inflated and a new
 * holder built. The favorite listener goes to the products and content holders.
 */
package com.teldelor.demo.adapters.contents;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.teldelor.demo.adapters.base.CustomArrayAdapter;
import com.teldelor.demo.interfaces.OnChangeFavoriteListener;
import com.teldelor.demo.models.contents.ExhibitorContentModel;

import java.util.ArrayList;

public class ExhibitorContentAdapter extends CustomArrayAdapter<ExhibitorContentModel> {

    /**
     * Only products and content rows are enabled.
     */
    @Override
    public boolean isEnabled (int position) {
        ExhibitorContentModel item = getItem(position);
        return item.cType == ExhibitorContentModel.ContentType.Products || item.cType == ExhibitorContentModel.ContentType.Content;
    }

    @Override
    public int getItemViewType (int position) {
        ExhibitorContentModel item = getItem(position);
        return item.cType.ordinal();
    }

    private static final String TAG = "ExhibitorContentAdapter";
    private final OnChangeFavoriteListener listener;

    /**
     * Here the favorite listener is null, and so is the one handed to products and content
     * holders.
     */
    public ExhibitorContentAdapter (Context context, int layoutId) {
        super(context, layoutId);
        listener = null;
    }

    public ExhibitorContentAdapter (Context context, OnChangeFavoriteListener listener) {
        super(context, 0, new ArrayList<>());
        this.listener = listener;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        ExhibitorContentModel item = getItem(position);
        ViewHolder itemViewHolder;

        // Each convertView must carry a ViewHolder tag, which every holder constructor sets.
        if (convertView == null || ((ViewHolder)convertView.getTag()).itemType != item.cType) {
            switch (item.cType) {
                case Info:
                    itemViewHolder = new ExhibitorViewHolderInfo((convertView = mInflater.inflate(ExhibitorViewHolderInfo.LayoutId, parent, false)));
                    break;
                case Products:
                    itemViewHolder = new ViewHolderProduct((convertView = mInflater.inflate(ViewHolderProduct.LayoutId, parent, false)), listener);
                    break;
                case Content:
                    itemViewHolder = new ViewHolderContent((convertView = mInflater.inflate(ViewHolderContent.LayoutId, parent, false)), listener);
                    break;
                default:
                    itemViewHolder = new ViewHolderHeader((convertView = mInflater.inflate(ViewHolderHeader.LayoutId, parent, false)));
                    break;
            }
        }
        else {
            itemViewHolder = (ViewHolder)convertView.getTag();
        }

        itemViewHolder.updateData(item);

        return convertView;
    }

    @Override
    protected boolean checkValue (String filter, ExhibitorContentModel value) {
        // Returns false for any filter text and item.
        return false;
    }

    @Override
    public long getItemId (int position) {
        // Ids equal positions, so they shift when earlier rows are added or removed.
        return position;
    }
}
