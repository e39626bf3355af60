// Stand-in for com.twitter.sdk.android.core.TwitterException (Twitter Kit, not available here): a failed
// Twitter request.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }

    public TwitterException(String message, Throwable cause) {
        super(message, cause);
    }
}
