package com.teldelor.demo;

import android.app.Activity;

import com.teldelor.demo.activities.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the app from its launcher activity against the stub server, through splash,
 * event choice, login and download to the main screen, acting as a user where a screen waits for
 * one. Prints what each screen shows and saves a PNG of each under target/screens/. Run it with
 * mvn -B test -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun {
    @BeforeClass
    public static void server() {
        System.out.println("stub server at " + AppRun.server.url());
    }

    private final AppRun run = new AppRun();
    private int screens;

    @Test
    public void start() throws Exception {
        show(run.launch(), "splash");
        run.run(1500);
        show(run.top(), "events");
        run.clickRow(R.id.eventsListView, 0);
        run.run(1000);
        show(run.top(), "login");
        run.type(R.id.loginUserEditText, "anna.berg@example.com");
        run.type(R.id.loginPasswordEditText, "visitor101");
        run.click(R.id.loginButton);
        run.run(1000);
        show(run.top(), "download");
        show(run.waitFor(MainActivity.class, 120_000), "main");
    }

    private void show(Activity a, String name) throws Exception {
        run.run(500);
        String file = (++screens) + "-" + name;
        System.out.println("SCREEN " + file + ": " + AppRun.describe(a));
        System.out.println("  png: " + AppRun.screenshot(a, file));
    }
}
