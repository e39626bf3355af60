/*
 * Models a floor-plan sector that may point back to its hall and hold a set of stands, loaded from
 * a cursor row, a Parcel or plain values. writeToParcel writes the hall, then writes the stands
 * only when no hall is attached, and the Parcel constructor reads back in the same order and on
 * the same branch, so the two must change together. toJSData renders the sector as a
 * script-literal entry used inside a hall's sectors block.
 */
package com.teldelor.demo.models.floorplan

import android.database.Cursor
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import com.teldelor.demo.models.BaseObject
import com.teldelor.demo.tools.db.DBCommonConstants

class Sector : BaseObject, Parcelable {

    val title: String?
    val coords: String?
    var isConference: Boolean
    var hall : Hall? = null
    var stands: HashSet<Stand>? = null

    constructor(id: Long, title: String, coords: String, isConference: Boolean) : super(id) {
        this.title = title
        this.coords = coords
        this.isConference = isConference
    }

    /**
     * Every column is read through the sector table's aliased names, so the query must select
     * Columns_2; is_conf equal to 1 means a conference sector, and any other value means not.
     */
    constructor(c: Cursor) : super(c.getLong(column(c, "sector", "sector_id"))) {
        this.title = c.getString(column(c, "sector", "title"))
        this.coords = c.getString(column(c, "sector", "coords"))
        isConference = c.getInt(column(c, "sector","is_conf")) == 1
    }

    constructor(source: Parcel) : super(source) {
        title = source.readString()
        coords = source.readString()
        isConference = source.readByte() > 0
        // The API-level branch must match the one in writeToParcel on the same device, since the
        // typed and the plain parcelable formats differ.
        hall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            source.readTypedObject(Hall.CREATOR)
        } else {
            @Suppress("DEPRECATION")
            source.readParcelable(Hall::class.java.classLoader)
        }
        // Stands are only parcelled when no hall is attached
        if (hall == null) {
            // When this runs, stands becomes a non-null set even if the written list was null or
            // empty.
            stands = HashSet()
            try {
                stands?.addAll(ArrayList<Stand>().also {
                    source.readList(it as List<*>, Stand::class.java.classLoader)
                })
            } catch (e: Exception) {
                Log.e(TAG, "e", e)
            }
        }
        Log.d(TAG, "")
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        Log.d(TAG, "writeToParcel: start $id, hall: ${hall?.id}")
        super.writeToParcel(dest, flags)
        dest.writeString(title)
        dest.writeString(coords)
        dest.writeByte((if (isConference) 1 else 0).toByte())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dest.writeTypedObject(hall, flags)
        } else {
            dest.writeParcelable(hall, flags)
        }
        if (hall == null) {
            dest.writeList(stands?.toList())
        }
        Log.d(TAG, "writeToParcel: end $id, hall: ${hall?.id}")
    }

    fun toJSData(): String {
        val exhibitorsList: ArrayList<Long> = ArrayList()
        var visited = false
        // visited becomes true if any stand is visited; exhibitor ids are collected in set
        // iteration order, so ids 3 and 7 render as exhibitors: [3, 7].
        stands?.forEach {
            if (it.visited) visited = true
            it.exhibitor?.let { e -> exhibitorsList.add(e.id) }
        }
        val exhibitors = exhibitorsList.joinToString()

        return """sector_${this.id}: {id:${this.id}, name:'${this.title?.replace("\\", "\\\\")?.replace("'", "\\'")}', coords:${this.coords}, conf: false,visited: ${visited}, sponsor: false,exhibitors: [$exhibitors],sessions: []}"""
    }

    fun standFor(id: Long): Stand? = stands?.find { it.id == id }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        private const val TAG: String = "Sector"

        @JvmField
        val Columns_2 = arrayOf(
            "sector_id",
            "title",
            "coords",
            "is_conf")
            .joinToString(transform = { col -> DBCommonConstants.tableColumnASCustomName("sector", col) })

        @JvmField
        val CREATOR = object : Parcelable.Creator<Sector> {
            override fun createFromParcel(source: Parcel): Sector {
                return Sector(source)
            }

            override fun newArray(size: Int): Array<Sector?> {
                return arrayOfNulls(size)
            }
        }
    }
}
