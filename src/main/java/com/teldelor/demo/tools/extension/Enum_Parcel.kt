/*
 * Stores an enum in a Parcel as its ordinal, with -1 marking null; readEnum reverses this.
 */
package com.teldelor.demo.tools.extension

import android.os.Parcel

private inline fun <reified T: Enum<T>> Parcel.readEnum(): T? {
    val ordinal = readInt()
    return if (ordinal < 0) null else enumValues<T>()[ordinal]
}

fun <T: Enum<T>> Parcel.writeEnum(value: T?) {
    writeInt(value?.ordinal ?: -1)
}
