/*
 * Drives the app with Robolectric from its launcher to the main screen against a server that every
 * test in the class shares, and checks the screens, the stored state and the requests made at each
 * stage. JUnit makes a new test object for each test method, so each test gets its own AppRun.
 * Tests read app-wide singletons such as AppDelegate.instance. When a test changes event 1's JSON
 * on the server, it does so under the server's monitor and undoes the change in a finally block,
 * so later tests see the data unchanged. Two helpers read the drawer's items and count rows in the
 * app's database tables.
 */
package com.teldelor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.teldelor.demo.activities.MainActivity;
import com.teldelor.demo.launch.LaunchActivity;
import com.teldelor.demo.launch.SplashActivity;
import com.teldelor.demo.models.menu.ApplicationMenuItemBase;
import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.tools.db.DBHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The launch flow, from the launcher activity to the main screen, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {
    /**
     * Runs once, before any test of the class, so every test here works against the same server
     * setup.
     */
    @BeforeClass
    public static void server() {
        AppRun.init();
    }

    /**
     * A new runner for each test, because JUnit builds a fresh instance of the class for every
     * test method.
     */
    private final AppRun run = new AppRun();

    /**
     * Reads titles from the adapter's items rather than from rendered rows, so items scrolled off
     * screen or not yet laid out are still counted.
     */
    private static List<String> drawerTitles(Activity main) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            titles.add(((ApplicationMenuItemBase) drawer.getAdapter().getItem(i)).getTitle(main));
        }
        return titles;
    }

    /**
     * The table name is joined into the SQL text, so it must be a plain table name; only fixed
     * names are passed here.
     */
    private static int count(String table) {
        Cursor c = AppDelegate.instance.getDbHelper().getReadableDatabase().rawQuery("SELECT count(*) FROM " + table, null);
        // count(*) always yields exactly one row, so moveToFirst has a row to land on even for an
        // empty table, where the result is 0.
        c.moveToFirst();
        int n = c.getInt(0);
        // The cursor is closed before returning so repeated counts in one test do not leave
        // cursors open.
        c.close();
        return n;
    }

    @Test
    public void splashShowsForItsDurationThenTheEventList() {
        // The launcher shows the splash first; the event list must then appear with its event
        // title within 20 seconds.
        run.launch();
        assertTrue(run.top() instanceof SplashActivity);
        LaunchActivity launch = run.waitFor(LaunchActivity.class, 20_000);
        assertTrue(run.waitUntil(() -> AppRun.texts(launch.getWindow().getDecorView()).contains("Green Energy Forum 2027"), 20_000));
        // two events: nothing is chosen by itself
        assertNull(AppDelegate.instance.getEvent());
        // the application's start was reported to analytics
        assertTrue(run.waitUntil(() -> AppRun.server.requests().stream().anyMatch(r -> r.getPath().startsWith("/api/pages/add")), 10_000));
    }

    /**
     * The list starts with both events; the query "green" must narrow it to one row, and a tap on
     * that row makes it the current event and sets up its config and database helper.
     */
    @Test
    public void eventSearchFiltersAndATapChoosesTheEvent() {
        run.launch();
        run.waitFor(R.id.eventsListView, 20_000);
        ListView list = run.top().findViewById(R.id.eventsListView);
        assertTrue(run.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 20_000));
        SearchView search = run.top().findViewById(R.id.eventsSearchView);
        search.setQuery("green", false);
        assertTrue(run.waitUntil(() -> list.getAdapter().getCount() == 1, 5_000));
        run.clickRow(R.id.eventsListView, 0);
        run.run(500);
        assertEquals("Green Energy Forum 2027", AppDelegate.instance.getEvent().getTitle());
        assertNotNull(AppDelegate.instance.getConfig());
        assertNotNull(AppDelegate.instance.getDbHelper());
    }

    /**
     * The login button stays disabled until the password field has text; a wrong password then
     * shows the error text, leaves the user logged out and keeps the login screen on top.
     */
    @Test
    public void aWrongPasswordIsRefusedAndTheLoginScreenStays() {
        run.launch();
        run.waitFor(R.id.eventsListView, 20_000);
        run.clickRow(R.id.eventsListView, 0);
        run.waitFor(R.id.loginButton, 20_000);
        run.type(R.id.loginUserEditText, "anna.berg@example.com");
        assertFalse("an empty password is refused", run.top().findViewById(R.id.loginButton).isEnabled());
        run.type(R.id.loginPasswordEditText, "wrong");
        run.click(R.id.loginButton);
        assertTrue(run.waitUntil(() -> AppRun.texts(run.top().getWindow().getDecorView()).contains("Wrong login or password"), 20_000));
        assertFalse(AppDelegate.instance.isUserLoggedIn());
        assertNotNull(run.top().findViewById(R.id.loginButton));
    }

    @Test
    public void withTheSplashScreenOnAStoredLoginOpensTheMainScreenAgain() {
        // The object is the server's own JSON, not a copy, so the flag set here is what the server
        // answers with until the finally block sets it back to false.
        JsonObject app = AppRun.event1().getAsJsonObject("event").getAsJsonObject("app");
        synchronized (AppRun.server) {
            app.addProperty("enable_splash_screen", true);
        }
        try {
            // Logging in first leaves a stored login and stored data, which the relaunch below
            // must pick up to reach the main screen through the launch screen.
            run.loginToMain("anna.berg@example.com", "visitor101");
            // the app starts again from its launcher, with the login and the data it stored
            run.launch();
            run.waitFor(LaunchActivity.class, 20_000);
            run.waitFor(MainActivity.class, 20_000);
        } finally {
            synchronized (AppRun.server) {
                app.addProperty("enable_splash_screen", false);
            }
        }
    }

    @Test
    public void firstDownloadFillsTheDatabaseAndOpensTheMainScreen() {
        // After the first download, the user id, the exhibitor row count (equal to the server's
        // exhibitor array size), non-empty event and visitor tables and a non-zero last timestamp
        // must all be stored.
        MainActivity main = run.loginToMain("anna.berg@example.com", "visitor101");
        assertTrue(AppDelegate.instance.isUserLoggedIn());
        assertEquals(101L, AppDelegate.instance.getUserId());
        assertEquals(AppRun.event1()
                .getAsJsonObject("common").getAsJsonArray("exhibitor").size(), count("exhibitor"));
        assertTrue(count("event") > 0);
        assertTrue(count("visitor") > 0);
        assertNotEquals(0L, AppDelegate.instance.getUserLastTimestamp());
        // the first item of the event's menu is opened
        assertEquals("Exhibitors", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void anUpdateOfTheAppKeepsTheDataItStored() throws Exception {
        // a new install: no helper is left on an earlier test's files
        Field helper = DBHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        run.loginToMain("anna.berg@example.com", "visitor101");
        int exhibitors = count("exhibitor");
        // the database as the app's last version left it
        AppDelegate.instance.getDbHelper().getWritableDatabase().setVersion(74);
        AppDelegate.instance.getDbHelper().close();
        helper.set(null, null);
        AppDelegate.instance.initDBHelper();
        assertEquals(exhibitors, count("exhibitor"));
    }

    @Test
    public void theDrawerFollowsTheRoleAndBackClosesItThenAsksToExit() {
        // A visitor sees Log out and My account but not the company items; the second back press,
        // with the drawer already closed, must show the exit dialog.
        MainActivity visitor = run.loginToMain("anna.berg@example.com", "visitor101");
        List<String> items = drawerTitles(visitor);
        assertTrue(items.contains("Log out"));
        assertFalse(items.contains("Participants"));
        assertFalse(items.contains("My company"));
        assertTrue(items.contains("My account"));
        run.tapDrawerItem("Sessions");
        assertEquals("Sessions", visitor.getSupportActionBar().getTitle().toString());

        DrawerLayout drawer = visitor.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        run.run(1000);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        visitor.onBackPressed();
        run.run(1000);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        visitor.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aTeamMemberSeesTheCompanyItems() {
        // The same drawer checks as for a visitor, with the team role's two extra items now
        // present.
        List<String> items = drawerTitles(run.loginToMain("mia.lund@example.com", "team112"));
        assertTrue(items.contains("Participants"));
        assertTrue(items.contains("My company"));
    }
}
