/*
 * On each broadcast it receives, starts EventNotificationService with the AlarmUpdate action, then
 * calls updateEventInfo(null) on the app delegate.
 */
package com.teldelor.demo.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teldelor.demo.tools.AppDelegate;

public class UpdateAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "UpdateAlarmReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        Intent update = new Intent(context, EventNotificationService.class);
        update.setAction(EventNotificationService.Action.AlarmUpdate.getAction());
        context.startService(update);
        AppDelegate.instance.updateEventInfo(null);
    }
}
