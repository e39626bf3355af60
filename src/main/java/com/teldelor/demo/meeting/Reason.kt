/*
 * Gson maps the snake-case names to reasons; Unknown keeps its constant name.
 */
package com.teldelor.demo.meeting

import com.google.gson.annotations.SerializedName

enum class Reason {
    Unknown,
    @SerializedName("duration")
    Duration,
    @SerializedName("from_appointment")
    FromAppointment,
    @SerializedName("to_appointment")
    ToAppointment
}
