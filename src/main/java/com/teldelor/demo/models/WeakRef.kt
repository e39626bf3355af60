/*
 * A property delegate that keeps its value only through a WeakReference, so reads return null once
 * the object is collected, and assigning null drops the reference.
 */
package com.teldelor.demo.models

import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class WeakRef<T : Any>(obj : T? = null) : ReadWriteProperty<Any?, T?> {
    private var wref : WeakReference<T>? = obj?.let { WeakReference(it) }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        wref = value?.let { WeakReference(value) }
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? {
        return wref?.get()
    }
}
