package com.teldelor.demo.models.menu

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Contact info description
 * @param departmentName - name of department
 * @param avatarUrl - url of avatar
 * @param name - name
 * @param surname - surname
 * @param position - position
 * @param phone - phone
 * @param email - email
 * @param order - contacts order
 * Implements Parcelable for pass it as argument
 * Implements Comparable to make descriptions sorted
 */
data class ContactsDataMenuDescription(
    @Expose
    @SerializedName("departmentName")
    val departmentName: String?,

    @Expose
    @SerializedName("avatar")
    val avatarUrl: String?,

    @Expose
    @SerializedName("name")
    val name: String?,

    @Expose
    @SerializedName("surname")
    val surname: String?,

    @Expose
    @SerializedName("position")
    val position: String?,

    @Expose
    @SerializedName("phone")
    val phone: String?,

    @Expose
    @SerializedName("email")
    val email: String?,

    @Expose
    @SerializedName("contactSort")
    val order: Int?
) : Parcelable, Comparable<ContactsDataMenuDescription> {
    /**
     * Reads fields in the same order writeToParcel writes them. Order is read as a boxed value, so
     * a null order comes back as null, not 0.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(departmentName)
        parcel.writeString(avatarUrl)
        parcel.writeString(name)
        parcel.writeString(surname)
        parcel.writeString(position)
        parcel.writeString(phone)
        parcel.writeString(email)
        // writeValue rather than writeInt keeps a null order distinct from 0. It must stay paired
        // with readValue in the parcel constructor.
        parcel.writeValue(order)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A missing order sorts as 0. For example, orders 2 and 5 give -3, and a null order with 1
     * gives -1. Equal orders go on to the other fields, so a SortedSet keeps every contact that
     * differs in any of them.
     */
    override fun compareTo(other: ContactsDataMenuDescription): Int {
        val thisOrder = this.order ?: 0

        val otherOrder = other.order ?: 0

        return if (thisOrder != otherOrder) thisOrder - otherOrder else toString().compareTo(other.toString())
    }

    companion object CREATOR : Parcelable.Creator<ContactsDataMenuDescription> {
        override fun createFromParcel(parcel: Parcel): ContactsDataMenuDescription {
            return ContactsDataMenuDescription(parcel)
        }

        override fun newArray(size: Int): Array<ContactsDataMenuDescription?> {
            return arrayOfNulls(size)
        }
    }
}
