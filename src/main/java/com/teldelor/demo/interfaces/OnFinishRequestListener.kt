/*
 * Request callback receiving a nullable result and a nullable ApiError; `in T` lets a listener for
 * a supertype be used.
 */
package com.teldelor.demo.interfaces

import com.teldelor.demo.tools.request.ApiError

interface OnFinishRequestListener<in T> {

    fun requestFinish(value: T?, error: ApiError?)

}
