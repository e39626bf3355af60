/*
 * A Parcelable analytics record made of a page name, an element id and an account id. The
 * page-based constructor takes the account id from the current app user.
 */
package com.teldelor.demo.analytic

import android.os.Parcel
import android.os.Parcelable

import com.teldelor.demo.tools.AppDelegate

class AnalyticData(val page: String, val elementId: Long = 0L, val accountId: Long = 0L) : Parcelable {

	/**
	 * The page string is taken from the enum's toString.
	 */
	constructor(page: AnalyticPage, elementId: Long = 0L) : this(page.toString(), elementId, AppDelegate.getInstance().userId)

	/**
	 * Reads the fields in the same order writeToParcel writes them (string, long, long), so a
	 * change to one must be matched in the other. A null page becomes "".
	 */
	constructor(parcel: Parcel) : this(
			parcel.readString() ?: "",
			parcel.readLong(),
			parcel.readLong())

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(page)
		parcel.writeLong(elementId)
		parcel.writeLong(accountId)
	}

	override fun toString(): String {
		return "page: '$page', elementId: $elementId, accountId: $accountId"
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<AnalyticData> = object : Parcelable.Creator<AnalyticData> {
			override fun createFromParcel(parcel: Parcel): AnalyticData {
				return AnalyticData(parcel)
			}

			override fun newArray(size: Int): Array<AnalyticData?> {
				return arrayOfNulls(size)
			}
		}
	}
}
