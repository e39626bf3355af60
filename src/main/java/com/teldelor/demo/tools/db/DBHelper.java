/*
 * Supplies a DBHelperCommon bound to one exhibition id, cached in a static field and rebuilt
 * whenever a different exhibition id is requested.
 */
package com.teldelor.demo.tools.db;

import android.content.Context;

public class DBHelper extends DBHelperCommon {

	private static final String TAG = DBHelper.class.getSimpleName();
	
	private static DBHelper instance;
	public static synchronized DBHelper getHelper(Context context, long exhibition){
		// Asking for 5 twice returns one instance, and asking for 7 next replaces it.
		if(instance == null || exhibition != instance.exhibitionId)
			instance = new DBHelper(context, exhibition);
		return instance;
	}

	public DBHelper(Context context, long exhibition) {
		super(context, exhibition);
	}
}
