/*
 * Robolectric tests of the session list, the track filter, speakers, session profiles, the
 * schedule grid and analytics logging, driven through a shared AppRun helper that logs in, opens
 * drawer items and gives the app time with run.run. The private helpers act like a user: they find
 * fragments by class through nested fragment managers, find shown views by their exact text, tap
 * the nearest clickable ancestor and then let the app run a fixed number of milliseconds. Results
 * are checked in three places: the texts on screen, the fake server's JSON state and the local DB.
 * After each test the screens close and the local user DB is wiped, so tests don't see each
 * other's data.
 */
package com.teldelor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teldelor.demo.activities.MainActivity;
import com.teldelor.demo.dialogs.EventDialog;
import com.teldelor.demo.floorplan.HallPlanActivity;
import com.teldelor.demo.meeting.MeetingProfileActivity;
import com.teldelor.demo.models.Meeting;
import com.teldelor.demo.models.Session;
import com.teldelor.demo.models.Speaker;
import com.teldelor.demo.session.EventProfileActivity;
import com.teldelor.demo.session.SessionsCategoriesActivity;
import com.teldelor.demo.session.SessionsListFragment;
import com.teldelor.demo.session.SpeakerProfileActivity;
import com.teldelor.demo.session.SpeakersFragment;
import com.teldelor.demo.session.schedule.ScheduleFragment;
import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.ui.block.TimeRulerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sessions, the track filter, speakers, the session profile and the schedule. */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
    @BeforeClass
    public static void server() {
        // Runs once for the class, before any test and before any AppRun instance is used.
        AppRun.init();
    }

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own AppRun.
     */
    private final AppRun run = new AppRun();

    /** The phone's process ends with the test: its screens close (else they'd hear the next test's broadcasts). */
    @After
    public void closeScreens() {
        run.close();
        // the app's DB helper is a static that outlives the test: the next test's user finds none of this one's meetings
        if (AppDelegate.instance.getDbHelper() != null) AppDelegate.instance.getDbHelper().cleanUserDB();
    }

    private MainActivity openSessions() {
        // Every test that opens the session list starts as this visitor.
        MainActivity main = run.loginToMain("anna.berg@example.com", "visitor101");
        run.tapDrawerItem("Sessions");
        // The waitUntil result is ignored, so a timeout does not fail here: the test's first list
        // assertion fails instead.
        run.waitUntil(() -> list(SessionsListFragment.class) != null && list(SessionsListFragment.class).getCount() > 0, 10_000);
        return main;
    }

    /** The first fragment of this class on the top screen, searched through child fragments. */
    private <T extends Fragment> T fragment(Class<T> cls) {
        // The cast assumes the top screen is a FragmentActivity; any other activity throws
        // ClassCastException.
        return find(((FragmentActivity) run.top()).getSupportFragmentManager(), cls);
    }

    /**
     * Depth-first and pre-order: each fragment is checked before its children, and its children
     * are checked before the next sibling, so the first match in that order wins.
     */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
            // A fragment with no host is skipped, because asking it for a child manager would
            // throw.
            T inner = f.getHost() == null ? null : find(f.getChildFragmentManager(), cls);
            if (inner != null) return inner;
        }
        return null;
    }

    private ListView list(Class<? extends android.support.v4.app.ListFragment> cls) {
        android.support.v4.app.ListFragment f = fragment(cls);
        // Returns null, rather than throwing, while the fragment, its view or its adapter is still
        // missing, so waitUntil can poll this.
        return f == null || f.getView() == null || f.getListAdapter() == null ? null : f.getListView();
    }

    /** The first text of each row the list's adapter holds. */
    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        // Each row view is built fresh from the adapter, so rows that are off screen are counted
        // too; the row's first text is taken as its title.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(AppRun.texts(list.getAdapter().getView(i, null, list)).get(0));
        return out;
    }

    /** The shown view under root whose text is this one. */
    private static View withText(View root, String text) {
        // A hidden view hides its whole subtree: a visible TextView under a GONE parent is never
        // found.
        if (root.getVisibility() != View.VISIBLE) return null;
        // The whole text must match exactly; a partial match is not enough.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A user taps the shown text (or the row or tab that holds it). */
    private void tap(View root, String text) {
        View v = withText(root, text);
        assertNotNull("no \"" + text + "\" in " + AppRun.texts(root), v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        // performClick returns false when no click listener ran, so this assertion fails for a
        // dead tap.
        assertTrue(v.performClick());
        run.run(300);
    }

    /** A user taps a row's child view (the star) in a list. */
    private void tapInRow(ListView list, String title, int id) {
        // Only rows that are laid out now are searched (the list's children), unlike titles, which
        // asks the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), title) != null) {
                assertTrue(list.getChildAt(i).findViewById(id).performClick());
                run.run(300);
                return;
            }
        }
        // The message lists every adapter title, so a row that exists but is scrolled out of view
        // can be told apart from a row that is missing.
        throw new AssertionError("no row " + title + " in " + titles(list));
    }

    private void tapRow(ListView list, String title) {
        // indexOf returns the first matching row, so two rows with the same title would always
        // open the first.
        int position = titles(list).indexOf(title);
        assertTrue(title + " in " + titles(list), position >= 0);
        run.clickRow(list, position);
        run.run(300);
    }

    /** A user taps an item of the top screen's toolbar menu (or of its sub-menu). */
    private void tapMenu(int id) {
        Toolbar toolbar = run.top().findViewById(R.id.toolbar);
        // performIdentifierAction returns false for an unknown id without failing, so the item's
        // presence is asserted first.
        assertNotNull("menu item " + id, toolbar.getMenu().findItem(id));
        toolbar.getMenu().performIdentifierAction(id, 0);
        run.run(300);
    }

    private void search(int menuId, String text) {
        Toolbar toolbar = run.top().findViewById(R.id.toolbar);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(menuId).getActionView();
        // submit is false: the list must filter on the text change alone.
        searchView.setQuery(text, false);
        run.run(500);
    }

    /** Android hands the finished screen's result to the one that asked for it. */
    private static void returnResult(Activity caller, Activity finished) {
        // Robolectric does not deliver activity results by itself; the finished screen's own
        // intent stands in as the request intent.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private static boolean favouriteInDb(long sessionId) {
        // Reads the local DB copy of the session, so it checks the phone side of a star, while
        // serverList checks the server side.
        return AppDelegate.instance.getDbHelper().obtainEventById(sessionId).isFavorite();
    }

    private static String text(int id) {
        return AppRun.app().getString(id);
    }

    private List<String> screen() {
        // Only the top activity's window is read; texts in a separate dialog window are not
        // included.
        return AppRun.texts(run.top().getWindow().getDecorView());
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void sessionsListShowsADayAtATimeSortsSearchesStarsAndOpensASession() {
        MainActivity main = openSessions();
        ListView list = list(SessionsListFragment.class);
        // The first day shows in the default order.
        assertEquals(Arrays.asList("Opening keynote: Factories that learn", "Cobots on the shop floor", "Storing the sun"), titles(list));
        // The day tab is tapped by its label; the list then holds that day's sessions.
        tap(main.findViewById(R.id.daysScrollEventList), "19 May 27");
        assertEquals(Arrays.asList("Keynote: Data at the edge", "Vision systems hands-on", "Grid-scale batteries panel"), titles(list));
        // Sorting by location ascending swaps the second and third rows of the day.
        tapMenu(R.id.menu_order_location_asc);
        assertEquals(Arrays.asList("Keynote: Data at the edge", "Grid-scale batteries panel", "Vision systems hands-on"), titles(list));
        tapMenu(R.id.menu_order_time_desc);
        assertEquals(Arrays.asList("Grid-scale batteries panel", "Vision systems hands-on", "Keynote: Data at the edge"), titles(list));
        // Search narrows the same list object, so titles(list) reflects the filter.
        search(R.id.searchMenuItem, "panel");
        assertEquals(Arrays.asList("Grid-scale batteries panel"), titles(list));
        // An empty query restores all three rows; the rows starred below must be laid out.
        search(R.id.searchMenuItem, "");

        // a paid session can't be starred here; a free one goes to the user's schedule and back
        tapInRow(list, "Vision systems hands-on", R.id.star_wrapper);
        assertTrue(screen().contains(text(R.string.event_price_alert)));
        // Session 5 is the paid one: the alert shows and the server's favorite_event list for user
        // 101 does not gain it.
        assertFalse(AppRun.serverList(101, "favorite_event", 5));
        tapInRow(list, "Grid-scale batteries panel", R.id.star_wrapper);
        // Starring syncs in the background, so both the server list and the local flag are polled
        // for up to 10 s.
        assertTrue(run.waitUntil(() -> AppRun.serverList(101, "favorite_event", 6) && favouriteInDb(6), 10_000));
        tapInRow(list, "Grid-scale batteries panel", R.id.star_wrapper);
        assertTrue(run.waitUntil(() -> !AppRun.serverList(101, "favorite_event", 6) && !favouriteInDb(6), 10_000));

        tapRow(list, "Vision systems hands-on");
        EventProfileActivity profile = run.waitFor(EventProfileActivity.class, 10_000);
        // The row's session id reaches the profile screen as its EVENT_ID extra.
        assertEquals(5L, profile.getIntent().getLongExtra(EventProfileActivity.EVENT_ID, 0));
    }

    @Test
    public void pullToRefreshBringsASessionAddedOnTheServer() {
        openSessions();
        // The new session is placed in the server data directly, as though it had been added on
        // the server.
        JsonObject added = new JsonObject();
        added.addProperty("id", 90);
        added.addProperty("title", "Pop-up demo: welding cobot");
        // Start and end are epoch seconds; 1810653600 - 1810650000 = 3600, so the session lasts
        // one hour.
        added.addProperty("start", 1810650000L);
        added.addProperty("end", 1810653600L);
        added.addProperty("event_category_id", 2);
        added.addProperty("location", "Stand A-12");
        added.addProperty("hall_id", 1);
        added.addProperty("price", "Free");
        // The same array the server serves for this event, so a change here is seen by the next
        // request.
        JsonArray sessions = AppRun.event1()
                .getAsJsonObject("common").getAsJsonArray("event");
        synchronized (AppRun.server) {
            sessions.add(added);
        }
        // The finally block removes the session again, so later tests get the original data even
        // when this one fails.
        try {
            fragment(SessionsListFragment.class).onRefresh(); // the pull gesture's listener
            ListView list = list(SessionsListFragment.class);
            // Refresh takes a sync round-trip, hence the longer 20 s wait.
            assertTrue(run.waitUntil(() -> titles(list).contains("Pop-up demo: welding cobot"), 20_000));
        } finally {
            synchronized (AppRun.server) {
                sessions.remove(added);
            }
        }
    }

    @Test
    public void theTrackFilterNarrowsBothTabsToTheChosenTracks() {
        MainActivity main = openSessions();
        run.click(R.id.buttonCategoriesEventListBtn);
        SessionsCategoriesActivity tracks = run.waitFor(SessionsCategoriesActivity.class, 10_000);
        // The track rows load asynchronously, so the test waits until some are laid out.
        run.waitUntil(() -> ((ListView) tracks.findViewById(R.id.tracksListView)).getChildCount() > 0, 10_000);
        ListView trackList = tracks.findViewById(R.id.tracksListView);
        assertTrue(titles(trackList).containsAll(Arrays.asList("Keynotes", "Automation track", "Energy track")));
        tapRow(trackList, "Energy track");
        tapMenu(R.id.menu_tracks_confirm);
        // The confirm item finishes the track screen; its result is then handed back to the main
        // screen by hand.
        assertTrue(tracks.isFinishing());
        returnResult(main, tracks);
        run.run(1000);

        ListView sessions = list(SessionsListFragment.class);
        // Of the first day's three sessions, only "Storing the sun" is in the Energy track.
        assertTrue(run.waitUntil(() -> titles(sessions).equals(Arrays.asList("Storing the sun")), 10_000));
        // With one track chosen, the filter button shows the one-track label instead of its
        // default text.
        assertEquals(text(R.string.one_track_filtered), ((TextView) main.findViewById(R.id.buttonCategoriesEventListBtn)).getText().toString());
        ListView speakers = list(SpeakersFragment.class);
        // The filter applies to the Speakers tab too: only the Energy track's speaker remains.
        assertTrue(run.waitUntil(() -> titles(speakers).equals(Arrays.asList("Grace Okafor")), 10_000));
    }

    @Test
    public void speakersAreSearchedStarredAndOpenTheirProfile() {
        MainActivity main = openSessions();
        tap(main.findViewById(R.id.content_frame), "Speakers");
        ListView speakers = list(SpeakersFragment.class);
        assertTrue(titles(speakers).containsAll(Arrays.asList("Lena Fischer", "Tomas Novak", "Grace Okafor")));
        // The Speakers tab's search item is looked up under menu id 1.
        search(1, "edge");
        assertEquals(Arrays.asList("Tomas Novak"), titles(speakers));

        // the star makes the speaker a connection: the favourites tab of My connections lists him
        tapInRow(speakers, "Tomas Novak", R.id.star_wrapper);
        // A speaker's star makes two server changes for user 101: connection 122 and
        // favorite_speaker 2.
        assertTrue(run.waitUntil(() -> AppRun.serverList(101, "connection", 122) && AppRun.serverList(101, "favorite_speaker", 2), 10_000));
        run.tapDrawerItem("My connections");
        run.run(500);
        tap(main.findViewById(R.id.content_frame), "Speakers");
        ListView favourites = list(SpeakersFragment.class);
        // Lena Fischer is expected on the favourites tab as well, so the list holds more than the
        // speaker just starred.
        assertTrue(run.waitUntil(() -> titles(favourites).contains("Tomas Novak") && titles(favourites).contains("Lena Fischer"), 10_000));
        tapInRow(favourites, "Tomas Novak", R.id.star_wrapper);
        // Unstarring removes the connection on the server and the row from the favourites tab.
        assertTrue(run.waitUntil(() -> !AppRun.serverList(101, "connection", 122) && !titles(favourites).contains("Tomas Novak"), 10_000));

        tapRow(favourites, "Lena Fischer");
        SpeakerProfileActivity profile = run.waitFor(SpeakerProfileActivity.class, 10_000);
        run.run(1000);
        assertTrue(screen().containsAll(Arrays.asList("Lena Fischer", text(R.string.info), text(R.string.events))));
        // A visitor viewing another person's profile gets the buttons block, including the meeting
        // button.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.speakerProfileButtonsBlock).getVisibility());
        assertNotNull(profile.findViewById(R.id.meetingButton));
        // The Events tab of the speaker profile lists only that speaker's sessions.
        tap(profile.findViewById(R.id.speakerInfoWrap), text(R.string.events));
        ListView her = list(SessionsListFragment.class);
        assertEquals(Arrays.asList("Opening keynote: Factories that learn"), titles(her));
        tapRow(her, "Opening keynote: Factories that learn");
        // Opening her session passes id 1 to the session profile.
        assertEquals(1L, run.waitFor(EventProfileActivity.class, 10_000).getIntent().getLongExtra(EventProfileActivity.EVENT_ID, 0));
    }

    @Test
    public void aSpeakerSeesNoButtonsOnHerOwnProfile() {
        MainActivity main = run.loginToMain("lena.fischer@example.com", "speaker121");
        run.tapDrawerItem("Sessions");
        run.run(500);
        tap(main.findViewById(R.id.content_frame), "Speakers");
        ListView speakers = list(SpeakersFragment.class);
        tapRow(speakers, "Lena Fischer");
        SpeakerProfileActivity profile = run.waitFor(SpeakerProfileActivity.class, 10_000);
        // The same profile opened by the speaker herself hides the buttons block entirely (GONE).
        assertEquals(View.GONE, profile.findViewById(R.id.speakerProfileButtonsBlock).getVisibility());
    }

    @Test
    public void theSessionProfileShowsInfoSpeakersScheduleButtonAndHallPlan() {
        openSessions();
        tapRow(list(SessionsListFragment.class), "Opening keynote: Factories that learn");
        EventProfileActivity profile = run.waitFor(EventProfileActivity.class, 10_000);
        run.run(1000);
        View header = profile.findViewById(R.id.sessionHeaderLayout);
        List<String> shown = AppRun.texts(header);
        // The header holds the title, track, time line, location and the schedule button; session
        // 1 starts on the visitor's schedule, so the button offers removal.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Opening keynote: Factories that learn", "Keynotes",
                "09:00 - 10:00 Tuesday, 18 May", "Conference room", text(R.string._del_schedule))));
        WebView description = profile.findViewById(R.id.description);
        // The description is read from the data of the WebView's last loadDataWithBaseURL call,
        // through its Robolectric shadow.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("How small plants adopt automation step by step."));
        assertTrue(AppRun.texts(profile.findViewById(R.id.moderators_layout)).contains("Mr Jan Kowalski"));
        // Exactly one sponsor view is added to the sponsors layout.
        assertEquals(1, ((ViewGroup) profile.findViewById(R.id.sponsors_layout)).getChildCount());

        tap(header, text(R.string._del_schedule));
        // Removing the session flips the button to its add label and takes session 1 off the
        // server list.
        assertTrue(run.waitUntil(() -> !AppRun.serverList(101, "favorite_event", 1) && AppRun.texts(header).contains(text(R.string.__schedule)), 10_000));
        tap(header, text(R.string.__schedule));
        // A second tap adds it back on both the server and the phone.
        assertTrue(run.waitUntil(() -> AppRun.serverList(101, "favorite_event", 1) && favouriteInDb(1), 10_000));

        tap(profile.findViewById(R.id.sessionPagerContainer), text(R.string.speakers));
        assertEquals(Arrays.asList("Lena Fischer"), titles(list(SpeakersFragment.class)));

        // The location text itself takes the click; the intent it starts is then taken from
        // AppRun.
        assertTrue(withText(header, "Conference room").performClick());
        Intent hall = AppRun.started();
        assertEquals(HallPlanActivity.class.getName(), hall.getComponent().getClassName());
        // The session's hall id, 2, travels in a fully qualified extra key.
        assertEquals(2L, hall.getLongExtra("com.teldelor.demo.floorplan.HallPlanActivity.hall_id", 0));
    }

    @Test
    public void theSessionsReadForTheListsKeepEverySpeaker() {
        openSessions();
        List<Long> speakers = new ArrayList<>();
        for (Session session : AppDelegate.instance.getDbHelper().getAllEvent()) {
            // Only session 8's speakers are collected, from every session the DB returns for the
            // lists.
            if (session.getId() == 8) for (Speaker speaker : session.getSpeakers()) speakers.add(speaker.getId());
        }
        // the closing panel has two speakers
        assertEquals(2, speakers.size());
        // Speakers 1 and 2 both remain, so a session with several speakers loses none of them.
        assertTrue(speakers.containsAll(Arrays.asList(1L, 2L)));
    }

    @Test
    public void aPaidSessionsProfileShowsTheAlertAndAMissingSessionCloses() {
        openSessions();
        tapRow(list(SessionsListFragment.class), "Storing the sun");
        EventProfileActivity profile = run.waitFor(EventProfileActivity.class, 10_000);
        run.run(500);
        // On a paid session's profile, the add button shows the price alert instead of adding.
        tap(profile.findViewById(R.id.sessionHeaderLayout), text(R.string.__schedule));
        assertTrue(screen().contains(text(R.string.event_price_alert)));
        // Session 3 stays off the server's favourites.
        assertFalse(AppRun.serverList(101, "favorite_event", 3));

        // Session 999 does not exist in the data, so the profile finishes itself at once.
        Activity missing = run.start(new Intent(AppRun.app(), EventProfileActivity.class).putExtra(EventProfileActivity.EVENT_ID, 999L));
        assertTrue(missing.isFinishing());
    }

    // ------------------------------------------------------------------ schedule

    private void openSchedule() {
        run.loginToMain("anna.berg@example.com", "visitor101");
        run.tapDrawerItem("My schedule");
        // Waits until the schedule fragment is shown and its pager has an adapter; a timeout is
        // not asserted here.
        run.waitUntil(() -> fragment(ScheduleFragment.class) != null && grid().getAdapter() != null, 10_000);
        run.run(500);
    }

    private ViewPager grid() {
        // The schedule grid is a ViewPager whose pages each hold blocks.
        return run.top().findViewById(R.id.view_pager);
    }

    /** The page of the grid shown now. */
    private View page() {
        ViewPager pager = grid();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // A ViewPager keeps neighbour pages as children too; the page in view is the one whose
            // left edge equals the pager's scroll offset.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return page;
        }
        throw new AssertionError("no page shown");
    }

    /** The block of the grid's shown page that shows this title. */
    private View block(String title) {
        View block = withText(page(), title);
        assertNotNull(title + " in " + AppRun.texts(page()), block);
        while (block.getTag() == null) block = (View) block.getParent();
        return block;
    }

    private void nextDay() {
        run.click(R.id.datePagerNext);
        // The day change reloads the grid, so the test waits longer than after a tap.
        run.run(800);
    }

    @Test
    public void theScheduleShowsTracksPerPageADayAtATimeAndOpensSessionsAndMeetings() {
        openSchedule();
        // The schedule opens on the first day.
        assertTrue(screen().contains("Tue, 18 May"));
        // one track a page (schedule_categories_count), a 9-19 ruler
        assertEquals(3, grid().getAdapter().getCount());
        assertTrue(AppRun.texts(page()).containsAll(Arrays.asList("Keynotes", "Opening keynote: Factories that learn")));
        TimeRulerView ruler = page().findViewById(R.id.blocks_ruler);
        assertEquals(9, ruler.getStartHour());
        // The first day's ruler spans 9 to 19.
        assertEquals(19, ruler.getEndHour());
        nextDay();
        nextDay();
        assertTrue(screen().contains("Thu, 20 May"));
        assertEquals(8, ((TimeRulerView) page().findViewById(R.id.blocks_ruler)).getStartHour());
        // Two days later the ruler spans 8 to 20, so its range changes per day.
        assertEquals(20, ((TimeRulerView) page().findViewById(R.id.blocks_ruler)).getEndHour());
        // Jumps straight to the third page without animation.
        grid().setCurrentItem(2, false);
        run.run(500);

        // a tap on a block opens the dialog, whose star puts the session on My schedule at once
        View block = block("Energy breakfast: storage contracts");
        assertTrue(block.performClick());
        run.run(300);
        // The block's tap opens an EventDialog, taken as the latest dialog Robolectric saw.
        EventDialog dialog = (EventDialog) ShadowDialog.getLatestDialog();
        List<String> details = AppRun.texts(dialog.getWindow().getDecorView());
        assertTrue(details.toString(), details.containsAll(Arrays.asList("Energy breakfast: storage contracts", "Hall A forum", "Energy track", "Grace Okafor")));
        assertTrue(dialog.findViewById(R.id.add_event_to_favorite_button).performClick());
        // The dialog's star adds session 7 on the server and in the local DB.
        assertTrue(run.waitUntil(() -> AppRun.serverList(101, "favorite_event", 7) && favouriteInDb(7), 10_000));
        assertTrue(dialog.findViewById(R.id.cancel).performClick());
        run.click(R.id.my_schedule_button);
        // My schedule now shows the block just added.
        assertTrue(run.waitUntil(() -> AppRun.texts(page()).contains("Energy breakfast: storage contracts"), 10_000));

        // the block's star takes it off; the dialog's location opens the hall, its "More" the session
        run.click(R.id.all_events_button);
        // The third page is selected again before the block is looked up.
        grid().setCurrentItem(2, false);
        run.run(500);
        // The star inside the block itself removes the session.
        assertTrue(block("Energy breakfast: storage contracts").findViewById(R.id.sessionFavorite).performClick());
        assertTrue(run.waitUntil(() -> !AppRun.serverList(101, "favorite_event", 7) && !favouriteInDb(7), 10_000));
        run.run(500);
        // The block is looked up again after the change before it is tapped.
        block = block("Energy breakfast: storage contracts");
        block.performClick();
        run.run(300);
        dialog = (EventDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(R.id.location_wrap).performClick());
        Intent hall = AppRun.started();
        assertEquals(HallPlanActivity.class.getName(), hall.getComponent().getClassName());
        // The same block is tapped again to get a fresh dialog for the More button.
        block.performClick();
        run.run(300);
        assertTrue(((EventDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.more).performClick());
        // More opens the session profile with id 7.
        assertEquals(7L, run.waitFor(EventProfileActivity.class, 10_000).getIntent().getLongExtra(EventProfileActivity.EVENT_ID, 0));
    }

    @Test
    public void theTeamScheduleOpensAMeetingsProfileAndItsListModeShowsTheDay() {
        // An exhibitor sees the Team schedule drawer item used here.
        run.loginToMain("erik.dahl@example.com", "exhibitor111");
        run.tapDrawerItem("Team schedule");
        run.waitUntil(() -> fragment(ScheduleFragment.class) != null && grid().getAdapter() != null, 10_000);
        run.run(500);
        ListView day = run.top().findViewById(R.id.events_list);
        // In grid mode the day list exists but is not shown.
        assertFalse("the grid mode shows no list over the grid", day.isShown());
        run.click(R.id.all_appointments_button);
        assertTrue(block("Arm-6 demo").performClick());
        Intent meeting = AppRun.started();
        assertEquals(MeetingProfileActivity.class.getName(), meeting.getComponent().getClassName());
        // The meeting is passed whole as a Parcelable extra, not as an id.
        Meeting shown = meeting.getParcelableExtra(MeetingProfileActivity.MEETING);
        assertEquals(1L, shown.getId());

        // The menu item switches between grid mode and list mode.
        tapMenu(R.id.menu_item_change_schedule_mode);
        assertEquals(View.VISIBLE, day.getVisibility());
        // The first row shows the time range and then the meeting title.
        assertEquals(Arrays.asList("12:00 - 12:30", "Arm-6 demo"), AppRun.texts(day.getChildAt(0)));
        // 19 May has no meetings of the team: an empty day
        nextDay();
        // The next day has no rows, and the empty view is shown instead.
        assertEquals(Arrays.asList(), AppRun.rows(day));
        assertTrue(run.top().findViewById(R.id.empty_view).isShown());
        // back in grid mode, a day with meetings (20 May) leaves the list hidden
        tapMenu(R.id.menu_item_change_schedule_mode);
        nextDay();
        assertTrue(grid().isShown());
        // Back in grid mode, the grid shows and the list stays hidden even on a day with meetings.
        assertFalse(day.isShown());
    }

    /** Page views of the analytics queue (kept on the phone, or already sent): page and element id. */
    private static boolean viewed(String page, long id) {
        // Opens the app's analytics database directly; flag 0 is the private mode.
        android.database.sqlite.SQLiteDatabase db = AppRun.app().openOrCreateDatabase("analytics.db", 0, null);
        // Page and element id are bound as parameters; the id is passed as text.
        try (Cursor rows = db.rawQuery("SELECT count(*) FROM analytics WHERE page=? AND element_id=?", new String[]{page, String.valueOf(id)})) {
            rows.moveToFirst();
            // A match in the local queue returns at once; the finally block still closes the
            // database.
            if (rows.getInt(0) > 0) return true;
        } finally {
            db.close();
        }
        synchronized (AppRun.server) {
            // Rows already sent are searched on the server: each batch has a data array of users,
            // and each user has a data array of views with a page and an id.
            for (JsonElement batch : AppRun.server.state().getAsJsonArray("analytics")) {
                for (JsonElement user : batch.getAsJsonObject().getAsJsonArray("data")) {
                    for (JsonElement view : user.getAsJsonObject().getAsJsonArray("data")) {
                        JsonObject v = view.getAsJsonObject();
                        if (page.equals(v.get("page").getAsString()) && v.get("id").getAsLong() == id) return true;
                    }
                }
            }
        }
        // False only when neither the phone nor the server has a view of this page and id.
        return false;
    }

    @Test
    public void theSessionProfileTabsLogTheSessionsId() {
        openSessions();
        tapRow(list(SessionsListFragment.class), "Cobots on the shop floor");
        EventProfileActivity profile = run.waitFor(EventProfileActivity.class, 10_000);
        run.run(500);
        tap(profile.findViewById(R.id.sessionPagerContainer), text(R.string.speakers));
        // Opening the Speakers tab logs the session's own id, 2, under "event speakers list".
        assertTrue(run.waitUntil(() -> viewed("event speakers list", 2), 10_000));
        // No view with id 0 is logged, so the id is not left unset.
        assertFalse(viewed("event speakers list", 0));
    }

    @Test
    public void myScheduleIsOnePageOfBothColumns() {
        openSchedule();
        run.click(R.id.my_schedule_button);
        // My schedule has exactly one page.
        assertEquals(1, grid().getAdapter().getCount());
        // favourite session 1 and confirmed meeting 1 (18 May) both show, though their ids are the same
        assertTrue(AppRun.texts(page()).containsAll(Arrays.asList("My Sessions", "My Meetings", "Opening keynote: Factories that learn", "Arm-6 demo")));
    }

    @Test
    public void theScheduleReloadsWhenAMeetingComesBackCancelled() {
        openSchedule();
        run.click(R.id.all_appointments_button);
        assertTrue(block("Arm-6 demo").performClick());
        Intent meeting = AppRun.started();
        // the meeting screen cancels the meeting (its store) and comes back cancelled
        AppDelegate.instance.getDbHelper().getWritableDatabase().execSQL("UPDATE user_meeting SET status='canceled' WHERE meeting_id=1");
        // The meeting's row is changed in the local DB first; then the schedule receives a
        // cancelled result for the meeting intent it started.
        shadowOf(run.top()).receiveResult(meeting, Activity.RESULT_CANCELED, null);
        // Moves the grid to item 3 without animation before waiting for the reload.
        grid().setCurrentItem(3, false);
        // The reloaded grid must show the meeting with the cancelled label.
        assertTrue(run.waitUntil(() -> AppRun.texts(grid()).containsAll(Arrays.asList(text(R.string.canceled), "Arm-6 demo")), 10_000));
    }
}
