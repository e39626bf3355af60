/*
 * An OkHttp interceptor that appends identifying query parameters, taken from its mutable fields,
 * to every request URL. Callers set the fields before requests are sent, and null or empty fields
 * add nothing. Event and place ids are added only when the URL lacks them, while token and user id
 * are appended every time.
 */
package com.teldelor.demo.tools.request

import android.text.TextUtils

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class IdentifyInterceptor: Interceptor {

    var token: String? = null
    var placeId: Long? = null
    var userId: Long? = null
    var eventId: Long? = null

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        val oldRequest = chain.request()

        val oldUrl = oldRequest.url()

        val builder = oldUrl.newBuilder()
        // For example, with eventId=5, /list?event_id=9 keeps 9, while /list becomes
        // /list?event_id=5.
        if(eventId != null && !oldUrl.queryParameterNames().contains(EVENT_KEY)) {
            builder.addQueryParameter(EVENT_KEY, eventId.toString())
        }

        if(placeId != null && !oldUrl.queryParameterNames().contains(PLACE_KEY)) {
            builder.addQueryParameter(PLACE_KEY, placeId.toString())
        }

        if(!TextUtils.isEmpty(token)) {
            builder.addQueryParameter(TOKEN_KEY, token)
        }

        userId?.let {
            builder.addQueryParameter(USER_ID_KEY, it.toString())
        }

        val newUrl = builder.build()

        val request = oldRequest.newBuilder().url(newUrl).build()

        return chain.proceed(request)
    }

    companion object {
        private const val EVENT_KEY = "event_id"
        private const val PLACE_KEY = "place_id"
        private const val TOKEN_KEY = "token"
        /**
         * The user id is sent under the plain "id" name.
         */
        private const val USER_ID_KEY = "id"
    }

}
