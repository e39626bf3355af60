/*
 * Builds one Retrofit instance from ApiRequest.client, the configured API URL and Gson conversion,
 * then creates service interfaces from it. apiUrl must be set before first access, or the !!
 * throws.
 */
package com.teldelor.demo.tools.request

import com.teldelor.demo.tools.AppDelegate

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ServiceGenerator {
    var retrofit = Retrofit.Builder()
            .client(ApiRequest.client)
            .baseUrl(AppDelegate.instance.commonSettings.apiUrl!!)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    fun <S> createService(serviceClass: Class<S>): S = retrofit.create(serviceClass)
}
