package com.teldelor.demo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Lists rows through a cursor of row ids whose column 0 is the id. Each row's full data is fetched
 * by id with getRowById only when its view is built.
 */
public abstract class CursorAdapter extends BaseAdapter {
    private static final String TAG = "CursorAdapter";
    protected final Context mContext;
    protected int mSize = 0;
    protected Cursor mRowIds = null;
    private LayoutInflater inflater;

    /**
     * Creates the adapter and runs the initial query with an empty filter.
     *
     * @param context The context
     */
    public CursorAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        // This runs before any subclass constructor body, so getRowIds sees subclass fields at
        // their defaults.
        doQuery("");
    }

    /**
     * Closes the previous id cursor before replacing it. A null result from getRowIds leaves the
     * count at 0.
     */
    protected void doQuery(String filter) {
        if (mRowIds != null) {
            Log.d(TAG, "Close");
            mRowIds.close();
        }
        mSize = 0;
        mRowIds = getRowIds(filter);
        if (mRowIds != null) {
            mSize = mRowIds.getCount();
        }
        Log.d(TAG, "thread: " + Thread.currentThread().toString());
    }

    public abstract Cursor getRowIds(String filter);

    public abstract Cursor getRowById(long id);

    public int getCount() {
        return mSize;
    }


    /**
     * Returns a new detail cursor that this class never closes, or null when the position is
     * outside the id cursor.
     */
    public Object getItem(int position) {
        if (mRowIds.moveToPosition(position)) {
            return getRowById(mRowIds.getLong(0));
        } else {
            return null;
        }
    }

    public long getItemId(int position) {
        if (mRowIds.moveToPosition(position)) {
            return mRowIds.getLong(0);
        } else {
            return 0;
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "getView position: " + position);

        //to prevent crash if cursor point to -1
        mRowIds.moveToPosition(Math.min(position, mRowIds.getCount() - 1));
        long id = mRowIds.getLong(0);

        View v;
        if (convertView == null) {
            v = newView(mContext, null, parent);
        } else {
            v = convertView;
        }

        // The detail cursor is closed right after binding, so bindView must copy out everything it
        // needs.
        Cursor c = getRowById(id);
        if (c.moveToFirst())
            bindView(v, mContext, c);
        else
            v = newView(mContext, null, parent);
        c.close();
        return v;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    /**
     * Makes a new view for a list item.
     *
     * @param context Interface to application's global information
     * @param cursor  The cursor from which to get the data (may be null).
     * @param parent  The parent to which the new view is attached to
     * @return the newly created view.
     */
    public abstract View newView(Context context, Cursor cursor, ViewGroup parent);

    /**
     * Bind an existing view to the data pointed to by <var>cursor</var>
     *
     * @param view    Existing view, returned earlier by newView
     * @param context Interface to application's global information
     * @param cursor  The cursor from which to get the data.  The cursor is already
     *                moved to the correct position.
     */
    public abstract void bindView(View view, Context context, Cursor cursor);


}
