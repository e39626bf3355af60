/*
 * Declares the Retrofit endpoints for the appointment workflow: cancelling, checking available
 * times, confirming, deleting and saving. Every method is a form-encoded POST that returns a Call,
 * which the caller must execute or enqueue. Cancel, confirm and delete share the
 * status-and-message response type.
 */
package com.teldelor.demo.meeting

import com.teldelor.demo.models.MeetingCreateResponse
import java.util.HashMap
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiMeetings {

    /**
     * Fields marked encoded = true are sent as given, without percent-encoding. The free-text
     * reason is not, so Retrofit encodes it.
     */
    @POST("/cancelAppointment")
    @FormUrlEncoded
    fun cancel(
            @Field(value = "apid", encoded = true) appId: Long,
            @Field(value = "reason") reason: String
    ) : Call<MeetengRequestResponse>

    @POST("/checkAppointmentTimes")
    @FormUrlEncoded
    fun checkTimes(
            @Field(value = "fromContacts") from: String,
            @Field(value = "toContacts") to: String,
            @Field(value = "duration") duration: Int
    ) : Call<MeetingCheckTimes>

    @POST("/confirmAppointment")
    @FormUrlEncoded
    fun confirm(@Field(value = "apid", encoded = true) id: Long): Call<MeetengRequestResponse>

    /**
     * Keys and values in the map are written as given, with no percent-encoding, so the caller
     * must supply text that is already form-safe.
     */
    @POST("/deleteAppointment")
    @FormUrlEncoded
    fun delete(@FieldMap(encoded = true) map: HashMap<String, Any>) : Call<MeetengRequestResponse>

    /**
     * Retrofit leaves null title, description or location_other values out of the form body, and
     * the old meeting id is sent as schedule_id.
     */
    @POST("/saveAppointment")
    @FormUrlEncoded
    fun save(
            @Field(value = "start", encoded = true) start: Long,
            @Field(value = "to_contacts", encoded = true) toContacts: String,
            @Field(value = "from_contacts", encoded = true) fromContacts: String,
            @Field(value = "title") title: String?,
            @Field(value = "description") description: String?,
            @Field(value = "location") location: String,
            @Field(value = "location_other") other: String?,
            @Field(value = "schedule_id", encoded = true) oldMeetingId: Long,
            @Field(value = "duration", encoded = true) duration: Long
    ): Call<MeetingCreateResponse>
}
