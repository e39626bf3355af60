// Stand-in for com.twitter.sdk.android.core.services.SearchService (Twitter Kit, not available here): the
// tweet search, GET <TwitterCore.apiBaseUrl>/1.1/search/tweets.json with the non-null parameters.
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.TwitterCall;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.models.Search;

import okhttp3.HttpUrl;

public class SearchService {

    /**
     * The geocode arrives as a ready string, where Twitter Kit's tweets takes a Geocode object.
     */
    public TwitterCall<Search> tweets(String query, String geocode, String lang, String locale, String resultType,
                                      Integer count, String until, Long sinceId, Long maxId, Boolean includeEntities) {
        HttpUrl base = HttpUrl.get(TwitterCore.apiBaseUrl);
        HttpUrl.Builder url = base.newBuilder().addPathSegments("1.1/search/tweets.json");
        add(url, "q", query);
        add(url, "geocode", geocode);
        add(url, "lang", lang);
        add(url, "locale", locale);
        add(url, "result_type", resultType);
        add(url, "count", count);
        add(url, "until", until);
        add(url, "since_id", sinceId);
        add(url, "max_id", maxId);
        add(url, "include_entities", includeEntities);
        return new TwitterCall<>(url.build(), Search.class);
    }

    private static void add(HttpUrl.Builder url, String name, Object value) {
        if (value != null) url.addQueryParameter(name, value.toString());
    }
}
