/*
 * Holds an account id, token, lead-capture flag and an optional Person, created from JSON through
 * Gson or restored from a parcel. Gson fills the annotated fields and uses PersonStateDeserializer
 * for PersonState values. Because person is transient, it stays null after fromJson until
 * updateInfoFromDB loads it from the database. Parcel reads and writes share one fixed order:
 * account, token, person, lead-capture flag.
 */
package com.teldelor.demo.models

import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.teldelor.demo.tools.AppDelegate
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.lang.ref.WeakReference
import java.lang.reflect.Type

class User : Parcelable {
    @Expose
    @SerializedName("version")
    var version: Int? = null

    @Expose
    @SerializedName("id")
    val account: Long

    @Expose
    @SerializedName("token")
    val token: String

    @Expose
    @SerializedName("lc")
    var enableLeadCapture = false
    /**
     * Skipped by Gson; within this class it is set only by the parcel constructor or by
     * updateInfoFromDB.
     */
    @Transient
    var person: Person? = null
        private set

    constructor(userId: Long, userToken: String) {
        this.account = userId
        this.token = userToken
    }

    /**
     * Reads in the order writeToParcel writes; a null token becomes an empty string, and any
     * positive byte enables lead capture.
     */
    constructor(parcel: Parcel) {
        account = parcel.readLong()
        token = parcel.readString() ?: ""
        person = parcel.readParcelable(Person::class.java.classLoader)
        enableLeadCapture = parcel.readByte().toInt() > 0
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(account)
        dest.writeString(token)
        dest.writeParcelable(person, flags)
        dest.writeByte((if (enableLeadCapture) 1 else 0).toByte())
    }

    // Reads the person from the database on a background thread and applies it on the main thread.
    fun updateInfoFromDB(listener: ((User) -> Unit)?) {
        val handler = Handler(Looper.getMainLooper())
        // The weak reference lets this User be collected while the thread runs; if it is gone when
        // the result arrives, the result is dropped and the listener is not called.
        val userRef = WeakReference(this)
        // Copied into a local so the background thread reads the id without going through the
        // User.
        val accountId = account
        Thread {
            AppDelegate.getInstance().dbHelper?.let {
                val result = it.getPersonById(accountId)
                // When the helper is null or no person matches, nothing is posted and the listener
                // is never invoked.
                if (result != null)
                    handler.post {
                        val user = userRef.get()
                        if (user != null) {
                            // An existing Person is updated in place, so other holders of that
                            // same object see the new data; otherwise the loaded Person is
                            // attached.
                            if (user.person != null)
                                user.person!!.updateFrom(result)
                            else user.person = result
                            listener?.invoke(user)
                        }
                    }
            }
        }.start()
    }

    class PersonStateDeserializer : JsonDeserializer<PersonState> {

        @Throws(JsonParseException::class)
        override fun deserialize(json: JsonElement,
                                 typeOfT: Type,
                                 context: JsonDeserializationContext): PersonState {
            // The JSON value must be a primitive string; it is mapped to a PersonState by name.
            return PersonState.fromName(json.asString)
        }
    }

    companion object {
        @JvmStatic
        fun fromJson(json: String): User {
            val result: User = GsonBuilder()
                    .registerTypeAdapter(PersonState::class.java, PersonStateDeserializer())
                    .create()
                    .fromJson(json, User::class.java)
            return result
        }

        @JvmField
        val CREATOR: Parcelable.Creator<User> = object : Parcelable.Creator<User> {
            override fun createFromParcel(parcel: Parcel): User {
                return User(parcel)
            }

            override fun newArray(size: Int): Array<User?> {
                return arrayOfNulls<User>(size)
            }
        }
    }
}
