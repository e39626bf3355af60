/*
 * Nullable status flag and message returned by appointment endpoints.
 */
package com.teldelor.demo.meeting

open class MeetengRequestResponse(
        val status: Boolean?,
        val msg: String?
)
