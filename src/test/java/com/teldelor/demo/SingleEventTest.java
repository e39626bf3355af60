package com.teldelor.demo;

import static org.junit.Assert.assertEquals;

import com.teldelor.demo.tools.AppDelegate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With only one event on the server, it is chosen by itself and the login follows. */
@RunWith(RobolectricTestRunner.class)
public class SingleEventTest {
    @BeforeClass
    public static void server() {
        AppRun.init();
        synchronized (AppRun.server) {
            AppRun.server.state().getAsJsonArray("events").remove(1);
        }
    }

    @Test
    public void theOnlyEventIsChosenByItself() {
        AppRun run = new AppRun();
        run.launch();
        run.waitFor(R.id.loginButton, 20_000);
        assertEquals(1L, AppDelegate.instance.getEvent().getId());
    }
}
