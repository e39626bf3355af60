/*
 * Holds one named, titled text entry that Gson reads from JSON, with content taken from the "text"
 * key, and passes it between Android components as a Parcelable. writeToParcel writes name, title
 * and content in that order, and CREATOR reads them back in the same order, so the two must change
 * together.
 */
package com.teldelor.demo.models.menu

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Custom description
 * @param name - name of description
 * @param title - title of description
 * @param content - content of description
 * Implements Parcelable for pass it as argument
 */
data class CustomDataMenuDescription(
    @Expose
    @SerializedName("name")
    val name: String?,

    @Expose
    @SerializedName("title")
    val title: String?,

    @Expose
    @SerializedName("text")
    val content: String?
) : Parcelable {

    /**
     * A null field is written as null here.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(title)
        parcel.writeString(content)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CustomDataMenuDescription> {
        override fun createFromParcel(parcel: Parcel): CustomDataMenuDescription {
            // A field that was null when written comes back as an empty string, so null does not
            // survive a round trip.
            return CustomDataMenuDescription(
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readString() ?: ""
            )
        }

        override fun newArray(size: Int): Array<CustomDataMenuDescription?> {
            return arrayOfNulls(size)
        }
    }
}
