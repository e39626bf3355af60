/*
 * Reads cursor columns, turning SQL NULL into Kotlin null; booleans are true only for integers
 * above zero, so -1 reads false.
 */
package com.teldelor.demo.tools.extension

import android.database.Cursor

fun Cursor.getStringNullable(index: Int): String? = if (getType(index) == Cursor.FIELD_TYPE_NULL) null else getString(index)
fun Cursor.getLongNullable(index: Int): Long? = if (getType(index) == Cursor.FIELD_TYPE_NULL) null else getLong(index)
fun Cursor.getBooleanNullable(index: Int): Boolean? = if (getType(index) == Cursor.FIELD_TYPE_NULL) null else getInt(index) > 0
fun Cursor.getBoolean(index: Int): Boolean = getInt(index) > 0
