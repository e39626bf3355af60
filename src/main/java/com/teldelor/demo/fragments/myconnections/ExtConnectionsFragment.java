/*
 * Lists the visitors stored as external favourites in the app database and forwards item taps to
 * the hosting activity. updateList asks the database helper for the list through a callback. On
 * the first delivery while the fragment is attached, the callback creates an empty visitor
 * adapter, then passes every delivered list to updateAllItems.
 */
package com.teldelor.demo.fragments.myconnections;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.teldelor.demo.adapters.base.CustomArrayAdapter;
import com.teldelor.demo.interfaces.VisitorsItemClickListener;
import com.teldelor.demo.models.Visitor;
import com.teldelor.demo.participant.VisitorsAdapterNew;
import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.successk.app1.R;

import java.util.ArrayList;

/**
 * Fragment showing list of external visitor connections.
 */
public class ExtConnectionsFragment extends MyConnectionsFragment<Visitor> {


    /**
     * Constant for debug logger.
     */
    private final static String TAG = "ExtConnectionsFragment";

    @Override
    /**
     * Mark: - Internal methods
     */
    protected void updateList() {

        AppDelegate.instance.getDbHelper().getExtFavoriteVisitorsList(allVisitors -> {
            // The adapter is only created while attached to an activity, but updateAllItems still
            // receives the list either way.
            if (getActivity() != null) {
                if (getListAdapter() == null) {
                    setListAdapter(createAdapter(getActivity()));
                }
            }
            updateAllItems(allVisitors);
        });
    }

    /**
     * Create new adaper for items.
     *
     * @param context is a context of fragment;
     */
    @NonNull
    protected CustomArrayAdapter<Visitor> createAdapter(Context context) {
        // Starts with an empty list; updateAllItems fills it.
        return new VisitorsAdapterNew(context, new ArrayList<>(), this);
    }

    @Override
    protected void detailsForObject(Object object, View view) {
        // The hosting activity must implement VisitorsItemClickListener; taps arriving after
        // detach are ignored.
        if (getActivity() != null) {
            ((VisitorsItemClickListener) getActivity()).visitorItemClicked((Visitor) object, view,
                    R.id.image_view);
        }
    }

}
