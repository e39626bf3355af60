/*
 * Base for item fragments that keep a typed item list, a query task and a query listener that only
 * subclasses may set. updateAllItems replaces the contents of the list adapter.
 */
package com.teldelor.demo.fragments

import android.os.AsyncTask
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.interfaces.db.OnFinishQueryCollectionListener
import com.teldelor.demo.models.FavouritableModel

abstract class MyItemsFragment<T : FavouritableModel> : BaseItemsFragment() {

	var itemsList: ArrayList<T>? = null

	protected var queryTask: AsyncTask<*, *, *>? = null

	var queryListener: OnFinishQueryCollectionListener<T>? = null
		protected set

	/**
	 * Does nothing unless listAdapter is a CustomArrayAdapter. Notifications are off only while
	 * the adapter is cleared.
	 */
	fun updateAllItems(items: Collection<T>) {
		val adapter = listAdapter as? CustomArrayAdapter<T>
		if (adapter != null) {
			adapter.setNotifyOnChange(false)
			adapter.clear()
			adapter.setNotifyOnChange(true)
			adapter.addAll(items)
		}
	}

	companion object {
		private const val TAG = "MyItemsFragment"
	}
}
