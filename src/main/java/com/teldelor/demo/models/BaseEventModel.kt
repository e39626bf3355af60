/*
 * Base for event models that adds a title, description, location, start and end times and a hall
 * id to the id and favourite state inherited from FavouritableModel. The Parcel constructor and
 * writeToParcel handle the same fields in the same order, after the superclass's own fields.
 * Subclasses call sendNotification to set or cancel an alarm according to the favourite flag.
 */
package com.teldelor.demo.models

import android.os.Parcel
import com.teldelor.demo.notification.NotificationMngr

abstract class BaseEventModel : FavouritableModel {
    var track: SessionTrack? = null
    var title: String? = null
    var description: String? = null
    var location: String? = null
    var startTime: Long = 0
    var endTime: Long = 0
    var hallId: Long = 0

    override var isFavorite: Boolean
        get() = super.isFavorite
        set(value) {
            super.isFavorite = value
        }

    constructor() : super(-1)

    /**
     * A null startTime, endTime or hallId is stored as 0.
     */
    constructor(id: Long, title: String?, description: String?, location: String?,
                startTime: Long?, endTime: Long?, hallId: Long?) : super(id) {
        this.title = title
        this.description = description
        this.location = location

        this.startTime = startTime ?: 0L
        this.endTime = endTime ?: 0L
        this.hallId = hallId ?: 0L
    }

    /**
     * The superclass reads its fields first, then these six in the order writeToParcel writes
     * them, so both methods must change together.
     */
    constructor(p: Parcel) : super(p) {
        title = p.readString()
        description = p.readString()
        location = p.readString()
        startTime = p.readLong()
        endTime = p.readLong()
        hallId = p.readLong()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(location)
        dest.writeLong(startTime)
        dest.writeLong(endTime)
        dest.writeLong(hallId)
    }

    /**
     * Sets an alarm through NotificationMngr for a favourite event and cancels it otherwise, so it
     * should run after isFavorite has changed.
     */
    protected fun sendNotification() {
        if (isFavorite) {
            NotificationMngr.setAlarm(this)
        } else {
            NotificationMngr.cancelAlarm(this)
        }
    }

    override fun toString(): String {
        return "id:$id, '$title', start: $startTime, end: $endTime"
    }

    override fun equals(other: Any?): Boolean {
        // Sessions and meetings number their ids apart: two events are equal when both class and id match.
        if (other != null && other is BaseEventModel && other.javaClass == this.javaClass) {
            return other.id == this.id
        }

        return false
    }

    /**
     * Truncates the Long id to Int, so an id of 4294967301 hashes as 5; equal events share an id
     * and so still share a hash.
     */
    override fun hashCode(): Int {
        return id.toInt()
    }
}
