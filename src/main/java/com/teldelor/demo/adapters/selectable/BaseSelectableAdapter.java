/*
 * Base for list adapters whose rows can be toggled in and out of a selection.
 * SelectedImageClickListener keeps mSelectedObjects in sync as rows are clicked and tells the
 * SelectedItemListener whether any item is still selected.
 */
package com.teldelor.demo.adapters.selectable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import com.teldelor.demo.interfaces.SelectedItemListener;
import com.teldelor.demo.models.FavouritableModel;
import com.teldelor.demo.ui.widget.FlipExternalImageView;

import java.util.ArrayList;

public abstract class BaseSelectableAdapter<T extends FavouritableModel> extends ArrayAdapter<T> {

    protected LayoutInflater mInflater;
    protected ArrayList<T> mSelectedObjects;
    protected Context mContext;
    protected SelectedItemListener mSelectedItemListener;

    public BaseSelectableAdapter(Context context, SelectedItemListener selectedItemListener, ArrayList<T> objects) {
        super(context, 0, objects);
        mInflater = LayoutInflater.from(context);
        mSelectedObjects = new ArrayList<>();
        mContext = context;
        mSelectedItemListener = selectedItemListener;
    }

    public ArrayList<T> getSelectedObjects() {
        return mSelectedObjects;
    }

    /**
     * Toggle handler for one row. The binding code must set pos to the row's position before each
     * click, because onClick resolves the item through getItem(pos).
     */
    public class SelectedImageClickListener implements View.OnClickListener {
        public int pos;

        @Override
        public void onClick(View view) {
            // Membership is decided by T's equals, so two equal models count as one selection.
            T model = getItem(pos);
            boolean toSelect = false;
            if (!mSelectedObjects.remove(model)) {     //remove returns true if the object was selected, false otherwise
                mSelectedObjects.add(model);
                toSelect = true;
            }
            // Shows the delete action while at least one item is selected and hides it once the
            // last one is removed.
            mSelectedItemListener.showDeleteMenuItem(mSelectedObjects.size() == 0 ? false : true);
            if (view instanceof FlipExternalImageView)
                ((FlipExternalImageView) view).flip(toSelect);
        }
    }
}
