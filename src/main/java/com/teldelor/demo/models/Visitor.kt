/*
 * Visitor is a person row from the local database, built from a Cursor whose columns are found
 * through column() with a table name, or restored from a Parcel. Its PersonState comes from
 * exhibitor_id and admin, and accountId follows that state. Favorite changes go to the database
 * helper and to request parameters. updateInfoFromDB reloads fields on a background task and
 * applies them on the main thread. The companion builds projection strings over the same column
 * list the cursor constructor reads.
 */
package com.teldelor.demo.models

import android.annotation.SuppressLint
import android.database.Cursor
import android.os.AsyncTask
import android.os.Parcel
import android.os.Parcelable
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.Crypt
import com.teldelor.demo.tools.db.DBCommonConstants
import java.util.HashMap

open class Visitor : Person, Parcelable {

    override fun getImageSourceType(): String
        = if (personState == PersonState.Exhibitor) "exhibitor" else "visitor"

    var admin = false
    // Exhibitor admins act through their exhibitor's account
    override var accountId: Long = this.id
        get() = if (this.personState == PersonState.Exhibitor) {
            // A null exhibitorId yields 0, so an Exhibitor without an exhibitor id reports account
            // 0; with exhibitorId 42 it reports 42, while a Visitor with id 7 reports 7.
            this.exhibitorId ?: 0L
        }
        else {
            this.id
        }

    constructor(id: Long) : super(id)
    /**
     * Fields are read in the order writeToParcel wrote them: Person fields first, then the admin
     * byte.
     */
    protected constructor(inParcel: Parcel) : super(inParcel) {
        admin = inParcel.readByte() > 0
        accountId = this.id
    }
    constructor(cursor: Cursor) : this(cursor, "visitor")

    /**
     * table picks the column names to look up; Columns_2 projects under "visitor" and ColumnsUser
     * under "user_visitor".
     */
    constructor(cursor: Cursor, table: String) : super(
        cursor.getLong(column(cursor, table, "visitor_id")),
        cursor.getString(column(cursor, table, "first_name")),
        cursor.getString(column(cursor, table, "last_name")),
        cursor.getString(column(cursor, table, "company")),
        cursor.getString(column(cursor, table, "website")),
        cursor.getString(column(cursor, table, "country")),
        cursor.getString(column(cursor, table,"city")),
        Crypt.decrypt(cursor.getString(column(cursor, table,"address"))),
        cursor.getString(column(cursor, table,"gender"))
    ) {
        position = cursor.getString(column(cursor, table,"position"))
        val bcindex = column(cursor, table,"bar_code")
        // Optional columns are checked for index >= 0, so a projection without them leaves the
        // defaults in place.
        if (bcindex >= 0) {
            barCode = cursor.getString(bcindex)
        }
        var index = column(cursor, table,"exhibitor_id")
        if (index >= 0) {
            exhibitorId = cursor.getLong(index)
        }
        index = column(cursor, table,"admin")
        if (index >= 0) {
            admin = cursor.getInt(index) > 0
        }
        // isFavorite is looked up by its plain name, without the table passed to column().
        index = cursor.getColumnIndex("isFavorite")
        if (index >= 0) {
            isFavorite = cursor.getLong(index) > 0
        }
        index = column(cursor, table,"website")
        if (index >= 0) {
            web = Crypt.decrypt(cursor.getString(index))
        }
        index = column(cursor, table, "phone")
        if (index >= 0) {
            phone = Crypt.decrypt(cursor.getString(index))
        }
        index = column(cursor, table, "email")
        if (index >= 0) {
            email = Crypt.decrypt(cursor.getString(index))
        }
        index = column(cursor, table, "category_id")
        // A SQL NULL keeps categoryId null instead of reading it as 0.
        this.categoryId = if (index >= 0 && cursor.getType(index) != Cursor.FIELD_TYPE_NULL) cursor.getLong(index) else null
        // Example: exhibitor_id 5 with admin 1 gives Exhibitor, with admin 0 gives TeamMember, and
        // a null or 0 exhibitor_id gives Visitor.
        this.personState = if ((this.exhibitorId ?: 0L) > 0L) {
            if (this.admin) PersonState.Exhibitor else PersonState.TeamMember
        } else {
            PersonState.Visitor
        }
        index = column(cursor, table, "badge_id")
        if (index >= 0) {
            this.badgeId = cursor.getLong(index)
        }
        this.signature = cursor.getString(column(cursor, table, "signature"))
    }

    override fun updateDBFavouriteState() {
        AppDelegate.instance.dbHelper?.updateConnectionFavoriteState(id, isFavorite)
    }

    /**
     * When favorite is true, the params ask to delete the connection to this id; otherwise they
     * ask to add one.
     */
    override fun updateParamsForChangeFavouriteState(params: HashMap<String, String>, favorite: Boolean) {
        if (favorite) {
            params["delete_connection"] = "true"
            params["to_account_id"] = id.toString()
        }
        else {
            params["add_connection"] = "true"
            params["connection_user_id"] = id.toString()
        }
    }

    override fun <T : Person> updateFrom(person: T) {
        super.updateFrom(person)
        (person as? Visitor)?.let {
            admin = it.admin
            // The state is recomputed from this object's exhibitorId after super.updateFrom, and
            // this branch yields only TeamMember or Visitor.
            personState = if ((this.exhibitorId ?: 0L) > 0L) PersonState.TeamMember else PersonState.Visitor
        }
    }

    @SuppressLint("StaticFieldLeak")
    override fun updateInfoFromDB() {
        // The query runs in doInBackground and the fields are set in onPostExecute on the main
        // thread; use closes the cursor afterwards.
        object : AsyncTask<Long, Any, Cursor>() {
            override fun doInBackground(vararg params: Long?): Cursor? {
                // With no dbHelper the result is null and onPostExecute changes nothing.
                return AppDelegate.instance.dbHelper?.let {
                    return it.getVisitorCursorById(params[0]!!)
                }
            }
            override fun onPostExecute(aCursor: Cursor?) {
                aCursor?.let {
                    it.use { c -> updateFromCursor(c) }
                }
            }
        }.execute(this.id)
    }

    /**
     * Reads plain column names as returned by getVisitorCursorById and only the first row; an
     * empty cursor leaves every field unchanged.
     */
    protected fun updateFromCursor(cursor: Cursor?) {
        cursor?.let { aCursor ->
            if (aCursor.moveToFirst()) {
                firstName = aCursor.getString(aCursor.getColumnIndex("first_name"))
                lastName = aCursor.getString(aCursor.getColumnIndex("last_name"))
                gender = aCursor.getString(aCursor.getColumnIndex("gender"))
                companyname = aCursor.getString(aCursor.getColumnIndex("company"))
                countryname = aCursor.getString(aCursor.getColumnIndex("country"))
                city = aCursor.getString(aCursor.getColumnIndex("city"))
                address = Crypt.decrypt(aCursor.getString(aCursor.getColumnIndex("address")))
                phone = Crypt.decrypt(aCursor.getString(aCursor.getColumnIndex("phone")))
                email = Crypt.decrypt(aCursor.getString(aCursor.getColumnIndex("email")))
                position = aCursor.getString(aCursor.getColumnIndex("position"))
                val bcindex = aCursor.getColumnIndex("bar_code")
                if (bcindex >= 0) {
                    barCode = aCursor.getString(bcindex)
                }
                val exhindex = aCursor.getColumnIndex("exhibitor_id")
                if (exhindex >= 0) {
                    exhibitorId = aCursor.getLong(exhindex)
                }
                // Unlike bar_code and exhibitor_id, admin is read without an index check here.
                admin = aCursor.getInt(aCursor.getColumnIndex("admin")) > 0
                val favIndex = aCursor.getColumnIndex("isFavorite")
                if (favIndex >= 0) {
                    isFavorite = aCursor.getLong(favIndex) > 0
                }
                signature = aCursor.getString(aCursor.getColumnIndex("signature"))
            }
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Must stay after super.writeToParcel to match the read order in the Parcel constructor.
        dest.writeByte(if (admin) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        private val columnNames = arrayListOf(
            "visitor_id",
            "gender",
            "first_name",
            "last_name",
            "company",
            "country",
            "city",
            "address",
            "position",
            "website",
            "phone",
            "email",
            "bar_code",
            "exhibitor_id",
            "badge_id",
            "category_id",
            "signature"
        )

        @JvmField
        val Columns_2: String = columnNames.joinToString(transform = { name -> DBCommonConstants.tableColumnASCustomName("visitor", name) }) + ",exhibitor.account AS " + DBCommonConstants.tableColumnCustomName("visitor", "admin")

        @JvmField
        val ColumnsUser: String = columnNames.joinToString(transform = { name -> DBCommonConstants.tableColumnASCustomName("user_visitor", name) })

        @JvmField
        val CREATOR: Parcelable.Creator<Visitor> = object : Parcelable.Creator<Visitor> {
            override fun createFromParcel(source: Parcel): Visitor = Visitor(source)
            override fun newArray(size: Int): Array<Visitor?> = arrayOfNulls(size)
        }
    }
}
