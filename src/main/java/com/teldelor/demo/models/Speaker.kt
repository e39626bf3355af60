/*
 * Models a speaker as a Person in the Speaker state, built from explicit values, a Parcel or a
 * joined database row, and written back to a Parcel. A cursor row also sets the favorite flag from
 * a joined user_connection column and, when that column exists, a visitor badge id. fromCursor
 * builds a speaker only when the row's visitor id is positive. Favorite changes go to the local
 * database through accountId, and to request parameters through
 * updateParamsForChangeFavouriteState.
 */
package com.teldelor.demo.models

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.db.DBCommonConstants
import kotlin.jvm.JvmField

class Speaker : Person {
    lateinit var descriptions: String
    override var accountId: Long = 0

    constructor(
        id: Long, firstName: String, lastName: String, jobPosition: String,
        company: String, descriptions: String, accountId: Long
    ) : super(id, firstName, lastName, company, null) {
        position = jobPosition
        this.descriptions = descriptions
        this.accountId = accountId
        setPersonState(PersonState.Speaker)
    }

    constructor(p: Parcel) : super(p) {
        // Fields follow writeToParcel order after the Person part; a null description string
        // becomes empty so the non-null property stays set.
        descriptions = p.readString().orEmpty()
        accountId = p.readLong()
        setPersonState(PersonState.Speaker)
    }

    constructor(cursor: Cursor) : super(
        cursor.getLong(column(cursor, "speaker", "speaker_id")),
        cursor.getString(column(cursor, "speaker", "first_name")),
        cursor.getString(column(cursor, "speaker", "last_name")),
        cursor.getString(column(cursor, "speaker", "company")),
        null
    ) {
        position = cursor.getString(column(cursor, "speaker", "job_position"))
        descriptions = cursor.getString(column(cursor, "speaker", "description"))
        accountId = cursor.getLong(column(cursor, "speaker", "account_id"))

        // a joined connection row marks the speaker as favorite
        val clinetIdIndex = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_connection", "user_id"))
        // A NULL user_id, or a value of 0 or less, leaves the speaker not marked as favorite.
        isFavorite = (cursor.getType(clinetIdIndex) != Cursor.FIELD_TYPE_NULL && cursor.getInt(clinetIdIndex) > 0)
        setPersonState(PersonState.Speaker)

        // badge_id is read only when the joined row has that column, since getColumnIndex returns
        // -1 when the column is missing.
        if (cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "badge_id")) >= 0) {
            badgeId = cursor.getLong(column(cursor, "visitor", "badge_id"))
        }

        signature = cursor.getString(column(cursor, "speaker", "signature"))
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeString(descriptions)
        out.writeLong(accountId)
    }

    override fun updateDBFavouriteState() {
        AppDelegate.getInstance().dbHelper!!.updateConnectionFavoriteState(accountId, isFavorite)
    }

    /**
     * When favorite is true, the parameters ask to delete the connection via to_account_id; when
     * false, they ask to add one via connection_user_id. Both use accountId.
     */
    override fun updateParamsForChangeFavouriteState(params: HashMap<String, String>, favorite: Boolean) {
        if (favorite) {
            params["delete_connection"] = "true"
            params["to_account_id"] = accountId.toString()
        } else {
            params["add_connection"] = "true"
            params["connection_user_id"] = accountId.toString()
        }
    }

    /**
     * Speaker-only fields are copied only when the source is also a Speaker; otherwise only the
     * Person fields are updated.
     */
    override fun <T : Person> updateFrom(person: T) {
        super.updateFrom(person)
        if (person is Speaker) {
            accountId = person.accountId
            descriptions = person.descriptions
        }
    }

    companion object {
        private const val TAG = "Speaker"

        /**
         * Nine aliased speaker columns, then the aliased user_connection.user_id, all joined into
         * one string with ", ".
         */
        @JvmField
        val Columns_2 = arrayOf(
            listOf("speaker_id", "first_name", "last_name", "job_position", "company", "description", "exhibitor_id", "account_id","signature")
                .joinToString { DBCommonConstants.tableColumnASCustomName("speaker", it) },
            DBCommonConstants.tableColumnASCustomName("user_connection", "user_id")
        ).joinToString()

        @JvmField
        val CREATOR = object : Parcelable.Creator<Speaker> {
            override fun createFromParcel(`in`: Parcel): Speaker = Speaker(`in`)
            override fun newArray(size: Int): Array<Speaker?> = arrayOfNulls(size)
        }

        /**
         * Returns null when visitor_id is 0 or negative, so rows without a positive visitor id
         * yield no speaker.
         */
        fun fromCursor(cursor: Cursor): Speaker? {
            return if (cursor.getLong(column(cursor, "visitor", "visitor_id")) > 0) {
                Speaker(cursor)
            } else null
        }
    }
}
