/*
 * Root model that holds a Long id and an optional signature, carries both through a Parcel and
 * orders and compares objects by id. Equality needs the same runtime class and id, while compareTo
 * looks only at the id. The companion maps a table and column name to a cursor index and gives a
 * Parcelable creator.
 */
package com.teldelor.demo.models

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import com.teldelor.demo.tools.db.DBCommonConstants
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class BaseObject : Parcelable, Comparable<BaseObject> {
    @SerializedName("id")
    @Expose
    var id: Long = 0
    @Transient
    open var accountId: Long = 0L

    var signature: String? = null

    constructor(id: Long) {
        this.id = id
    }

    /**
     * Reads id, then signature, in the order writeToParcel writes them.
     */
    constructor(p: Parcel) {
        this.id = p.readLong()
        this.signature = p.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(this.signature)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Orders by id ascending; objects of different classes with the same id compare as 0 even
     * though equals returns false.
     */
    override fun compareTo(other: BaseObject): Int {
        return if (this.id < other.id) -1 else if (this.id == other.id) 0 else 1
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (other?.javaClass != this.javaClass)
            return false

        val that = other as BaseObject

        return id == that.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    companion object {
        /**
         * Resolves the column name through DBCommonConstants.tableColumnCustomName before the
         * lookup; Cursor.getColumnIndex returns -1 when no column has that name.
         */
        fun column(cursor: Cursor, table: String, name: String): Int {
            return cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName(table, name))
        }

        @JvmField
        val CREATOR: Parcelable.Creator<BaseObject> = object : Parcelable.Creator<BaseObject> {
            // Builds a plain BaseObject that holds only id and signature.
            override fun createFromParcel(source: Parcel): BaseObject {
                return BaseObject(source)
            }

            override fun newArray(size: Int): Array<BaseObject?> {
                return arrayOfNulls(size)
            }
        }
    }
}
