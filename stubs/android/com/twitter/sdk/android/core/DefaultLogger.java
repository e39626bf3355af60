// Stand-in for com.twitter.sdk.android.core.DefaultLogger (Twitter Kit, not available here): a Logger that
// writes to android.util.Log the lines at or above its level.
package com.twitter.sdk.android.core;

import android.util.Log;

public class DefaultLogger implements Logger {
    private final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public void d(String tag, String text) {
        if (logLevel <= Log.DEBUG) Log.d(tag, text);
    }

    @Override
    public void e(String tag, String text, Throwable throwable) {
        if (logLevel <= Log.ERROR) Log.e(tag, text, throwable);
    }
}
