/*
 * Represents one scanned badge: a scan record with an optional person, a rating, notes, a
 * category, flags and products. A badge is built from a joined database cursor, from a Parcel, or
 * from a fresh barcode/person pair. storeNewBadge saves a new badge locally. sendRequest uploads
 * it, and when the server replies with a scan id it rewrites the local row and takes that id.
 * requestPersonFromServer fills in the person by barcode or account id and reports once to the
 * listener it keeps in finishRequestListener.
 */
package com.teldelor.demo.models

import android.database.Cursor
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import com.teldelor.demo.interfaces.OnFinishListener
import com.teldelor.demo.interfaces.OnFinishRequestListener
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.DateTimeTools
import com.teldelor.demo.tools.db.DBCommonConstants
import com.teldelor.demo.tools.extension.getBoolean
import com.teldelor.demo.tools.extension.getStringNullable
import com.teldelor.demo.tools.request.ApiCommunicatorReceiver
import com.teldelor.demo.tools.request.ApiError
import com.teldelor.demo.tools.request.ApiRequest
import com.teldelor.demo.tools.request.SimpleReceiver
import java.io.IOException
import java.util.Date
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class Badge : FavouritableModel {

    /**
     * Setting a person fills accountId only while it is still 0, so an account id read from the
     * database or set earlier is kept; e.g. accountId 0 and a person with id 15 gives accountId
     * 15, while accountId 9 stays 9.
     */
    var person: Person? = null
        set(value) {
            field = value
            if (accountId == 0L) {
                accountId = value?.id ?: 0
            }
        }
    /**
     * In seconds when set by the barcode/person constructor, which divides milliseconds by 1000;
     * the cursor constructor reads the stored value as is.
     */
    var time: Long = 0
    var products = arrayListOf<Product>()
    /**
     * -1 means no category; the POST upload leaves out "cid" while this is negative.
     */
    var categoryId: Int = -1
    /**
     * Sent to the server as "rate" in the team-member upload.
     */
    var hot: Int = 0
    var notes: String? = null
    var statusNew: Boolean = false
    var contacted: Boolean = false
    var barcode: String? = null

    /**
     * Holds the listener only while a person lookup is in flight; both callback paths call it once
     * and then clear it.
     */
    var finishRequestListener: OnFinishRequestListener<Badge>? = null

    constructor():super(0)
    constructor(id: Long) : super(id)

    /**
     * Expects a cursor whose columns are aliased per table, as Columns_2 does for user_scan, and
     * which joins the visitor, speaker and exhibitor tables.
     */
    constructor(cursor: Cursor) : super(cursor.getLong(
            cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_scan", "scan_id"))
    )) {
        time = cursor.getLong(BaseObject.column(cursor, "user_scan", "time"))
        // Read before the person is assigned, so the person setter keeps this value unless it is
        // 0.
        accountId = cursor.getLong(BaseObject.column(cursor, "user_scan", "visitor_id"))

        val visitorIdCol = BaseObject.column(cursor, "visitor", "visitor_id")
        val speakerIdCol = BaseObject.column(cursor, "speaker", "speaker_id")
        val exhibitorIdCol = BaseObject.column(cursor, "exhibitor", "exhibitor_id")

        // the joined person table that has a non-null id decides the person type
        val person = when {
            // Checked in the order speaker, exhibitor, visitor, so a row with ids in more than one
            // table becomes a Speaker first.
            cursor.getType(speakerIdCol) != Cursor.FIELD_TYPE_NULL-> Speaker(cursor)
            cursor.getType(exhibitorIdCol) != Cursor.FIELD_TYPE_NULL-> Exhibitor(cursor)
            cursor.getType(visitorIdCol) != Cursor.FIELD_TYPE_NULL-> Visitor(cursor)
            else -> null
        }

        person?.let {
            this.person = it
        }

        hot = cursor.getInt(BaseObject.column(cursor, "user_scan", "hot"))
        notes = cursor.getStringNullable(BaseObject.column(cursor, "user_scan", "notes"))
        statusNew = cursor.getBoolean(BaseObject.column(cursor, "user_scan", "statusNew"))
        contacted = cursor.getBoolean(BaseObject.column(cursor, "user_scan", "contacted"))
        categoryId = cursor.getInt(BaseObject.column(cursor, "user_scan", "category"))
        barcode = cursor.getStringNullable(BaseObject.column(cursor, "user_scan", "barcode"))
    }

    override fun updateParamsForChangeFavouriteState(params: HashMap<String, String>, favorite: Boolean) {
    }

    override fun updateDBFavouriteState() {
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; any reorder shifts every
     * later value.
     */
    constructor(parcel: Parcel) : super(parcel) {
        person = parcel.readParcelable(Person::class.java.classLoader)
        time = parcel.readLong()
        notes = parcel.readString()
        categoryId = parcel.readInt()
        statusNew = parcel.readByte() > 0
        hot = parcel.readInt()
        contacted = parcel.readByte() > 0
        barcode = parcel.readString()
        parcel.readList(products as List<*>, Product::class.java.classLoader)
    }

    constructor(barcode: String?=null, person: Person?=null) : super(0) {
        this.barcode = barcode
        this.person = person
        // Current time converted by DateTimeTools, then turned from milliseconds into seconds.
        val formatDate = DateTimeTools.convertToUTCTime(Date())
        time = formatDate.time / 1000
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeParcelable(person, flags)
        parcel.writeLong(time)
        parcel.writeString(notes)
        parcel.writeInt(categoryId)
        parcel.writeByte((if (statusNew) 1 else 0).toByte())
        parcel.writeInt(hot)
        parcel.writeByte((if (contacted) 1 else 0).toByte())
        parcel.writeString(barcode)
        parcel.writeList(products as List<*>)
    }

    fun storeNewBadge(listener: OnFinishListener?) {
        // A handler on the main looper, so the listener runs on the UI thread after the background
        // insert.
        val handler = Handler(Looper.getMainLooper())
        Thread(Runnable {
            val db = AppDelegate.instance.dbHelper
            db?.addScannedVisitor(this)
            handler.post {
                listener?.didFinish()
            }
        }).start()
    }

    /**
     * Takes the server's "scan" object: its "id" becomes this badge's id and its "email" is copied
     * onto the person.
     */
    private fun updateStoredBage(jsonBage: JSONObject) {
        val serverId = jsonBage.getLong("id")
        // The email changes right away on the calling thread; the database writes happen on a
        // worker thread.
        person?.email = jsonBage.getString("email")
        val handler = Handler(Looper.getMainLooper())
        Thread(Runnable {
            // Uses the current local id to find the row before it is replaced by serverId, so this
            // call must run before id changes.
            AppDelegate.instance.dbHelper?.updateScannedVisitor(serverId, id)
            AppDelegate.instance.dbHelper?.updatePerson(person)
            handler.post {
                // id is swapped on the main thread only after both database updates are done.
                id = serverId
            }
        }).start()
    }

    /**
     * POST used for team members; requires AppDelegate.instance.user to be non-null, since its
     * account is read with a non-null assertion.
     */
    private fun sendStoreRequestExtended(receiver: ApiCommunicatorReceiver) {
        val requestPath = "profileappnew"
        val params = AppDelegate.instance.defaultUserRequestParams()
        params["time"] = time.toString()
        params["badge_scan"] = "true"
        val postParams = arrayListOf<Pair<String, String>>()
        // scan_id carries the scanned account id, not this record's id.
        postParams.add(Pair("scan_id", accountId.toString()))
        postParams.add(Pair("team_member_id", AppDelegate.instance.user!!.account.toString()))
        if (categoryId >= 0) {
            postParams.add(Pair("cid", categoryId.toString()))
        }
        postParams.add(Pair("new", (if (statusNew) 1 else 0).toString()))
        postParams.add(Pair("contacted", (if (contacted) 1 else 0).toString()))
        postParams.add(Pair("rate", hot.toString()))
        // joinToString uses ", " as separator, so products 3 and 7 send "3, 7" as one value; no
        // products sends an empty string.
        val productIds = products.joinToString { it.id.toString() }
        postParams.add(Pair("product[]", productIds))
        notes?.let {
            postParams.add(Pair("notes", it))
        }
        Log.d(TAG, "contact:$postParams")
        val request = ApiRequest()
        // An IOException while sending is only printed; the receiver is not told.
        try {
            request.receivePost(requestPath, null, params, postParams, TAG, receiver)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * GET used for other users; requires a non-null person.
     */
    private fun sendStoreRequestSimple(receiver: ApiCommunicatorReceiver) {
        val requestPath = "profileappnew"
        val params = AppDelegate.instance.defaultUserRequestParams()
        params["add_account_scan"] = "true"
        val p = person!!
        // Prefers the person's own id; e.g. id 0 and accountId 42 sends account_id=42.
        val id = if (p.id > 0) p.id else p.accountId
        params["account_id"] = id.toString()
        params["time"] = time.toString()
        val request = ApiRequest()
        try {
            request.receiveGet(requestPath, params, TAG, receiver)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Team members send the full scan details by POST, other users only the account id by GET;
     * both store the server id from the reply, so the scan is not sent again.
     */
    fun sendRequest(isTeamMember: Boolean) {
        if (isTeamMember) {
            sendStoreRequestExtended(object : SimpleReceiver() {
                override fun receiveResponse(response: String, tag: String) {
                    storeResponse(response)
                }

                // Errors and a missing connection are only logged; the badge keeps its local id
                // and nothing is retried here.
                override fun receiveError(errorCode: Int, reasonPhrase: String, tag: String) {
                    Log.d(TAG, "error: $errorCode, $reasonPhrase")
                }

                override fun noInternetConnection(tag: String) {
                    Log.d(TAG, "no internet")
                }
            })
        } else {
            sendStoreRequestSimple(object : SimpleReceiver() {
                override fun receiveResponse(response: String, tag: String) {
                    Log.d(TAG, "request success: badge ${this@Badge}")
                    storeResponse(response)
                }

                override fun receiveError(errorCode: Int, reasonPhrase: String, tag: String) {
                    Log.e(TAG, "request error: $errorCode, '$reasonPhrase'")
                }
            })
        }
    }

    /**
     * A reply without a "scan" object, or text that can't be parsed, is caught and logged; optLong
     * gives 0 for a missing id, so such a reply changes nothing.
     */
    private fun storeResponse(response: String) {
        try {
            val json = JSONObject(response).getJSONObject("scan")
            if (json != null && json.optLong("id") > 0) updateStoredBage(json)
        } catch (e: JSONException) {
            Log.e(TAG, "receiveResponse: $response", e)
        }
    }

    /**
     * The callback replaces this.person only on a successful reply whose body has no error.
     */
    fun requestPersonFromServer(listener: OnFinishRequestListener<Badge>?) {
        finishRequestListener = listener
        val callback = object: Callback<Person> {
            override fun onResponse(call: Call<Person>?, response: Response<Person>?) {
                Log.d(TAG, "getPersonByBarcode: response $response")
                var error : ApiError? = null
                // A null response ends with a null error, as does a successful reply with a null
                // body, and the person is left unchanged.
                if (response != null) {
                    if (response.isSuccessful) {
                        val person = response.body()
                        if (person != null) {
                            if (person.error == null) {
                                this@Badge.person = person
                                this@Badge.person?.apply {
                                    storeAfterRequest()
                                }
                            } else {
                                error = person.error
                            }
                        }
                    } else {
                        // Non-success replies are reported as code -1001 with the error body text.
                        val body = response.errorBody()
                        error = ApiError(-1001, body?.string())
                    }
                }
                finishRequestListener?.requestFinish(this@Badge, error)
                finishRequestListener = null
            }

            override fun onFailure(call: Call<Person>?, t: Throwable?) {
                Log.e(TAG, "getPersonByBarcode", t)
                // Network or conversion failures use the same -1001 code with the throwable's
                // message.
                finishRequestListener?.requestFinish(this@Badge, ApiError(-1001, t?.localizedMessage))
                finishRequestListener = null
            }
        }
        // An empty or null barcode falls back to the lookup by account id.
        if (TextUtils.isEmpty(barcode)) {
            ApiRequest.scanApi.getPersonByAccount(accountId).enqueue(callback)
        } else  {
            barcode?.let {
                ApiRequest.scanApi.getPersonByBarcode(it).enqueue(callback)
            }
        }
    }


    companion object {
        private val TAG = "Badge"
        @JvmField
        val CREATOR = object : Parcelable.Creator<Badge> {
            override fun createFromParcel(parcel: Parcel): Badge {
                return Badge(parcel)
            }

            override fun newArray(size: Int): Array<Badge?> {
                return arrayOfNulls(size)
            }
        }

        @JvmField
        val Columns_2 = arrayListOf(
                "scan_id",
                "visitor_id",
                "time",
                "hot",
                "notes",
                "statusNew",
                "contacted",
                "category",
                "barcode"
        ).joinToString { DBCommonConstants.tableColumnASCustomName("user_scan", it) }
    }
}
