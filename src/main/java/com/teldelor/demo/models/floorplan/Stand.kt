/*
 * Models a floor-plan stand with a visited flag, an optional exhibitor and an optional
 * back-reference to its sector, loadable from a cursor row, a Parcel or plain values. Parcelling
 * writes the exhibitor and writes the sector only when there is no exhibitor, and the Parcel
 * constructor mirrors that order. changeVisitedStatus sends the new flag to the visitStand
 * endpoint and, on a successful response, stores it and persists it on a background thread before
 * notifying the listener.
 */
package com.teldelor.demo.models.floorplan

import android.database.Cursor
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import com.teldelor.demo.models.BaseObject
import com.teldelor.demo.models.Exhibitor
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.db.DBCommonConstants
import com.teldelor.demo.tools.request.ApiRequest

import java.lang.ref.WeakReference

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

class Stand : BaseObject, Parcelable {

    var visited: Boolean = false
    var exhibitor: Exhibitor? = null

    var sector: Sector? = null

    constructor(id: Long, visited: Boolean) : super(id) {
        this.visited = visited
    }

    /**
     * visited is true when the joined user_visited_stands id is positive, so the query must select
     * Columns, which aliases both tables.
     */
    constructor(c: Cursor) : this(c.getLong(column(c, "stand", "stand_id")),
                      c.getInt(column(c, "user_visited_stands", "id")) > 0)

    constructor(source: Parcel) : super(source) {
        visited = source.readByte() > 0

        exhibitor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            source.readTypedObject(Exhibitor.CREATOR)
        } else {
            @Suppress("DEPRECATION")
            source.readParcelable(Exhibitor::class.java.classLoader)
        }

        // The sector is only parcelled when no exhibitor is attached
        if (exhibitor == null) {
            sector = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                source.readTypedObject(Sector.CREATOR)
            } else {
                @Suppress("DEPRECATION")
                source.readParcelable(Sector::class.java.classLoader)
            }
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        Log.d(TAG, "writeToParcel: start ${id}, exhibitor: ${exhibitor?.id}")
        super.writeToParcel(dest, flags)
        dest.writeByte((if (visited) 1 else 0).toByte())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dest.writeTypedObject(exhibitor, flags)
        } else {
            dest.writeParcelable(exhibitor, flags)
        }
        if (exhibitor == null ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                dest.writeTypedObject(sector, flags)
            } else {
                dest.writeParcelable(sector, flags)
            }
        }
        Log.d(TAG, "writeToParcel: end ${id}, exhibitor: ${exhibitor?.id}")
    }

    override fun describeContents(): Int {
        return 0
    }

    interface OnChangeVisitedListener {
        fun visitedChanged(model: Stand, success: Boolean)
    }

    interface ApiExhibitor {

        @GET("/visitStand")
        fun changeVisited(@Query("visit") value: Boolean,
                          @Query("exhibitor_id") exhibitorId: Long?,
                          @Query("sector_id") sectorId: Long?): Call<String>
    }

    fun changeVisitedStatus(ivisited: Boolean, listener: OnChangeVisitedListener) {
        // Returns without any request or callback when the flag already matches, so the listener
        // hears nothing for a no-op call.
        if (this.visited == ivisited) return
        // The listener is held weakly so a pending request doesn't keep it reachable; if it has
        // been collected, the response is dropped and visited and the database stay unchanged.
        val weakReference = WeakReference<OnChangeVisitedListener>(listener);
        // Either exhibitor id or sector id may be sent as null; Retrofit leaves out a query
        // parameter whose value is null.
        ApiRequest.retrofit.create(ApiExhibitor::class.java).changeVisited(ivisited, exhibitor?.id, sector?.id).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>?, response: Response<String>?) {
                val listener = weakReference.get()
                listener?.apply {
                    // A null response counts as failure.
                    if (response?.isSuccessful ?: false) {
                        visited = ivisited
                        updateVisitedStatusDb()
                        this.visitedChanged(this@Stand, true)
                    } else {
                        this.visitedChanged(this@Stand, false)
                    }
                }

            }

            override fun onFailure(call: Call<String>?, t: Throwable?) {
                val listener = weakReference.get()
                listener?.let { l ->
                    l.visitedChanged(this@Stand, false)
                }
            }
        })
    }

    private fun updateVisitedStatusDb() {
        // Runs the database write off the calling thread; it passes this stand, so it records
        // whatever visited holds when the thread runs.
        Thread {
            AppDelegate.getInstance().dbHelper?.updateVisited(this)
        }.start()
    }

    companion object {

        private const val TAG = "Stand"

        @JvmField
        val Columns = arrayOf(
                DBCommonConstants.tableColumnASCustomName("stand", "stand_id"),
                DBCommonConstants.tableColumnASCustomName("user_visited_stands", "id"))
                .joinToString()

        @JvmField
        val CREATOR = object : Parcelable.Creator<Stand> {
            override fun createFromParcel(source: Parcel): Stand {
                return Stand(source)
            }

            override fun newArray(size: Int): Array<Stand?> {
                return arrayOfNulls(size)
            }
        }
    }
}
