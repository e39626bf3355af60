/*
 * A swipe-to-refresh list fragment that shows an event's content rows, built asynchronously by the
 * database helper from the Session passed as an argument. Pulling to refresh starts a
 * synchronization. The "db_updated" notification then stops the spinner and reruns the query. The
 * adapter is attached only when the first query result arrives, and any saved scroll position is
 * applied once at that moment. Speaker taps, message requests and sponsor selections are forwarded
 * to the host activity, ChatActivity and AppDelegate.
 */
package com.teldelor.demo.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.teldelor.demo.R;
import com.teldelor.demo.adapters.contents.EventContentAdapter;
import com.teldelor.demo.adapters.contents.EventViewHolderSpeaker;
import com.teldelor.demo.interfaces.OnChangeFavoriteListener;
import com.teldelor.demo.interfaces.SpeakersItemClickListener;
import com.teldelor.demo.interfaces.db.OnFinishQueryCollectionListener;
import com.teldelor.demo.messages.ChatActivity;
import com.teldelor.demo.models.FavouritableModel;
import com.teldelor.demo.models.Person;
import com.teldelor.demo.models.Session;
import com.teldelor.demo.models.Sponsor;
import com.teldelor.demo.models.contents.EventContentModel;
import com.teldelor.demo.synchronization.SynchronizationService;
import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.tools.NotificationCenter;
import com.teldelor.demo.ui.widget.ListFragmentSwipeRefreshLayout;

import java.util.Collection;

public class EventProfileInfoFragment  extends ListFragment
		implements SwipeRefreshLayout.OnRefreshListener
		, OnChangeFavoriteListener, EventViewHolderSpeaker.OnSendMessageListener
		, EventContentAdapter.OnSelectSponsorListener
{
	private static final String ARG_PARAM_EVENT = "event";
	private static final String TAG = "EventPInfoFragment";

	private Session event;
	private EventContentAdapter adapter;
	protected ListFragmentSwipeRefreshLayout swipeRefreshLayout;

    //region Event Handlers
    private SpeakersItemClickListener speakerListener;
	/**
	 * Registered in onAttach and unregistered in onDetach. The getView check skips reloading while
	 * no view exists.
	 */
	private BroadcastReceiver mDBUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "mDBUpdatedReceiver: receive notification from: " + context + ", intent: " + intent);
			swipeRefreshLayout.setRefreshing(false);
			if (getView() != null)
				updateItems();
		}
	};
    //endregion

	public EventProfileInfoFragment() {}

	public static EventProfileInfoFragment newInstance(Session event) {
		EventProfileInfoFragment fragment = new EventProfileInfoFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_PARAM_EVENT, event);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			event = getArguments().getParcelable(ARG_PARAM_EVENT);
		}
		// Keeps this fragment instance, including the query task and restore fields, across
		// configuration changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The ListFragment's default view, which holds the list and empty text, is nested inside
		// the inflated swipe-refresh layout, so pull-to-refresh wraps the list.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_items_refreshing, container, false);
		// Now editing the refresh layout
		swipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		swipeRefreshLayout.setOnRefreshListener(this);
		setHasOptionsMenu(true);
		// A new adapter is created on each view creation, so the list adapter is unset until the
		// next query result attaches it.
		adapter = new EventContentAdapter(getContext(), this, this, this);
		return v;
	} // onCreateView

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			Log.d(TAG, "trying to restore listview state..");
			// Restore previous state (including selected item index and scroll position)
			// Applied once the adapter is set with the first query result.
			restoreIndex = savedInstanceState.getInt("index list", 0);
			restoreTop = savedInstanceState.getInt("top list", 0);
		}

		// Hands the real ListView to the custom refresh layout; this must happen after
		// onCreateView has built the list.
		swipeRefreshLayout.listView = getListView();
		getListView().setDividerHeight(0);
		setEmptyText(getResources().getString(R.string.no_data));
		updateItems();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (getView() != null) {
			ListView list = getListView();
			View first = list.getChildAt(0);
			outState.putInt("index list", list.getFirstVisiblePosition());
			// Saves the first row's offset inside the padding. For example, top 40 with padding 16
			// stores 24, which setSelectionFromTop reapplies.
			outState.putInt("top list", first == null ? 0 : first.getTop() - list.getPaddingTop());
		}
	}

	@Override
	public void onAttach(Context context) {
		Log.d(TAG, "onAttach");
		super.onAttach(context);
		NotificationCenter.registerReceiver(mDBUpdatedReceiver, "db_updated");
        // The speaker listener is only set when the host activity implements the interface;
        // otherwise speaker taps are ignored.
        if (SpeakersItemClickListener.class.isInstance(context))
            speakerListener = (SpeakersItemClickListener) context;
	}

	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach");
		NotificationCenter.unregisterReceiver(mDBUpdatedReceiver);
        speakerListener = null;
		super.onDetach();
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        EventContentModel item = adapter.getItem(position);
        // Only speaker rows react to clicks; the other content types handle their own actions
        // through the adapter callbacks.
        if (item.cType == EventContentModel.ContentType.Speaker && speakerListener != null) {
            speakerListener.speakerItemClicked(item.speaker);
        }
    }

	@Override
	public void onRefresh() {
		refreshListItems();
	}

	private void updateItems() {
		// Any unfinished, uncancelled earlier query is cancelled before a new one starts, so
		// overlapping refreshes do not each start a running query.
		AsyncTask updateTask = queryTask;
		if (updateTask != null && !updateTask.isCancelled()
				&& updateTask.getStatus() != AsyncTask.Status.FINISHED) {
			updateTask.cancel(true);
		}
		queryTask = AppDelegate.instance.getDbHelper()
				.prepareEventContentsInfo(event, new OnFinishQueryCollectionListener<EventContentModel>() {
					@Override
					public void onSuccessCollectionQuery(@NonNull Collection<? extends EventContentModel> result) {
						// The result is dropped if the view was destroyed while the query ran.
						if (getView() == null)
							return;
						updateAllItems((Collection<EventContentModel>) result);
						// The first result attaches the adapter and applies the saved position,
						// then clears restoreIndex so later refreshes keep the user's scroll.
						if (getListView().getAdapter() == null) {
							setListAdapter(adapter);
							if (restoreIndex >= 0) {
								getListView().setSelectionFromTop(restoreIndex, restoreTop);
								restoreIndex = -1;
							}
						}
					}
				});
	}

	protected void updateAllItems(Collection<EventContentModel> collection) {
		// Clearing with notifications off and adding with them on makes the list redraw once,
		// after the new rows are in.
		adapter.setNotifyOnChange(false);
		adapter.clear();
		adapter.setNotifyOnChange(true);
		adapter.addAll(collection);
	} // updateAllItems

	private void refreshListItems() {
		// The spinner stays on until the "db_updated" receiver turns it off.
		swipeRefreshLayout.setRefreshing(true);
		SynchronizationService.runSynchronizeNow(getContext());
	} // refreshListItems

	@Override
	public void statusChanged(FavouritableModel entity, boolean isFavourite) {
	}

    @Override
    public void sendMessage(final Person guest) {
		// The context is null once the fragment is detached; in that case no chat is started.
		if (getContext() != null)
        	ChatActivity.startChat(getContext(), guest);
    }

	@Override
	public void selectedSponsor(Sponsor sponsor) {
		AppDelegate.onSponsorPageItemClicked(getActivity(), sponsor);
	}

	//region Variables
	protected AsyncTask queryTask;
	/**
	 * -1 marks that there is no pending scroll position to restore.
	 */
	private int restoreIndex = -1;
	private int restoreTop;
	//endregion

}
