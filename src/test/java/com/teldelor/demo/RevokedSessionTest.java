/*
 * Logs a visitor in, empties the fake server's token store so the visitor's session no longer
 * matches, forces a sync, and expects the logout info screen to open and the app to report no
 * logged-in user.
 */
package com.teldelor.demo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.teldelor.demo.activities.LogoutInfoActivity;
import com.teldelor.demo.synchronization.SynchronizationService;
import com.teldelor.demo.tools.AppDelegate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A 401 from the sync: the user is logged out and LogoutInfoActivity says so. */
@RunWith(RobolectricTestRunner.class)
public class RevokedSessionTest {
    @BeforeClass
    public static void server() {
        AppRun.init();
    }

    private final AppRun run = new AppRun();

    @Test
    public void aRevokedSessionLogsOutAndSaysSo() {
        run.loginToMain("anna.berg@example.com", "visitor101");
        // The server object is locked while its state changes, as every other test here does
        // before touching that state.
        synchronized (AppRun.server) {
            AppRun.server.state().getAsJsonObject("tokens").entrySet().clear();
        }
        SynchronizationService.runSynchronizeNow(AppRun.app());
        // The sync runs asynchronously, so the screen is awaited for up to 60 s; a null means it
        // never came.
        assertNotNull(run.waitFor(LogoutInfoActivity.class, 60_000));
        assertFalse(AppDelegate.instance.isUserLoggedIn());
    }
}
