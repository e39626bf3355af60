/*
 * Models a meeting between a host side and a guest side, built from explicit values, a Parcel or a
 * database cursor row. The correspondent property picks whichever side the signed-in user is not
 * on, and caches the result. Parceling writes a type tag before each person so the right subclass
 * comes back, and the read order must mirror writeToParcel field for field. sendSaveRequest,
 * cancel and confirm call the server through Retrofit. On success each updates local fields, then
 * store persists the meeting and its host and guest relations on a background thread and calls
 * back on the main thread.
 */
package com.teldelor.demo.models

import android.content.ContentValues
import android.database.Cursor
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import com.teldelor.demo.R
import com.teldelor.demo.meeting.ApiMeetings
import com.teldelor.demo.meeting.MeetengRequestResponse
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.db.DBCommonConstants
import com.teldelor.demo.tools.request.ApiError
import com.teldelor.demo.tools.request.ApiRequest
import kotlin.jvm.JvmField
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Meeting : BaseEventModel {

    /**
     * Confirmed status is what makes the meeting a favorite: both constructors and confirm derive
     * isFavorite from it.
     */
    var meetingStatus : MeetingStatus

    val host : Long
    val guest : Long

    var hostPerson : Person? = null

    var hosts : List<Person> = ArrayList()

    var guestPerson : Person? = null

    var guests : List<Person> = ArrayList()

    /**
     * Cache behind correspondent. Once it holds a non-null person it is returned as is, even if
     * hosts, guests or the user change later. A null result is recomputed on every read.
     */
    var _correspondent : Person? = null

    // The correspondent is the guest when the current user is on the host side, otherwise the host.
    var correspondent : Person?
        get() {
            // The host side is hostPerson plus the hosts list. If any entry matches the current
            // user, the guest is the correspondent. For example, when the user's accountId equals
            // hostPerson's, guestPerson is returned.
            if (_correspondent == null) {
                val unknownPerson = AppDelegate.instance.user?.person

                val persons = arrayListOf(hostPerson)
                persons.addAll(hosts)
                // An entry matches in three cases: it has the same accountId as the user; it is a
                // TeamMember sharing the exhibitorId of a user who is an Exhibitor; or it is an
                // Exhibitor whose id equals the user's exhibitorId.
                val isCorrespondentHost = persons.any {
                    (it?.accountId == unknownPerson?.accountId) ||
                    (it != null && unknownPerson != null && it.personState == PersonState.TeamMember && unknownPerson.personState == PersonState.Exhibitor && it.exhibitorId == unknownPerson.exhibitorId) ||
                    (it != null && it.personState == PersonState.Exhibitor && unknownPerson?.exhibitorId != null && it.id == unknownPerson.exhibitorId)
                }

                Log.d("Meeting", "$isCorrespondentHost")

                _correspondent = if (isCorrespondentHost) guestPerson else hostPerson
                Log.d("Meeting", "$_correspondent")
            }
            return _correspondent
        }
        set(value) {
            _correspondent = value
        }

    /**
     * Status defaults to "pending" and is mapped through fromCode, so an unrecognised string
     * becomes Unknown. The last super argument is always 0 here.
     */
    constructor(
        id : Long = 0,
        host : Long = 0,
        guest : Long = 0,
        title: String,
        description: String,
        location: String,
        startTime: Long,
        endTime: Long,
        status: String = "pending") : super(id, title, description, location, startTime, endTime, 0) {
        this.host = host
        this.guest = guest
        meetingStatus = MeetingStatus.fromCode(status)
        isFavorite = meetingStatus == MeetingStatus.Confirmed
    }

    /**
     * Read order is base fields, status, host, guest, hostPerson, guestPerson, hosts, then guests.
     * It must match writeToParcel exactly or every later field is misread.
     */
    constructor(parcel: Parcel) : super(parcel) {
        val status = parcel.readString()
        meetingStatus = MeetingStatus.fromCode(status)
        host = parcel.readLong()
        guest = parcel.readLong()

        // Each person is preceded by a type tag: 0 exhibitor, 1 visitor, 2 speaker, otherwise a plain person
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hostPerson = when(parcel.readInt()) {
                0 -> parcel.readTypedObject(Exhibitor.CREATOR)
                1 -> parcel.readTypedObject(Visitor.CREATOR)
                2 -> parcel.readTypedObject(Speaker.CREATOR)
                else -> parcel.readTypedObject(Person.CREATOR)
            }

            guestPerson = when(parcel.readInt()) {
                0 -> parcel.readTypedObject(Exhibitor.CREATOR)
                1 -> parcel.readTypedObject(Visitor.CREATOR)
                2 -> parcel.readTypedObject(Speaker.CREATOR)
                else -> parcel.readTypedObject(Person.CREATOR)
            }
        } else {
            hostPerson = parcel.readParcelable(Person::class.java.classLoader)
            guestPerson = parcel.readParcelable(Person::class.java.classLoader)
        }

        // If a list fails to read, the error is logged and the property keeps its empty default
        // instead of failing the whole parcel.
        try {
            val hostList = ArrayList<Person>()
            parcel.readList(hostList as List<*>, Person::class.java.classLoader)
            hosts = hostList
        } catch (e : Exception) {
            Log.e("Meeting", "e", e)
        }

        try {
            val guestList = ArrayList<Person>()
            parcel.readList(guestList as List<*>, Person::class.java.classLoader)
            guests = guestList
        } catch (e : Exception) {
            Log.e("Meeting", "e", e)
        }
        isFavorite = meetingStatus == MeetingStatus.Confirmed
    }

    /**
     * Reads columns by name, and the names must match those in Columns and in store. The status
     * column feeds fromCode, so a missing or empty value gives Unknown.
     */
    constructor(cursor : Cursor) :
        this(cursor.getLong(cursor.getColumnIndex("meeting_id")),
             cursor.getLong(cursor.getColumnIndex("host")),
             cursor.getLong(cursor.getColumnIndex("guest")),
             cursor.getString(cursor.getColumnIndex("subject")),
             cursor.getString(cursor.getColumnIndex("description")),
             cursor.getString(cursor.getColumnIndex("location")),
             cursor.getLong(cursor.getColumnIndex("start")),
             cursor.getLong(cursor.getColumnIndex("end")),
             cursor.getString(cursor.getColumnIndex("status"))
        )

    /**
     * Writes in the same order the Parcel constructor reads.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(meetingStatus.code)
        parcel.writeLong(host)
        parcel.writeLong(guest)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Tag 3 covers a plain Person and also null. On read it falls to the else branch, and
            // readTypedObject returns null for a null written by writeTypedObject.
            parcel.writeInt(when(hostPerson) {
                is Exhibitor -> 0
                is Visitor -> 1
                is Speaker -> 2
                else -> 3
            })
            parcel.writeTypedObject(hostPerson, flags)

            parcel.writeInt(when(guestPerson) {
                is Exhibitor -> 0
                is Visitor -> 1
                is Speaker -> 2
                else -> 3
            })
            parcel.writeTypedObject(guestPerson, flags)
        } else {
            parcel.writeParcelable(hostPerson, flags)
            parcel.writeParcelable(guestPerson, flags)
        }
        // The lists are copied with toList before being written.
        parcel.writeList(hosts.toList())
        parcel.writeList(guests.toList())
    }

    override fun toString(): String = String.format("Meeting: %s", super.toString())

    /**
     * Both favourite hooks are empty for meetings, because favorite state follows meetingStatus
     * instead.
     */
    override fun updateDBFavouriteState() {
    }

    override fun updateParamsForChangeFavouriteState(params: HashMap<String, String>, value: Boolean) {
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Meeting> = object : Parcelable.Creator<Meeting> {
            override fun createFromParcel(parcel: Parcel) = Meeting(parcel)

            override fun newArray(size: Int): Array<Meeting?> = arrayOfNulls(size)
        }

        /**
         * Comma-joined select list of the meeting columns, each passed through
         * tableColumnASCustomName with the user_meeting table. The names match those the cursor
         * constructor reads.
         */
        @JvmField
        val Columns: String = arrayOf(
            "meeting_id",
            "host",
            "guest",
            "subject",
            "description",
            "location",
            "start",
            "end",
            "status").map {
            DBCommonConstants.tableColumnASCustomName("user_meeting", it)
        }.joinToString()

        private const val TAG = "Meeting"
    }

    enum class MeetingStatus(val code: String, val titleId : Int) {
        Confirmed("confirmed", R.string.confirmed) ,
        Pending("pending", R.string.pending),
        Incoming("incoming", R.string.incoming),
        Cancelled("canceled", R.string.canceled),
        Unknown("", 0);
        companion object {

            /**
             * Null or empty codes give Unknown, and so does any code that matches no entry. For
             * example, "canceled" gives Cancelled, while "cancelled" gives Unknown.
             */
            fun fromCode(code: String?): MeetingStatus =
            if (!TextUtils.isEmpty(code)) {
                values().firstOrNull { code == it.code } ?: Unknown
            } else {
                Unknown
            }
        }
    }

    fun sendSaveRequest(other: String? = null, listener: MeetingRequestListener) {
        val accountId = AppDelegate.instance.user?.account
        // Integer division truncates, so times 5400 apart give 90 and 5459 apart also give 90.
        val durationMinutes = (endTime - startTime) / 60

        // Hosts and guests are sent as comma-separated accountIds. A null location is sent as
        // "other".
        ApiRequest.retrofit.create(ApiMeetings::class.java).save(
            startTime,
            hosts.map { it.accountId }.joinToString(),
            guests.map { it.accountId }.joinToString(),
            title,
            description,
            location ?: "other",
            other,
            id,
            durationMinutes)
            .enqueue(object : Callback<MeetingCreateResponse> {

                override fun onResponse(call: Call<MeetingCreateResponse>, response: Response<MeetingCreateResponse>) {
                    Log.d(TAG, "response: $response")
                    // Success needs both an HTTP success and a body whose status is true. Anything
                    // else is reported through ApiError.parseError.
                    if (response.isSuccessful && response.body()?.status == true) {
                        response.body()?.let {
                            if (it.status == true) {
                                // The server's id replaces the local one, and a missing id becomes
                                // 0. A location of "other" is replaced by the free text in other
                                // before storing, so the database keeps that text.
                                id = it.id ?: 0
                                if (location == "other") {
                                    location = other
                                }
                                // The listener fires only after the database write finishes, and
                                // on the main thread.
                                store {
                                    listener.onRequestResult(it, null)
                                }

                            }
                        }
                    } else {
                        listener.onRequestResult(null, ApiError.parseError(response))
                    }
                }

                override fun onFailure(call: Call<MeetingCreateResponse>?, t: Throwable?) {
                    Log.e(TAG, "request fail", t)
                    // Transport failures, such as no connection, are reported with code -100 and
                    // the throwable's message, or an empty string.
                    listener.onRequestResult(null, ApiError(-100 , t?.localizedMessage ?: ""))
                }
            })
    }

    interface MeetingRequestListener {
        fun onRequestResult(model: MeetingCreateResponse?, error: ApiError?)
    }

    /**
     * Runs the writes on a new thread, then posts the listener to the main looper. If dbHelper is
     * null, every write is skipped but the listener still runs.
     */
    internal fun store(listener: () -> Unit) {
        val uiHandler = Handler(Looper.getMainLooper())
        Thread(Runnable {
            val values = ContentValues()
            values.put("meeting_id", id)
            values.put("host", host)
            values.put("guest", guest)
            values.put("subject", title)
            values.put("description", description)
            values.put("location", location)
            values.put("start", startTime)
            values.put("end", endTime)
            values.put("status", meetingStatus.code)
            AppDelegate.instance.dbHelper?.createMeeting(values)

            // Old relation rows for this id are cleared first, so storing the same meeting again
            // does not duplicate its host and guest rows.
            AppDelegate.instance.dbHelper?.flushRelationMeeting(id)

            hosts.forEach {
                val vals = ContentValues()
                vals.put("meeting_id", id)
                // Relations key on the person's id, not on the accountId that the save request
                // sends.
                vals.put("visitor_id", it.id)
                vals.put("type", MeetingRelationType.Host.typeId)
                AppDelegate.instance.dbHelper?.createRelationMeeting(vals)
            }

            guests.forEach {
                val vals = ContentValues()
                vals.put("meeting_id", id)
                vals.put("visitor_id", it.id)
                vals.put("type", MeetingRelationType.Guest.typeId)
                AppDelegate.instance.dbHelper?.createRelationMeeting(vals)
            }
            uiHandler.post( Runnable() {
                listener.invoke()
            })
        }).start()
    }

    /**
     * A null reason is sent as an empty string. Transport failures use code -1006.
     */
    fun cancel (reason: String?, listener : (error: ApiError?) -> Unit) {
        ApiRequest.retrofit.create(ApiMeetings::class.java).cancel(
                                    id,
                                    reason ?: "")
                                    .enqueue(object : Callback<MeetengRequestResponse> {
                                        override fun onFailure(call: Call<MeetengRequestResponse>?, t: Throwable?) {
                                            Log.d(TAG, "error:")
                                            listener.invoke(ApiError(-1006, t?.localizedMessage ?: ""))
                                        }
                                        override fun onResponse(call: Call<MeetengRequestResponse>?, response: Response<MeetengRequestResponse>?) {
                                            val body = response?.body()
                                            if (response?.isSuccessful == true && body?.status == true) {
                                                // The status changes locally only after the server
                                                // accepts the cancel, and it is then persisted by
                                                // store before the listener gets null.
                                                meetingStatus = MeetingStatus.Cancelled
                                                store() {
                                                    listener.invoke(null)
                                                }
                                            } else {
                                                listener.invoke(ApiError.parseError(response))
                                            }
                                        }
            })
    }

    /**
     * Transport failures use code -1006, the same as cancel.
     */
    fun confirm(listener : (error: ApiError?) -> Unit) {
        ApiRequest.retrofit.create(ApiMeetings::class.java).confirm(id)
            .enqueue(object : Callback<MeetengRequestResponse> {
                override fun onFailure(call: Call<MeetengRequestResponse>?, t: Throwable?) {
                    Log.d(TAG, "error:")
                    listener.invoke(ApiError(-1006, t?.localizedMessage ?: ""))
                }
                override fun onResponse(call: Call<MeetengRequestResponse>?, response: Response<MeetengRequestResponse>?) {
                    val body = response?.body()
                    if (response?.isSuccessful == true && body?.status == true) {
                        // On success the meeting becomes Confirmed and therefore a favorite. The
                        // change is stored before the listener receives null.
                        meetingStatus = MeetingStatus.Confirmed
                        isFavorite = meetingStatus == MeetingStatus.Confirmed
                        store() {
                            listener.invoke(null)
                        }
                    } else {
                        listener.invoke(ApiError.parseError(response))
                    }
                }
            })
    }
}
