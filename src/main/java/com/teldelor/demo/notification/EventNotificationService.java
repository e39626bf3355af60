/*
 * Carries out notification commands sent as Intents. Action maps each action string to a case, and
 * Action.service() starts this service with that action and the given extras. onHandleIntent runs
 * on the IntentService worker thread and reads the optional Session and Meeting extras. It then
 * posts the dispatch to the main looper. That dispatch shows or cancels a notification through
 * NotificationMngr, or sets alarms again for every event and meeting in the database. Because the
 * work is posted, onHandleIntent returns before that work runs.
 */
package com.teldelor.demo.notification;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.teldelor.demo.models.Meeting;
import com.teldelor.demo.models.Session;
import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.tools.db.DBHelper;

public class EventNotificationService extends IntentService {

    enum Action {
        Invalid("action.invalid"),
        EventShow("action.show.event"),
        EventCancel("action.cancel.event"),
        AppointmentShow("action.show.appointment"),
        AppointmentCancel("action.cancel.appointment"),
        AlarmUpdate("action.alarm_update");

        private final String action;

        Action(String action) {
            this.action = action;
        }

        public String getAction() {
            return this.action;
        }

        /**
         * Linear search over the action strings. An unknown action string, or a null one, gives
         * Invalid, which the dispatch switch ignores.
         */
        public static Action getEnum(String action) {
            for (Action a : values()) {
                if (a.action.equals(action)) {
                    return a;
                }
            }
            return Invalid;
        }

        public void service(Context context, Bundle extras) {
            Intent i = new Intent(context, EventNotificationService.class);
            i.setAction(this.action);
            i.putExtras(extras);
            context.startService(i);
        }
    }

    private static final String TAG = "EventNotifService";

    public EventNotificationService() {
        // The tag also names the service's worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "Alarm Service has started.");
        if (intent != null) {
            Log.d(TAG, "intent: " + intent);
            final String action = intent.getAction();

            Session tempEvent = null;
            // Missing extras leave the event or appointment null, and that null is passed on to
            // NotificationMngr unchanged.
            if (intent.hasExtra("com.teldelor.NotificationMngr.event")) {
                tempEvent = intent.getParcelableExtra("com.teldelor.NotificationMngr.event");
            }
            Meeting tempAppt = null;
            if (intent.hasExtra("com.teldelor.NotificationMngr.appointment")) {
                tempAppt = intent.getParcelableExtra("com.teldelor.NotificationMngr.appointment");
            }
            // tempEvent and tempAppt are assigned twice, so the lambda needs these final copies to
            // capture them.
            final Session event = tempEvent;
            final Meeting appt = tempAppt;

            // Everything inside the posted lambda, including the database reads for AlarmUpdate,
            // runs on the main thread rather than the worker thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> {
                Action contentEnum = Action.getEnum(action);
                switch (contentEnum) {
                    case EventShow:
                        Log.d(TAG, "action show notification");
                        NotificationMngr.showEventProfileNotification(event);
                        break;
                    case EventCancel:
                        Log.d(TAG, "action cancel notification");
                        NotificationMngr.cancelEventProfileNotification(event);
                        break;
                    case AppointmentShow:
                        Log.d(TAG, "action show notification");
                        NotificationMngr.showAppointmentProfileNotification(appt);
                        break;
                    case AppointmentCancel:
                        Log.d(TAG, "action cancel notification");
                        NotificationMngr.cancelEventProfileNotification(appt);
                        break;
                    case AlarmUpdate:
                        Log.d(TAG, "action update alarms");
                        DBHelper helper = AppDelegate.instance.getDbHelper();
                        // With no database helper yet, no alarms are set and the intent is
                        // dropped.
                        if (helper != null) {
                            for (Session session : helper.getAllEvents()) {
                                NotificationMngr.setAlarm(session);
                            }
                            for (Meeting meeting : helper.getAllMeetings()) {
                                NotificationMngr.setAlarm(meeting);
                            }
                        }
                        break;
                }
            });
        }
        // Logged as soon as the work is posted, which can be before any notification is shown.
        Log.i(TAG, "Notifications sent.");
    }
}
