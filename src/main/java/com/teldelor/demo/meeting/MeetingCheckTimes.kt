/*
 * Check-times response: the base status and message, plus times keyed by string.
 */
package com.teldelor.demo.meeting

import java.util.HashMap

class MeetingCheckTimes(
        success: Boolean?,
        msg: String?,
        val times: HashMap<String, MeetingTimes>?
) : MeetengRequestResponse(success, msg)
