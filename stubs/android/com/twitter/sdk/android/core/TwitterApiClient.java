// Stand-in for com.twitter.sdk.android.core.TwitterApiClient (Twitter Kit, not available here): gives the
// services of the Twitter API.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.SearchService;

public class TwitterApiClient {
    private final SearchService searchService = new SearchService();

    public SearchService getSearchService() {
        return searchService;
    }
}
