// Stand-in for com.twitter.sdk.android.core.models.Search (Twitter Kit, not available here): the answer of a
// tweet search, read from JSON by Gson.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Search {
    @SerializedName("statuses")
    public List<Tweet> tweets;
}
