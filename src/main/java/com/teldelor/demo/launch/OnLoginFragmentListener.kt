/*
 * Callbacks the login screen uses to report results and request registration or recovery.
 */
package com.teldelor.demo.launch

interface OnLoginFragmentListener {
    fun loginSuccess(response: String)
    fun loginFailed(errorCode: Int, reasonPhrase: String?)
    fun startRegistration()
    fun startForgotPassword(email: String?)
}
