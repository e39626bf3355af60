/*
 * Receives search results: a post list on success, or an ApiError on failure.
 */
package com.teldelor.demo.models.social

import com.teldelor.demo.tools.request.ApiError

interface SocialRequestListener {
    fun callBack(list: ArrayList<SocialPost>?, error: ApiError?)
}
