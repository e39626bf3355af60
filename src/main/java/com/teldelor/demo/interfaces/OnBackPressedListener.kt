package com.teldelor.demo.interfaces

/**
 * Gets the back press first; returns true when it handled it.
 */
interface OnBackPressedListener {

    fun onBackPressed(): Boolean

}
