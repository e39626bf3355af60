/*
 * Models an exhibitor as a Person that is built from a DB cursor row, from fixed values or from a
 * Parcel, and is written back to a Parcel in the same field order. Its stands feed both standBy
 * lookups and a title map grouped by hall. accountId falls back to the linked visitor's id. The
 * favourite hooks send the connection add or delete params for this account, then save the new
 * state under the visitor's account when a visitor is linked.
 */
package com.teldelor.demo.models

import android.database.Cursor
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.teldelor.demo.models.floorplan.Hall
import com.teldelor.demo.models.floorplan.Stand
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.db.DBCommonConstants
import java.util.SortedMap

class Exhibitor : Person {
    var description: String? = null
    var visitor: Visitor? = null
    var exhibitorCategoryId: Long = 0
    var stands = HashSet<Stand>()

    // Sector titles of the stands grouped by hall, sorted by hall title; built lazily
    var standsTitles: SortedMap<Hall, ArrayList<String>>? = null
        get() {
            if (field == null) {
                // Stands without a sector or hall are dropped, and a sector with no title keeps
                // its hall key but adds no entry; for example, hall A with sectors "A1" and null
                // gives A -> [A1].
                field = stands
                    .mapNotNull { Stand -> Stand.sector?.hall?.let { Pair(it, Stand.sector?.title) } }
                    .groupBy({ it.first }, { it.second })
                    .mapValues { it -> it.value.mapNotNull { it } as ArrayList<String> }
                    .toSortedMap(compareBy<Hall> { it.title })
            }

            return field
        }

    // Falls back to the linked visitor's id when no account id is set
    override var accountId: Long = 0
        get() {
            // The fallback runs only while the value is zero, and the visitor id is stored, so
            // later reads keep it even if visitor changes.
            if (field == 0L && visitor != null) {
                field = visitor!!.id
            }
            return field
        }

    /**
     * The getter ignores the stored field, so assigning title has no visible effect, and an absent
     * company name yields an empty string.
     */
    override var title: String = ""
        get() = companyname ?: ""


    constructor(id: Long, description: String) : super(id) {
        this.description = description
        this.exhibitorId = id
    }

    /**
     * Columns are found by table and column name, so the query must select the exhibitor columns
     * listed in Columns_2, while the category and favourite columns are optional.
     */
    constructor(cursor: Cursor) : super(cursor.getLong(BaseObject.column(cursor, "exhibitor", "exhibitor_id"))) {
        companyname = cursor.getString(BaseObject.column(cursor, "exhibitor", "company"))
        countryname = cursor.getString(BaseObject.column(cursor, "exhibitor", "country"))
        city = cursor.getString(BaseObject.column(cursor, "exhibitor", "city"))
        description = cursor.getString(BaseObject.column(cursor, "exhibitor", "description"))
        web = cursor.getString(BaseObject.column(cursor, "exhibitor", "website"))
        accountId = cursor.getLong(BaseObject.column(cursor, "exhibitor", "account"))

        val columnCategory = BaseObject.column(cursor, "visitor", "category_id")
        // A missing column (index below zero) and an SQL NULL both leave categoryId null.
        categoryId = if (columnCategory < 0 || cursor.getType(columnCategory) == Cursor.FIELD_TYPE_NULL)
            null
        else
            cursor.getLong(columnCategory)

        // Any positive value counts as favourite, and an absent column means not favourite.
        var columnFavorite = cursor.getColumnIndex("isFavorite")
        isFavorite = if (columnFavorite == -1)
            false
        else
            cursor.getInt(columnFavorite) > 0

        this.personState = PersonState.Exhibitor
        this.exhibitorId = id

        this.signature = cursor.getString(BaseObject.column(cursor, "exhibitor", "signature"))
    }

    constructor(id: Long, description: String, website: String) : super(id) {
        this.description = description
        this.web = website
        this.personState = PersonState.Exhibitor
        this.exhibitorId = id
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: base fields, description,
     * category id, visitor, stands list, then account id.
     */
    constructor(source: Parcel) : super(source) {
        this.description = source.readString()
        this.exhibitorCategoryId = source.readLong()
        this.visitor =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                source.readTypedObject(Visitor.CREATOR)
            else
                source.readParcelable(Visitor::class.java.classLoader)

        try {
            val list = ArrayList<Stand>()
            // A failure here is only logged, and stands stays as it was.
            source.readList(list as List<*>, Stand::class.java.classLoader)
            stands.addAll(list)
        } catch (e: Exception) {
            Log.e(TAG, "e", e)
        }

        this.accountId = source.readLong()
        this.personState = PersonState.Exhibitor
        this.exhibitorId = id
    }

    fun standBy(id: Long): Stand? {
        // A linear scan that returns null when no stand has the id.
        return stands.firstOrNull() { stand -> stand.id == id }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        Log.d(TAG, "writeToParcel: start ${this.id}, stands count: ${stands.size}")
        // The order below must match the Parcel constructor, and on API 23+ both sides use the
        // typed form for the visitor.
        super.writeToParcel(dest, flags)
        dest.writeString(description)
        dest.writeLong(exhibitorCategoryId)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            dest.writeTypedObject(visitor, flags)
        else
            dest.writeParcelable(visitor, flags)

        dest.writeList(stands.toList())
        dest.writeLong(accountId)
        Log.d(TAG, "writeToParcel: end   ${this.id}, stands count: ${stands.size}")
    }

    override fun updateDBFavouriteState() {
        // Saves under the visitor's account when a visitor is linked, and otherwise under this
        // exhibitor's own account id.
        AppDelegate.instance.dbHelper?.updateConnectionFavoriteState(visitor?.accountId ?: accountId, isFavorite);
    }

    override fun updateParamsForChangeFavouriteState(params: HashMap<String, String>, favorite: Boolean) {
        // favorite is the state before the toggle: a favourite exhibitor is removed as a
        // connection and any other is added, each keyed by accountId.
        if (favorite) {
            params["delete_connection"] = "true"
            params["to_account_id"] = accountId.toString()
        } else {
            params["add_connection"] = "true"
            params["connection_user_id"] = accountId.toString()
        }
    }

    /**
     * Exhibitor fields are copied only when the source is also an Exhibitor, and the stand set is
     * replaced rather than merged.
     */
    override fun <T : Person> updateFrom(person: T) {
        super.updateFrom(person)
        if (person is Exhibitor) {
            description = person.description
            exhibitorCategoryId = person.exhibitorCategoryId
            stands.clear()
            stands.addAll(person.stands)
            visitor = person.visitor
            accountId = person.accountId
        }
    }

    companion object {
        private val TAG = "Exhibitor"

        /**
         * A comma-separated select list covering every exhibitor column the cursor constructor
         * reads, with each name passed through tableColumnASCustomName.
         */
        @JvmField
        val Columns_2 = listOf(
            "exhibitor_id",
            "company",
            "country",
            "city",
            "description",
            "website",
            "account",
            "signature"

        ).joinToString(transform = {
            DBCommonConstants.tableColumnASCustomName("exhibitor", it)
        })



        /**
         * Lets Android rebuild Exhibitor instances from a Parcel through the Parcel constructor.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<Exhibitor> {
            override fun createFromParcel(source: Parcel): Exhibitor = Exhibitor(source)
            override fun newArray(size: Int): Array<Exhibitor?> = arrayOfNulls(size)
        }

    }
}
