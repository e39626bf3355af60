/*
 * Receives the reminder broadcasts set by NotificationMngr and forwards the intent's extras, which
 * carry the event, to the EventNotificationService.Action matching the intent action.
 */
package com.teldelor.demo.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

// Does not send notification. Delegates a prepared message on to the service
public class ReminderReceiver extends BroadcastReceiver {
    private static final String TAG = "ReminderReceiver";

    public ReminderReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "receiver has received alarm intent");
        EventNotificationService.Action action = EventNotificationService.Action.Invalid;
        if(intent != null) {
            action = EventNotificationService.Action.getEnum(intent.getAction());
        }
        // A null intent, or an action that getEnum maps to Invalid, is dropped without notifying.
        if (action != EventNotificationService.Action.Invalid) {
            action.service(context, intent.getExtras());
        }
    }
}
