package com.teldelor.demo.models.social

import android.text.TextUtils
import android.util.Log
import com.teldelor.demo.tools.AppDelegate

import com.teldelor.demo.tools.request.ApiError
import com.teldelor.demo.tools.request.ApiRequest
import com.teldelor.demo.tools.request.ResponseListener

import org.json.JSONException
import org.json.JSONObject

/**
 * Youtube channel class
 */
class Youtube(json: JSONObject) : SocialSearch() {

    companion object {
        val TAG = "Youtube"
        private var API_KEY = "YOUR_API_KEY"
        private var BASE_URL = "https://www.googleapis.com/youtube/v3"
        private var FORMAT_URL = "/channels?part=contentDetails&forUsername=%@&key=$API_KEY"
        private var FORMAT = "%@"
        private var FORMAT_PLAY_LIST = "/playlistItems?part=snippet&playlistId=%@&maxResults=50&key=$API_KEY"
    }

    init {
        var param = SocialSearch.optString(json, "youtube1")
        if (!TextUtils.isEmpty(param)) searches.add(param!!)

        param = SocialSearch.optString(json, "youtube2")
        if (!TextUtils.isEmpty(param)) searches.add(param!!)

        param = SocialSearch.optString(json, "youtube3")
        if (!TextUtils.isEmpty(param)) searches.add(param!!)

        param = SocialSearch.optString(json, "youtube4")
        if (!TextUtils.isEmpty(param)) searches.add(param!!)

        param = SocialSearch.optString(json, "youtube5")
        if (!TextUtils.isEmpty(param)) searches.add(param!!)
    }

    /**
     * Make request
     */
    override fun request() {
        searches.forEach { channel ->
            getPlayListId(channel, object : YoutubeListener {
                override fun callBack(result: String?, error: ApiError?) {
                    if (result != null) {
                        executor.execute { requestVideos(result) }
                    } else {
                        listener?.callBack(null, error)
                    }
                }
            })
        }
    }

    private fun getPlayListId(channel: String, listener: YoutubeListener) {
        val url = (AppDelegate.instance.commonSettings.youtubeUrl ?: BASE_URL) + FORMAT_URL.replace(FORMAT, channel)
        ApiRequest().doGetRequestSimple(url, object : ResponseListener<String> {
            override fun onResponse(response: String?, error: ApiError?) {
                var play: String? = null
                var requestError = error
                if (error == null) {
                    try {
                        val res = JSONObject(response)
                        val items = res.getJSONArray("items")
                        if (items.length() > 0) {
                            val item = items.get(0) as JSONObject
                            play = item.getJSONObject("contentDetails").getJSONObject("relatedPlaylists").getString("uploads")
                        }
                    } catch (e: JSONException) {
                        Log.e(TAG, "", e)
                        requestError = ApiError(-1001, e.localizedMessage)
                    }

                }

                listener.callBack(play, requestError)
            }
        })
    }

    internal fun requestVideos(channelId: String) {
        val url = (AppDelegate.instance.commonSettings.youtubeUrl ?: BASE_URL) + FORMAT_PLAY_LIST.replace(FORMAT, channelId)
        ApiRequest().doGetRequestSimple(url, object : ResponseListener<String> {
            override fun onResponse(response: String?, error: ApiError?) {
                var posts: ArrayList<SocialPost>? = null
                var requestError = error
                if (error == null) {
                    try {
                        posts = ArrayList()
                        val res = JSONObject(response)
                        val items = res.getJSONArray("items")
                        val n = items.length()
                        for (i in 0 until n) {
                            val item = items.getJSONObject(i)
                            posts!!.add(SocialPost.fromYoutube(item))
                        }
                        Log.d(TAG, "youtube list: " + posts)
                    } catch (e: JSONException) {
                        Log.e(TAG, "", e)
                        requestError = ApiError(-1001, e.localizedMessage)
                    }

                }
                listener?.callBack(posts, requestError)
            }

        })
    }

    interface YoutubeListener {
        fun callBack(result: String?, error: ApiError?)
    }
}
