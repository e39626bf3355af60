/*
 * Shows the login screen for the current event: it styles views from the app config, formats the
 * event's date range, and enables the login button only when both fields hold text. A login click
 * sets status to InProgress and sends an ApiRequest with this fragment as receiver. The callbacks
 * store an error code and phrase, then setLoginStatus passes the result to the host listener and
 * returns to InputText. Because the instance is retained and the result stays in status while no
 * listener is attached, onViewCreated can replay it.
 */
package com.teldelor.demo.launch

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.teldelor.demo.R
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.GlideApp
import com.teldelor.demo.tools.extension.setHtml
import com.teldelor.demo.tools.request.ApiCommunicatorReceiver
import com.teldelor.demo.tools.request.ApiRequest
import com.teldelor.demo.tools.testing.EspressoIdlingResource

import java.io.IOException

import org.joda.time.DateTime
import org.json.JSONException
import org.json.JSONObject
import com.teldelor.demo.ui.extensions.requireView

class LoginFragment : Fragment(), ApiCommunicatorReceiver {
    companion object {
        private const val TAG = "LoginFragment"
        /**
         * Bundle keys under which onSaveInstanceState writes the status ordinal, the error code
         * and the reason phrase.
         */
        private const val TAG_LOGIN_IN_PROGRESS = "com.teldelor.demo.LoginFragment.loginInProgress"
        private const val TAG_LOGIN_ERRORCODE = "com.teldelor.demo.LoginFragment.errorcode"
        private const val TAG_LOGIN_REASONPHRASE = "com.teldelor.demo.LoginFragment.reason"
    }

    /**
     * Current step of the login flow, reapplied to freshly created views at the end of
     * onViewCreated.
     */
    internal var status = LoginStatus.InputText
    /**
     * Last failure code passed to loginFailed: -1 for no connection, 0 for an IOException or an
     * unparsable reply, otherwise the server's error value.
     */
    private var errorCode = 0
    /**
     * Holds the user-facing message on failure, and the whole raw response body on success, which
     * loginSuccess receives.
     */
    private var reasonPhrase: String? = null
    private var listener: OnLoginFragmentListener? = null
    /**
     * Application context that onDetach does not clear, so noInternetConnection can still resolve
     * its string resource while no activity is attached.
     */
    private var appContext: Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate: $this")
        super.onCreate(savedInstanceState)

        // Keeps this instance across configuration changes, so a pending login request calls back
        // into the same object that holds status.
        retainInstance = true
    }

    override fun onAttach(context: Context?) {
        // Raised here and lowered in onResume, so UI tests wait until the fragment has resumed.
        EspressoIdlingResource.increment()
        Log.d(TAG, "onAttach: $this")
        super.onAttach(context)
        appContext = context?.applicationContext

        // Null when the host does not implement OnLoginFragmentListener; results then stay in
        // status until a listener is present.
        listener = context as? OnLoginFragmentListener
    }

    override fun onDetach() {
        Log.d(TAG, "onDetach: $this")
        listener = null
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_launch_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        GlideApp.with(view.context)
                .load(AppDelegate.getInstance().config?.loginBackgroundUrl)
                .into(view.findViewById<ImageView>(R.id.loginBackgroundImage))
        GlideApp.with(view.context)
                .load(AppDelegate.getInstance().config?.logoUrl)
                .into(view.findViewById<ImageView>(R.id.loginLogoImage))

        // The event and, further down, the config are asserted non-null, so the screen cannot be
        // built without them.
        val event = AppDelegate.getInstance().event!!
        requireView().findViewById<TextView>(R.id.loginEventInfo).setHtml(event.title)
        requireView().findViewById<TextView>(R.id.loginEventInfo).setTextColor(ColorManager.primaryFontColor)

        // Event times are in seconds; multiplying by 1000 gives milliseconds, and DateTime places
        // them in the default time zone.
        val start = DateTime(event.start * 1000L)
        val end = DateTime(event.end * 1000L)

        val dayStart = start.dayOfMonth
        val dayEnd = end.dayOfMonth
        val monthStart = start.monthOfYear
        val monthEnd = end.monthOfYear
        val yearStart = start.year
        val yearEnd = end.year

        // Start date shows only the parts that differ from the end date
        var eventTime = ""

        // For example, a start on the 3rd and an end on the 5th of the same month and year gives
        // "3 - 5 <month> <year>, city, country". A one-day event leaves the prefix empty and shows
        // only the end date. Differing months add the start month name, and differing years also
        // add the start year.
        if (dayStart != dayEnd || monthStart != monthEnd || yearStart != yearEnd)
            eventTime += "$dayStart"

        if (monthStart != monthEnd || yearStart != yearEnd)
            eventTime += " ${start.monthOfYear().asText}"

        if (yearStart != yearEnd)
            eventTime += " $yearStart"

        if (!TextUtils.isEmpty(eventTime))
            eventTime += " - "

        eventTime += "${dayEnd} ${end.monthOfYear().asText} $yearEnd, ${event.city}, ${event.country}"

        requireView().findViewById<TextView>(R.id.loginEventTime).text = eventTime

        requireView().findViewById<TextView>(R.id.loginEventTime).setTextColor(ColorManager.primaryFontColor)

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so each
        // track color must be a valid color string.
        requireView().findViewById<Button>(R.id.loginButton).setTextColor(Color.parseColor(AppDelegate.getInstance().config?.trackColors?.loginButtonText))
        requireView().findViewById<Button>(R.id.loginButton).setOnClickListener {
            hideKeyboard(it)
            startLogin()
        }
        requireView().findViewById<CardView>(R.id.loginLoginButtonWrap).setCardBackgroundColor(Color.parseColor(AppDelegate.getInstance().config?.trackColors?.loginButtonBackground))

        requireView().findViewById<Button>(R.id.registerButton).setTextColor(Color.parseColor(AppDelegate.getInstance().config?.trackColors?.registerButtonText))
        requireView().findViewById<Button>(R.id.registerButton).setOnClickListener {
            hideKeyboard(it)
            listener?.startRegistration()
        }
        // The register button is hidden when the config disables registration, though its card is
        // still tinted.
        requireView().findViewById<Button>(R.id.registerButton).visibility = if (AppDelegate.getInstance().config!!.isEnableRegister) View.VISIBLE else View.GONE
        requireView().findViewById<CardView>(R.id.loginRegisterButtonWrap).setCardBackgroundColor(Color.parseColor(AppDelegate.getInstance().config?.trackColors?.registerButtonBackground))

        // The forgot-password card appears only when the config has a non-empty URL for it.
        if (!TextUtils.isEmpty(AppDelegate.getInstance().config?.forgotPasswordUrl)) {
            requireView().findViewById<Button>(R.id.loginForgotButton).setOnClickListener { forgotPasswordCheck() }
            requireView().findViewById<CardView>(R.id.forgotPasswordWrap).visibility = View.VISIBLE
        } else
            requireView().findViewById<CardView>(R.id.forgotPasswordWrap).visibility = View.GONE

        // Each watcher enables the login button only when its own field and the other field both
        // contain text.
        requireView().findViewById<EditText>(R.id.loginUserEditText).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                requireView().findViewById<Button>(R.id.loginButton)?.run {
                    isEnabled = s.length > 0 && !TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.loginPasswordEditText)?.text.toString())
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
        })

        requireView().findViewById<EditText>(R.id.loginPasswordEditText).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                requireView().findViewById<Button>(R.id.loginButton)?.run {
                    isEnabled = s.length > 0 && !TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.loginUserEditText)?.text.toString())
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
        })

        requireView().findViewById<ProgressBar>(R.id.loginProgressBar).indeterminateDrawable
                .setColorFilter(ColorManager.primaryTintColor, PorterDuff.Mode.SRC_ATOP)

        requireView().findViewById<TextView>(R.id.powered).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://www.vendor.example")
            startActivity(intent)
        }

        // Reapplies status to the new views, so a retained fragment shows the spinner again while
        // a request is in flight, or delivers a result that arrived while no listener was
        // attached.
        setLoginStatus(status)
    }

    override fun onResume() {
        super.onResume()

        EspressoIdlingResource.decrement()
    }

    /**
     * The listener is asked to start password recovery even when the user field is empty; in that
     * case focus moves to the field instead of the keyboard being hidden.
     */
    private fun forgotPasswordCheck() {
        val email = requireView().findViewById<EditText>(R.id.loginUserEditText)?.text?.toString()
        email?.run {
            if (TextUtils.isEmpty(this))
                requireView().findViewById<EditText>(R.id.loginUserEditText)?.requestFocus()
            else
                hideKeyboard(requireView().findViewById(R.id.loginForgotButton))

            listener?.startForgotPassword(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Log.d(TAG, "onSaveInstanceState: $this")
        // Status is written as its ordinal, so the enum's declaration order defines the stored
        // value.
        outState.putInt(TAG_LOGIN_IN_PROGRESS, status.ordinal)
        outState.putInt(TAG_LOGIN_ERRORCODE, errorCode)
        outState.putString(TAG_LOGIN_REASONPHRASE, reasonPhrase)
        super.onSaveInstanceState(outState)
    }

    /**
     * Sets InProgress before sending so the buttons are disabled and the spinner shows, and
     * disables the action bar home button while waiting.
     */
    private fun startLogin() {
        Log.d(TAG, "startLogin: $this")
        setLoginStatus(LoginStatus.InProgress)
        (activity as? AppCompatActivity)?.run {
            supportActionBar?.setHomeButtonEnabled(false)
        }
        // Lowered again by whichever of receiveResponse, receiveError or noInternetConnection ends
        // the request.
        EspressoIdlingResource.increment()

        val email = requireView().findViewById<EditText>(R.id.loginUserEditText)?.text?.toString() ?: ""
        val password = requireView().findViewById<EditText>(R.id.loginPasswordEditText)?.text?.toString() ?: ""
        try {
            ApiRequest().loginRequest(email, password, this)
        } catch (e: IOException) {
            e.printStackTrace()
            // An IOException thrown while sending takes the same failure path, with code 0 and tag
            // "login", so the idling count is lowered.
            receiveError(0, e.message ?: "Some went wrong. Please, Try later.", "login")
        }
    }

    override fun receiveResponse(response: String, tag: String) {
        Log.d(TAG, "Response: $response")
        // Sentinel for a reply without an "error" key: such a reply counts as success, and its raw
        // text is passed on as the reason phrase.
        val absent = -1000
        when(tag) {
            "login" -> {
                EspressoIdlingResource.decrement()
                try {
                    val json = JSONObject(response)
                    // The value is read as a long and then narrowed to Int. For example,
                    // {"error":5} sets errorCode to 5 and the phrase to error_message, or to
                    // "Unknown error" when that key is absent.
                    val error = json.optLong("error", absent.toLong()).toInt()
                    if (error == absent) {
                        reasonPhrase = response
                        setLoginStatus(LoginStatus.Success)
                    } else {
                        errorCode = error
                        reasonPhrase = json.optString("error_message", "Unknown error")
                        setLoginStatus(LoginStatus.Failed)
                    }
                } catch (e: JSONException) {
                    Log.e(TAG, "receiveResponse ", e)
                    Crashlytics.logException(e)
                    errorCode = 0
                    reasonPhrase = "Some went wrong. Please, Try later."
                    setLoginStatus(LoginStatus.Failed)
                }
            }
        }
    }

    override fun receiveError(errorCode: Int, reasonPhrase: String, tag: String) {
        // Lowers the idling count for any tag, but stores error details only for "login"; Failed
        // is set in every case.
        EspressoIdlingResource.decrement()
        when(tag) {
            "login" -> {
                this.reasonPhrase = reasonPhrase
                this.errorCode = errorCode
            }
        }
        setLoginStatus(LoginStatus.Failed)
    }

    override fun noInternetConnection(tag: String) {
        EspressoIdlingResource.decrement()
        errorCode = -1
        reasonPhrase = appContext?.getString(R.string.no_internet_connection)
        setLoginStatus(LoginStatus.NoInternet)
    }

    /**
     * Maps an ordinal back to a status; an out-of-range value such as -1 or 5 falls back to
     * InputText.
     */
    private fun setLoginProgress(progress: Int) {
        Log.d(TAG, "setLoginProgress: $this")
        setLoginStatus(if (progress < 0 || progress >= LoginStatus.values().size) LoginStatus.InputText else LoginStatus.values()[progress])
    }

    /**
     * Views are touched only when the view exists. Failed and NoInternet call loginFailed and
     * Success calls loginSuccess, and each then recurses to InputText, which ends in the empty
     * branch. With no listener, the terminal status is kept for onViewCreated to deliver later.
     */
    private fun setLoginStatus(status: LoginStatus) {
        Log.d(TAG, "setLoginStatus: $status")

        this.status = status

        val inProgress = status == LoginStatus.InProgress

        view?.findViewById<ProgressBar>(R.id.loginProgressBar)?.visibility = if (inProgress) View.VISIBLE else View.GONE
        view?.findViewById<Button>(R.id.registerButton)?.isEnabled = !inProgress
        view?.findViewById<Button>(R.id.loginButton)?.isEnabled = !inProgress

        when(status) {
            LoginStatus.Failed, LoginStatus.NoInternet -> {
                if (listener != null) {
                    listener?.loginFailed(errorCode, reasonPhrase)
                    setLoginStatus(LoginStatus.InputText)
                }
            }
            LoginStatus.Success -> {
                if (listener != null) {
                    listener?.loginSuccess(reasonPhrase ?: "")
                    setLoginStatus(LoginStatus.InputText)
                }
            }
            else -> {}
        }
    }

    private fun hideKeyboard(v: View) {
        // Hides the soft keyboard for the window the given view belongs to; nothing happens when
        // the fragment has no context.
        val imm: InputMethodManager? = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * Declaration order matters because the ordinal is saved in the bundle and mapped back by
     * setLoginProgress.
     */
    enum class LoginStatus {
        InputText,
        InProgress,
        Success,
        Failed,
        NoInternet
    }
}
