/*
 * Lists one exhibitor's contents and products in a ListFragment wrapped in a pull-to-refresh
 * layout. When the activity is created, a database query is started through AppDelegate's helper.
 * Its result replaces the adapter contents, and the adapter is attached to the list once the first
 * result arrives. Pulling to refresh shows the spinner and starts a synchronization. A
 * "db_updated" notification, listened for only while the fragment is attached, turns the spinner
 * off. Tapping a product row forwards the product to the host activity when the host implements
 * ProductsItemClickListener.
 */
package com.teldelor.demo.exhibitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.adapters.contents.ExhibitorContentAdapter;
import com.teldelor.demo.interfaces.OnChangeFavoriteListener;
import com.teldelor.demo.interfaces.ProductsItemClickListener;
import com.teldelor.demo.interfaces.db.OnFinishQueryCollectionListener;
import com.teldelor.demo.models.Exhibitor;
import com.teldelor.demo.models.FavouritableModel;
import com.teldelor.demo.models.Product;
import com.teldelor.demo.models.contents.Content;
import com.teldelor.demo.models.contents.ExhibitorContentModel;
import com.teldelor.demo.synchronization.SynchronizationService;
import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.tools.NotificationCenter;
import com.teldelor.demo.ui.widget.ListFragmentSwipeRefreshLayout;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class ExhibitorProfileContentFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener, OnChangeFavoriteListener {

    private static final String ARG_EXHIBITOR = "exhibitor";
    private static final String TAG = "ExhibitorProfCFragment";
    private ExhibitorContentAdapter adapter;

    protected ListFragmentSwipeRefreshLayout swipeRefreshLayout;

    private Exhibitor exhibitor;
    private ProductsItemClickListener productDetailListener;
    /**
     * Holds the most recent database query; updateItems cancels it if it is still running before
     * starting another.
     */
    protected AsyncTask queryTask;

    /**
     * The exhibitor is passed as a Parcelable argument, so it is restored together with the
     * fragment.
     */
    public static ExhibitorProfileContentFragment newInstance(Exhibitor eContent) {
        ExhibitorProfileContentFragment fragment = new ExhibitorProfileContentFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_EXHIBITOR, eContent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            exhibitor = (Exhibitor) getArguments().getParcelable(ARG_EXHIBITOR);
        }
        // Keeps this instance across configuration changes, so fields such as exhibitor and
        // queryTask survive while the activity is recreated.
        setRetainInstance(true);
    }


    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);

        // Registered here and unregistered in onDetach, so the receiver is active only while the
        // fragment is attached.
        NotificationCenter.registerReceiver(mDBUpdatedReceiver, "db_updated");

        // Optional: if the host does not implement ProductsItemClickListener, the field stays null
        // and product taps are ignored.
        if (ProductsItemClickListener.class.isInstance(context)) {
            productDetailListener = (ProductsItemClickListener) context;
        }
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        NotificationCenter.unregisterReceiver(mDBUpdatedReceiver);
        productDetailListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ListFragment's own view is nested inside the swipe layout, and the wrapper is
        // returned as the fragment's view.
        View myView = super.onCreateView(inflater, container, savedInstanceState);

        View layoutView = inflater.inflate(R.layout.fragment_items_refreshing, container, false);
        swipeRefreshLayout = layoutView.findViewById(com.teldelor.successk.app1.R.id.swipe_refresh_layout);
        swipeRefreshLayout.addView(myView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        swipeRefreshLayout.setOnRefreshListener(this);

        setHasOptionsMenu(true);

        // A new adapter is created with each view, but it is attached to the list only when the
        // first query result arrives.
        adapter = new ExhibitorContentAdapter(getContext(), this);
        return layoutView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads a scroll position saved under these keys. Each key defaults to 0, which is the
        // first item at the top.
        if (savedInstanceState != null) {
            Log.d(TAG, "trying to restore listview state..");

            // Restore previous state (including selected item index and scroll position)
            int mStateFirstVisibleposition = savedInstanceState.getInt("index list", 0);
            int mStateVisibleTop = savedInstanceState.getInt("top list", 0);
            getListView().setSelectionFromTop(mStateFirstVisibleposition, mStateVisibleTop);
        }

        // The swipe layout gets the list view here because getListView() is available only after
        // onCreateView has returned.
        swipeRefreshLayout.listView = getListView();
        setEmptyText(getResources().getString(R.string.no_data));
        updateItems();
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ExhibitorContentModel cItem = adapter.getItem(position);
        // Only product rows react; a tap on any other content type does nothing.
        if (cItem.cType == ExhibitorContentModel.ContentType.Products) {
            if (productDetailListener != null) {
                productDetailListener.productsItemClicked(cItem.product);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "Refreshing: start +++++++++++++++++++++");
        refreshListItems();
    }


    private void updateItems() {
        // An earlier query that is neither cancelled nor finished is cancelled, with interruption
        // allowed, before the new one starts.
        if (queryTask != null && !queryTask.isCancelled() && queryTask.getStatus() != AsyncTask.Status.FINISHED) {
            queryTask.cancel(true);
        }
        queryTask = AppDelegate.instance.getDbHelper()
                .prepareExhibitorContentsInfo(exhibitor, new OnFinishQueryCollectionListener<ExhibitorContentModel>() {
                    @Override
                    public void onSuccessCollectionQuery(@NotNull Collection<? extends ExhibitorContentModel> result) {
                        // The view may be gone by the time the query finishes, and in that case
                        // the result is dropped.
                        if (getView() == null)
                            return;
                        //all models: content and products
                        updateAllItems((Collection<ExhibitorContentModel>) result);
                        // The adapter is attached only on the first result; later results just
                        // replace its contents through updateAllItems.
                        if (getListView().getAdapter() == null)
                            setListAdapter(adapter);
                    }
                });
    }

    protected void updateAllItems(Collection<ExhibitorContentModel> items) {
        // Clear runs with notifications off, so observers see one change, from addAll, instead of
        // an empty list in between.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.setNotifyOnChange(true);
        adapter.addAll(items);
    }

    private void refreshListItems() {
        // Shows the spinner and starts a sync; mDBUpdatedReceiver turns the spinner off when
        // db_updated arrives.
        swipeRefreshLayout.setRefreshing(true);
        SynchronizationService.runSynchronizeNow(getContext());
    }

    private TextView noItems(String text) {
        TextView t = new TextView(getActivity());
        t.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        t.setTextColor(getResources().getColor(R.color.dark_gray));
        t.setText(text);
        t.setTextSize(12);
        t.setVisibility(View.GONE);
        t.setGravity(17);

        ViewGroup v = (ViewGroup) getListView().getParent();
        v.addView(t);
        return t;
    }


    @Override
    public void statusChanged(FavouritableModel model, boolean appended) {
        if (Product.class.isInstance(model)) {
            Product p = (Product) model;
        } else if (Content.class.isInstance(model)) {
            Content c = (Content) model;
        }
    }

    /**
     * Only stops the refresh spinner. It runs no new query, so the list keeps its current items
     * after a sync.
     */
    private BroadcastReceiver mDBUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            Log.d(TAG, "mDBUpdatedReceiver: receive notification from: " + c + ", intent: " + i);
            swipeRefreshLayout.setRefreshing(false);
        }
    };
}
