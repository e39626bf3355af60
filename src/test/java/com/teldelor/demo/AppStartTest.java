package com.teldelor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.database.Cursor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.tools.TeldelorApplication;
import com.teldelor.demo.tools.db.DBHelper;

import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.BeforeClass;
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
    @BeforeClass
    public static void server() {
        AppRun.init();
    }

    private static JsonObject shippedConfig(TeldelorApplication app) throws IOException {
        try (InputStreamReader in = new InputStreamReader(app.getAssets().open("config.json"), "UTF-8")) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    @Test
    public void startsWithShippedSettingsAndBuildsTheEventDatabase() throws IOException {
        TeldelorApplication app = (TeldelorApplication) RuntimeEnvironment.getApplication();
        assertSame(app.getAppDelegate(), AppDelegate.instance);
        // config.json ships the placeholder; the setting config.api_url points the app at the stub server
        assertEquals(BuildConfig.START_ROOT_API, shippedConfig(app).get("api_url").getAsString());
        assertEquals(AppRun.server.url(), AppDelegate.instance.getCommonSettings().getApiUrl());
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
