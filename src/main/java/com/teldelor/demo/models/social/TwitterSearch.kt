/*
 * Runs a Twitter search for the terms configured under the twitter key. The terms lose their #
 * signs and are joined with OR, the SDK's search service is queried for up to COUNT tweets, and
 * the reply is converted into SocialPost objects for the listener. request runs on the base
 * class's executor, while the result arrives through the SDK's asynchronous callback.
 */
package com.teldelor.demo.models.social

import com.teldelor.demo.tools.request.ApiError
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Search
import org.json.JSONObject

class TwitterSearch : SocialSearch {
    
    companion object {
        var TAG = "TwitterSearch"
            private set
        private const val ENDPOINT = "https://api.twitter.com/1.1/search/tweets.json?"
        private var COUNT = 50
    }

    constructor(json: JSONObject) : super(json, "twitter")

    override fun request() {
        // For example, the terms #news and sport become the query "news OR sport".
        val res = searches.joinToString(separator = " OR ") { it.replace("#", "") }


        val twitterCore = TwitterCore.getInstance()
        val twitterApiClient = twitterCore.apiClient

        twitterApiClient.searchService.tweets(
                res,
                null,
                null,
                null,
                null,
                COUNT,
                null,
                null,
                null,
                true).enqueue(object : Callback<Search>() {
            // A null tweet list gives the listener a null list rather than an empty one.
            override fun success(result: Result<Search>) {
                var socialPosts: MutableList<SocialPost>? = null
                val tweets = result.data.tweets
                if (tweets != null) {
                    socialPosts = ArrayList()

                    socialPosts.addAll(tweets.map { tweet ->
                        SocialPost.fromTwitter(tweet)
                    })
                }
                listener?.callBack(socialPosts as ArrayList<SocialPost>?, null)
            }

            override fun failure(exception: TwitterException?) {
                // Failures reach the listener with code -1005 and the exception message, or an
                // empty message when there is none.
                listener?.callBack(null, ApiError(-1005, exception?.localizedMessage?:""))
            }
        })

    }
}
