// Stand-in for com.twitter.sdk.android.core.Logger (Twitter Kit, not available here): where the Twitter
// stand-in writes its request log.
package com.twitter.sdk.android.core;

public interface Logger {
    void d(String tag, String text);

    void e(String tag, String text, Throwable throwable);
}
