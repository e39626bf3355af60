/*
 * Runs the app under Robolectric and checks its background work: the sync importing server
 * changes, notifications for new messages and changed or deleted meetings, reminder alarms,
 * reactions to time and locale broadcasts, and analytics kept while offline. Each test logs in
 * through its own AppRun, which leave closes. A test edits the server's JSON inside change, then
 * polls the app's SQLite database through value and expect. expect starts a new sync every three
 * seconds until the value shows. Notifications are read back from the shadow NotificationManager
 * by their fixed ids, and alarms from the shadow AlarmManager.
 */
package com.teldelor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.teldelor.demo.analytic.AnalyticService;
import com.teldelor.demo.synchronization.SynchronizationService;
import com.teldelor.demo.tools.AppDelegate;

import java.util.Locale;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Background work: the sync import, change and server notifications, reminders and analytics. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Class-level setup: AppRun.init runs once, before any test method uses its own AppRun field.
     */
    @BeforeClass
    public static void server() {
        AppRun.init();
    }

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own AppRun,
     * which leave closes afterwards.
     */
    private final AppRun run = new AppRun();

    @After
    public void leave() {
        run.close();
    }

    /**
     * Linear search for the object whose "id" equals the given id. It returns the live element,
     * not a copy, so edits made to the result inside change reach the server's state. A missing id
     * fails the test with an AssertionError instead of returning null.
     */
    private static JsonObject byId(JsonArray records, long id) {
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).getAsJsonObject().get("id").getAsLong() == id) return records.get(i).getAsJsonObject();
        }
        throw new AssertionError("no record " + id);
    }

    /**
     * Runs a raw query on the app's readable database and returns the first column of the first
     * row as text, or null when no row comes back. count(*) results therefore arrive as strings
     * such as "0" or "2".
     */
    private static String value(String sql, String... args) {
        Cursor c = AppDelegate.instance.getDbHelper().getReadableDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The server changes what the block changes; its clock moves on. */
    private static void change(Runnable change) {
        // Holding the server object's monitor means no other code locking the same object can run
        // between the edits and the touch.
        synchronized (AppRun.server) {
            change.run();
            AppRun.server.touch();
        }
    }

    /** The user pulls to refresh (again, after a sync that was already running) until the DB shows the value. */
    private void expect(String expected, String sql) {
        // A one-element array lets the lambda record the time of the last pull. Starting at 0
        // makes the first failing check pull at once, because the elapsed time then far exceeds
        // 3000 ms.
        long[] pulled = {0};
        // The failure message is built before waiting starts, so it shows the value read at the
        // start, not the last one polled.
        assertTrue(sql + " gave " + value(sql), run.waitUntil(() -> {
            if (expected.equals(value(sql))) return true;
            // A sync is started at most once per 3 s of polling, so within the 30 s limit one
            // expect pulls about ten times.
            if (System.currentTimeMillis() - pulled[0] > 3000) {
                pulled[0] = System.currentTimeMillis();
                SynchronizationService.runSynchronizeNow(AppRun.app());
            }
            return false;
        }, 30_000));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * String.valueOf turns a missing EXTRA_TEXT into the text "null" instead of throwing, so a
     * failing assertion still prints a message.
     */
    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void aSyncCreatesUpdatesAndDeletesWhatTheThreeFeedsSay() {
        run.loginToMain("anna.berg@example.com", "visitor101");
        assertEquals("1", value("SELECT count(*) FROM visitor WHERE visitor_id = 122"));
        // One change moves the server's clock once for edits across the common feed (sectors,
        // about page, exhibitors), the visitors and meetings arrays, and the user lists of account
        // 101. Each expect below then waits for its own part.
        change(() -> {
            JsonObject common = AppRun.event1().getAsJsonObject("common");
            byId(common.getAsJsonArray("sectors"), 1).addProperty("name", "A-12 North");
            common.getAsJsonObject("about_page").addProperty("show_register_button", 1);
            JsonObject exhibitor = new JsonObject();
            exhibitor.addProperty("id", 98);
            exhibitor.addProperty("company", "Fresh Robotics");
            common.getAsJsonArray("exhibitor").add(exhibitor);
            // byId returns the live object, so JsonArray.remove(JsonElement) finds and drops that
            // same visitor entry.
            AppRun.event1().getAsJsonArray("visitors").remove(byId(AppRun.event1().getAsJsonArray("visitors"), 122));
            byId(AppRun.event1().getAsJsonArray("meetings"), 2).addProperty("location", "Hall B lounge");
            AppRun.event1().getAsJsonObject("user_lists").getAsJsonObject("101").getAsJsonArray("bm").add(501);
        });
        // the updated sectors no longer abort the common sync
        expect("A-12 North", "SELECT title FROM sector WHERE sector_id = 1");
        expect("Fresh Robotics", "SELECT company FROM exhibitor WHERE exhibitor_id = 98");
        expect("1", "SELECT register_button FROM about_page");
        expect("0", "SELECT count(*) FROM visitor WHERE visitor_id = 122");
        expect("Hall B lounge", "SELECT location FROM user_meeting WHERE meeting_id = 2");
        expect("1", "SELECT count(*) FROM user_bm WHERE id = 501");
        // Not polled: once meeting 2's new location has arrived, exactly two of its relation rows
        // must still be there.
        assertEquals("2", value("SELECT count(*) FROM user_meeting_relation WHERE meeting_id = 2"));

        // The briefcase count is read before the bookmark goes, so the assertion after can compare
        // it unchanged.
        String media = value("SELECT count(*) FROM user_media");
        // Removing index 0 of user 101's bookmark list is expected to leave user_bm empty.
        change(() -> AppRun.event1().getAsJsonObject("user_lists").getAsJsonObject("101").getAsJsonArray("bm").remove(0));
        expect("0", "SELECT count(*) FROM user_bm");
        assertEquals("a deleted match leaves the briefcase alone", media, value("SELECT count(*) FROM user_media"));
        change(() -> AppRun.event1().getAsJsonObject("user_lists").getAsJsonObject("101").getAsJsonArray("briefcase_media").remove(0));
        expect("0", "SELECT count(*) FROM user_media WHERE user_media_id = 1");
    }

    @Test
    public void newMessagesAndChangedMeetingsAreNotifiedAndATapOpensTheirMenu() throws Exception {
        run.loginToMain("anna.berg@example.com", "visitor101");
        // One second of running after login lets the first download finish before the check that
        // it posted nothing under id -100.
        run.run(1000);
        assertNull("the first download tells nothing", shadowOf(notifications()).getNotification(-100));
        change(() -> {
            JsonObject message = new JsonObject();
            message.addProperty("id", 90);
            message.addProperty("sender_id", 102);
            message.addProperty("receiver_id", 101);
            message.addProperty("subject", "Lunch");
            message.addProperty("body", "Lunch at one?");
            message.addProperty("timestamp", 1795998000);
            message.addProperty("is_read", false);
            AppRun.event1().getAsJsonArray("messages").add(message);
            byId(AppRun.event1().getAsJsonArray("meetings"), 2).addProperty("location", "Press lounge");
            // The copy is taken after the location edit and given id 90, so the server then lists
            // a second meeting with the same content under a new id.
            JsonObject meeting = byId(AppRun.event1().getAsJsonArray("meetings"), 2).deepCopy();
            meeting.addProperty("id", 90);
            AppRun.event1().getAsJsonArray("meetings").add(meeting);
        });
        // All three edits came in one change, so waiting on the location means their sync has
        // landed before the notifications are read.
        expect("Press lounge", "SELECT location FROM user_meeting WHERE meeting_id = 2");
        run.run(500);
        Notification message = shadowOf(notifications()).getNotification(-100);
        assertNotNull(message);
        // Only the trailing count is compared; the words before it are not fixed by this test.
        assertTrue(text(message), text(message).endsWith(" 1"));
        Notification meeting = shadowOf(notifications()).getNotification(-104);
        assertTrue("one changed meeting counts once: " + text(meeting), text(meeting).endsWith(" 1"));

        // Sending the contentIntent fires it as a tap would; the top activity's action bar title
        // then shows which menu opened.
        meeting.contentIntent.send();
        run.run(1000);
        assertEquals("My schedule", String.valueOf(((AppCompatActivity) run.top()).getSupportActionBar().getTitle()));
        // the message's tap opens the Messages of her drawer
        message.contentIntent.send();
        run.run(1000);
        assertEquals("Messages", String.valueOf(((AppCompatActivity) run.top()).getSupportActionBar().getTitle()));

        // a meeting deleted on the server is told too, and its tap opens the schedule
        run.tapDrawerItem("Documents");
        run.run(500);
        // Removes meeting 90, which this test added above.
        change(() -> AppRun.event1().getAsJsonArray("meetings").remove(byId(AppRun.event1().getAsJsonArray("meetings"), 90)));
        expect("0", "SELECT count(*) FROM user_meeting WHERE meeting_id = 90");
        run.run(500);
        Notification deleted = shadowOf(notifications()).getNotification(-105);
        assertNotNull("a deleted meeting is notified", deleted);
        deleted.contentIntent.send();
        run.run(1000);
        assertEquals("My schedule", String.valueOf(((AppCompatActivity) run.top()).getSupportActionBar().getTitle()));
    }

    /**
     * Android keeps a copy of the intent a PendingIntent is made from; Robolectric keeps the object
     * itself, which NotificationMngr.setAlarm goes on to change for the second alarm.
     */
    @Implements(PendingIntent.class)
    public static class CopyingPendingIntent extends ShadowPendingIntent {
        /**
         * Hands Robolectric a new Intent built from the caller's. Later changes the app makes to
         * its own intent object then leave the saved intent of an earlier PendingIntent as it was.
         */
        @Implementation
        protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
            return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
        }
    }

    @Test
    @Config(shadows = CopyingPendingIntent.class)
    public void aFavouriteSessionsReminderShowsAtItsAlarmAndTheSecondAlarmTakesItAway() throws Exception {
        run.loginToMain("anna.berg@example.com", "visitor101");
        AlarmManager alarms = (AlarmManager) AppRun.app().getSystemService(Context.ALARM_SERVICE);
        // The first scheduled alarm whose saved intent has the show action is taken. The cancel
        // alarm is then matched to it by the same request code, which pairs the two alarms of one
        // session.
        ScheduledAlarm show = null;
        ScheduledAlarm cancel = null;
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("action.show.event".equals(intent.getAction()) && show == null) show = alarm;
        }
        assertNotNull("a favourite session has its alarm", show);
        Intent reminder = shadowOf(show.operation).getSavedIntent();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("action.cancel.event".equals(intent.getAction())
                    && shadowOf(alarm.operation).getRequestCode() == shadowOf(show.operation).getRequestCode()) cancel = alarm;
        }
        assertNotNull(cancel);
        // The session travels as a Parcelable extra. Its title is the tag the reminder is posted
        // under, with id -106.
        com.teldelor.demo.models.Session session = reminder.getParcelableExtra("com.teldelor.NotificationMngr.event");
        // The show alarm must be due before its cancel alarm.
        assertTrue(show.getTriggerAtMs() < cancel.getTriggerAtMs());

        // Sending each alarm's PendingIntent stands in for AlarmManager firing it. The
        // notification must appear after the first and be gone after the second.
        show.operation.send();
        assertTrue(run.waitUntil(() -> shadowOf(notifications()).getNotification(session.getTitle(), -106) != null, 20_000));
        cancel.operation.send();
        assertTrue(run.waitUntil(() -> shadowOf(notifications()).getNotification(session.getTitle(), -106) == null, 20_000));
    }

    @Test
    public void timeChangesSetTheAlarmsAgainAndALocaleChangeSwitchesTheDbLanguage() {
        run.loginToMain("anna.berg@example.com", "visitor101");
        AlarmManager alarms = (AlarmManager) AppRun.app().getSystemService(Context.ALARM_SERVICE);
        // Counts the alarms set after login. All are then cancelled, and the time-changed
        // broadcast must bring back the same number.
        int set = shadowOf(alarms).getScheduledAlarms().size();
        assertTrue(set > 0);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(alarm.operation);
        AppRun.app().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertTrue(run.waitUntil(() -> shadowOf(alarms).getScheduledAlarms().size() == set, 20_000));

        // A 'de' row goes into the language table before the default locale turns German and the
        // locale broadcast is sent.
        AppDelegate.instance.getDbHelper().getWritableDatabase().execSQL("INSERT INTO language (lang_id, ISO_name) VALUES (2, 'de')");
        Locale.setDefault(Locale.GERMANY);
        // finally puts the JVM default locale back to US even if the assertion fails, so later
        // tests in the same JVM do not run in German.
        try {
            AppRun.app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            run.run(500);
            assertEquals("de", AppDelegate.instance.getDbHelper().getCurrentLocale().getLanguage());
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void theUsersUnreadServerNotificationsShowAfterTheUserSync() {
        run.loginToMain("anna.berg@example.com", "visitor101");
        // the unread ones by time share one slot: the newest stays
        assertTrue(run.waitUntil(() -> shadowOf(notifications()).getNotification(-106) != null, 20_000));
        // Exact match on the text shown under id -106.
        assertEquals("Victor Hale asks for a meeting", text(shadowOf(notifications()).getNotification(-106)));
    }

    @Test
    public void analyticsKeptOfflineAreSentWhenTheConnectionReturnsAndThenDeleted() {
        run.loginToMain("anna.berg@example.com", "visitor101");
        ConnectivityManager cm = (ConnectivityManager) AppRun.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept to be restored later. Setting null makes
        // getActiveNetworkInfo report no active network.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // the system stops the service; the next page view starts it again, offline
        AppRun.app().stopService(new Intent(AppRun.app(), AnalyticService.class));
        run.run(500);
        // Size of the server's analytics array before the offline page view. It must not grow
        // while offline, and the first batch after reconnecting sits at this index.
        int sent = AppRun.server.state().getAsJsonArray("analytics").size();
        run.tapDrawerItem("Documents");
        run.run(1000);
        // Opens analytics.db directly to find rows whose prepared column is 0.
        android.database.sqlite.SQLiteDatabase db = AppRun.app().openOrCreateDatabase("analytics.db", 0, null);
        Cursor rows = db.rawQuery("SELECT count(*), group_concat(id) FROM analytics WHERE prepared = 0", null);
        rows.moveToFirst();
        assertTrue("the page view is kept", rows.getInt(0) > 0);
        // group_concat gives the kept ids as one comma list, for example "4,5", which later
        // becomes the IN list of the deletion check.
        String kept = rows.getString(1);
        rows.close();
        assertEquals(sent, AppRun.server.state().getAsJsonArray("analytics").size());

        shadowOf(cm).setActiveNetworkInfo(online);
        // After the network is restored, the connectivity broadcast is sent explicitly.
        AppRun.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(run.waitUntil(() -> AppRun.server.state().getAsJsonArray("analytics").size() > sent, 20_000));
        JsonObject batch = AppRun.server.state().getAsJsonArray("analytics").get(sent).getAsJsonObject();
        // The regex accepts account_id 101 written as a number or as a quoted string, followed by
        // a comma or the closing brace.
        assertTrue(batch.toString(), batch.toString().matches(".*\"account_id\":\"?101\"?[,}].*"));
        // Passes only once none of the rows kept offline remain in the table.
        assertTrue(run.waitUntil(() -> {
            Cursor left = db.rawQuery("SELECT count(*) FROM analytics WHERE id IN (" + kept + ")", null);
            left.moveToFirst();
            boolean empty = left.getInt(0) == 0;
            left.close();
            return empty;
        }, 20_000));
    }
}
