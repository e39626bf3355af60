/*
 * Holds one matching entry: an id, a nested BMDescription and a rank, filled by Gson and passed
 * through a Parcel. writeValue and readValue keep a null id or rank as null, and the description
 * is written as a nested Parcelable. The person field is transient, so it is not parcelled.
 */
package com.teldelor.demo.matching.model

import android.os.Parcel
import android.os.Parcelable
import com.teldelor.demo.models.Person
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class BMObject(
    @Expose
    @SerializedName("id")
    val id: Long? = null,

    @Expose
    @SerializedName("bm")
    val description: BMDescription? = null,

    @Expose
    @SerializedName("rank")
    val rank: Float? = 0f,

    ) : Parcelable {

    /**
     * Gson skips transient fields by default, and the field is outside the primary constructor, so
     * equals and copy ignore it.
     */
    @Transient
    var person: Person? = null

    /**
     * Reads id, description and rank in the order writeToParcel writes them; as? gives null when a
     * value was written as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readParcelable(BMDescription::class.java.classLoader),
        parcel.readValue(Float::class.java.classLoader) as? Float
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeParcelable(description, flags)
        parcel.writeValue(rank)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BMObject> {
        override fun createFromParcel(parcel: Parcel): BMObject {
            return BMObject(parcel)
        }

        override fun newArray(size: Int): Array<BMObject?> {
            return arrayOfNulls(size)
        }
    }
}
