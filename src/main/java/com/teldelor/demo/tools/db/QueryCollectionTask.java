package com.teldelor.demo.tools.db;

import android.os.AsyncTask;

import com.teldelor.demo.interfaces.db.OnFinishQueryCollectionListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

/**
 * AsyncTask to get Collection of Objects
 * ! Task generated WeakReference<OnFinishQueryCollectionListener<T>>.
 * Don't call it in loops
 * @param <T> object class
 * @param <V> param class
 */
public abstract class QueryCollectionTask<T, V> extends AsyncTask<V, Void, Collection<T>> {

	/**
	 * Held weakly so a pending task does not keep the listener alive; the result is dropped if it
	 * has been collected.
	 */
	private final WeakReference<OnFinishQueryCollectionListener<T>> listener;
	
	/**
	 * Create new AsyncTask with specified target listener
	 * @param listener - listener for return value delivery
	 */
	protected QueryCollectionTask(OnFinishQueryCollectionListener<T> listener) {
		this.listener = new WeakReference<>(listener);
	}
	
	@Override
	protected final ArrayList<T> doInBackground(V... params) {
		// Only the first parameter is used; a null or empty array passes null to queryCollection.
		return queryCollection((params == null || params.length == 0? null : params[0]));	
	}
	
	/**
	 * Abstract method for implement in child classes
	 */
	protected abstract ArrayList<T> queryCollection(V param);
	
	@Override
	protected void onPostExecute(Collection<T> result) {
		OnFinishQueryCollectionListener<T> listener = this.listener.get();
		if(listener != null) 
			listener.onSuccessCollectionQuery(result);
	}
}
