// Stand-in for com.facebook.appevents.AppEventsLogger (Facebook SDK, whose fixed hosts can't be reached here):
// app event logging, which does nothing here.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
    }
}
