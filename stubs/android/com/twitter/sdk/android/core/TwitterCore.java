// Stand-in for com.twitter.sdk.android.core.TwitterCore (Twitter Kit, not available here): gives the API
// client whose requests go to apiBaseUrl over okhttp.
package com.twitter.sdk.android.core;

import okhttp3.OkHttpClient;

public class TwitterCore {
    /** Where the Twitter API requests go; runs and tests point it at the stub server. */
    public static volatile String apiBaseUrl = "https://api.twitter.example";

    private static final TwitterCore instance = new TwitterCore();

    private final OkHttpClient httpClient = new OkHttpClient();
    private final TwitterApiClient apiClient = new TwitterApiClient();

    private TwitterCore() {
    }

    public static TwitterCore getInstance() {
        return instance;
    }

    public TwitterApiClient getApiClient() {
        return apiClient;
    }

    OkHttpClient getHttpClient() {
        return httpClient;
    }
}
