/*
 * A Gson model of the API's "errors" object that reads its "server" string.
 */
package com.teldelor.demo.tools.request

import com.google.gson.annotations.SerializedName

data class ServerError(@SerializedName("server") val server: String?)
