/*
 * Models an API error that Gson reads from the error body, with "id" and "msg" accepted in place
 * of "code" and "message". parseError builds one from a Retrofit Response. It fills in the HTTP
 * status when the body carries only a message. When the body has an "errors" object, it replaces
 * the result with the raw HTTP code and reason phrase.
 */
package com.teldelor.demo.tools.request

import com.google.gson.annotations.SerializedName

import java.io.IOException

import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.Response

data class ApiError(
    @SerializedName(value = "code", alternate = ["id"])
    val statusCode : Int = 0,
    @SerializedName(value = "message", alternate = ["msg"])
    val message: String? = null,
    @SerializedName(value = "errors")
    val errors: ServerError? = null,
    @Transient val status: Boolean = true) {


    companion object {

        private const val STATUS_CANCELLED = -1002

        /**
         * The negative code cannot collide with an HTTP status, so callers can tell a cancellation
         * from a server reply.
         */
        var CancelledRequest = ApiError(STATUS_CANCELLED, "Cancelled request")

        /**
         * A null response, a missing error body or an IOException during conversion all yield
         * ApiError() with code 0 and no message.
         */
        fun parseError(response: Response<*>?): ApiError {
            val converter: Converter<ResponseBody, ApiError> = ApiRequest.retrofit.responseBodyConverter(ApiError::class.java, arrayOfNulls(0))
            var error = ApiError()
            try {
                if (response != null) {
                    response.errorBody()?.let {
                        error = converter.convert(it)!!
                        // For example, a 401 reply with body {"msg":"Bad token"} becomes
                        // ApiError(401, "Bad token").
                        if(error.statusCode==0 && error.message != null) {
                            error = ApiError(statusCode = response.raw().code(),
                                message = error.message)
                        }
                    }
                }
            } catch (e: IOException) {
                error = ApiError()
            }

            // For example, a 500 reply with {"errors":{"server":"..."}} becomes code 500 with the
            // reason phrase, and the server text is dropped.
            if(error.errors != null && response != null) {
                response.raw()?.let {
                    error = ApiError(statusCode = it.code(), message = it.message())
                }
            }

            return error
        }
    }

    override fun toString(): String {
        return "code: $statusCode, $message"
    }

    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other !is ApiError) return false
        return other.statusCode == this.statusCode && other.message == this.message && other.errors==errors && other.status == this.status
    }

    override fun hashCode(): Int {
        var result = statusCode
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + (errors?.hashCode() ?: 0)
        result = 31 * result + (if (status) 1 else 0)
        return result
    }
}
