// Stand-in for com.twitter.sdk.android.core.models.User (Twitter Kit, not available here): the author of a
// tweet, read from JSON by Gson.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("name")
    public String name;

    @SerializedName("screen_name")
    public String screenName;

    @SerializedName("profile_image_url")
    public String profileImageUrl;
}
