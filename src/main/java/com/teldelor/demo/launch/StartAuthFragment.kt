/*
 * Login form that checks the typed user and password against credentials read from the shared
 * settings. Pressing the login button and the Done action on the password field both follow the
 * same path: hide the keyboard, then run startLogin. A match calls authSuccess on the host, if the
 * host implements OnAuthFragmentListener. A mismatch shows a red Snackbar and stays on the form.
 */
package com.teldelor.demo.launch

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import com.teldelor.demo.R
import com.teldelor.demo.tools.AppDelegate

class StartAuthFragment: Fragment() {

  private var listener: OnAuthFragmentListener? = null
  private var loginEdit: EditText? = null
  private var passwordEdit: EditText? = null
  private lateinit var logInButton: Button

  /**
   * Both values are read once, when the instance is built, and retainInstance keeps them across
   * rotation. If startAuthorization is null, both are null, and no typed text can equal them.
   */
  private var userAuth: String? = AppDelegate.getInstance().commonSettings.startAuthorization?.user
  private var passwordAuth: String? = AppDelegate.getInstance().commonSettings.startAuthorization?.password

  override fun onCreate(savedInstanceState: Bundle?) {
    Log.d(TAG, "onCreate: $this")
    super.onCreate(savedInstanceState)
    // Retain this fragment across configuration changes.
    retainInstance = true
  }

  override fun onAttach(context: Context?) {
    Log.d(TAG, "onAttach: $this")
    super.onAttach(context)
    // The listener is only set when the host implements the interface; otherwise a correct login
    // has no visible effect.
    if (context is OnAuthFragmentListener) {
      listener = context
    }
    if(context is AppCompatActivity) {
      context.supportActionBar?.setHomeButtonEnabled(false)
    }
  }

  override fun onDetach() {
    Log.d(TAG, "onDetach: $this")
    super.onDetach()
    // Clearing the listener keeps the detached fragment from holding on to the activity.
    listener = null
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.fragment_launch_auth, container, false)

    loginEdit = view.findViewById<View>(R.id.loginUserEditText) as EditText
    passwordEdit = view.findViewById<View>(R.id.loginPasswordEditText) as EditText

    // Only Done is consumed (true); other IME actions return false so the default handling still
    // runs.
    passwordEdit!!.setOnEditorActionListener { v, i, keyEvent ->

      if(i == EditorInfo.IME_ACTION_DONE){
        hideKeyboard(v)
        startLogin()
        return@setOnEditorActionListener true
      }
      false
    }


    logInButton = view.findViewById<View>(R.id.loginButton) as Button
    logInButton.setOnClickListener(object: View.OnClickListener {
      override fun onClick(v: View) {
        hideKeyboard(v)
        startLogin()
      }
    })
    return view
  }

  private fun startLogin() {
    val user = loginEdit!!.text.toString()
    val password = passwordEdit!!.text.toString()


    // The comparison is exact and case-sensitive: "Admin" against a stored "admin" fails and shows
    // the error.
    if(user != userAuth || password != passwordAuth){
      // The layout root must be a CoordinatorLayout for this cast; a null view skips the Snackbar.
      val coordinatorLayout = view as CoordinatorLayout?
      if(coordinatorLayout != null){
        val snack = Snackbar
                .make(coordinatorLayout, R.string.authenticate_wrong, Snackbar.LENGTH_LONG)
                .setActionTextColor(Color.WHITE)

        val sbView = snack.view
        sbView.setBackgroundColor(Color.RED)
        snack.show()
      }
      return
    }
    listener?.authSuccess()
  }

  private fun hideKeyboard(v: View){
    // activity!! requires the fragment to be attached when the keyboard is hidden.
    val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(v.windowToken, 0)
  }

  companion object {
    private var TAG  = "StartAuthFragment"
  }
}
