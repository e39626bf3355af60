/*
 * Models an event category (track) with a title, event count, color, meeting status and display
 * order, and moves it between a database cursor, a Parcel and direct construction. Cursor rows are
 * read through aliased column names built by DBCommonConstants, and Columns_2 gives an aliased
 * select list of event_category columns. The Parcel constructor and writeToParcel must keep the
 * same field order, after the BaseObject part handled by super.
 */
package com.teldelor.demo.models

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import com.teldelor.demo.tools.db.DBCommonConstants
import kotlin.jvm.JvmField

class SessionTrack : BaseObject {
    var title: String? = null
    var events = 0
    var color: String? = null
    lateinit var meetingStatus: Meeting.MeetingStatus
    var order = 0

    constructor(
        id: Long, title: String?, events: Int,
        color: String?, status: Meeting.MeetingStatus, order: Int
    ) : super(id) {
        this.title = title
        this.events = events
        this.color = color
        this.meetingStatus = status
        this.order = order
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the status comes back from its
     * stored code through MeetingStatus.fromCode.
     */
    constructor(p: Parcel) : super(p) {
        title = p.readString()
        events = p.readInt()
        color = p.readString()
        meetingStatus = Meeting.MeetingStatus.fromCode(p.readString())
        order = p.readInt()
    }

    /**
     * The event count comes from an aliased event.count column rather than from event_category,
     * and the status is always Unknown for rows built this way.
     */
    constructor(cursor: Cursor) : this(
        cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("event_category", "event_category_id"))),
        cursor.getString(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("event_category", "title"))),
        cursor.getInt(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("event", "count"))),
        cursor.getString(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("event_category", "color"))),
        Meeting.MeetingStatus.Unknown,
        cursor.getInt(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("event_category", "order_num")))
    )

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeString(title)
        out.writeInt(events)
        out.writeString(color)
        out.writeString(meetingStatus.code)
        out.writeInt(order)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * The five aliased event_category columns are joined with the default ", " separator; the
         * event count column is not among them.
         */
        @JvmField
        val Columns_2 = arrayOf(
            "event_category_id",
            "title", "color", "description", "order_num"
        ).map { DBCommonConstants.tableColumnASCustomName("event_category", it) }.joinToString()

        @JvmField
        val CREATOR = object : Parcelable.Creator<SessionTrack> {
            override fun createFromParcel(`in`: Parcel): SessionTrack {
                return SessionTrack(`in`)
            }

            override fun newArray(size: Int): Array<SessionTrack?> {
                return arrayOfNulls(size)
            }
        }
    }
}
