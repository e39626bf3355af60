/*
 * Robolectric tests of the participant lists, My connections, meeting requests and the meeting and
 * appointment profiles, all run against the shared stub server. Each test logs in as a seeded user
 * and drives the screens through AppRun and the helpers here. It then checks the views and the
 * server's event JSON, and often the app's local database too. Several tests change meetings, user
 * lists and the event's app config on the server. So a copy of the event is taken before each
 * test, and those three parts are put back after it, once the screens have been closed.
 */
package com.teldelor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.teldelor.demo.dialogs.AlertDialogFragment;
import com.teldelor.demo.fragments.myconnections.ExtConnectionsFragment;
import com.teldelor.demo.meeting.MeetingProfileActivity;
import com.teldelor.demo.meeting.MeetingRequestActivity;
import com.teldelor.demo.models.Meeting;
import com.teldelor.demo.participant.VisitorProfileActivity;
import com.teldelor.demo.participant.VisitorsFragment;
import com.teldelor.demo.session.AppointmentProfileActivity;
import com.teldelor.demo.tools.AppDelegate;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Visitors, my connections, meeting requests, the meeting and appointment profiles. */
@RunWith(RobolectricTestRunner.class)
public class VisitorsMeetingsTest {
    @BeforeClass
    public static void server() {
        AppRun.init();
    }

    private final AppRun run = new AppRun();
    /**
     * Snapshot of the whole event taken before each test; only meetings, user_lists and event.app
     * are restored from it.
     */
    private JsonObject saved;

    /** The tests change meetings, connections and the app config on the server: each leaves them as it found them. */
    @Before
    public void keepServerState() {
        synchronized (AppRun.server) {
            // A deep copy is needed because tests edit the live JSON tree in place, and a plain
            // reference would change along with it.
            saved = AppRun.event1().deepCopy();
        }
    }

    @After
    public void restoreServerState() {
        // the screens close (the main screen stops listening for config updates the next test sends)
        for (android.app.Activity a; (a = run.top()) != null; ) {
            a.finish();
            run.run(50);
        }
        synchronized (AppRun.server) {
            // Each part is copied again so the live tree shares no nodes with the snapshot.
            for (String key : new String[]{"meetings", "user_lists"}) AppRun.event1().add(key, saved.get(key).deepCopy());
            AppRun.event1().getAsJsonObject("event").add("app", saved.getAsJsonObject("event").get("app").deepCopy());
        }
    }

    // ------------------------------------------------------------------ helpers

    private static JsonObject serverMeeting(long id) {
        // Returns a copy of the server's meeting with this id, or null if there is none. Copying
        // under the lock lets callers read it outside the lock while the server keeps the
        // original.
        synchronized (AppRun.server) {
            for (com.google.gson.JsonElement m : AppRun.event1().getAsJsonArray("meetings")) {
                if (m.getAsJsonObject().get("id").getAsLong() == id) return m.getAsJsonObject().deepCopy();
            }
        }
        return null;
    }

    private Fragment content() {
        // The fragment in the content frame of the top screen; the cast fails if the top activity
        // is not a FragmentActivity.
        return ((FragmentActivity) run.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The row of the list that shows this text (the list lays out its rows on screen). */
    private View row(ListView list, String text) {
        // Only rows laid out as the list's children are searched, so a row scrolled out of view
        // gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    private void tapRow(ListView list, String text) {
        assertTrue("waits for " + text, run.waitUntil(() -> row(list, text) != null, 20_000));
        View row = row(list, text);
        // getPositionForView counts header views, such as the sponsor carousel, in the position.
        // The item click listener therefore gets the same position and id a real tap would give.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        run.run(300);
    }

    /** Anna logs in and opens My connections from the drawer. */
    private void openAnnasConnections() {
        run.loginToMain("anna.berg@example.com", "visitor101");
        run.tapDrawerItem("My connections");
        run.waitFor(R.id.slidingTabs, 20_000);
        run.run(1000);
    }

    private void selectTab(int tabsId, String title) {
        TabLayout tabs = run.top().findViewById(tabsId);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // contentEquals compares the tab's CharSequence by its characters, so a tab text that
            // is not a String still matches.
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
                run.run(500);
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    private List<String> tabTitles(int tabsId) {
        TabLayout tabs = run.top().findViewById(tabsId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) out.add(tabs.getTabAt(i).getText().toString());
        return out;
    }

    private <T extends Fragment> T page(Class<T> cls) {
        // The tab pages are child fragments of the content fragment; the first one of the class is
        // returned.
        for (Fragment f : content().getChildFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        throw new AssertionError("no page " + cls.getSimpleName());
    }

    /** Picks the spinner entry with this text, as a user does from its drop-down. */
    private void choose(int spinnerId, String text) {
        AppCompatSpinner spinner = run.top().findViewById(spinnerId);
        // Entries are matched by their toString, so an adapter item must print as its label. The
        // looper then runs 200 ms so the screen reacts to the selection.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (text.equals(spinner.getAdapter().getItem(i).toString())) {
                spinner.setSelection(i);
                run.run(200);
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    /** The card showing this text (shown or not) in a recycler view of the top screen. */
    private View card(int recyclerId, String text) {
        RecyclerView recycler = run.top().findViewById(recyclerId);
        // Texts come from textsOf, which ignores visibility, so a time card made INVISIBLE is
        // still found and its visibility can be asserted.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (textsOf(recycler.getChildAt(i)).contains(text)) return recycler.getChildAt(i);
        }
        throw new AssertionError("no card " + text + " in " + AppRun.texts(recycler));
    }

    private static int visitorSyncs() {
        int n = 0;
        // Counts every recorded request to /visitors? since the server started. Callers compare
        // the count before and after a step to see that the step caused a sync.
        for (okhttp3.mockwebserver.RecordedRequest r : AppRun.server.requests()) if (r.getPath().startsWith("/visitors?")) n++;
        return n;
    }

    /** The window of the dialog shown over the top screen. */
    private View dialogWindow() {
        // Robolectric's most recent dialog, so call this right after the dialog opens.
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static List<String> textsOf(View v) {
        List<String> out = new ArrayList<>();
        // Collects texts depth first, including those of hidden views.
        if (v instanceof android.widget.TextView) out.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(textsOf(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Page 2 of a meeting request: a user taps the day (its day of month). */
    private void tapDay(String day) {
        card(R.id.datesGridView, day).findViewById(R.id.wrapContent).performClick();
        run.run(500);
    }

    /** Page 2 of a meeting request: a user taps the time slot. */
    private void tapSlot(String time) {
        card(R.id.timesGridView, time).findViewById(R.id.cardWrap).performClick();
        run.run(200);
    }

    /** Page 2 of a meeting request: the day (its day of month), then a free slot, then Done. */
    private void pickSlotAndSave(String day, String time) {
        // Waits for Done and one more second before tapping, so the days and slots grids have
        // cards to find.
        run.waitFor(R.id.doneBtn, 10_000);
        run.run(1000);
        tapDay(day);
        tapSlot(time);
        run.click(R.id.doneBtn);
    }

    /** From the main screen: My schedule, the meetings page, the day, then the meeting's block. */
    private MeetingProfileActivity openMeeting(long meetingId, long start) {
        run.tapDrawerItem("My schedule");
        run.waitFor(R.id.all_appointments_button, 20_000);
        run.run(2000);
        run.click(R.id.all_appointments_button);
        android.support.v4.view.ViewPager days = run.top().findViewById(R.id.datePager);
        // start is in seconds; multiplied by 1000 it becomes milliseconds. Cut to the start of its
        // UTC day, it gives the key searched in the schedule's date list. For 1810722600 that is
        // 1810722600000 ms, moved back to midnight UTC.
        org.joda.time.DateTime day = new org.joda.time.DateTime(start * 1000, org.joda.time.DateTimeZone.UTC).withTimeAtStartOfDay();
        com.teldelor.demo.session.schedule.ScheduleFragment schedule = (com.teldelor.demo.session.schedule.ScheduleFragment) content();
        int index = schedule.getDates().indexOf(day);
        assertTrue("the schedule has the day " + day, index >= 0);
        // Passing false switches the day page without a smooth scroll.
        days.setCurrentItem(index, false);
        run.run(1000);
        // one page per meeting status: the user swipes to the meeting's
        android.support.v4.view.ViewPager pages = run.top().findViewById(R.id.view_pager);
        View block = null;
        // Each page holds one meeting status, so pages are tried in order until one shows the
        // block. If none does, block stays null and the assert fails.
        for (int i = 0; block == null && i < pages.getAdapter().getCount(); i++) {
            pages.setCurrentItem(i, false);
            run.run(300);
            block = meetingBlock(pages, meetingId);
        }
        assertNotNull("the schedule shows meeting " + meetingId, block);
        block.performClick();
        return run.waitFor(MeetingProfileActivity.class, 20_000);
    }

    private static View meetingBlock(View v, long meetingId) {
        // A match needs a Meeting tag with this id and isShown, so copies on pages that are not
        // showing are skipped.
        if (v.getTag() instanceof Meeting && ((Meeting) v.getTag()).getId() == meetingId && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = meetingBlock(((ViewGroup) v).getChildAt(i), meetingId);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void visitorsListSearchesStarsAndOpensAProfile() {
        run.loginToMain("victor.hale@example.com", "vip102");
        // Counted before opening the list so that only syncs started by the Participants screen
        // raise it.
        int syncs = visitorSyncs();
        run.tapDrawerItem("Participants");
        assertTrue("opening the list syncs", run.waitUntil(() -> visitorSyncs() > syncs, 10_000));
        run.run(3000);
        VisitorsFragment visitors = (VisitorsFragment) content();
        ListView list = visitors.getListView();
        assertTrue(run.waitUntil(() -> row(list, "Ms Anna Berg") != null, 20_000));
        assertTrue(AppRun.texts(visitors.getView()).contains("Meet the people of Harbour Tech Expo"));
        // search by company
        visitors.getSearchView().setQuery("Martin L", false);
        assertTrue(run.waitUntil(() -> row(list, "Ms Chloe Martin") != null && row(list, "Ms Anna Berg") == null, 10_000));
        // the star adds a connection on the server
        assertFalse(row(list, "Ms Chloe Martin").findViewById(R.id.star_icon).isSelected());
        row(list, "Ms Chloe Martin").findViewById(R.id.star_wrapper).performClick();
        assertTrue(run.waitUntil(() -> row(list, "Ms Chloe Martin").findViewById(R.id.star_icon).isSelected(), 10_000));
        // The star must appear on the server as 105 in user 102's connection list.
        assertTrue(AppRun.serverList(102, "connection", 105));
        visitors.getSearchView().setQuery("", false);
        tapRow(list, "Ms Anna Berg");
        VisitorProfileActivity profile = run.waitFor(VisitorProfileActivity.class, 20_000);
        run.run(500);
        List<String> texts = AppRun.texts(profile.getWindow().getDecorView());
        texts.addAll(AppRun.rows(profile.findViewById(R.id.list_view)));
        assertTrue(texts.toString(), texts.contains("Ms Anna Berg") && texts.contains("Production manager")
                && texts.contains("Berg Metalworks") && texts.contains("anna.berg@example.com"));
        // The email is listed but the phone number is not, because the server's app config hides
        // phones.
        assertFalse("the config hides phones", texts.contains("+46 31 555 0101"));
        assertTrue(profile.findViewById(R.id.meetingButton).isShown() && profile.findViewById(R.id.messageButton).isShown());
    }

    @Test
    public void aScannedBadgeShowsItsLeadCaptureDetails() {
        run.loginToMain("erik.dahl@example.com", "exhibitor111");
        run.tapDrawerItem("Exhibitor scans");
        run.run(1000);
        // The scans screen is a ListFragment, so its rows are tapped like the other lists.
        tapRow(((android.support.v4.app.ListFragment) content()).getListView(), "Ms Anna Berg");
        VisitorProfileActivity profile = run.waitFor(VisitorProfileActivity.class, 20_000);
        run.run(500);
        List<String> texts = AppRun.rows(profile.findViewById(R.id.list_view));
        assertTrue(texts.toString(), texts.contains("Wants a gripper quote") && texts.contains("Existing") && texts.contains("Yes"));
    }

    @Test
    public void myConnectionsShowTheEnabledTabsAndAnUnstarredVisitorLeaves() {
        openAnnasConnections();
        // Only enabled tabs appear, in this order. External connections is absent until a test
        // turns it on in the config.
        assertEquals(java.util.Arrays.asList("Exhibitors", "Visitors", "Speakers"), tabTitles(R.id.slidingTabs));
        selectTab(R.id.slidingTabs, "Visitors");
        ListView list = page(VisitorsFragment.class).getListView();
        assertTrue(run.waitUntil(() -> row(list, "Mr Victor Hale") != null, 20_000));
        assertTrue("the sponsor carousel heads the list", list.getHeaderViewsCount() > 0);
        row(list, "Mr Victor Hale").findViewById(R.id.star_wrapper).performClick();
        assertTrue("the row leaves the list", run.waitUntil(() -> row(list, "Mr Victor Hale") == null, 10_000));
        // Unstarring removes 102 from user 101's connection list on the server.
        assertFalse(AppRun.serverList(101, "connection", 102));
    }

    @Test
    public void aMeetingRequestFromAVisitorProfileIsSavedWithItsSlot() {
        openAnnasConnections();
        selectTab(R.id.slidingTabs, "Visitors");
        tapRow(page(VisitorsFragment.class).getListView(), "Mr Victor Hale");
        run.waitFor(VisitorProfileActivity.class, 20_000);
        run.run(500);
        run.click(R.id.meetingButton);
        MeetingRequestActivity request = run.waitFor(MeetingRequestActivity.class, 20_000);
        run.run(1000);
        // an empty subject is refused
        run.click(R.id.nextPageBtn);
        // With no subject, Next does not add the second page, so the pager still holds one page.
        assertEquals(1, ((android.support.v4.view.ViewPager) request.findViewById(R.id.pager)).getAdapter().getCount());
        // The subject and description hold &, +, % and a colon; the exact-equality checks later
        // show they reach the server unchanged.
        run.type(R.id.subjectEdit, "Q&A: C++ tools");
        run.type(R.id.descriptionEdit, "Ports & fleets, 50% faster");
        choose(R.id.placeSpinner, "Other place");
        assertTrue(request.findViewById(R.id.otherLocationWrap).isShown());
        run.type(R.id.otherLocationEdit, "Cafe North");
        choose(R.id.durationSpinner, "30");
        run.click(R.id.nextPageBtn);
        // 18 May: Anna meets Erik 12:00-12:30, so a 30-minute meeting can't start 11:45 to 12:15
        run.waitFor(R.id.doneBtn, 10_000);
        run.run(1500);
        tapDay("18");
        // Slots that cannot be booked stay in the grid as INVISIBLE cards, which card can still
        // find.
        assertEquals(View.INVISIBLE, card(R.id.timesGridView, "12:00").getVisibility());
        assertEquals(View.INVISIBLE, card(R.id.timesGridView, "11:45").getVisibility());
        assertEquals(View.INVISIBLE, card(R.id.timesGridView, "17:45").getVisibility());
        assertEquals(View.VISIBLE, card(R.id.timesGridView, "14:00").getVisibility());
        tapSlot("14:00");
        // tapping the chosen slot, or day, again clears it: Done waits for both
        tapSlot("14:00");
        // The second tap clears the slot, so Done is disabled; the third tap picks the slot again
        // and enables Done.
        assertFalse(request.findViewById(R.id.doneBtn).isEnabled());
        tapSlot("14:00");
        assertTrue(request.findViewById(R.id.doneBtn).isEnabled());
        tapDay("18");
        assertFalse(request.findViewById(R.id.doneBtn).isEnabled());
        tapDay("18");
        tapSlot("14:00");
        run.click(R.id.doneBtn);
        assertTrue("the request closes", run.waitUntil(request::isFinishing, 20_000));
        // The saved meeting comes back in the result intent the request activity set before
        // finishing.
        Meeting saved = shadowOf(request).getResultIntent().getParcelableExtra(MeetingRequestActivity.TAG_MEETING);
        JsonObject onServer = serverMeeting(saved.getId());
        assertNotNull(onServer);
        assertEquals(1810648800L, onServer.get("start").getAsLong());
        // 1810650600 − 1810648800 = 1800 s, the 30 minutes chosen in the duration spinner.
        assertEquals(1810650600L, onServer.get("end").getAsLong());
        assertEquals("Cafe North", onServer.get("location").getAsString());
        assertEquals("Q&A: C++ tools", onServer.get("subject").getAsString());
        assertEquals("Ports & fleets, 50% faster", onServer.get("description").getAsString());
        // User 101, who made the request, is the host, and user 102, whose profile it came from,
        // is the only guest.
        assertEquals("[101]", onServer.get("hosts").toString());
        assertEquals("[102]", onServer.get("guests").toString());
        Meeting stored = AppDelegate.instance.getDbHelper().getMeetingById(saved.getId());
        assertEquals("Q&A: C++ tools", stored.getTitle());
        // A new request is stored locally as Pending with the one guest.
        assertEquals(Meeting.MeetingStatus.Pending, stored.getMeetingStatus());
        assertEquals(1, stored.getGuests().size());
    }

    @Test
    public void anIncomingMeetingIsConfirmedFromItsProfile() {
        run.loginToMain("anna.berg@example.com", "visitor101");
        // 1810722600 is the meeting's start in seconds; openMeeting uses it only to find the
        // meeting's day in the schedule.
        MeetingProfileActivity profile = openMeeting(2, 1810722600);
        run.run(500);
        List<String> texts = AppRun.texts(profile.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Coffee at the VIP lounge") && texts.contains("VIP lounge")
                && texts.contains("10:30 - 11:00") && texts.contains("Mr Victor Hale"));
        assertTrue(profile.findViewById(R.id.meetingCancelButton).isShown() && profile.findViewById(R.id.meetingRescheduleButton).isShown());
        run.click(R.id.meetingConfirmButton);
        // The confirmation is polled for in two places: first on the server, then in the local
        // database.
        assertTrue(run.waitUntil(() -> "confirmed".equals(serverMeeting(2).get("status").getAsString()), 10_000));
        assertTrue(run.waitUntil(() -> AppDelegate.instance.getDbHelper().getMeetingById(2).getMeetingStatus() == Meeting.MeetingStatus.Confirmed, 10_000));
    }

    @Test
    public void aMeetingIsRescheduledThenCancelledWithAReason() {
        run.loginToMain("anna.berg@example.com", "visitor101");
        MeetingProfileActivity profile = openMeeting(1, 1810641600);
        run.click(R.id.meetingRescheduleButton);
        run.waitFor(MeetingRequestActivity.class, 20_000);
        run.run(1000);
        assertEquals("Arm-6 demo", ((EditText) run.top().findViewById(R.id.subjectEdit)).getText().toString());
        // the guest is an exhibitor: its team member joins through the list dialog
        run.click(R.id.guestPlusButton);
        // The choices are read from the dialog's RecyclerView, and every row that mentions the
        // team member is clicked.
        RecyclerView choices = AppRun.find(dialogWindow(), RecyclerView.class);
        for (int i = 0; i < choices.getChildCount(); i++) {
            if (AppRun.texts(choices.getChildAt(i)).toString().contains("Mia Lund")) choices.getChildAt(i).performClick();
        }
        run.run(300);
        assertTrue(AppRun.texts(run.top().findViewById(R.id.guestGridPersonsView)).contains("Ms Mia Lund"));
        run.click(R.id.nextPageBtn);
        MeetingRequestActivity request = (MeetingRequestActivity) run.top();
        pickSlotAndSave("19", "15:00");
        run.waitFor(MeetingProfileActivity.class, 20_000);
        // Android hands the result back to the profile
        shadowOf(profile).receiveResult(request.getIntent(), shadowOf(request).getResultCode(), shadowOf(request).getResultIntent());
        assertEquals(1810738800L, serverMeeting(1).get("start").getAsLong());
        // The guest list grows from one id to two, 111 and 112, once the team member has joined.
        assertEquals("[111,112]", serverMeeting(1).get("guests").toString());
        run.run(500);
        assertTrue(AppRun.texts(profile.getWindow().getDecorView()).contains("15:00 - 15:30"));
        run.click(R.id.meetingCancelButton);
        // The cancel dialog is a child fragment, tagged "dialog", of the fragment in
        // android.R.id.content; null here means the button did not open it.
        AlertDialogFragment dialog = (AlertDialogFragment) profile.getSupportFragmentManager().findFragmentById(R.id.content)
                .getChildFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        AppRun.find(dialog.getDialog().getWindow().getDecorView(), EditText.class).setText("Closed: Q&A + demo moved to Hall B");
        // button1 is the dialog's positive button, which sends the cancel together with the typed
        // reason.
        dialog.getDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(run.waitUntil(() -> "canceled".equals(serverMeeting(1).get("status").getAsString()), 10_000));
        assertEquals("Closed: Q&A + demo moved to Hall B", serverMeeting(1).get("reason").getAsString());
        assertTrue(run.waitUntil(() -> AppDelegate.instance.getDbHelper().getMeetingById(1).getMeetingStatus() == Meeting.MeetingStatus.Cancelled, 10_000));
    }

    @Test
    public void aMeetingReminderOpensTheAppointmentProfile() {
        run.loginToMain("anna.berg@example.com", "visitor101");
        // the alarm set for the confirmed meeting 1 goes off
        ShadowAlarmManager alarms = shadowOf((AlarmManager) AppRun.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reminder = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Each alarm's saved intent may carry a Meeting under this extra. Alarms for other
            // meetings or without the extra are skipped, and the earliest alarm for meeting 1 is
            // kept.
            Meeting m = shadowOf(alarm.operation).getSavedIntent().getParcelableExtra("com.teldelor.NotificationMngr.appointment");
            if (m != null && m.getId() == 1 && (reminder == null || alarm.triggerAtTime < reminder.triggerAtTime)) reminder = alarm;
        }
        assertNotNull("a reminder is set", reminder);
        // the meeting's show and cancel alarms are made from one intent: Android keeps a copy of each, while
        // Robolectric keeps the intent itself (so the cancel alarm replaced the show alarm): the show is sent
        AppRun.app().sendBroadcast(new Intent(shadowOf(reminder.operation).getSavedIntent()).setAction("action.show.appointment"));
        NotificationManager notifications = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(run.waitUntil(() -> find(notifications, "Arm-6 demo") != null, 20_000));
        // the user taps it
        Intent[] open = shadowOf(find(notifications, "Arm-6 demo").contentIntent).getSavedIntents();
        AppointmentProfileActivity appointment = run.start(open[open.length - 1]);
        List<String> texts = AppRun.texts(appointment.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Arm-6 demo") && texts.contains("Stand A-12") && texts.contains("Gripper options for the Arm-6."));
        int header = ((android.graphics.drawable.ColorDrawable) appointment.findViewById(R.id.header_layout).getBackground()).getColor();
        // The header's background must be a ColorDrawable, or the cast fails.
        assertEquals(android.graphics.Color.parseColor("#41B351"), header);
    }

    private static Notification find(NotificationManager manager, String tag) {
        // Notifications are matched by tag; the reminder uses the meeting's title as its tag.
        for (android.service.notification.StatusBarNotification n : manager.getActiveNotifications()) {
            if (tag.equals(n.getTag())) return n.getNotification();
        }
        return null;
    }

    @Test
    public void externalConnectionsListTheirVisitors() {
        synchronized (AppRun.server) {
            // Turns on external connections in the app config and adds 105 to user 101's external
            // list; restoreServerState puts both back.
            AppRun.event1().getAsJsonObject("event").getAsJsonObject("app").addProperty("enable_ext_connections", true);
            AppRun.event1().getAsJsonObject("user_lists").getAsJsonObject("101").getAsJsonArray("connection_ext").add(105);
        }
        openAnnasConnections();
        selectTab(R.id.slidingTabs, "External connections");
        ListView list = page(ExtConnectionsFragment.class).getListView();
        assertTrue(run.waitUntil(() -> row(list, "Ms Chloe Martin") != null, 20_000));
    }

    @Test
    public void meetingsKeepAllTheirPeopleAndAnUnknownStatusOpens() {
        run.loginToMain("paula.reyes@example.com", "press103");
        // Waits until meeting 4 has synced into the local database before reading it.
        assertTrue(run.waitUntil(() -> AppDelegate.instance.getDbHelper().getMeetingById(4) != null, 20_000));
        // Meeting 4 has two hosts. Reading it by id, among all meetings and among confirmed ones
        // must each give both hosts.
        assertEquals(2, AppDelegate.instance.getDbHelper().getMeetingById(4).getHosts().size());
        for (Meeting m : AppDelegate.instance.getDbHelper().getAllMeetings()) {
            if (m.getId() == 4) assertEquals(2, m.getHosts().size());
        }
        for (Meeting m : AppDelegate.instance.getDbHelper().getMeetingsByStatus(Meeting.MeetingStatus.Confirmed)) {
            if (m.getId() == 4) assertEquals(2, m.getHosts().size());
        }
        // a status the app doesn't know: the profile opens with the plain title
        Meeting meeting = AppDelegate.instance.getDbHelper().getMeetingById(4);
        meeting.setMeetingStatus(Meeting.MeetingStatus.Unknown);
        MeetingProfileActivity profile = run.start(new Intent(AppRun.app(), MeetingProfileActivity.class)
                .putExtra(MeetingProfileActivity.MEETING, meeting));
        run.run(500);
        // With an Unknown status, the title falls back to the meeting_for_title string.
        assertEquals(AppRun.app().getString(R.string.meeting_for_title), profile.getTitle().toString());
        RecyclerView people = profile.findViewById(R.id.meetingPersonsList);
        // The persons list holds two items, so the two hosts appear once each.
        assertEquals("the hosts, each once", 2, people.getAdapter().getItemCount());
        assertTrue(AppRun.texts(people).toString(), AppRun.texts(people).contains("Ms Mia Lund"));
    }
}
