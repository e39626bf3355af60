/*
 * Lists the social networks a menu can show. Gson maps each one by its lowercase name. It is
 * Parcelable by writing only the ordinal and reading it back as an index into values().
 */
package com.teldelor.demo.models.menu

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

enum class SocialAppMenuDescription : Parcelable {
    @SerializedName("facebook")
    @Expose
    Facebook,
    @SerializedName("linkedin")
    @Expose
    LinkedIn,
    @SerializedName("twitter")
    @Expose
    Twitter,
    @SerializedName("youtube")
    @Expose
    Youtube,
    @SerializedName("pinteres")
    @Expose
    Pinterest;

    companion object CREATOR : Parcelable.Creator<SocialAppMenuDescription> {
        /**
         * The ordinal written by writeToParcel is used as an array index, so the order of the
         * constants must not change between a write and a read.
         */
        override fun createFromParcel(parcel: Parcel) = values()[parcel.readInt()]

        override fun newArray(size: Int) = arrayOfNulls<SocialAppMenuDescription>(size)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeInt(this.ordinal)

    override fun describeContents() = 0
}
