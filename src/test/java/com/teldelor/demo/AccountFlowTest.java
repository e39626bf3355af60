/*
 * Drives the app through Robolectric with AppRun against the stub server, as a user would: launch,
 * wait for a view or activity, type, tap, then check the app's shared AppDelegate state or the
 * intents sent to other apps. Each test gets its own AppRun, so its screens and recorded intents
 * start empty, while the server and its settings are set up once for the class.
 */
package com.teldelor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.teldelor.demo.activities.MainActivity;
import com.teldelor.demo.launch.LaunchActivity;
import com.teldelor.demo.models.config.Authorization;
import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.tools.TeldelorApplication;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start gate, login and logout, and the event choice from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {
    /**
     * The call loads AppRun; its static field starts the server and sets the system properties
     * before any test creates the Application.
     */
    @BeforeClass
    public static void server() {
        AppRun.init();
    }

    private final AppRun run = new AppRun();

    private void toLogin() {
        // The events list must be on screen before its first row, the first event, can be tapped;
        // the login screen follows.
        run.waitFor(R.id.eventsListView, 20_000);
        run.clickRow(R.id.eventsListView, 0);
        run.waitFor(R.id.loginButton, 20_000);
    }

    private MainActivity login(String email, String password) {
        run.type(R.id.loginUserEditText, email);
        run.type(R.id.loginPasswordEditText, password);
        run.click(R.id.loginButton);
        // Login goes through the server, hence the longer wait.
        return run.waitFor(MainActivity.class, 60_000);
    }

    @Test
    public void theStartGateRefusesAWrongPasswordAndLetsTheRightOneIn() {
        // Set before launch, so the app opens on the login gate instead of the events list.
        AppDelegate.instance.getCommonSettings().setStartAuthorization(new Authorization("gate", "open sesame"));
        run.launch();
        run.waitFor(R.id.loginButton, 20_000);
        run.type(R.id.loginUserEditText, "gate");
        run.type(R.id.loginPasswordEditText, "wrong");
        run.click(R.id.loginButton);
        // A refused password keeps the gate open and shows the failure text on the same screen.
        assertTrue(AppRun.texts(run.top().getWindow().getDecorView()).contains("Authentication failed"));
        assertTrue(AppDelegate.instance.needStartAuthorization());
        run.type(R.id.loginPasswordEditText, "open sesame");
        run.click(R.id.loginButton);
        run.waitFor(R.id.eventsListView, 20_000);
        assertFalse(AppDelegate.instance.needStartAuthorization());
    }

    @Test
    public void forgotPasswordOpensTheBrowserOnTheEventsPageWithTheEmail() {
        // a phone has a browser
        shadowOf(AppRun.app().getPackageManager()).addActivityIfNotPresent(new ComponentName("org.browser", "org.browser.Main"));
        // Without an activity matching an http VIEW intent, the app would find no browser to hand
        // the link to.
        shadowOf(AppRun.app().getPackageManager()).addIntentFilterForActivity(new ComponentName("org.browser", "org.browser.Main"),
                new IntentFilter(Intent.ACTION_VIEW) {{ addDataScheme("http"); addCategory(Intent.CATEGORY_DEFAULT); }});
        run.launch();
        toLogin();
        run.click(R.id.loginForgotButton);
        // The first tap with no e-mail typed must send no intent out.
        assertTrue("an empty e-mail is refused", run.external.isEmpty());
        run.type(R.id.loginUserEditText, "anna.berg@example.com");
        run.click(R.id.loginForgotButton);
        Intent chooser = run.external.get(0);
        // The app sends a chooser; the browser intent it wraps carries the URL.
        Intent browser = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppRun.server.url() + "/password/forgot?email=anna.berg@example.com", browser.getData().toString());
    }

    @Test
    public void aLoggedInUserSurvivesARestart() {
        run.loginToMain("erik.dahl@example.com", "exhibitor111");
        // the process ends; a new application starts from what was stored
        TeldelorApplication app = (TeldelorApplication) AppRun.app();
        // A new delegate rebuilt from the stored data stands for a fresh process; it must still
        // see user 111 and event 1, the event chosen by loginToMain.
        AppDelegate.Companion.create(app).prepare();
        assertTrue(AppDelegate.instance.isUserLoggedIn());
        assertEquals(111L, AppDelegate.instance.getUserId());
        assertEquals(1L, AppDelegate.instance.getEvent().getId());
    }

    @Test
    public void logoutFromTheDrawerThenLoginAgain() {
        MainActivity main = run.loginToMain("anna.berg@example.com", "visitor101");
        run.tapDrawerItem("Log out");
        run.waitFor(R.id.loginButton, 20_000);
        assertFalse(AppDelegate.instance.isUserLoggedIn());
        login("anna.berg@example.com", "visitor101");
        assertTrue(AppDelegate.instance.isUserLoggedIn());
    }

    @Test
    public void chooseAnotherEventFromTheDrawer() {
        run.loginToMain("anna.berg@example.com", "visitor101");
        run.tapDrawerItem("Choose event");
        run.waitFor(R.id.eventsListView, 20_000);
        assertTrue(run.top() instanceof LaunchActivity);
        // Row 1 is the second event.
        run.clickRow(R.id.eventsListView, 1);
        // the second event asks for no login: its data comes down and its main screen opens
        run.waitUntil(() -> run.top() instanceof MainActivity && AppDelegate.instance.getEvent().getId() == 2L, 60_000);
        assertEquals(2L, AppDelegate.instance.getEvent().getId());
    }
}
