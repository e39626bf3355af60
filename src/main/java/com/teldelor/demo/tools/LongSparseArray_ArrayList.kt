package com.teldelor.demo.tools

import android.util.LongSparseArray

/**
 * The values in the order of their keys.
 */
fun <T> LongSparseArray<T>.toArrayList(): ArrayList<T> {
    val list = ArrayList<T>(size())
    for (i in 0 until size()) {
        list.add(valueAt(i))
    }
    return list
}
