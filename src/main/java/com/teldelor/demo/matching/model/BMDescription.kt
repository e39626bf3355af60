/*
 * Holds a matching description (a message, purpose strings, category ids and a country map) that
 * Gson fills from JSON and that Android can pass through a Parcel. writeToParcel writes the
 * message, then each collection as a count followed by its entries, and the Parcel constructor
 * reads them back in that same order. A null collection is written with count 0, so it comes back
 * as an empty collection rather than null.
 */
package com.teldelor.demo.matching.model

import android.os.Parcel
import android.os.Parcelable
import com.teldelor.demo.models.Category
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class BMDescription(
    @Expose
    @SerializedName("message")
    val message: String? = null,

    @Expose
    @SerializedName("purpose")
    val purposes: HashMap<String, String>? = null,

    @Expose
    @SerializedName("category")
    val categoryIds: ArrayList<Long>? = null,

    @Expose
    @SerializedName("country")
    val country: HashMap<Long, String>? = null
) : Parcelable {

    /**
     * Outside the primary constructor, so it is not written to the Parcel and is left out of
     * equals, hashCode and copy; a restored instance starts with an empty set.
     */
    val categories = HashSet<Category>()

    constructor(parcel: Parcel) : this(
        parcel.readString(),
        HashMap<String, String>().apply {
            // Each entry is read as a key string and then a value string, the order writeToParcel
            // uses.
            repeat(parcel.readInt()) {
                parcel.readString()?.also { key ->
                    parcel.readString()?.also { value ->
                        put(key, value)
                    }
                }
            }
        },
        ArrayList<Long>().apply {
            // The count comes first, then that many longs.
            repeat(parcel.readInt()) {
                add(parcel.readLong())
            }
        },
        HashMap<Long, String>().apply {
            repeat(parcel.readInt()) {
                // The key is read before the value; an entry whose value reads as null is not put
                // in the map.
                val key = parcel.readLong()
                parcel.readString()?.also { value ->
                    put(key, value)
                }
            }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(message)
        // For example, purposes {"a": "b"} is written as 1, "a", "b".
        parcel.writeInt(purposes?.size ?: 0)
        purposes?.forEach {
            parcel.writeString(it.key)
            parcel.writeString(it.value)
        }
        parcel.writeInt(categoryIds?.size ?: 0)
        categoryIds?.forEach {
            parcel.writeLong(it)
        }
        parcel.writeInt(country?.size ?: 0)
        country?.forEach {
            parcel.writeLong(it.key)
            parcel.writeString(it.value)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BMDescription> {
        override fun createFromParcel(parcel: Parcel): BMDescription {
            return BMDescription(parcel)
        }

        override fun newArray(size: Int): Array<BMDescription?> {
            return arrayOfNulls(size)
        }
    }
}
