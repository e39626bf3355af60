/*
 * Pairs a meeting date and time with a reason, default Unknown.
 */
package com.teldelor.demo.meeting

import org.joda.time.DateTime

data class MeetingTimes(
        val date: String?,
        val reason: Reason? = Reason.Unknown,
        val time: DateTime?
)
