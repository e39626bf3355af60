/*
 * Holds one parcelable filter entry: a title given either as a string resource id or as literal
 * text, plus a key, group title, field type, selection flag and an optional nested list of filter
 * items. The two item-taking constructors delegate to the full constructor with the selection flag
 * false and then attach the items. The Parcel constructor reads fields in the same order
 * writeToParcel writes them, and CREATOR lets Android rebuild instances from a Parcel.
 */
package com.teldelor.demo.matching.model

import android.os.Parcel
import android.os.Parcelable
import android.support.annotation.StringRes
import com.teldelor.demo.models.register.forms.FormField

class MatchingFilterContent : FilterItemInterface {

    override fun describeContents() = 0
    override var isSelected: Boolean = false
    override val titleStringId: Int
    override val title: String?
    var items: ArrayList<out FilterItemInterface>? = null
    override val fieldType: FormField.FieldType
    override val key: String
    override val groupTitle: String

    /**
     * A literal title stores 0 as titleStringId.
     */
    constructor(title: String, items: ArrayList<out FilterItemInterface>, key: String, groupTitle: String, fieldType: FormField.FieldType = FormField.FieldType.Unknown) : this(0, title, key, groupTitle, fieldType, false) {
        this.items = items
    }

    /**
     * The title is left null, so the resource id is the only title source.
     */
    constructor(@StringRes titleStringId: Int, items: ArrayList<out FilterItemInterface>, key: String, groupTitle: String, fieldType: FormField.FieldType = FormField.FieldType.Unknown) : this(titleStringId, null, key, groupTitle, fieldType, false) {
        this.items = items
    }

    constructor(titleStringId: Int, title: String?, key: String, groupTitle: String, fieldType: FormField.FieldType, isSelected: Boolean) {
        this.titleStringId = titleStringId
        this.title = title
        this.fieldType = fieldType
        this.isSelected = isSelected
        this.key = key
        this.groupTitle = groupTitle
    }

    /**
     * The write order must match the Parcel constructor's read order, or fields are read into the
     * wrong slots.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(titleStringId)
        parcel.writeString(title)
        parcel.writeString(key)
        parcel.writeString(groupTitle)
        // The enum is stored by ordinal and restored by indexing values(), so reordering FieldType
        // constants changes what stored parcels decode to.
        parcel.writeInt(fieldType.ordinal)
        parcel.writeByte(if (isSelected) 1.toByte() else 0.toByte())
        parcel.writeList(items as List<*>?)
    }

    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString(), parcel.readString() ?: "", parcel.readString() ?: "", FormField.FieldType.values()[parcel.readInt()], parcel.readByte() != 0.toByte()) {
        // A null items list is read back as an empty list, so after a round trip items is never
        // null.
        this.items = parcel.readArrayList(FilterItemInterface::class.java.classLoader) as ArrayList<out FilterItemInterface>? ?: ArrayList()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MatchingFilterContent> = object : Parcelable.Creator<MatchingFilterContent> {
            override fun createFromParcel(parcel: Parcel): MatchingFilterContent = MatchingFilterContent(parcel)
            override fun newArray(size: Int): Array<MatchingFilterContent?> = arrayOfNulls(size)
        }
    }
}
