package com.teldelor.demo.tools.db;

import android.os.AsyncTask;

import com.teldelor.demo.interfaces.db.OnFinishQueryListener;

/**
 * Base AsyncTask for get Objects from DBHelper
 * @param <V> param class
 * @param <T> object class
 */
public abstract class QueryTask<V,T> extends AsyncTask<V, Void, T>{
	final OnFinishQueryListener<T> listener;
	
	/**
	 * Create new AsyncTask with specified target listener
	 * @param listener - listener for return value delivery
	 */
	public QueryTask(OnFinishQueryListener<T> listener){
		this.listener = listener;
	}
	
	@Override
	protected T doInBackground(V... params) {
		// Only the first parameter is passed on; a null or empty array passes null.
		return queryCollection((params == null || params.length == 0 ? null : params[0]));
	}
	
	/**
	 * Child class must implements this method for getting object
	 */
	protected abstract T queryCollection(V param);
	
	@Override
	protected void onPostExecute(T result) {
		// Runs on the main thread; with a null listener the result is discarded.
		if(listener != null) 
			listener.onSuccessQuery(result);
	}
}
