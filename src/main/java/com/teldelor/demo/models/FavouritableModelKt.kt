package com.teldelor.demo.models

/**
 * Builds a WeakRef, holding nothing by default.
 */
public inline fun <T : Any> weak(ref: T? = null): WeakRef<T> {
    return WeakRef(ref)
}
