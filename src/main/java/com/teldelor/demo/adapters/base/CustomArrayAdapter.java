package com.teldelor.demo.adapters.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * ArrayAdapter whose rows can be filtered by a text. Every element is kept in a master list;
 * the adapter shows the elements for which checkValue accepts the current filter text, or all of
 * them while the text is null or empty. add, addAll, clear and remove change the master list too,
 * so the next filter still sees every element.
 */
public abstract class CustomArrayAdapter<T> extends ArrayAdapter<T> implements Filterable {

    protected LayoutInflater mInflater;

    /**
     * Every element, filtered or not. Guarded by itself, since filtering reads it on the filter's
     * worker thread.
     */
    private final List<T> mAllObjects;
    /**
     * The text of the last published filter; null shows everything.
     */
    private CharSequence mFilterText;
    /**
     * Counts changes of the master list, so a filter result that was computed before a change is
     * computed again from the current list.
     */
    private int mVersion;
    private boolean mNotifyOnChange = true;
    private Filter mFilter;

    public CustomArrayAdapter(@NonNull Context context, int resource) {
        super(context, resource);
        mInflater = LayoutInflater.from(context);
        mAllObjects = new ArrayList<>();
    }

    public CustomArrayAdapter(@NonNull Context context, int resource, @NonNull List<T> objects) {
        super(context, resource, objects);
        mInflater = LayoutInflater.from(context);
        mAllObjects = new ArrayList<>(objects);
    }

    /**
     * Whether the element matches the non-empty filter text.
     */
    protected abstract boolean checkValue(String text, T value);

    private boolean isShown(T object) {
        return TextUtils.isEmpty(mFilterText) || checkValue(mFilterText.toString(), object);
    }

    private List<T> filterList(List<T> all, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return new ArrayList<>(all);
        }
        String query = text.toString();
        List<T> filtered = new ArrayList<>();
        for (T object : all) {
            if (checkValue(query, object)) {
                filtered.add(object);
            }
        }
        return filtered;
    }

    @Override
    public void add(T object) {
        synchronized (mAllObjects) {
            mAllObjects.add(object);
            mVersion++;
        }
        if (isShown(object)) {
            super.add(object);
        }
    }

    @Override
    public void addAll(@NonNull Collection<? extends T> collection) {
        List<T> shown = new ArrayList<>();
        synchronized (mAllObjects) {
            mAllObjects.addAll(collection);
            mVersion++;
        }
        for (T object : collection) {
            if (isShown(object)) {
                shown.add(object);
            }
        }
        super.addAll(shown);
    }

    @Override
    public void addAll(T... items) {
        addAll(Arrays.asList(items));
    }

    @Override
    public void clear() {
        synchronized (mAllObjects) {
            mAllObjects.clear();
            mVersion++;
        }
        super.clear();
    }

    @Override
    public void remove(T object) {
        synchronized (mAllObjects) {
            mAllObjects.remove(object);
            mVersion++;
        }
        super.remove(object);
    }

    public boolean getNotifyOnChange() {
        return mNotifyOnChange;
    }

    @Override
    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
        super.setNotifyOnChange(notifyOnChange);
    }

    /**
     * ArrayAdapter turns its notify flag back on after every notification; so does this one.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        mNotifyOnChange = true;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new CheckValueFilter();
        }
        return mFilter;
    }

    private class CheckValueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<T> all;
            int version;
            synchronized (mAllObjects) {
                all = new ArrayList<>(mAllObjects);
                version = mVersion;
            }
            List<T> filtered = filterList(all, constraint);
            FilterResults results = new FilterResults();
            results.values = new Result<>(filtered, version);
            results.count = filtered.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mFilterText = constraint;
            // No result (the worker failed) or a stale one: filter the current list here.
            Result<T> result = (Result<T>) results.values;
            List<T> shown;
            synchronized (mAllObjects) {
                shown = (result != null && result.version == mVersion)
                        ? result.list : filterList(mAllObjects, constraint);
            }
            boolean notify = mNotifyOnChange;
            CustomArrayAdapter.super.setNotifyOnChange(false);
            CustomArrayAdapter.super.clear();
            CustomArrayAdapter.super.addAll(shown);
            if (shown.size() > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
            mNotifyOnChange = notify;
            CustomArrayAdapter.super.setNotifyOnChange(notify);
        }
    }

    private static class Result<T> {
        final List<T> list;
        final int version;

        Result(List<T> list, int version) {
            this.list = list;
            this.version = version;
        }
    }
}
