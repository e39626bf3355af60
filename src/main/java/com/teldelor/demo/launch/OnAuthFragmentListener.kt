/*
 * Declares the callback a host receives once authentication succeeds.
 */
package com.teldelor.demo.launch

interface OnAuthFragmentListener {
    fun authSuccess()
}
