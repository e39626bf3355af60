/*
 * Posts status-bar notifications and schedules reminder alarms for favorite sessions and meetings.
 * The count and text overloads of show find the menu item for a message, appointment or session
 * type inside a Section of the application menu. They then pass an intent carrying that section's
 * index and the item's index to the final overload, which posts under the type's value as id.
 * setAlarm registers two broadcasts to ReminderReceiver per event, a wake-up reminder before the
 * start and a cancel action five minutes before the end, both keyed by the event id; cancelAlarm
 * rebuilds matching PendingIntents to remove them. The profile methods load a large icon with
 * Glide, then funnel into showEventNotification, which posts under the event title as tag and the
 * type value as id, the same pair cancelEventProfileNotification clears.
 */
package com.teldelor.demo.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.teldelor.demo.R;
import com.teldelor.demo.activities.MainActivity;
import com.teldelor.demo.models.BaseEventModel;
import com.teldelor.demo.models.Meeting;
import com.teldelor.demo.models.Person;
import com.teldelor.demo.models.Session;
import com.teldelor.demo.models.menu.ApplicationMenuItem;
import com.teldelor.demo.models.menu.ApplicationMenuItemBase;
import com.teldelor.demo.models.menu.Section;
import com.teldelor.demo.session.AppointmentProfileActivity;
import com.teldelor.demo.session.EventProfileActivity;
import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.tools.GlideApp;

import java.util.Calendar;
import java.util.List;

public class NotificationMngr {
    private static final String TAG = "NotificationMngr";

    /**
     * Extra keys under which setAlarm and cancelAlarm store the event on the reminder intent:
     * EVENT for a Session, APPOINTMENT for a Meeting.
     */
    public static final String APPOINTMENT = "com.teldelor.NotificationMngr.appointment";
    public static final String EVENT = "com.teldelor.NotificationMngr.event";

    /**
     * value serves as both the notification id and the PendingIntent request code, so a new
     * notification of a type replaces the previous one of that type. iconResource and textId are
     * resource ids for the small icon and the text.
     */
    public enum NotificationType {
        MessageNew(-100, R.drawable.messages, R.string.notification_message_new, "MessageNew"),
        MessageUpdate(-101, R.drawable.messages, R.string.notification_message_update, "MessageUpdate"),
        MessageDelete(-102, R.drawable.messages, R.string.notification_message_delete, "MessageDelete"),
        AppointmentNew(-103, R.drawable.schedule, R.string.notification_meeting_new, "AppointmentNew"),
        AppointmentUpdate(-104, R.drawable.schedule, R.string.notification_meeting_update, "AppointmentUpdate"),
        AppointmentDelete(-105, R.drawable.schedule, R.string.notification_meeting_delete, "AppointmentDelete"),
        ScheduledEvent(-106, R.drawable.schedule, R.string.notification_event_remind, "ScheduledEvent"),
        ScheduledMeeting(-107, R.drawable.schedule, R.string.notification_meeting_remind, "ScheduledMeeting"),
        SessionUpdate(-108, R.drawable.schedule, R.string.notification_event_remind , "SessionUpdate");

        int value;
        int iconResource;
        int textId;
        private String tag;

        NotificationType(int value, int iconResource, int textId, String tag) {
            this.value = value;
            this.iconResource = iconResource;
            this.textId = textId;
            this.tag = tag;
        }

        public int getValue() {
            return value;
        }
        public int getIconResource() {
            return iconResource;
        }
        public int getTextId() {
            return textId;
        }
        public String getTag() {
            return tag;
        }
    }

    /**
     * Appends the count after the type's localized text with one space, e.g. MessageNew with count
     * 3 gives the message-new string followed by " 3".
     */
    public static void show(NotificationType type, int count) {
        String text = AppDelegate.instance.getContext().getResources().getString(type.getTextId()) + " " + count;
        show(type, text);
    }

    /**
     * Only the message, appointment and session-update types map to a menu item; ScheduledEvent
     * and ScheduledMeeting leave temp null, so this overload shows nothing for them.
     */
    public static void show(NotificationType type, CharSequence text) {
        Context context = AppDelegate.instance.getContext();

        // PendingIntent
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and hands it the
        // intent, instead of stacking a second instance.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.setAction("action menu select");

        ApplicationMenuItem temp = null;
        switch (type) {
            case AppointmentUpdate:
            case AppointmentNew:
            case AppointmentDelete:
                temp = AppDelegate.instance.getConfig().getAppMenuSchedule();
                break;
            case MessageDelete:
            case MessageNew:
            case MessageUpdate:
                temp = AppDelegate.instance.getConfig().getAppMenuMessages();
                break;
            case SessionUpdate:
                temp = AppDelegate.instance.getConfig().getAppMenuSessions();
                break;
        } // end of switch

        // Also null when the config has no item for that menu, in which case no notification is
        // posted.
        if(temp != null) {
            List<ApplicationMenuItemBase> menu = AppDelegate.instance.getConfig().getApplicationMenu();
            for(int i = 0; i < menu.size(); i++) {
                // Only Section entries are searched, so an item placed directly in the top-level
                // menu is never matched; indexOf compares with equals.
                if (Section.class.isInstance(menu.get(i))) {
                    Section sec = (Section) menu.get(i);
                    int index = sec.getMenuItems().indexOf(temp);
                    if (index > -1) {
                        // "menu section" is the index in the top-level menu list and
                        // "drawer_item_id" the index inside that section, e.g. the item third in
                        // the section at position 1 gives 1 and 2. If the item sits in several
                        // sections, each match posts again under the same id, so the last match is
                        // what stays shown.
                        notificationIntent.putExtra("menu section", i);
                        notificationIntent.putExtra("drawer_item_id", index);
                        show(type, text, notificationIntent);
                    }
                }
            }
        }

    }

    /**
     * The type's value is the request code, so each type keeps its own PendingIntent.
     * FLAG_UPDATE_CURRENT rewrites its extras with the latest section and item.
     */
    public static void show(NotificationType type, CharSequence text, Intent intent) {
        Context context = AppDelegate.instance.getContext();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, type.getValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);


        // Notification
        Notification notification = new NotificationCompat.Builder(context)
                .setContentIntent(pendingIntent)
                .setSmallIcon(type.getIconResource())
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(text)
                .setTicker(text)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .build();

        // notification vibration
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // Posted with an id but no tag, so it never replaces the tagged reminders posted by
        // showEventNotification, even for the same type value.
        NotificationManagerCompat.from(context).notify(type.getValue(), notification);
    }

    // ----------------------------------- Reminder -------------------------------------------------

    public static void setAlarm(BaseEventModel event) {
        // Alarms are set only for a logged-in user's favorite Session or Meeting; every other case
        // returns without scheduling.
        if (event == null || !AppDelegate.instance.isUserLoggedIn()) {
            return;
        }

        if (!event.isFavorite()) {
            return;
        }

        String intentExtraKey;
        EventNotificationService.Action service, cancel;

        if (Session.class.isInstance(event)) {
            intentExtraKey = EVENT;
            service = EventNotificationService.Action.EventShow;
            cancel = EventNotificationService.Action.EventCancel;
        } else if (Meeting.class.isInstance(event)) {
            intentExtraKey = APPOINTMENT;
            service = EventNotificationService.Action.AppointmentShow;
            cancel = EventNotificationService.Action.AppointmentCancel;
        } else {
            return;
        }

        Log.d(TAG, "try to set alarm: " + event);

        Calendar timeNow = Calendar.getInstance();
        Context context = AppDelegate.instance.getContext();
        Calendar finalTime = Calendar.getInstance();

        // Start time is in seconds; the zone's raw offset, which excludes daylight saving, is
        // subtracted. E.g. start 36000 in a UTC+2 zone gives 36000000 − 7200000 = 28800000 ms.
        finalTime.setTimeInMillis(event.getStartTime() * 1000L - finalTime.getTimeZone().getRawOffset());

        // An event whose start has already passed gets no alarm.
        if (timeNow.getTime().after(finalTime.getTime())) {
            Log.d(TAG, "skip: " + event + ", current time: " + timeNow.getTime() + ", alarm time:" + finalTime.getTime());
            return;
        }

        Log.d(TAG, "event time: " + finalTime.getTime());


        // rest is the seconds until start. Over 15 minutes puts the alarm 15 minutes before the
        // start, over 5 minutes puts it 5 minutes before, and 5 minutes or less skips it. E.g. 600
        // s away falls into the second branch, so the alarm fires 5 minutes before the start.
        long rest = (finalTime.getTimeInMillis() - timeNow.getTimeInMillis()) / 1000;
        if (rest  > 60 * 15) {
            finalTime.add(Calendar.MINUTE, -15);
        } else if (rest > 60 * 5) {
            finalTime.add(Calendar.MINUTE, -5);
        } else {
            Log.d(TAG, "skip: " + event + ", current time: " + timeNow.getTime() + ", alarm time:" + finalTime.getTime());
            return;
        }

        Log.i(TAG, "alarm time: " + finalTime.getTime());


        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra(intentExtraKey, event); // info pass to service
        intent.setAction(service.getAction());
        // The event id, cast to int, is the request code; ids outside int range are truncated.
        // With flags 0, an existing matching PendingIntent is returned as is and keeps its
        // original extras.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, (int) event.getId(), intent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at the reminder time; since API 19 set may be delivered
        // inexactly.
        alarmManager.set(AlarmManager.RTC_WAKEUP, finalTime.getTimeInMillis(), alarmIntent);

        timeNow = Calendar.getInstance();
        // Cancel time is the end time, converted the same way as the start, minus 5 minutes.
        timeNow.setTimeInMillis(event.getEndTime() * 1000L - timeNow.getTimeZone().getRawOffset());
        timeNow.add(Calendar.MINUTE, -5);
        Log.i(TAG, "cancel time: " + timeNow.getTime());


        // Reusing the intent with another action yields a PendingIntent separate from the reminder
        // one, because the action takes part in intent matching while the request code stays the
        // same.
        intent.setAction(cancel.getAction());
        alarmIntent = PendingIntent.getBroadcast(context, (int) event.getId(), intent, 0);
        // Plain RTC does not wake the device; the cancel broadcast is delivered once it is awake.
        alarmManager.set(AlarmManager.RTC, timeNow.getTimeInMillis(), alarmIntent);

    }

    /**
     * Works by rebuilding PendingIntents that match what setAlarm created: same receiver, action
     * and request code (extras do not count toward the match), so both the reminder and the cancel
     * alarm are removed. There is no login check, so this still works after logout.
     */
    public static void cancelAlarm(BaseEventModel event) {
        if (event == null) {
            return;
        }

        // get extra and action
        String intentExtraKey;
        EventNotificationService.Action service, cancel;

        if (Session.class.isInstance(event)) {
            intentExtraKey = EVENT;
            service = EventNotificationService.Action.EventShow;
            cancel = EventNotificationService.Action.EventCancel;
        } else if (Meeting.class.isInstance(event)) {
            intentExtraKey = APPOINTMENT;
            service = EventNotificationService.Action.AppointmentShow;
            cancel = EventNotificationService.Action.AppointmentCancel;
        } else {
            return;
        }

        Log.d(TAG, "cancel alarm for event: " + event);

        Context context = AppDelegate.instance.getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra(intentExtraKey, event);
        intent.setAction(service.getAction());
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, (int) event.getId(), intent, 0);

        alarmManager.cancel(alarmIntent);

        intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra(intentExtraKey, event);
        intent.setAction(cancel.getAction());
        alarmIntent = PendingIntent.getBroadcast(context, (int) event.getId(), intent, 0);

        alarmManager.cancel(alarmIntent);

    }

    /**
     * The image load is asynchronous, so the notification appears after Glide finishes, with the
     * image as large icon or, on failure, without it.
     */
    public static void showEventProfileNotification(Session event) {
        if (event == null || !AppDelegate.instance.isUserLoggedIn()) {
            return;
        }

        final Context context = AppDelegate.instance.getContext();
        Log.d(TAG, "show notification for event: " + event);

        final NotificationType type = NotificationType.ScheduledEvent;
        final Intent notificationIntent = new Intent(context, EventProfileActivity.class);
        notificationIntent.putExtra("com.teldelor.EventProfileActivity.event.id", event.getId());
        // A unique action per call makes every intent distinct, so a notification does not take
        // over another's PendingIntent, all of which share request code 0.
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

        // E.g. session id 42 gives the API url followed by "/app/image/?model=event&id=42".
        String url = AppDelegate.instance.getEvent().getApiUrl() + "/app/image/" +
                "?model=event&id=" + event.getId();

        GlideApp.with(context)
                .asBitmap()
                .load(url)
                .override(
                        context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                        context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height)
                )
                .fitCenter()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        showEventNotification(context, notificationIntent, type, event, resource);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        showEventNotification(context, notificationIntent, type, event);
                    }
                });
    }

    public static void showAppointmentProfileNotification(Meeting event) {
        if (event == null || !AppDelegate.instance.isUserLoggedIn()) {
            return;
        }

        final Context context = AppDelegate.instance.getContext();
        Log.d(TAG, "show notification for event: " + event);
        Log.d(TAG, "need meeting activity");
        final NotificationType type = NotificationType.ScheduledMeeting;

        final Intent notificationIntent = new Intent(context, AppointmentProfileActivity.class);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

        notificationIntent.putExtra("com.teldelor.AppointmentProfileActivity.meeting.id", event.getId());


        // Looks up the other participant: the guest when the current user hosts, otherwise the
        // host.
        final Person p = AppDelegate.instance.getDbHelper().obtainVisitorWithIdFromDb(event.getHost() == AppDelegate.instance.getUserId()
                ? event.getGuest() : event.getHost());

        if (p != null) {
            // Rendered as HTML later, so the person's title appears in italics before the meeting
            // title.
            final String text = "<i>" + p.getTitle() + ":</i> " + event.getTitle();

            String url = AppDelegate.instance.getEvent().getApiUrl() + "/app/image/" +
                    "?model=visitor&id=" + p.getId();

            GlideApp.with(context)
                    .asBitmap()
                    .load(url)
                    .override(
                            context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                            context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height)
                    )
                    .fitCenter()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            showEventNotification(context, notificationIntent, type, text, event, resource);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            showEventNotification(context, notificationIntent, type, text, event);
                        }
                    });

        } else {
            // With no stored person, falls back to the meeting's own title and no image.
            showEventNotification(context, notificationIntent, type, event);
        }
    }

    /**
     * Uses the event title as the shown title and no large icon.
     */
    private static void showEventNotification(@NonNull Context context, @NonNull Intent intent, @NonNull NotificationType type, @NonNull BaseEventModel event) {
        showEventNotification(context, intent, type, event, null);
    }

    /**
     * Uses the event title as the shown title.
     */
    private static void showEventNotification(@NonNull Context context, @NonNull Intent intent, @NonNull NotificationType type, @NonNull BaseEventModel event, Bitmap bitmap) {
        showEventNotification(context, intent, type, event.getTitle(), event, bitmap);
    }

    /**
     * Posts without a large icon.
     */
    private static void showEventNotification(@NonNull Context context, @NonNull Intent intent, @NonNull NotificationType type, @NonNull String title, @NonNull BaseEventModel event) {
        showEventNotification(context, intent, type, title, event, null);
    }

    private static void showEventNotification(@NonNull Context context, @NonNull Intent intent, @NonNull NotificationType type, @NonNull String title, @NonNull BaseEventModel event, Bitmap bitmap) {
        Calendar timeStart = Calendar.getInstance();
        // Same offset conversion as setAlarm, used as the notification timestamp so it shows the
        // event start rather than the posting time.
        timeStart.setTimeInMillis(event.getStartTime() * 1000L - timeStart.getTimeZone().getRawOffset());

        long msgTime = timeStart.getTimeInMillis();
        // The tag is always the event title, whatever title is shown, so
        // cancelEventProfileNotification can find it; two events of one type with equal titles
        // share a slot.
        String tag = event.getTitle();
        String msg = event.getDescription();

        String contentTitle = context.getResources().getString(type.getTextId());

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);

        // Request code 0 for every reminder; the caller's unique intent action keeps each
        // PendingIntent separate.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // Title and description are both parsed as HTML, with the title in bold.
        Spanned ms = Html.fromHtml("<b>" + title + "</b></br>" + msg);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentIntent(pendingIntent)
                .setSmallIcon(type.getIconResource())
                .setContentTitle(contentTitle)
                .setContentText(ms)
                .setTicker(title)
                .setAutoCancel(true)
                .setWhen(msgTime)
                .setDefaults(Notification.DEFAULT_ALL);

        // Expanded text style and maximum priority are only applied from Jelly Bean on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                    .bigText(ms).setBigContentTitle(contentTitle);
            notificationBuilder.setStyle(bigTextStyle);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        // The large icon is only set from Android M on, and only when an image loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && bitmap != null) {
            notificationBuilder.setLargeIcon(bitmap);
        }

        Notification notification = notificationBuilder.build();
        NotificationManagerCompat.from(context).notify(tag, type.getValue(), notification);
    }

    /**
     * Must match the tag and id used when posting: the event title with ScheduledMeeting for a
     * Meeting, and ScheduledEvent for any other event.
     */
    public static void cancelEventProfileNotification(BaseEventModel event) {
        if (event == null) return;
        Log.d(TAG, "cancel notification for event: " + event);
        NotificationType type = NotificationType.ScheduledEvent;
        if (Meeting.class.isInstance(event)) {
            type = NotificationType.ScheduledMeeting;
        }

        NotificationManagerCompat.from(AppDelegate.instance.getContext()).cancel(event.getTitle(), type.getValue());
    }

    /**
     * Clears every notification this app has posted; AlarmManager entries stay scheduled.
     */
    public static void cancelAll() {
        Log.d(TAG, "cancel all alarm");
        NotificationManagerCompat.from(AppDelegate.instance.getContext()).cancelAll();
    }
}
