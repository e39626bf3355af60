// Stand-in for com.twitter.sdk.android.core.models.Tweet (Twitter Kit, not available here): one tweet of a
// search answer, read from JSON by Gson.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class Tweet {
    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("id")
    public long id;

    @SerializedName("text")
    public String text;

    @SerializedName("user")
    public User user;
}
