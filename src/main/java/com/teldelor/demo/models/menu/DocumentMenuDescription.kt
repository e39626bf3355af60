package com.teldelor.demo.models.menu

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Document menu description
 * @param name - name of description
 * @param option - option of description
 * @param state - state of description
 * @param sort - sort value of description
 * @param docUrl - url of document
 * Implements Parcelable for pass it as argument
 */
data class DocumentMenuDescription(
    @Expose
    @SerializedName("name")
    val name: String,

    @Expose
    @SerializedName("option")
    val option: Number,

    @Expose
    @SerializedName("state")
    val state: Number,

    @Expose
    @SerializedName("sort")
    val sort: Number,

    @Expose
    @SerializedName("docUrl")
    val docUrl: String
) : Parcelable {

    /**
     * Each Number is narrowed to Int, so a fractional part is dropped; for example, 3.7 is written
     * as 3. After a round trip these fields always hold Int values.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(option.toInt())
        parcel.writeInt(state.toInt())
        parcel.writeInt(sort.toInt())
        parcel.writeString(docUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DocumentMenuDescription> {
        override fun createFromParcel(parcel: Parcel): DocumentMenuDescription {
            // Reads in the order writeToParcel writes. A null string read back becomes "".
            return DocumentMenuDescription(
                parcel.readString() ?: "",
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString() ?: ""
            )
        }

        override fun newArray(size: Int): Array<DocumentMenuDescription?> {
            return arrayOfNulls(size)
        }
    }
}
