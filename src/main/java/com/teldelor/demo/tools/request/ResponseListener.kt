/*
 * A callback that receives either a result or an ApiError; either one may be null.
 */
package com.teldelor.demo.tools.request

interface ResponseListener<in T> {
    fun onResponse(response: T?, error: ApiError?)
}
