package com.teldelor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.database.Cursor;

import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.tools.TeldelorApplication;
import com.teldelor.demo.tools.db.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The application starts from the manifest with the shipped assets: settings from config.json,
 * the properties file, and the three SQL scripts that build an event's database.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsWithShippedSettingsAndBuildsTheEventDatabase() {
        TeldelorApplication app = (TeldelorApplication) RuntimeEnvironment.getApplication();
        assertSame(app.getAppDelegate(), AppDelegate.instance);
        assertEquals(BuildConfig.START_ROOT_API, AppDelegate.instance.getCommonSettings().getApiUrl());
        assertNotNull(TeldelorApplication.Companion.getTWITTER_KEY());

        DBHelper db = DBHelper.getHelper(app, 7L);
        db.createUserTables();
        // createUserTables runs again on an existing database
        db.createUserTables();
        assertEquals("en", db.getCurrentLocale().getLanguage());
        for (String table : new String[]{"exhibitor", "event", "hall", "user_message", "user_scan"}) {
            Cursor c = db.getReadableDatabase().rawQuery("SELECT count(*) FROM " + table, null);
            c.moveToFirst();
            assertEquals(table, 0, c.getInt(0));
            c.close();
        }
    }
}
