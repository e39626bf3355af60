/*
 * A chat message model that can be built in five ways: for a new outgoing message, from explicit
 * fields, from a cursor by column name, from a cursor by position, from a parcel, or from JSON
 * through fromJson. It writes itself to the local database through dbHelper and sends requests
 * through ApiRequest. The read-flag and delete requests pass this instance as their receiver, so
 * the server's reply comes back to receiveResponse or receiveError, which update state and notify
 * a weakly held listener. writeToParcel and the parcel constructor must handle the same fields in
 * the same order.
 */
package com.teldelor.demo.models

import android.content.ContentValues
import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.db.DBCommonConstants
import com.teldelor.demo.tools.request.ApiCommunicatorReceiver
import com.teldelor.demo.tools.request.ApiRequest
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.util.Date
import kotlin.jvm.JvmField

class Message: FavouritableModel {
    interface OnChangeReadedFlagListener {
        fun readFlagDidChanged(message: Message)
    }

    /**
     * Equality and hash use only contact, so groups with the same contact but different counts or
     * messages count as equal, and a set or map keeps one group per contact. addUnreaded adds
     * count as given, so a negative count lowers the total.
     */
    data class ContactMessages(val contact: Person, var unreaded: Int = 0, val messages: ArrayList<Message>) {
        fun addUnreaded(count: Int) {
            unreaded += count
        }

        override fun equals(other: Any?): Boolean {
            if (other != null && other is ContactMessages) {
                return this.contact == other.contact
            }
            return false
        }

        override fun hashCode(): Int {
            return this.contact.hashCode()
        }
    }

    /**
     * Gson target for a JSON object that holds the message under the key "message". If the key is
     * missing, message is null.
     */
    private data class MessageWrapper(val message: Message? = null)

    var correspondentName: String? = null
    var subject: String? = null
    var body: String? = null
    var timestamp: Long = 0
    var correspondentId: Long = 0
    // raw favourite flag as delivered in JSON
    private var is_favorite: Int = 0
    var exhibitorId: Long = 0
    var exhibitorName: String? = null
    var isCorrespondentAdmin: Boolean = false
    /**
     * Outside construction, this is set only in receiveResponse, after the server confirms the
     * read-flag request.
     */
    var isReaded: Boolean = false
        private set

    /**
     * Held weakly so a pending request does not keep the listener alive. It is marked transient,
     * so Gson's default settings skip it.
     */
    @Transient
    private var weakReadFlagListener: WeakReference<OnChangeReadedFlagListener>? = null

    var sender_id: Long = 0

    var receiver_id: Long = 0

    var incoming: Boolean = false

    // for new messages
    constructor(message_id: Long, correspondentId: Long, body: String) : super(message_id) {
        this.correspondentId = correspondentId
        this.body = body
        // Timestamp is in whole seconds: 1700000000123 ms / 1000 gives 1700000000.
        this.timestamp = Date().time / 1000
        this.subject = "_"
    }

    constructor(message_id: Long,
                correspondentName: String,
                correspondentId: Long,
                subject: String,
                body: String,
                timestamp: Long,
                exhibitorId: Long,
                favorite: Boolean,
                isAdmin: Boolean,
                isReaded: Boolean) : super(message_id) {
        this.correspondentName = correspondentName
        this.correspondentId = correspondentId
        this.subject = subject
        this.body = body
        this.timestamp = timestamp
        this.exhibitorId = exhibitorId
        setFavorite(favorite)
        this.isCorrespondentAdmin = isAdmin
        this.isReaded = isReaded
    }

    /**
     * The query must return every aliased user_message column read here plus the unaliased
     * message_income column. The correspondent and exhibitor fields keep their defaults.
     */
    constructor(cursor: Cursor) : super(cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_message", "message_id")))) {
        subject = cursor.getString(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_message", "subject")))
        body = cursor.getString(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_message", "body")))
        timestamp = cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_message", "time")))
        sender_id = cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_message", "sender_id")))
        receiver_id = cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_message", "receiver_id")))
        setFavorite(cursor.getInt(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_message", "favorite"))) > 0)
        incoming = cursor.getInt(cursor.getColumnIndex("message_income")) > 0

        isReaded = cursor.getInt(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_message", "readed"))) > 0
    }

    /**
     * Positional layout starting at start: id, subject, body, time, favorite, correspondentId, two
     * name parts, exhibitorName, incoming and readed, which is 11 columns. The query must select
     * them in exactly this order.
     */
    constructor(cursor: Cursor, start: Int) : super(cursor.getLong(start)) {
        var c = start + 1
        subject = cursor.getString(c++)
        body = cursor.getString(c++)
        timestamp = cursor.getLong(c++)
        setFavorite(cursor.getInt(c++) > 0)

        correspondentId = cursor.getLong(c++)
        // Arguments are evaluated left to right, so the first part read comes first. Null parts
        // are dropped: "A" with null gives "A", and "A" with "B" gives "A B".
        correspondentName = listOfNotNull(cursor.getString(c++), cursor.getString(c++)).joinToString(" ")

        exhibitorName = cursor.getString(c++)

        incoming = cursor.getInt(c++) > 0

        isReaded = cursor.getInt(c) > 0
    }

    override fun toString(): String {
        return "{'id':$id, 'sender_or_receiver_id':$correspondentId, 'subject':'$subject', 'DATE':$timestamp, 'isFavorite':${isFavorite()}}"
    }

    override fun updateDBFavouriteState() {
        AppDelegate.getInstance().dbHelper?.updateMessageFavouriteState(id, isFavorite())
    }

    override fun updateParamsForChangeFavouriteState(params: java.util.HashMap<String, String>, favorite: Boolean) {
        params["message_id"] = id.toString()
        params[if (favorite) "del_from_favorite" else "add_to_favorite"] = "true"
    }

    /**
     * Only id, sender, receiver, body, subject, time, favourite and read state are stored.
     * Correspondent and exhibitor fields are not persisted, and favorite is written as a Boolean
     * while readed is written as 1 or 0.
     */
    fun updateDB() {
        val values = ContentValues()
        values.put("message_id", id)
        values.put("receiver_id", receiver_id)
        values.put("sender_id", sender_id)
        values.put("body", body)
        values.put("subject", subject)
        values.put("time", timestamp)
        values.put("favorite", isFavorite())
        values.put("readed", if (isReaded) 1 else 0)
        AppDelegate.getInstance().dbHelper?.createMessage(values)
    }

    /**
     * A null listener keeps any earlier one. The request is sent only while isReaded is false, and
     * the flag changes only when the response arrives, so two calls before the reply send two
     * requests.
     */
    fun setReaded(listener: OnChangeReadedFlagListener?) {
        if (listener != null) {
            weakReadFlagListener = WeakReference(listener)
        }

        if (!isReaded) {

            val params = AppDelegate.getInstance().defaultUserRequestParams()

            params["message_id"] = id.toString()
            params["is_read"] = "true"

            try {
                ApiRequest().receiveGet("profileappnew", params, TAG_READED_UPDATE, this)
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Replies go to the caller's receiver, not to this message. The tag appends the id, so id 42
     * gives "com.teldelor.chat.message.new42" and lets the receiver match a reply to its message.
     */
    fun sendToServer(receiver: ApiCommunicatorReceiver) {

        val params = AppDelegate.getInstance().defaultUserRequestParams()
        params["to"] = correspondentId.toString()
        // A null subject or body is sent as the literal text "null".
        params["title"] = subject ?: "null"

        try {
            params["message"] = body ?: "null"
            params["timestamp"] = timestamp.toString()

            val tag = TAG_NEW_MESSAGE + id
            ApiRequest().receivePost(REQUEST_SEND_MESSAGE, "", null, params, tag, receiver)

        } catch (e: UnsupportedEncodingException) {
            Crashlytics.logException(e)
            Log.e(TAG, "error:", e)
        } catch (e: IOException) {
            Log.e(TAG, "error:", e)
        }

    }

    /**
     * Copies the server's fields into this instance, including a new id, and forces incoming to
     * false. Read state and correspondent and exhibitor fields are left as they were. On a parse
     * error or a missing message, the instance is unchanged.
     */
    fun updateFromJson(json: String) {
        val wrapper: MessageWrapper?

        try {
            wrapper = Gson().fromJson(json, MessageWrapper::class.java)

            val message = wrapper?.message
            if (message != null) {
                message.incoming = false
                id = message.id
                subject = message.subject
                body = message.body
                timestamp = message.timestamp
                receiver_id = message.receiver_id
                sender_id = message.sender_id
                setFavorite(message.is_favorite > 0)
            }

        } catch (e: JsonSyntaxException) {
            Log.e(TAG, "fromJson: ", e)
        }

    }

    /**
     * The local row is deleted right after the request is issued, whatever the request's outcome.
     * An IOException is printed and deletion still proceeds.
     */
    fun delete() {
        val params = AppDelegate.getInstance().defaultUserRequestParams()
        params["delete_message"] = "true"
        params["message_id"] = id.toString()

        try {
            ApiRequest().receiveGet("profileappnew", params, TAG_DELETE_MESSAGE, this)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val ids = ArrayList<Long>()
        ids.add(id)

        AppDelegate.getInstance().dbHelper?.deleteMessages(ids)
    }

    /**
     * Only the read-flag reply is handled here. The flag is stored locally, and the listener
     * reference is cleared before the callback so it fires at most once. If the listener was
     * already collected, the reference is kept and no callback runs.
     */
    override fun receiveResponse(response: String, tag: String) {
        super.receiveResponse(response, tag)

        if (tag == TAG_READED_UPDATE) {
            isReaded = true

            updateDB()

            weakReadFlagListener?.let {
                val listener = it.get()
                if (listener != null) {
                    weakReadFlagListener = null
                    listener.readFlagDidChanged(this)
                }
            }
        }
    }

    /**
     * A 401 goes to the app delegate whatever the tag. Other read-flag errors are only logged,
     * which leaves isReaded false so setReaded can retry.
     */
    override fun receiveError(errorCode: Int, reasonPhrase: String, tag: String) {
        super.receiveError(errorCode, reasonPhrase, tag)

        if (errorCode == 401) {
            AppDelegate.getInstance().didReceivedUnauthorizedStatus()
        } else if (tag == TAG_READED_UPDATE) {
            Log.d(TAG, "error set flag readed")
        }
    }

    override fun noInternetConnection(tag: String) {
        super.noInternetConnection(tag)

        if (tag == TAG_READED_UPDATE) {
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The superclass writes first. Booleans are written as single bytes, 1 or 0, and the order
     * here must match the parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)

        dest.writeString(correspondentName)
        dest.writeLong(correspondentId)

        dest.writeLong(receiver_id)
        dest.writeLong(sender_id)

        dest.writeLong(exhibitorId)
        dest.writeString(exhibitorName)

        dest.writeString(subject)

        dest.writeString(body)

        dest.writeLong(timestamp)

        dest.writeByte((if (incoming) 1 else 0).toByte())
        dest.writeByte((if (isCorrespondentAdmin) 1 else 0).toByte())
        dest.writeByte((if (isReaded) 1 else 0).toByte())
    }

    // Parcelling part
    constructor(parcel: Parcel) : super(parcel) {

        // Reads in the same order writeToParcel wrote. Moving any read shifts every following
        // field.
        correspondentName = parcel.readString()
        correspondentId = parcel.readLong()

        receiver_id = parcel.readLong()
        sender_id = parcel.readLong()

        exhibitorId = parcel.readLong()
        exhibitorName = parcel.readString()

        subject = parcel.readString()
        body = parcel.readString()

        timestamp = parcel.readLong()

        incoming = parcel.readByte() > 0

        isCorrespondentAdmin = parcel.readByte() > 0
        isReaded = parcel.readByte() > 0
    }


    companion object {

        private const val TAG = "Message"

        const val TAG_NEW_MESSAGE = "com.teldelor.chat.message.new"

        private const val TAG_READED_UPDATE = "com.teldelor.message.readed.tag"

        private const val TAG_DELETE_MESSAGE = "com.teldelor.chat.message.delete"

        private const val REQUEST_SEND_MESSAGE = "sendmessage"

        /**
         * A comma-separated select list of user_message columns, each aliased through
         * tableColumnASCustomName. It does not include message_income, which the name-based cursor
         * constructor also reads.
         */
        @JvmField val Columns = arrayListOf("message_id", "subject", "body", "time",
                "favorite", "sender_id", "receiver_id", "readed")
                .map { DBCommonConstants.tableColumnASCustomName("user_message", it) }.joinToString()

        @JvmField val CREATOR: Parcelable.Creator<Message> = object : Parcelable.Creator<Message> {
            override fun createFromParcel(`in`: Parcel): Message {
                return Message(`in`)
            }

            override fun newArray(size: Int): Array<Message?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Returns null when parsing fails or the JSON has no message. Favourite state is applied
         * from the raw is_favorite value, and incoming is set to false.
         */
        fun fromJson(json: String): Message? {
            val wrapper: MessageWrapper?
            var message: Message? = null

            try {
                wrapper = Gson().fromJson(json, MessageWrapper::class.java)

                message = wrapper?.message
                if (message != null) {
                    message.setFavorite(message.is_favorite > 0)
                }
                message?.incoming = false
            } catch (e: JsonSyntaxException) {
                Log.e(TAG, "fromJson: ", e)
            }

            return message
        }
    }
}
