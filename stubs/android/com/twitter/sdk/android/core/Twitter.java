// Stand-in for com.twitter.sdk.android.core.Twitter (Twitter Kit, not available here): holds the
// configuration given at start-up.
package com.twitter.sdk.android.core;

import android.util.Log;

public class Twitter {
    private static volatile TwitterConfig config;

    private Twitter() {
    }

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }

    static Logger getLogger() {
        TwitterConfig c = config;
        return c != null ? c.logger : new DefaultLogger(Log.INFO);
    }

    static boolean isDebug() {
        TwitterConfig c = config;
        return c != null && c.debug;
    }
}
