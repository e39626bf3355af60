/*
 * Abstract AsyncTask that passes a Long and a String argument to a subclass query and hands the
 * resulting list to a listener.
 */
package com.teldelor.demo.tools.db;

import android.os.AsyncTask;

import com.teldelor.demo.interfaces.db.OnFinishQueryCollectionListener;

import java.util.ArrayList;
import java.util.Collection;

public abstract class QueryCollectionTaskLongString<T> extends AsyncTask<Object, Void, Collection<T>>{
	final OnFinishQueryCollectionListener<T> listener;
	
	public QueryCollectionTaskLongString(OnFinishQueryCollectionListener<T> listener){
		this.listener = listener;
	}
	
	@Override
	protected ArrayList<T> doInBackground(Object... params) 
	{
		// Arguments arrive as Object, so the first must be a Long and the second a String or the
		// cast fails. A missing first argument becomes 0L and a missing second becomes "0".
		return queryCollection(
			(Long) ((params != null && params.length >= 1) ? params[0] : Long.valueOf(0)), 
			(String) ((params != null && params.length >= 2) ? params[1] : String.valueOf(0)));
	}
	
	protected abstract ArrayList<T> queryCollection(Long param1, String param2);
	
		@Override
	protected void onPostExecute(Collection<T> result) {
		// Runs on the UI thread, and with a null listener the result is dropped.
		if(listener != null) 
			listener.onSuccessCollectionQuery(result);
	}
}
