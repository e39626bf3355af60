/*
 * Abstract AsyncTask that passes up to two Long arguments to a subclass query and hands the
 * resulting list to a listener.
 */
package com.teldelor.demo.tools.db;

import android.os.AsyncTask;

import com.teldelor.demo.interfaces.db.OnFinishQueryCollectionListener;

import java.util.ArrayList;
import java.util.Collection;

public abstract class QueryCollectionTaskLongLong<T> extends AsyncTask<Long, Void, Collection<T>>{
	final OnFinishQueryCollectionListener<T> listener;
	
	public QueryCollectionTaskLongLong(OnFinishQueryCollectionListener<T> listener){
		this.listener = listener;
	}
	
	@Override
	protected ArrayList<T> doInBackground(Long... params) 
	{
		// A missing first or second argument becomes 0, so a short or null params array still
		// yields two values.
		return queryCollection(
			(params != null && params.length >= 1) ? params[0] : 0, 
			(params != null && params.length >= 2) ? params[1] : 0);
	}
	
	protected abstract ArrayList<T> queryCollection(Long param1, Long param2);
	
		@Override
	protected void onPostExecute(Collection<T> result) {
		// Runs on the UI thread, and with a null listener the result is dropped.
		if(listener != null) 
			listener.onSuccessCollectionQuery(result);
	}
}
