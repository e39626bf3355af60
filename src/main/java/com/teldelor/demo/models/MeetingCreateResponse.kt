package com.teldelor.demo.models

import com.google.gson.annotations.SerializedName

/**
 * MeetingCreateResponse model which holds the response to a create meeting request
 */
data class MeetingCreateResponse (
    @SerializedName("status")
    val status: Boolean?,

    @SerializedName("msg")
    val message: String?,

    @SerializedName("id")
    val id: Long?
)
