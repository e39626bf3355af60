/*
 * An OkHttp interceptor that writes one debug log line before handing each request down the chain
 * and one after the response comes back. If proceed throws, the exception passes through and the
 * second line is not written.
 */
package com.teldelor.demo.tools.request

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request (method and URL) and its response (code and time taken).
 */
class LoggingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.nanoTime()
        Log.d(TAG, "--> ${request.method()} ${request.url()}")
        val response = chain.proceed(request)
        // Integer division truncates, so 1,999,999 ns logs as 1 ms.
        val tookMs = (System.nanoTime() - start) / 1000000
        Log.d(TAG, "<-- ${response.code()} ${response.message()} ${request.url()} (${tookMs} ms)")
        return response
    }

    companion object {
        private const val TAG = "LoggingInterceptor"
    }
}
