/*
 * Checks that a sync forced while the device reports no network leaves the local database
 * unchanged. It also checks that a connectivity broadcast sent after the network is restored
 * brings in an exhibitor added on the server in the meantime. The stub server is shared with other
 * tests, and its event JSON is changed inside the server's lock.
 */
package com.teldelor.demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.teldelor.demo.synchronization.SynchronizationService;
import com.teldelor.demo.tools.AppDelegate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After a time offline the periodic sync resumes when the network comes back. */
@RunWith(RobolectricTestRunner.class)
public class SyncResumeTest {
    @BeforeClass
    public static void server() {
        AppRun.init();
    }

    /**
     * Counts exhibitor rows with this company name in the app's SQLite database, closing the
     * cursor before it returns.
     */
    private static boolean hasExhibitor(String company) {
        Cursor c = AppDelegate.instance.getDbHelper().getReadableDatabase()
                .rawQuery("SELECT count(*) FROM exhibitor WHERE company = ?", new String[]{company});
        c.moveToFirst();
        boolean found = c.getInt(0) > 0;
        c.close();
        return found;
    }

    @Test
    public void theSyncResumesWhenTheNetworkReturns() {
        AppRun run = new AppRun();
        run.loginToMain("anna.berg@example.com", "visitor101");
        ConnectivityManager cm = (ConnectivityManager) AppRun.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The active network info is kept so it can be put back later. Setting it to null makes
        // the forced sync that follows run with no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        SynchronizationService.runSynchronizeNow(AppRun.app());
        run.run(1000);

        // The exhibitor is added under the server's lock so the edit does not interleave with
        // requests the server is answering.
        synchronized (AppRun.server) {
            JsonObject exhibitor = new JsonObject();
            exhibitor.addProperty("id", 99);
            exhibitor.addProperty("company", "Late Arrival Ltd");
            exhibitor.addProperty("country", "Ireland");
            AppRun.event1()
                    .getAsJsonObject("common").getAsJsonArray("exhibitor").add(exhibitor);
            AppRun.server.touch();
        }
        run.run(1000);
        assertTrue("nothing syncs while offline", !hasExhibitor("Late Arrival Ltd"));

        shadowOf(cm).setActiveNetworkInfo(online);
        // The broadcast tells listeners for connectivity changes that the network is back. The
        // test then polls the database for up to 30_000 ms for the new exhibitor.
        AppRun.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(run.waitUntil(() -> hasExhibitor("Late Arrival Ltd"), 30_000));
    }
}
