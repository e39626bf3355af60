/*
 * Tree node for a category with a title, item counts, a parent and a list of children, built from
 * a database cursor or a Parcel. Writing sends the scalar fields, then the parent, then the
 * children. For the children it briefly clears the back links that point to this node, and reading
 * puts those links back. The companion object is the Parcelable creator.
 */
package com.teldelor.demo.models

import android.database.Cursor
import android.os.Build
import android.os.Parcel
import android.os.Parcelable

class Category: Parcelable {
    var id: Long = 0
    var title: String? = null
    var childs: ArrayList<Category> = ArrayList<Category>()
    var itemsCount: Int = 0
    var childItemsCount: Int = 0
    var parent: Category? = null

    constructor(): super()

    constructor(id: Long): this() {
        this.id = id
    }

    /**
     * Title and category_id are looked up by name, but the item count comes from column index 2,
     * so the query must put it in that position.
     */
    constructor(cursor: Cursor): this(cursor.getLong(cursor.getColumnIndex("category_id")),
            cursor.getString(cursor.getColumnIndex("title")),
            cursor.getInt(2))

    constructor(id: Long, title: String, itemsCount: Int): this(id) {
        this.title = title
        this.itemsCount = itemsCount

    }

    /**
     * Reads in the order writeToParcel writes: id, title, itemsCount, childItemsCount, parent,
     * children.
     */
    constructor(parcel: Parcel): this(parcel.readLong()) {
        title = parcel.readString()
        itemsCount = parcel.readInt()
        childItemsCount = parcel.readInt()

        // The write side picks its method by the same SDK check, so the typed-object and
        // parcelable forms stay paired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            parent = parcel.readTypedObject(CREATOR)
        } else {
            parent = parcel.readParcelable(javaClass.classLoader)
        }

        childs = ArrayList()

        parcel.readList(childs as List<*>, javaClass.classLoader)
        // A child written with its back link cleared comes back with a null parent and gets this
        // node, while a child that kept another parent keeps it.
        childs.forEach { if (it.parent == null) it.parent = this }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(title)
        parcel.writeInt(itemsCount)
        parcel.writeInt(childItemsCount)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            parcel.writeTypedObject(parent, flags)
        } else {
            parcel.writeParcelable(parent, flags)
        }

        // Children that point back to this category are written without their parent, which is
        // restored on read.
        val linked = childs.filter { it.parent === this }
        // Without this, writing a child would write its parent, which writes its children again,
        // and so on without end.
        linked.forEach { it.parent = null }
        try {
            parcel.writeList(childs as List<*>)
        } finally {
            linked.forEach { it.parent = this }
        }
    }

    override fun toString(): String = id.toString()

    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR gives the static CREATOR field that Parcel lookups and the
     * readTypedObject call above use.
     */
    companion object CREATOR: Parcelable.Creator<Category> {
        override fun createFromParcel(parcel: Parcel): Category {
            return Category(parcel)
        }

        override fun newArray(size: Int): Array<Category?> {
            return arrayOfNulls(size)
        }
    }
}
