/*
 * An OkHttp interceptor that adds HTTP Basic authorization from the stored server credentials to
 * requests that do not already carry an Authorization header.
 */
package com.teldelor.demo.tools.request

import com.teldelor.demo.tools.AppDelegate

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor: Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val oldRequest = chain.request()
        val authHeader = oldRequest.header("Authorization")
        // A header set on the request itself takes precedence and is left as it is.
        if(authHeader != null) return chain.proceed(oldRequest)

        val builder = oldRequest.newBuilder()

        // Without credentials the request goes out with no header added.
        AppDelegate.instance.commonSettings.serverCredentials?.getBase64Credentials()?.let {
            builder.header("Authorization", "Basic $it")
        }

        val request = builder.build()

        return chain.proceed(request)
    }
}
