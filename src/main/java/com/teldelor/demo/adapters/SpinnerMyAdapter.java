/*
 * String spinner adapter whose closed view uses a toolbar item layout, while dropdown rows keep
 * the base ArrayAdapter's views. Each constructor passes its arguments to the matching
 * ArrayAdapter constructor and stores the context. getView casts that context to Activity to get
 * an inflater, so the adapter must be built with an Activity. Closed views are tagged
 * "NON_DROPDOWN", and getView reuses only views carrying that tag.
 */
package com.teldelor.demo.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teldelor.demo.R;

import java.util.List;

public class SpinnerMyAdapter extends ArrayAdapter<String> {

    /**
     * Used only for its layout inflater, through a cast to Activity in getView.
     */
    private Context mContext;

    public SpinnerMyAdapter(Context context, int resource) {
        super(context, resource);
        mContext = context;
    }

    public SpinnerMyAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        mContext = context;
    }

    public SpinnerMyAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
        mContext = context;
    }

    public SpinnerMyAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
        super(context, resource, textViewResourceId, objects);
        mContext = context;
    }

    public SpinnerMyAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
        mContext = context;
    }

    public SpinnerMyAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View viewItem = convertView;
        // A convert view without the tag, such as a base-class dropdown row, is not reused; a
        // fresh toolbar row is inflated and tagged instead.
        if(viewItem == null || !"NON_DROPDOWN".equals(viewItem.getTag())) {
            viewItem = ((Activity)mContext).getLayoutInflater().inflate(R.layout.toolbar_spinner_item_actionbar, parent, false);
            viewItem.setTag("NON_DROPDOWN");
        }

        // The toolbar layout must contain a TextView with the platform id text1, or this lookup
        // returns null.
        TextView textView = viewItem.findViewById(android.R.id.text1);
        textView.setText(getItem(position));

        return viewItem;
    }
}
