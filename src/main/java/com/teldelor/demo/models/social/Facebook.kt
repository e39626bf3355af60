/*
 * Fetches feed posts from the Facebook Graph API for each configured search and passes them to the
 * listener. request runs one Graph request per search and blocks on each in turn. The callback
 * turns the data array into SocialPost items, so the listener is called once per search.
 */
package com.teldelor.demo.models.social

import android.util.Log
import com.teldelor.demo.tools.request.ApiError
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import org.json.JSONException
import org.json.JSONObject

class Facebook(json: JSONObject) : SocialSearch(json, "facebook") {
	/**
	 * Read once when the object is built, so a login that happens afterwards is not seen here.
	 */
	private val accessToken = AccessToken.getCurrentAccessToken()

	override fun request() {
		for (search in searches) {
			val path = "/$search/feed"
			Log.d(TAG, "Facebook search path: $path")
			val request = GraphRequest(accessToken, path, null, HttpMethod.GET, object : GraphRequest.Callback {
				override fun onCompleted(response: GraphResponse) {
					var e: ApiError? = null
					if (response.error != null) {
						// A Graph error goes to the listener with no list, and the body is not
						// parsed.
						e = ApiError(response.error!!.errorCode, response.error!!.errorMessage)
						listener?.callBack(null, e)
					} else {
						val json = response.jsonObject
						val list = ArrayList<SocialPost>()
						try {
							val array = json.getJSONArray("data")
							var i = 0
							val s = array.length()
							while (i < s) {
								// Entries that fromFacebook cannot convert are skipped, and the
								// rest of the batch is still read.
								SocialPost.fromFacebook(array.getJSONObject(i))?.let { list.add(it) }
								i++
							}
						} catch (ex: JSONException) {
							Log.d(TAG, "GraphRequest.Callback.onCompleted", ex)
							// A malformed body still reaches the listener, with the posts read so
							// far and error -1003.
							e = ApiError(-1003, ex.message ?: "")
						}

						listener?.callBack(list, e)
					}

					Log.d(TAG, "finish request, thread: " + Thread.currentThread())
				}
			})

			var parameters = request.parameters
			parameters.putString(PARAM_KEY, "value")
			parameters.putInt(PARAM_LIMIT, 50)
			parameters.putString(PARAM_ACCESS_TOKEN, ACCESS_TOKEN)
			parameters.putString(PARAM_FIELDS, FIELDS_PAGE)
			request.parameters = parameters

			Log.d(TAG, "start, thread: " + Thread.currentThread())
			// Blocks this thread until the callback has run, so searches run one after another and
			// the caller's thread is held for all of them.
			request.executeAndWait()
			Log.d(TAG, "wait, thread: " + Thread.currentThread())
		}
	}

	companion object {
		private const val TAG = "Facebook"
		private const val ACCESS_TOKEN = "YOUR_FACEBOOK_ACCESS_TOKEN"

		private const val PARAM_KEY = "key"
		private const val PARAM_LIMIT = "limit"
		private const val PARAM_ACCESS_TOKEN = "access_token"
		private const val PARAM_FIELDS = "fields"

		private const val FIELDS_PAGE = "id,message,link,name,description,type,created_time,from,object_id,picture,full_picture"
	}
}
