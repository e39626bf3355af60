/*
 * Runs a visitor registration form: it binds the form views, fills a title spinner, loads country
 * suggestions off the main thread and fetches city suggestions for the chosen country from a
 * shared cache or a GET request. Focus loss drives the side work: leaving country loads cities
 * while the city field is empty, leaving email asks the server whether the address is taken, and
 * leaving any edit text clears its error. Picking a photo flows from the chooser result, through
 * an optional storage permission request, to the crop screen, with mCropImageUri carrying the URI
 * across the permission prompt. The host reads the form through fillVisitorInfo, which copies
 * every field into a RegisterVisitor and flags missing required fields and mismatched passwords.
 */
package com.teldelor.demo.fragments.register

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.teldelor.demo.R
import com.teldelor.demo.models.Country
import com.teldelor.demo.models.register.RegisterVisitor
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.City
import com.teldelor.demo.tools.request.ApiRequest
import com.teldelor.demo.tools.request.SimpleReceiver
import com.theartofdev.edmodo.cropper.CropImage

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * The fragment is its own focus and editor-action listener, so one onFocusChange handles every
 * field and tells them apart by comparing the view against the bound fields.
 */
class RegistrationFragment : Fragment(), TextView.OnEditorActionListener, View.OnFocusChangeListener {

    companion object {

        private val IMAGE_PATHS = "image uri list"
        private val IMAGE_PATH = "current image path"

        private val CAMERA_REQUEST = 1889
        /**
         * Creates a new instance of this fragment.
         *
         * @return A new instance of fragment RegistrationFragment.
         */
        fun newInstance(): RegistrationFragment {
            return RegistrationFragment()
        }

        private var TAG = "RegistrationFragment"
        /**
         * Kept in the companion object, so one value is shared by every instance of the fragment
         * and outlives any single one.
         */
        var mImage: Bitmap? = null

    }

    internal var sexSpinner: Spinner? = null
    internal var name: EditText? = null
    internal var surname: EditText? = null
    internal var country: AutoCompleteTextView? = null
    internal var city: AutoCompleteTextView? = null
    internal var postCode: EditText? = null
    internal var address: EditText? = null
    internal var company: EditText? = null
    internal var job: EditText? = null
    internal var web: EditText? = null
    internal var email: EditText? = null
    internal var phone: EditText? = null
    internal var password: EditText? = null
    internal var passwordConfirm: EditText? = null
    private var dateFormatter: SimpleDateFormat? = null

    /**
     * Set by createImageFile to the new file's absolute path with a "file:" prefix.
     */
    internal var mCurrentPhotoPath: String? = null

    private val imageUri = ArrayList<String>()

    /**
     * Read by onPrepareOptionsMenu to enable the register menu item and pick its icon opacity.
     */
    private var enableSave: Boolean = false

    /**
     * Holds the picked image while read permission is requested, so onRequestPermissionsResult can
     * still start the crop after the prompt.
     */
    private var mCropImageUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dateFormatter = SimpleDateFormat("dd-MM-yyyy", Locale.US)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_registration, container, false)

        sexSpinner = view.findViewById(R.id.sex)
        name = view.findViewById(R.id.name)
        surname = view.findViewById(R.id.surname)
        country = view.findViewById(R.id.country)
        city = view.findViewById(R.id.city)
        postCode = view.findViewById(R.id.post)
        address = view.findViewById(R.id.address)
        company = view.findViewById(R.id.company)
        job = view.findViewById(R.id.job)
        web = view.findViewById(R.id.web)
        email = view.findViewById(R.id.email)
        phone = view.findViewById(R.id.tel)
        password = view.findViewById(R.id.password)
        passwordConfirm = view.findViewById(R.id.confirm_pass)

        // Runs only after every findViewById above, so the listeners and adapters in init attach
        // to bound views.
        init()

        return view
    }

    fun init() {
        // These strings are the spinner options; fillVisitorInfo stores the selected one as the
        // visitor's sex.
        val array = arrayOf("Mr.", "Mrs.", "Miss")

        sexSpinner?.let {
            // activity!! throws if init runs while the fragment is detached.
            val regAdapter = ArrayAdapter(activity!!, android.R.layout.simple_list_item_1, array)
            it.adapter = regAdapter
        }

        // Returns at once; the country adapter is attached later, when the background load
        // finishes.
        this.loadCountriesList()

        name?.onFocusChangeListener = this
        surname?.onFocusChangeListener = this
        country?.onFocusChangeListener = this
        city?.onFocusChangeListener = this
        postCode?.onFocusChangeListener = this
        address?.onFocusChangeListener = this
        company?.onFocusChangeListener = this
        job?.onFocusChangeListener = this
        web?.onFocusChangeListener = this
        email?.onFocusChangeListener = this
        phone?.onFocusChangeListener = this

        password?.onFocusChangeListener = this
        passwordConfirm?.onFocusChangeListener = this
        passwordConfirm?.setOnEditorActionListener(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        val item = menu!!.findItem(R.id.register_menu_item)
        item.isEnabled = enableSave
        // 255 is fully opaque and 128 about half, so a disabled item looks dimmed.
        item.icon.alpha = if (enableSave) 255 else 128
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
        super.onPrepareOptionsMenu(menu)
    }

    override fun onEditorAction(textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Returning true marks Done on the confirm field as handled, so default IME handling is
        // skipped; every other view or action returns false and keeps the default.
        if (textView == passwordConfirm && actionId == EditorInfo.IME_ACTION_DONE) {
            return true
        }
        return false
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Empties the shared city cache and both suggestion adapters; the next time country loses
        // focus with city empty, the cities are fetched again.
        AppDelegate.getInstance().citiesCache.clear()
        (country?.adapter as ArrayAdapter<*>?)?.clear()
        (city?.adapter as ArrayAdapter<*>?)?.clear()
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // Cities load only while the city field is empty, so leaving country after a city is typed
        // keeps the current suggestions.
        if (v == country && !hasFocus) {
            if (TextUtils.isEmpty(city?.text))
                loadCitiesOfCountry(country?.text.toString())
        } else if (v == email && !hasFocus) {
            checkEmail(email?.text.toString())
        } else if (!hasFocus && (v == password ||
                        v == passwordConfirm)) {
            password?.error = null
            passwordConfirm?.error = null
        }

        // Runs after any branch, so an edit text's error lasts only until the user leaves it
        // again.
        if (!hasFocus && v is EditText && !TextUtils.isEmpty(v.error))
            v.error = null
    }

    private fun checkEmail(emailText: String) {
        if (!TextUtils.isEmpty(emailText)) {
            // Prepare request
            val params = HashMap<String, String>()

            // true.toString() sends the text "true".
            params["check_email"] = true.toString()
            params["email"] = emailText

            try {
                ApiRequest().receiveGet("profileappnew", params, "email", object : SimpleReceiver() {
                    override fun receiveResponse(response: String, tag: String) {
                        Log.d(TAG, "check email result: $response")
                        // The whole body must equal this exact string; any other body, including
                        // the same JSON spaced differently, counts as not in use. isAdded skips
                        // the toast once the fragment is detached.
                        if (response == "{\"email_exists\":1}" && this@RegistrationFragment.isAdded) {
                            Toast.makeText(activity, R.string.email_in_use, Toast.LENGTH_SHORT).show()
                            email?.error = null
                            email?.error = AppDelegate.getInstance().context.resources.getString(R.string.email_in_use)
                        }
                    }

                    // Failures are dropped, so the user gets no hint when the check fails.
                    override fun receiveError(errorCode: Int, reasonPhrase: String, tag: String) {}
                })
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    private fun loadCountriesList() {
        object : AsyncTask<Void, Void, List<String>>() {
            override fun doInBackground(vararg params: Void): List<String> {
                // Runs on a worker thread; onPostExecute then runs on the main thread with the
                // result.
                return Country.getCountryNames()
            }

            override fun onPostExecute(countries: List<String>) {
                // The fragment may have been detached while the list loaded, and then activity
                // would be null.
                if (this@RegistrationFragment.isAdded) {
                    country?.setAdapter(ArrayAdapter(activity, android.R.layout.simple_list_item_1, countries))
                }
            }
        }.execute()
    }

    private fun loadCitiesOfCountry(countryName: String) {
        if (!TextUtils.isEmpty(countryName)) {
            //check cities in cache
            val list = AppDelegate.getInstance().citiesCache[countryName] as List<String>?
            if (list != null) {
                // context!! throws if this runs while detached.
                city?.setAdapter(ArrayAdapter(context!!, android.R.layout.simple_list_item_1, list))
            } else {
                // Prepare request
                val params = HashMap<String, String>()

                params["city_list"] = true.toString()
                params["country"] = countryName

                try {
                    ApiRequest().receiveGet("profileappnew", params, "cities", object : SimpleReceiver() {
                        override fun receiveResponse(response: String, tag: String) {
                            Log.d(TAG, "cities: $response")
                            if (this@RegistrationFragment.isAdded) {
                                val cityList = City.listFromJson(response)
                                // Each city shows as name plus region in brackets, e.g. name
                                // "Lyon" and region "Rhone" give "Lyon (Rhone)".
                                val cityNames = cityList
                                        .map { it.name + " (" + it.region + ")" }
                                        .toMutableList()

                                // Natural string order, which is case-sensitive, so uppercase
                                // initials sort before lowercase ones.
                                cityNames.sort()

                                // Only a parsed response is cached, so later focus changes for the
                                // same country reuse this list without a request.
                                AppDelegate.getInstance().citiesCache[countryName] = cityNames
                                city?.setAdapter(ArrayAdapter(activity, android.R.layout.simple_list_item_1, cityNames))
                            }
                        }
                    })
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only OK results for the image chooser's request are handled; anything else is ignored.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Resolves the URI whether the image came from the camera or a gallery pick.
            val imageUri = CropImage.getPickImageResultUri(activity!!, data)

            if (CropImage.isReadExternalStoragePermissionsRequired(activity!!, imageUri)) {
                // request permission to read the picked image
                mCropImageUri = imageUri
                // Request code 0 is the one onRequestPermissionsResult checks before starting the
                // crop.
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 0)
            } else {
                startCropImageActivity(imageUri)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val uri = mCropImageUri
        // The crop starts only if the permission was granted and a URI is pending; a denial does
        // nothing.
        if (requestCode == 0 && uri != null && grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCropImageActivity(uri)
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun startCropImageActivity(imageUri: Uri) {
        // The crop is started from the activity, so its result is delivered to the activity's
        // onActivityResult, not this fragment's.
        CropImage.activity(imageUri).start(activity!!)
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES)
        // createTempFile appends random characters between the prefix and ".jpg", so two calls in
        // the same second still get distinct files.
        val image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        )

        // The "file:" prefix turns the absolute path into a URI-style string.
        mCurrentPhotoPath = "file:" + image.absolutePath
        return image
    }

    fun fillVisitorInfo(visitorInfo: RegisterVisitor): Boolean {
        // Every field is copied before any check, so the visitor holds what was typed even when
        // false is returned; a view that is null yields the text "null".
        visitorInfo.firstName = name?.text.toString()
        visitorInfo.lastName = surname?.text.toString()
        visitorInfo.sex = sexSpinner?.selectedItem.toString()
        visitorInfo.company = company?.text.toString()
        visitorInfo.website = web?.text.toString()
        visitorInfo.country = country?.text.toString()
        visitorInfo.city = city?.text.toString()
        visitorInfo.postcode = postCode?.text.toString()
        visitorInfo.tel = phone?.text.toString()
        visitorInfo.jobTitle = job?.text.toString()
        visitorInfo.address = address?.text.toString()
        visitorInfo.email = email?.text.toString()
        visitorInfo.password = password?.text.toString()

        // Kotlin's infix and does not short-circuit, so every checkFilled runs and each empty
        // field gets its error; with name and surname both empty, both are marked, not just the
        // first.
        var filled = checkFilled(name) and
                checkFilled(surname) and
                checkFilled(company) and
                checkFilled(email) and
                checkFilled(password) and
                checkFilled(passwordConfirm)

        // A mismatch forces false even when every field is filled; two empty passwords are equal,
        // so they get only the checkFilled errors.
        if (visitorInfo.password != passwordConfirm?.text.toString()) {
            filled = false
            passwordConfirm?.error = null
            passwordConfirm?.error = AppDelegate.getInstance().context.getString(R.string.password_not_equal)
        }

        return filled
    }


    private fun checkFilled(field: EditText?): Boolean {
        // TextUtils.isEmpty treats null as empty, so a field that was never bound also counts as
        // not filled.
        if (TextUtils.isEmpty(field?.text)) {
            field?.error = null
            field?.error = AppDelegate.getInstance().context.getString(R.string.filled)
            return false
        }
        return true
    }
}
