/*
 * Builds one common post record from YouTube playlist JSON, Pinterest feed maps, Facebook feed
 * JSON and Twitter SDK tweets, so posts from different networks can be held and sorted in one
 * list. Each factory parses its network's timestamp with a fixed English-locale Joda pattern; if
 * parsing fails, it logs the error to Crashlytics and Logcat and keeps the current time instead.
 * Posts sort newest first. Equality compares the post id, and also the network type when the id is
 * non-null.
 */
package com.teldelor.demo.models.social

import android.text.TextUtils
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.twitter.sdk.android.core.models.Tweet
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.json.JSONObject

/**
 * The title holds the display heading: the video title, the pin title, the Facebook name field or,
 * for tweets, the author's name.
 */
class SocialPost(var type: SocialPost.SocialPostType, var postId: String?, var time: DateTime, var title: String?) : Comparable<SocialPost> {

    enum class SocialPostType {
        Twitter, Facebook, Pinterest, Youtube
    }

    var imageUrl: String? = null
    var text: String? = null
    var link: String? = null

    /**
     * The order is reversed because other's time is compared to this one, so a post at 10:00 sorts
     * before one at 09:00.
     */
    override fun compareTo(other: SocialPost): Int {
        return other.time.compareTo(this.time)
    }

    override fun toString(): String {
        return "\""+this.type+", "+this.title+", "+this.time+"\""
    }

    /**
     * The hash mixes postId (0 when null) and type with the multiplier 31; a null id gives 961
     * plus the type's hash.
     */
    override fun hashCode(): Int {
        val prime = 31
        var result = 1
        result = prime * result + if (postId == null) 0 else postId.hashCode()
        result = prime * result + this.type.hashCode()
        return result
    }

    /**
     * Two posts with null ids are equal whatever their type; with a non-null id, both the id and
     * the type must match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        if (javaClass != other.javaClass) return false
        val post = other as SocialPost
        if (this.postId == null) {
            if (post.postId != null) return false
        } else {
            if (this.postId != post.postId) return false
            if (this.type != post.type) return false
        }
        return true
    }

    companion object {
        private val YOUTUBE_LINK = "https://www.youtube.com/watch?v="
        private val FACEBOOK_URL = "https://www.Facebook.com/"

        private const val TAG = "SocialPost"

        /**
         * Each formatter is bound to English so that day and month names in the Pinterest and
         * Twitter patterns parse on devices set to other locales.
         */
        private val YOUTUBE_DATA_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'.'SSS'Z'"
        private val PINTEREST_DATA_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z"
        private val FACEBOOK_DATA_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ"
        private val TWITTER_DATE_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy"

        private val YoutubeDateFormatter = DateTimeFormat.forPattern(YOUTUBE_DATA_FORMAT).withLocale(Locale.ENGLISH)
        private val PinterestDateFormatter = DateTimeFormat.forPattern(PINTEREST_DATA_FORMAT).withLocale(Locale.ENGLISH)
        private val FacebookDateFormatter = DateTimeFormat.forPattern(FACEBOOK_DATA_FORMAT).withLocale(Locale.ENGLISH)
        private val TwitterDateFormatter = DateTimeFormat.forPattern(TWITTER_DATE_FORMAT).withLocale(java.util.Locale.ENGLISH)

        /**
         * Reads the snippet object of a YouTube item; getJSONObject throws if snippet or
         * resourceId is missing, while the other fields fall back to empty strings through
         * optString.
         */
        fun fromYoutube(obj: JSONObject): SocialPost {

            val post = SocialPost.SocialPostType.Youtube

            val json = obj.getJSONObject("snippet")

            val dateTime = json.optString("publishedAt")
            // This fallback timestamp is kept when publishedAt is missing or does not match the
            // pattern.
            var dt = DateTime.now()

            try {
                dt = YoutubeDateFormatter.parseDateTime(dateTime)
            } catch (e: Exception) {
                Crashlytics.logException(e)
                Log.e(TAG, "", e)
            }

            val postId = json.getJSONObject("resourceId").optString("videoId")
            val post_result = SocialPost(post, postId, dt, json.optString("title"))

            val thumbs = json.optJSONObject("thumbnails")
            if (thumbs != null) {
                // Only the default-size thumbnail is used; imageUrl stays null when thumbnails or
                // default is absent.
                val normal = thumbs.optJSONObject("default")
                if (normal != null) {
                    post_result.imageUrl = normal.optString("url")
                }
            }

            post_result.text = json.optString("description")

            // The link is the watch URL with the video id appended.
            post_result.link = YOUTUBE_LINK + postId

            return post_result
        }

        /**
         * A null map gives null id, title, image, text and link, and the time falls back to now if
         * the date cannot be parsed.
         */
        fun fromPinterest(dictionary: HashMap<String, String?>?): SocialPost {

            val postType = SocialPost.SocialPostType.Pinterest

            val dateTime = dictionary?.get("pubDate")

            var dt = DateTime.now()

            try {
                dt = PinterestDateFormatter.parseDateTime(dateTime)
            } catch (e: Exception) {
                Crashlytics.logException(e)
                Log.e(TAG, "", e)
            }

            val postId = dictionary?.get("guid")
            val post_result = SocialPost(postType, postId, dt, dictionary?.get("title"))

            post_result.imageUrl = dictionary?.get("img")

            post_result.text = dictionary?.get("description")

            post_result.link = dictionary?.get("link")

            return post_result
        }

        /**
         * Returns null for entries whose type is status. created_time is required, and getString
         * throws when it is absent.
         */
        fun fromFacebook(json: JSONObject): SocialPost? {
            val postType = SocialPost.SocialPostType.Facebook

            if ("status" == json.optString("type")) return null

            val pubDate = json.getString("created_time")

            var dt: DateTime = DateTime.now()
            try {
                dt = FacebookDateFormatter.parseDateTime(pubDate)
            } catch (e: Exception) {
                Crashlytics.logException(e)
                Log.e(TAG, "", e)
            }

            val post = SocialPost(postType, json.optString("id"), dt, json.optString("name"))

            val url = json.optString("full_picture")
            // Prefers full_picture and falls back to picture when full_picture is empty or
            // missing.
            post.imageUrl = if (!TextUtils.isEmpty(url)) url else json.optString("picture")
            post.text = json.optString("message")

            val postId = json.optString("id")
            // The link is the Facebook base URL followed by the id; an entry without an id gives
            // the bare base URL.
            post.link = FACEBOOK_URL+postId

            return post
        }

        /**
         * The tweet id becomes postId and the author's profile image becomes the picture; the link
         * is built from the screen name and the id.
         */
        fun fromTwitter(tweet: Tweet): SocialPost {

            Log.d(TAG, "Status: " + tweet)
            var dt = DateTime.now()
            try {
                dt = TwitterDateFormatter.parseDateTime(tweet.createdAt)
            } catch (e: Exception) {
                Crashlytics.logException(e)
                Log.e(TAG, "", e)
            }

            val post_result = SocialPost(SocialPost.SocialPostType.Twitter, tweet.id.toString(), dt, tweet.user.name)
            post_result.text = tweet.text
            post_result.link = "https://twitter.com/" + tweet.user.screenName + "/status/" + tweet.id

            post_result.imageUrl = tweet.user.profileImageUrl

            return post_result
        }

    }

}
