/*
 * Reacts to the unauthorized-access broadcast. When the app is both in the foreground and visible,
 * it opens LogoutInfoActivity at once. Otherwise it only sets the unauthorized-access flag on
 * BaseCheckAuthActivity and returns without starting anything.
 */
package com.teldelor.demo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teldelor.demo.activities.BaseCheckAuthActivity;
import com.teldelor.demo.activities.LogoutInfoActivity;
import com.teldelor.demo.tools.MyLifecycleHandler;

public class UnauthorizeReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.teldelor.unauthorized_access";
	private static final String TAG = "UnauthorizeReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!MyLifecycleHandler.isApplicationInForeground() || !MyLifecycleHandler.isApplicationVisible()){
			Log.d(TAG, "show logout info on resume activity");
			BaseCheckAuthActivity.Companion.setUnauthorizedAccess(true);
			return;
		}

		Log.d(TAG, "show logout info");
		// prevent open activity from background
		Intent newIntent = new Intent(context.getApplicationContext(), LogoutInfoActivity.class);
		// Starting an activity from a non-activity context, such as a receiver or the application
		// context, requires FLAG_ACTIVITY_NEW_TASK.
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(newIntent);
	}
}
