/*
 * Models a scheduled event together with its category and favourite state, with sponsors and
 * moderators loaded lazily from the database. Instances come from explicit values, from a cursor
 * carrying the aliases in Columns, or from a Parcel written by writeToParcel. On first use the
 * getters fill the shared sponsors list and moderators field. They do this either synchronously or
 * on a background thread that reports back on the main thread through a listener. Favourite
 * changes go to the local database and into request parameters.
 */
package com.teldelor.demo.models

import android.database.Cursor
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.teldelor.demo.interfaces.ImageSourceInterface
import com.teldelor.demo.tools.AppDelegate
import java.util.ArrayList
import java.util.HashMap
import kotlin.jvm.JvmField

class Session : BaseEventModel , ImageSourceInterface {
    /**
     * Filled by getSponsorsList and by the Parcel constructor; an empty list is treated as not yet
     * loaded.
     */
    val sponsors = ArrayList<Sponsor>()
    val speakers = ArrayList<Speaker>()
    var categoryTitle: String
    var categoryId: Long

    constructor(id : Long,
                title : String,
                description : String,
                location : String,
                startTime : Long,
                endTime : Long,
                hallId : Long,
                categoryTitle : String,
                categoryId: Long,
                price : Double,
                isFavorite : Boolean) : super(id,
            title,
            description,
            location,
            startTime,
            endTime,
            hallId) {
        this.categoryTitle = categoryTitle
        this.categoryId = categoryId
        this.isFavorite = isFavorite
        this.price = price
    }

    /**
     * Each column index is resolved through column with a table and column name, so the cursor
     * must carry the aliases built into Columns.
     */
    constructor(cursor: Cursor) :
            super(
                    cursor.getLong(column(cursor,"event","event_id")),
                    cursor.getString(column(cursor,"event","title")),
                    cursor.getString(column(cursor,"event","description")),
                    cursor.getString(column(cursor,"event","location")),
                    cursor.getLong(column(cursor,"event","start")),
                    cursor.getLong(column(cursor,"event","end")),
                    cursor.getLong(column(cursor,"event","hall_id"))
            ) {
        this.categoryTitle = cursor.getString(column(cursor,"event_category","title"))
        this.categoryId = cursor.getLong(column(cursor,"event_category","event_category_id"))
        this.price = cursor.getDouble(column(cursor,"event","price"))
        // Favourite when the user_favorite_event event_id column holds any non-null value, not
        // favourite otherwise.
        this.isFavorite = cursor.getString(column(cursor,"user_favorite_event","event_id")) != null
        this.signature = cursor.getString(column(cursor,"event","signature"))
    }

    /**
     * Fields follow the superclass data in the order writeToParcel writes them: category title,
     * category id, sponsors, moderators, price. A null category title becomes an empty string.
     */
    constructor(parcel: Parcel) : super(parcel) {
        categoryTitle = parcel.readString() ?: ""
        categoryId = parcel.readLong()
        parcel.readList(sponsors as List<*>, Sponsor::class.java.classLoader)
        // moderators starts as a fresh list here so readList has a target; after unparcelling it
        // is non-null, so the getters skip the database.
        moderators = ArrayList<Visitor>()
        parcel.readList(moderators!!, Visitor::class.java.classLoader)
        price = parcel.readDouble()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(categoryTitle)
        dest.writeLong(categoryId)
        dest.writeList(sponsors as List<*>)
        dest.writeList(moderators)
        dest.writeDouble(price)
    }

    @JvmField
    internal var moderators: List<Visitor>? = null

    /**
     * Blocking variant that queries on the calling thread the first time and caches the result.
     * While dbHelper is null the field stays null and each call tries again.
     */
    fun getModerators(): List<Visitor>? {
        if (moderators == null) {
            moderators = AppDelegate.instance.dbHelper?.moderatorsForEventId(id)
        }
        return moderators
    }

    // Loads moderators on a background thread and reports them on the main thread
    fun getModerators(listener : ((List<Person>?)->Unit)? = null) {
        // Moderators already loaded are reported at once.
        if (moderators == null) {
            // Bound to the main looper, so the listener runs on the main thread whichever thread
            // calls this.
            val handler = Handler(Looper.getMainLooper())
            Thread(Runnable {
                // Stored in the shared field, so later calls report it without querying.
                moderators = AppDelegate.instance.dbHelper?.moderatorsForEventId(id)
                handler.post {
                    listener?.invoke(moderators)
                }
            }).start()
        } else listener?.invoke(moderators)
    }

    /**
     * Blocking variant; if the query yields nothing the list stays empty and the next call queries
     * again.
     */
    fun getSponsorsList() : List<Sponsor>? {
        if (sponsors.isEmpty()) {
            AppDelegate.instance.dbHelper?.sponsorsForEventId(id)?.let {
                sponsors.addAll(it)
            }
        }
        return sponsors
    }

    fun getSponsorsList(listener : ((List<Sponsor>?)->Unit)? = null) {
        // An empty sponsors list starts a new query each time; sponsors already loaded are
        // reported at once.
        if (sponsors.isEmpty()) {
            val handler = Handler(Looper.getMainLooper())
            Thread(Runnable {
                AppDelegate.instance.dbHelper?.sponsorsForEventId(id)?.let {
                    // The second emptiness check under the lock keeps two overlapping loads from
                    // adding the same sponsors twice.
                    synchronized(sponsors) {
                        if (sponsors.isEmpty()) {
                            sponsors.addAll(it)
                        }
                    }
                }
                // Posted even when dbHelper is null, so the listener always gets the list,
                // possibly still empty.
                handler.post {
                    listener?.invoke(sponsors)
                }
            }).start()
        } else listener?.invoke(sponsors)
    }

    /**
     * Assigned by every constructor; the setter is private to this class.
     */
    var price : Double = 0.0
        private set

    companion object {
        private const val TAG = "Session"

        private val fieldsArray : ArrayList<String>
        @JvmField public val Columns : String
        @JvmField public val CREATOR : Parcelable.Creator<Session>


        /**
         * Builds Columns in a fixed order: ten event columns, then the user_favorite_event
         * event_id, then the category title and id. These thirteen aliases are joined with ", ".
         */
        init {
            val eventColumns = arrayListOf<String>("event_id", "title", "description", "location", "start", "end", "hall_id","exhibitor_id","price","signature").map{ com.teldelor.demo.tools.db.DBCommonConstants.tableColumnASCustomName("event", it) }
            fieldsArray = ArrayList<String>(eventColumns)
            val categoryColumns = arrayListOf<String>("title","event_category_id").map{ com.teldelor.demo.tools.db.DBCommonConstants.tableColumnASCustomName("event_category", it) }
            fieldsArray.add(com.teldelor.demo.tools.db.DBCommonConstants.tableColumnASCustomName("user_favorite_event", "event_id"))
            fieldsArray.addAll(categoryColumns)
            Columns = fieldsArray.joinToString()

            CREATOR = object : Parcelable.Creator<com.teldelor.demo.models.Session> {
                override fun createFromParcel(parcel: Parcel): com.teldelor.demo.models.Session {
                    return com.teldelor.demo.models.Session(parcel)
                }

                override fun newArray(size: Int): Array<com.teldelor.demo.models.Session?> {
                    return arrayOfNulls(size)
                }
            }
        }


    }

    override fun getSignatureString(): String? {
        return signature
    }

    override fun updateDBFavouriteState() {
        AppDelegate.instance.dbHelper?.updateEventFavoriteState(id,isFavorite)
    }

    override fun updateParamsForChangeFavouriteState(params: HashMap<String, String>, favorite: Boolean) {
        // offline_event_id is always set; a true favorite adds delete_account_event and a false
        // one adds add_account_event.
        params["offline_event_id"] = id.toString()
        if (favorite)
            params["delete_account_event"] = "true"
        else
            params["add_account_event"] = "true"
    }

    override fun toString(): String {
        return "Session: " + super.toString()
    }

    override fun getImageSourceType(): String {
        return "event"
    }
}
