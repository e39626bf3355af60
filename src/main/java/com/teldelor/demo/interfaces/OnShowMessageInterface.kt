/*
 * Displays a message, given as text or as a string resource id, flagged as an error or not.
 */
package com.teldelor.demo.interfaces

import android.support.annotation.StringRes

interface OnShowMessageInterface {

    fun showMessage(message: String, error: Boolean)

    fun showMessage(@StringRes message: Int, error: Boolean)

}
