/*
 * Models a floor-plan hall built from a cursor row, a Parcel or plain values, with an optional set
 * of sectors. Columns builds the aliased select list that column() resolves when a row is read, so
 * both must name the same fields. writeToParcel and the Parcel constructor must keep one field
 * order, and toJSON and toJSData render the hall as script-literal text, the latter embedding each
 * sector's toJSData.
 */
package com.teldelor.demo.models.floorplan

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log

import com.teldelor.demo.floorplan.FloorPlanInfoHelper
import com.teldelor.demo.models.BaseObject
import com.teldelor.demo.tools.db.DBCommonConstants

class Hall : BaseObject, Parcelable {

    val imageUrl: String
    val title: String
    val coords: String

    var sectors: HashSet<Sector>? = null

    constructor(id: Long, title: String, coords: String, imageUrl: String) : super(id) {
        this.title = title
        this.coords = coords
        this.imageUrl = imageUrl
    }

    /**
     * Columns are found by their aliased names, so the cursor must come from a query selecting
     * Columns.
     */
    constructor(c: Cursor) : this(
            c.getLong(column(c, "hall_id")),
            c.getString(column(c, "title")),
            c.getString(column(c, "coords")),
            c.getString(column(c, "url")))

    constructor(`in`: Parcel) : super(`in`) {
        title = `in`.readString() ?: ""
        coords = `in`.readString() ?: ""
        imageUrl = `in`.readString() ?: ""

        // Mirrors the marker byte written in writeToParcel: 0 leaves sectors null and no list is
        // read, so an empty set comes back empty rather than null.
        if (`in`.readByte().toInt()> 0) {
            sectors = HashSet()
            try {
                // readList fills a temporary list that is then added to the set.
                sectors?.addAll(ArrayList<Sector>().also {
                    `in`.readList(it as List<*>, Sector::class.java.classLoader)
                })
            } catch (e: Exception) {
                Log.e("", "e", e)
            }
        }
    }

    override fun toString(): String {
        return "id: " + id + ", title: '" + title + "', url: " + imageUrl
    }

    fun toJSON(): String {
        // Example: id 5 with coords [[0,0],[1,1]] gives "5":{"points":[[0,0],[1,1]],"stands":{}};
        // coords go in unescaped, so they must already be valid JSON text.
        return "\"${id}\":{\"points\":${coords},\"stands\":{}}"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        Log.d("Hall", "writeToParcel: start $id")
        super.writeToParcel(parcel, flags)

        parcel.writeString(title)
        parcel.writeString(coords)
        parcel.writeString(imageUrl)

        // Marker byte tells the reader whether a sector list follows
        parcel.writeByte((if (sectors == null) 0 else 1).toByte())
        sectors?.toList()?.let {
            parcel.writeList(it)
        }
        Log.d("Hall", "writeToParcel: end $id")
    }

    fun sectorFor(id: Long): Sector? = sectors?.find { it.id == id }

    override fun describeContents(): Int {
        return 0
    }

    fun toJSData(): String {
        val sectorsStr = sectors?.joinToString(transform = Sector::toJSData) ?: ""
        val confImageUrl: String =  FloorPlanInfoHelper.getInstance().convertedImageUrl(this.imageUrl)
        // Backslashes are doubled before quotes are escaped so the backslash added for a quote is
        // not doubled too; O'Hall becomes O\'Hall.
        return """hall_${this.id}: {id:${this.id}, name:'${this.title.replace("\\", "\\\\").replace("'", "\\'")}', image:'${confImageUrl}', showStandNames: '',showCompanyNames: '',is_conf: false,points:${this.coords}, sectors:{$sectorsStr}}"""
    }

    companion object {

        @JvmField
        val Columns: String = TextUtils.join(",", arrayOf(
                DBCommonConstants.tableColumnASCustomName("hall", "hall_id"),
                DBCommonConstants.tableColumnASCustomName("hall", "title"),
                DBCommonConstants.tableColumnASCustomName("hall", "coords"),
                DBCommonConstants.tableColumnASCustomName("hall", "url") ))

        fun column(c: Cursor, column: String): Int = c.getColumnIndex(DBCommonConstants.tableColumnCustomName("hall", column))

        @JvmField
        val CREATOR = object : Parcelable.Creator<Hall> {
            override fun createFromParcel(`in`: Parcel): Hall {
                return Hall(`in`)
            }

            override fun newArray(size: Int): Array<Hall?> {
                return arrayOfNulls(size)
            }
        }
    }
}
