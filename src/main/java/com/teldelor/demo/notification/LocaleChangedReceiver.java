/*
 * Reacts to any broadcast it receives by telling the app's database helper to update its language.
 */
package com.teldelor.demo.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teldelor.demo.tools.AppDelegate;

public class LocaleChangedReceiver extends BroadcastReceiver {

    static final String TAG = "LocaleChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        // Skipped when the database helper does not exist yet.
        if (AppDelegate.instance.getDbHelper() != null) {
            AppDelegate.instance.getDbHelper().updateLanguage();
        }
    }
}
