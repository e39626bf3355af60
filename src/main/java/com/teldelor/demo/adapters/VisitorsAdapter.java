/*
 * Lists visitors from the local database, with each row showing a name, image, company, position
 * and a favorite star. The adapter supplies its base class with an id cursor for a filter string
 * through getRowIds and a single-row cursor through getRowById. The Filter stores each constraint
 * in filter, so later updateData calls query with the same text. Tapping a star loads the visitor
 * and asks it to change favorite state; when the listener reports back, the star's selected state
 * is updated through a Handler.
 */
package com.teldelor.demo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.text.TextUtils;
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
import com.teldelor.demo.models.Person;
import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.tools.ColorManager;
import com.teldelor.demo.ui.views.CacheableExternalImage;

import java.lang.ref.WeakReference;

public class VisitorsAdapter extends CursorAdapter implements Filterable {
    private static final String TAG = "VisitorsAdapter";

    /**
     * Height of a list item image in pixels, read from a dimension resource and truncated to int.
     */
    private int imageSize;

    /**
     * performFiltering stores its constraint here, so updateData queries with the current filter.
     * It starts empty.
     */
    private String filter = "";
    /**
     * Decides whether stars are shown: rows from unauthorized users hide them in newView and never
     * show them in bindView.
     */
    private final boolean mIsUserAuthorized;

    public VisitorsAdapter(Context context, boolean user_authorized) {
        super(context);
        imageSize = (int) context.getResources().getDimension(R.dimen.list_item_image_height);
        mIsUserAuthorized = user_authorized;
    }

    /**
     * Runs the query again with the current filter and redraws, for example after database
     * changes.
     */
    public void updateData() {
        doQuery(filter);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults oReturn = new FilterResults();

                // performFiltering runs on the Filter's worker thread, so the query runs there;
                // publishResults then notifies on the UI thread.
                filter = constraint.toString();
                doQuery(filter);

                // Results carry the base class's row-id cursor, but publishResults only calls
                // notifyDataSetChanged.
                oReturn.values = mRowIds;
                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent, so layout params from the row's root element are not applied.
        final View view = getInflater().inflate(R.layout.visitors_list_item, null);

        Holder holder = new Holder();
        holder.visitorName = view.findViewById(R.id.visitor_name);
        holder.star = view.findViewById(R.id.star_icon);
        // The image, progress bar and position ids come from the R class of the
        // com.teldelor.successk.app1 package, not this app's R.
        holder.image = view.findViewById(com.teldelor.successk.app1.R.id.image_view);
        holder.starClickListener = new StarClickListener();
        holder.star.setOnClickListener(holder.starClickListener);
        if (!mIsUserAuthorized) {
            holder.star.setVisibility(View.GONE);
        }

        holder.progressBar = view.findViewById(com.teldelor.successk.app1.R.id.progressBar);
        // Tints the indeterminate spinner with the app's primary tint color.
        holder.progressBar.getIndeterminateDrawable().setColorFilter(ColorManager.getPrimaryTintColor(), PorterDuff.Mode.SRC_IN);
        holder.company = view.findViewById(R.id.visitor_company);
        holder.position = view.findViewById(com.teldelor.successk.app1.R.id.position);

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Holder holder = (Holder) view.getTag();
        // A view without a Holder tag is left as it is.
        if (holder != null) {

            String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
            String lastName = cursor.getString(cursor.getColumnIndex("last_name"));

            // First and last names are joined with a space; for example "Ann" and "Lee" give "Ann
            // Lee", a null first name gives "Lee", and a null last name gives "Ann ".
            String fullname = (firstName != null && !firstName.isEmpty() ? (firstName + " ") : "") + (lastName != null ? lastName : "");

            holder.visitorName.setText(fullname);
            holder.image.setImageSource("visitor", cursor.getLong(cursor.getColumnIndex("visitor_id")), true);

            boolean visitor_stared = AppDelegate.instance.canAddToConnectionVisitor((cursor.getLong(cursor.getColumnIndex("visitor_id"))));

            // INVISIBLE keeps the star's space in the row, and the star shows only for an
            // authorized user when the visitor can be added.
            holder.star.setVisibility(mIsUserAuthorized && visitor_stared ? View.VISIBLE : View.INVISIBLE);
            // Any isFavorite value above 0 shows the star as selected.
            holder.star.setSelected(cursor.getInt(cursor.getColumnIndex("isFavorite")) > 0);
            // Each row view has its own listener, and it is updated with this row's visitor id on
            // every bind, so a recycled row acts on the visitor it now shows.
            holder.starClickListener.id = cursor.getLong(cursor.getColumnIndex("visitor_id"));

            String company = cursor.getString(cursor.getColumnIndex("company"));
            // An empty or null company hides its view; position below follows the same rule.
            holder.company.setVisibility(TextUtils.isEmpty(company) ? View.GONE : View.VISIBLE);
            holder.company.setText(company);

            String position = cursor.getString(cursor.getColumnIndex("position"));
            holder.position.setVisibility(TextUtils.isEmpty(position) ? View.GONE : View.VISIBLE);
            holder.position.setText(position);
        }
    }

    @Override
    public Cursor getRowIds(String filter) {
        return AppDelegate.instance.getDbHelper().getVisitorsIdsCursor(filter);
    }

    @Override
    public Cursor getRowById(long id) {
        return AppDelegate.instance.getDbHelper().getVisitorCursorById(id);
    }

    /**
     * Click handler for a row's star; id is set in bindView before any click can reach it.
     */
    private class StarClickListener implements View.OnClickListener {
        public long id;
        /**
         * new Handler() binds to the looper of the thread that builds the listener, and newView
         * runs on the UI thread, so posted updates run there too.
         */
        final Handler handler = new Handler();
        @Override
        public void onClick(View v) {
            Person visitor = AppDelegate.instance.getDbHelper().obtainVisitorWithIdFromDb(id);
            // Clicks are ignored while this visitor already has a favorite change in progress.
            if (!visitor.getProgressUpdate()) {
                // v is the star itself, since View.findViewById returns the view when its own id
                // matches.
                final ImageView star = v.findViewById(R.id.star_icon);
                // The weak reference keeps a pending callback from holding the row view; if the
                // view has been collected, the update is dropped.
                final WeakReference<ImageView> wStar = new WeakReference<>(star);
                visitor.changeFavoriteState(new OnChangeFavoriteListener() {
                    @Override
                    public void statusChanged(final FavouritableModel sender, boolean newStatus) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageView star = wStar.get();
                                if (star != null) {
                                    // Uses the sender's current isFavorite value, not the
                                    // newStatus argument.
                                    star.setSelected(sender.isFavorite());
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Row views looked up once in newView and reused by bindView through the view's tag.
     */
    static class Holder {
        CacheableExternalImage image;
        StarClickListener starClickListener;
        ImageView star;
        TextView visitorName;
        ProgressBar progressBar;
        public TextView company;
        public TextView position;
    }
}
