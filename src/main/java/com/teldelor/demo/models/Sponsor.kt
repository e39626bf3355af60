/*
 * Models a sponsor as a kind of Person, built either from a database cursor row or from a parcel,
 * and written back to a parcel. The cursor constructor expects the column names that Columns_2
 * produces. Parcel reading and writing go through Person first and then the sponsor fields in one
 * fixed order, so both sides must change together. The favourite-state hooks do nothing for
 * sponsors.
 */
package com.teldelor.demo.models

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import com.teldelor.demo.tools.db.DBCommonConstants
import java.util.HashMap

class Sponsor : Person {
    /**
     * Evaluated once during construction, after the Person constructor has run, so it holds
     * whatever companyname is at that moment, or an empty string when that is null.
     */
    override val title: String = companyname ?: ""
    var website = ""
    var partner = false
    var enabled = false
    var exhibitor_id: Long = 0

    // Sponsors have no account of their own; the sponsor id is used and assignments are ignored.
    override var accountId: Long
        get() = id
        set(value) {}

    constructor(id: Long, title: String, website: String, partner: Boolean, enabled: Boolean)
        : super(id, "", "", title, null) {
            this.website = website
            this.partner = partner
            this.enabled = enabled
    }

    /**
     * Each value is read by looking up an aliased column name, so the query must select these
     * columns under the names Columns_2 builds; a missing column gives index -1.
     */
    constructor(cursor: Cursor) : super(
            cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("sponsors", "sponsor_id"))),
            "",
            "",
            cursor.getString(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("sponsors", "title"))),
            null
    ) {
        website = cursor.getString(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("sponsors", "website")))
        // Any positive stored integer counts as true: 2 becomes true, 0 becomes false.
        partner = cursor.getInt(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("sponsors", "partner"))) > 0
        enabled = cursor.getInt(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("sponsors", "enabled"))) > 0
        exhibitor_id = cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("sponsors", "exhibitor_id")))
        signature = cursor.getString(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("sponsors", "signature")))
    }

    /**
     * Must read in the order writeToParcel writes: superclass data, website, partner, enabled,
     * exhibitor_id; a null website becomes an empty string.
     */
    constructor(parcel: Parcel) : super(parcel) {
        website = parcel.readString() ?: ""
        partner = parcel.readByte().toInt() == 1
        enabled = parcel.readByte().toInt() == 1
        exhibitor_id = parcel.readLong()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(website)
        dest.writeByte((if (partner) 1 else 0).toByte())
        dest.writeByte((if (enabled) 1 else 0).toByte())
        dest.writeLong(exhibitor_id)
    }

    override fun getSignatureString(): String? {
        return signature
    }

    override fun getImageSourceType(): String {
        return "sponsor"
    }

    override fun updateDBFavouriteState() {}
    override fun updateParamsForChangeFavouriteState(params: HashMap<String, String>, favorite: Boolean) {}

    companion object {
        @JvmField
        val Columns_2: String = arrayListOf("sponsor_id", "title", "website", "partner", "enabled", "exhibitor_id", "signature")
                .joinToString { DBCommonConstants.tableColumnASCustomName("sponsors", it) }

        @JvmField
        val CREATOR: Parcelable.Creator<Sponsor> = object : Parcelable.Creator<Sponsor> {
            override fun createFromParcel(parcel: Parcel): Sponsor {
                return Sponsor(parcel)
            }

            override fun newArray(size: Int): Array<Sponsor?> {
                return arrayOfNulls<Sponsor>(size)
            }
        }
    }
}
