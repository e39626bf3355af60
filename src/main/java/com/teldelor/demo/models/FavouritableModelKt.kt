/*
 * Wraps a value either in WeakRef or in a standard WeakReference.
 */
package com.teldelor.demo.models

import java.lang.ref.WeakReference

public inline fun <T : Any> weak(ref: T? = null): WeakRef<T> {
    return WeakRef(ref)
}

fun <T> T.weak(): WeakReference<T> = WeakReference(this)
