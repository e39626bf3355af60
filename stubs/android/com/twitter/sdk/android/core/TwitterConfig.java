// Stand-in for com.twitter.sdk.android.core.TwitterConfig (Twitter Kit, not available here): the settings
// Twitter.initialize takes.
package com.twitter.sdk.android.core;

import android.content.Context;

/**
 * No consumer key and secret can be set here, unlike Twitter Kit's builder, which takes them
 * through twitterAuthConfig.
 */
public class TwitterConfig {
    final Context context;
    final Logger logger;
    final boolean debug;

    private TwitterConfig(Context context, Logger logger, boolean debug) {
        this.context = context;
        this.logger = logger;
        this.debug = debug;
    }

    public static class Builder {
        private final Context context;
        private Logger logger;
        private boolean debug;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        /** With debug on, the search answers are logged in full. */
        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig(context, logger != null ? logger : new DefaultLogger(android.util.Log.INFO), debug);
        }
    }
}
