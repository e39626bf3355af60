/*
 * Models a contact that can be marked as a favourite, in either the visitor or the exhibitor role.
 * It moves the contact's data between several forms: a split text line, a JSON array, server JSON
 * mapped by Gson, an Android Parcel and database ContentValues. personState picks how the title
 * and the image source are built; Gson skips it, but the Parcel carries it. The refresh and store
 * methods run their database call on a new thread, and most of them then post back to the main
 * looper, where updateFrom copies the loaded person into this instance.
 */
package com.teldelor.demo.models

import android.content.ContentValues
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import com.teldelor.demo.interfaces.ImageSourceInterface
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.filterNotEmpty
import com.teldelor.demo.tools.request.ApiError
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.lang.ref.WeakReference
import java.util.ArrayList

import kotlin.jvm.JvmField

import org.json.JSONArray

open class Person : FavouritableModel, ImageSourceInterface {

    companion object {
        private val TAG = "Person"
        @JvmField val CREATOR: Parcelable.Creator<Person> = object : Parcelable.Creator<Person> {
            override fun createFromParcel(source: Parcel): Person  = Person(source)
            override fun newArray(size: Int): Array<Person?> = arrayOfNulls(size)
        }
    }

    constructor() : super(0)

    constructor(accountId: Long) : super(accountId) {
        this.personState = PersonState.Visitor
    }

    /**
     * Sets only the name, company and gender fields, and marks the person as a visitor.
     */
    constructor (accountId: Long,
                 firstname: String?,
                 lastname: String?,
                 companyname: String?,
                 gender: String?) : super(accountId) {
        this.firstName = firstname
        this.lastName = lastname
        this.companyname = companyname
        this.personState = PersonState.Visitor
        this.gender = gender
        this.categoryId = categoryId
    }

    constructor (accountId: Long,
                 firstname: String?,
                 lastname: String?,
                 companyname: String?,
                 website: String?,
                 country: String?,
                 city: String?,
                 address: String?,
                 gender: String?) : super(accountId) {
        this.firstName = firstname
        this.lastName = lastname
        this.companyname = companyname
        this.web = website
        this.countryname = country
        this.city = city
        this.address = address
        this.personState = PersonState.Visitor
        this.gender = gender
    }

    /**
     * Reads fields by fixed position and skips index 0. A field is set only when the list is long
     * enough to hold its index, so for example a list of size 5 fills barCode, gender, firstName
     * and lastName and leaves the rest at their defaults.
     */
    constructor (accountId: Long, splitLine: ArrayList<String>) : super(accountId) {
        if (splitLine.size > 1) {
            barCode = splitLine[1]
        }
        if (splitLine.size > 2) {
            gender = splitLine[2]
        }
        if (splitLine.size > 3) {
            firstName = splitLine[3]
        }
        if (splitLine.size > 4) {
            lastName = splitLine[4]
        }
        if (splitLine.size > 5) {
            position = splitLine[5]
        }
        if (splitLine.size > 6) {
            companyname = splitLine[6]
        }
        if (splitLine.size > 7) {
            countryname = splitLine[7]
        }
        if (splitLine.size > 8) {
            city = splitLine[8]
        }
        if (splitLine.size > 9) {
            email = splitLine[9]
        }
        if (splitLine.size > 10) {
            phone = splitLine[10]
        }
        if (splitLine.size > 11) {
            web = splitLine[11]
        }
        this.personState = PersonState.Visitor
    }

    /**
     * Uses the same positions as the list constructor up to index 8. Index 9 holds exhibitorId
     * here, so email, phone and web move to indexes 10 to 12 instead of 9 to 11.
     */
    constructor (accountId: Long, splitJSONArray: JSONArray) : super(accountId) {
        if (splitJSONArray.length() > 1) {
            barCode = splitJSONArray.optString(1)
        }
        if (splitJSONArray.length() > 2) {
            gender = splitJSONArray.optString(2)
        }
        if (splitJSONArray.length() > 3) {
            firstName = splitJSONArray.optString(3)
        }
        if (splitJSONArray.length() > 4) {
            lastName = splitJSONArray.optString(4)
        }
        if (splitJSONArray.length() > 5) {
            position = splitJSONArray.optString(5)
        }
        if (splitJSONArray.length() > 6) {
            companyname = splitJSONArray.optString(6)
        }
        if (splitJSONArray.length() > 7) {
            countryname = splitJSONArray.optString(7)
        }
        if (splitJSONArray.length() > 8) {
            city = splitJSONArray.optString(8)
        }
        if (splitJSONArray.length() > 9) {
            // optLong gives 0 when the entry is missing or is not a number.
            exhibitorId = splitJSONArray.optLong(9)
        }

        if (splitJSONArray.length() > 10) {
            email = splitJSONArray.optString(10)
        }
        if (splitJSONArray.length() > 11) {
            phone = splitJSONArray.optString(11)
        }
        if (splitJSONArray.length() > 12) {
            web = splitJSONArray.optString(12)
        }

        this.personState = PersonState.Visitor
    }

    @Expose @SerializedName("first_name") var firstName: String? = null
    @Expose @SerializedName("last_name") var lastName: String? = null
    @Expose @SerializedName("gender") var gender: String? = null
    @Expose @SerializedName("company") var companyname: String? = null
    @Expose @SerializedName("country") var countryname: String? = null
    @Expose @SerializedName("city") var city: String? = null
    @Expose @SerializedName("address") var address: String? = null
    @Expose @SerializedName("web") var web: String? = null
    @Expose @SerializedName("code") var barCode: String? = null
    @Expose @SerializedName("position") var position: String? = null
    @Transient var personState: PersonState = PersonState.Visitor
    @JvmName("setPersonStateFn") fun setPersonState(state: PersonState) { personState = state }
    /**
     * Unlike the other ids, this one starts at 0 rather than null.
     */
    @Expose @SerializedName("exhibitor_id") var exhibitorId: Long? = 0
    @Expose @SerializedName("badge_id") var badgeId: Long? = null
    @Expose @SerializedName("email") var email: String? = null
    @Expose @SerializedName("phone") var phone: String? = null
    @Expose @SerializedName("category_id") var categoryId: Long? = null
    @Expose @SerializedName("ext_barcode") var extBarCode: String? = null
    @Expose @SerializedName("current") var _current: Boolean? = null
    /**
     * A missing or null "current" value reads as true, so only an explicit false from the server
     * makes storeAfterRequest write the person.
     */
    var current: Boolean
        get() = _current ?: true
        set(value) {
            _current = value
        }

    @Expose @SerializedName("error") var error: ApiError? = null

    /**
     * Fields must be read in exactly the order writeToParcel writes them, after the superclass
     * part. Otherwise every later value is read into the wrong field.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        this.firstName = parcel.readString()
        this.lastName = parcel.readString()
        this.gender = parcel.readString()
        this.companyname = parcel.readString()
        this.countryname = parcel.readString()
        this.city = parcel.readString()
        this.address = parcel.readString()
        this.web = parcel.readString()
        this.barCode = parcel.readString()
        this.position = parcel.readString()
        val stateIndex = parcel.readInt()
        // An out-of-range ordinal leaves personState at its Visitor default instead of throwing.
        if (stateIndex >= 0 && stateIndex < PersonState.values().size) {
            this.personState = PersonState.values()[stateIndex]
        }
        // The nullable Long fields go through readValue and writeValue, so a null survives the
        // round trip.
        this.exhibitorId = parcel.readValue(Long::class.java.classLoader) as Long?
        this.badgeId = parcel.readValue(Long::class.java.classLoader) as Long?
        this.email = parcel.readString()
        this.phone = parcel.readString()
        this.extBarCode = parcel.readString()
        this.categoryId = parcel.readValue(Long::class.java.classLoader) as Long?
    }

    /**
     * Joins the non-empty parts with Kotlin's default ", " separator, so country "France" and city
     * "Paris" give "France, Paris".
     */
    val location: String
        get() = arrayOf(countryname, city).filterNotEmpty().joinToString()

    open val title: String
        get() {
            // Exhibitors are titled by company alone. Anyone else gets gender, first name and last
            // name, joined by single spaces after filterNotEmpty.
            if (this.personState == PersonState.Exhibitor) {
                return this.companyname ?: ""
            } else {
                return arrayOf(gender, firstName, lastName).filterNotEmpty().joinToString(" ")
            }
        }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(this.firstName)
        dest.writeString(this.lastName)
        dest.writeString(this.gender)
        dest.writeString(this.companyname)
        dest.writeString(this.countryname)
        dest.writeString(this.city)
        dest.writeString(this.address)
        dest.writeString(this.web)
        dest.writeString(this.barCode)
        dest.writeString(this.position)
        // The state is stored by ordinal, so reordering the PersonState constants changes how
        // existing parcels decode.
        dest.writeInt(this.personState.ordinal)
        dest.writeValue(this.exhibitorId)
        dest.writeValue(this.badgeId)
        dest.writeString(this.email)
        dest.writeString(this.phone)
        dest.writeString(this.extBarCode)
        dest.writeValue(this.categoryId)
    }

    override fun updateDBFavouriteState() {
        // The !! throws if the database helper has not been set up. The write runs on the caller's
        // thread.
        val dbHelper = AppDelegate.instance.dbHelper!!
        dbHelper.updateConnectionFavoriteState(this.id, this.isFavorite)
    }

    override fun updateParamsForChangeFavouriteState(params: HashMap<String, String>, isFavoriteState: Boolean) {
        // Both branches send this.id. A true isFavoriteState builds a delete request keyed by
        // to_account_id; false builds an add request keyed by connection_user_id.
        if (isFavoriteState) {
            params["delete_connection"] = "true"
            params["to_account_id"] = this.id.toString()
        } else {
            params["add_connection"] = "true"
            params["connection_user_id"] = this.id.toString()
        }
    }

    // region Interface for images
    override fun getImageSourceType(): String {
        // The current state decides the image source type, so a visitor and an exhibitor with the
        // same id may resolve to different images.
        return personState.imageSource
    }

    override fun getSignatureString(): String? {
        return signature
    }
    // endregion Interface for images


    interface OnUpdateInfoListener {
        fun didUpdatedInfo(person: Person)
    }

    /**
     * Copies every field, including the inherited id, accountId, isFavorite and signature. It does
     * not copy _current or error.
     */
    open fun <T : Person> updateFrom(person: T) {
        this.id = person.id
        this.accountId = person.accountId
        this.isFavorite = person.isFavorite
        this.firstName = person.firstName
        this.lastName = person.lastName
        this.gender = person.gender
        this.companyname = person.companyname
        this.countryname = person.countryname
        this.city = person.city
        this.address = person.address
        this.web = person.web
        this.barCode = person.barCode
        this.position = person.position
        this.personState = person.personState
        this.exhibitorId = person.exhibitorId
        this.badgeId = person.badgeId
        this.email = person.email
        this.phone = person.phone
        this.extBarCode = person.extBarCode
        this.categoryId = person.categoryId
        this.signature = person.signature
    }
    fun updateInfoFromDB(listener: ((Person) -> Unit)?) {
        // The handler is bound to the main looper, so the update and the listener run on the UI
        // thread.
        val handler = Handler(Looper.getMainLooper())

        // The posted task holds this object only weakly. If the person has been collected by the
        // time the lookup finishes, the task does nothing.
        val weakSelf = WeakReference<Person>(this)
        // accountId is captured before the thread starts, so the lookup uses the value as it was
        // at call time.
        val accountId = this.accountId

        Thread(Runnable {
            val person =  AppDelegate.instance.dbHelper?.getPersonById(accountId)
            // When no row is found, or the database helper is null, nothing is posted and the
            // listener is never called.
            person?.let { x: Person ->
                handler.post ({
                    val self = weakSelf.get() ?: return@post
                    self.updateFrom(x)
                    listener?.invoke(self)
                })
            }
        }).start()
    }

    /**
     * Logs the id and then refreshes without a callback.
     */
    open fun updateInfoFromDB() {
        Log.d(TAG, "update person id: ${this.id}")
        this.updateInfoFromDB(null)
    }

    fun updateInfoInCurrentThread() {
        val handler = Handler(Looper.getMainLooper())

        // Looks the person up by accountId on a new thread and copies the result into this object
        // from that thread, without posting to the main looper.
        Thread(Runnable {
            val person = AppDelegate.instance.dbHelper?.getPersonById(this.accountId)
            person?.let { x: Person ->
                this.updateFrom(x)
            }
        }).start()
    }

    /**
     * Hands this person to updatePerson on a new thread, then copies the returned person back into
     * this object on the main thread before notifying the listener.
     */
    fun storeWithListener(listener: OnUpdateInfoListener?) {
        val handler = Handler(Looper.getMainLooper())

        Thread(Runnable {
            val person = AppDelegate.instance.dbHelper?.updatePerson(this)
            // A null result from updatePerson, or a missing database helper, means neither the
            // update nor the listener runs.
            person?.let { x ->
                handler.post ({
                    this.updateFrom(x)
                    listener?.didUpdatedInfo(this)
                })
            }
        }).start()
    }

    /**
     * Several column names differ from the JSON keys: id goes to visitor_id, barCode to bar_code
     * and web to website. personState and current are not stored.
     */
    fun getContentValues(): ContentValues {
        val contentValues = ContentValues()
        contentValues.put("visitor_id", this.id)
        contentValues.put("gender", this.gender)
        contentValues.put("first_name", this.firstName)
        contentValues.put("last_name", this.lastName)
        contentValues.put("company", this.companyname)
        contentValues.put("country", this.countryname)
        contentValues.put("city", this.city)
        contentValues.put("address", this.address)
        contentValues.put("position", this.position)
        contentValues.put("bar_code", this.barCode)
        contentValues.put("exhibitor_id", this.exhibitorId)
        contentValues.put("ext_barcode", this.extBarCode)
        contentValues.put("phone", this.phone)
        contentValues.put("email", this.email)
        contentValues.put("website", this.web)
        contentValues.put("badge_id", this.badgeId)
        contentValues.put("category_id", this.categoryId)
        contentValues.put("signature", this.signature)
        return contentValues
    }

    /**
     * Two persons are equal whenever their ids match, whatever their other fields hold and even
     * when one is a subclass instance.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is Person -> false
            this.id != other.id -> false
            else -> true
        }
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }

    fun storeAfterRequest() {
        if (!this.current) { // Если пользователь был найден только на сервере, добавляем его в базу
            // The database write runs on a separate thread, and the caller gets no signal when it
            // finishes.
            Thread(Runnable {
                AppDelegate.instance.dbHelper?.storeExternalPerson(this)
            }).start()
        }
    }
}
