/*
 * Shows the list of scanned badges and lets the user scan new ones. Stored badges are read on a
 * worker thread and handed to the list on the main thread, and any badge without a person gets a
 * single server request per account id. A scan result goes from onActivityResult to the QR parsers
 * or to the plain barcode path, and from there to either the contact editor or a confirmation
 * dialog. A confirmed badge is put at the top of the list, stored locally and then sent to the
 * server. A "db_updated" notification and every onResume reload the list from the database.
 */
package com.teldelor.demo.barcode

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import com.teldelor.demo.R
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.barcode.capture.BarcodeCaptureActivity
import com.teldelor.demo.fragments.MyItemsFragment
import com.teldelor.demo.interfaces.ExhibitorsItemClickListener
import com.teldelor.demo.interfaces.OnFinishListener
import com.teldelor.demo.interfaces.OnFinishRequestListener
import com.teldelor.demo.interfaces.ScannedPersonListener
import com.teldelor.demo.interfaces.SpeakersItemClickListener
import com.teldelor.demo.interfaces.VisitorsItemClickListener
import com.teldelor.demo.models.Badge
import com.teldelor.demo.models.Person
import com.teldelor.demo.models.PersonState
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.NotificationCenter
import com.teldelor.demo.tools.request.ApiError
import com.teldelor.demo.tools.request.ApiRequest
import com.teldelor.demo.tools.request.SimpleReceiver
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.vision.barcode.Barcode
import org.json.JSONException
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.StringTokenizer

open class ScannedBadgesFragment: MyItemsFragment<Badge>(), ScannedPersonListener, OnFinishRequestListener<Badge> {
    companion object {
        /**
         * Menu item ids that onOptionsItemSelected matches against the selected item.
         */
        private val MENU_SCAN_ID = 2
        private val MENU_EXPORT_ID = 3
        /**
         * Request codes that onActivityResult uses to tell a contact-editor result apart from a
         * camera-scan result.
         */
        private val CONTACT_REQUEST_CODE = 300

        private val RC_BARCODE_CAPTURE = 9001
        private val TAG_SCAN_BADGE = "scan_badge"
        private val TAG_DIALOG_SCANNED_PERSON = "tag dialog scanned person"

        private val TAG = "ScannedBadgesFragment"
    }

    private var scanBadgeMenuItemId: Int = 0

    /**
     * Maps an account id to the badges that are waiting for that person. A key that is present
     * means a request for that account is already running, and requestFinish removes the key when
     * it answers.
     */
    private val personsToRequest = HashMap<Long, ArrayList<Badge>>()

    /**
     * Does nothing; clicks reach the Badge overload through onListItemClick instead.
     */
    override fun detailsForObject(any: Any, v: View?) {
    }

    /**
     * Sends the badge to the host activity according to the person's state. Visitor and TeamMember
     * share one handler. A badge with no person, any other state, or an activity that lacks the
     * needed listener interface leads to no action.
     */
    protected fun detailsForObject(badge: Badge, v: View?) {
        when (badge.person?.personState) {
            PersonState.Visitor, PersonState.TeamMember ->
                (activity as? VisitorsItemClickListener)?.visitorItemClicked(badge)
            PersonState.Exhibitor ->
                (activity as? ExhibitorsItemClickListener)?.exhibitorsItemClicked(badge.person, null)
            PersonState.Speaker ->
                (activity as? SpeakersItemClickListener)?.speakerItemClicked(badge.person)
            else -> {}
        }
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        // List positions include header views but adapter positions do not, so the headers are
        // subtracted. With one header, a tap at position 3 reads adapter item 2.
        val item = listAdapter?.getItem(position - (l?.headerViewsCount ?: 0))
        (item as? Badge)?.apply { detailsForObject(this, v) }
    }

    /**
     * Reloads the whole list whenever a "db_updated" notification arrives.
     */
    override var mDBUpdatedReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "mDBUpdatedReceiver: receive notification from: $context, intent: $intent")
            updateList()
        }
    }

    override fun onResume() {
        super.onResume()
        updateList()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Registering on attach lets database updates refresh the list while the fragment is
        // attached, not only when it resumes.
        NotificationCenter.registerReceiver(mDBUpdatedReceiver, "db_updated")
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // The scan item has order 1 and the export item has order 0, so export comes first when
        // both are shown.
        menu?.add(0, MENU_SCAN_ID, 1, R.string.menu_scan_badge)?.apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            val drawable = ContextCompat.getDrawable(context!!, R.drawable.badge_scan)
            drawable?.apply {
                // mutate() gives this drawable its own state, so the tint does not spread to other
                // drawables loaded from the same resource.
                mutate().setColorFilter(ColorManager.primaryFontColor, PorterDuff.Mode.SRC_IN)
            }

            icon = drawable
            scanBadgeMenuItemId = itemId
        }

        val user = AppDelegate.instance.user
        // Export only appears for a logged-in user who has lead capture enabled.
        if (user != null && user.enableLeadCapture) {
            menu?.add(0, MENU_EXPORT_ID, 0, R.string.menu_export_scans)?.apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT)
            }
        }
    }

    fun createAdapter(context: Context): CustomArrayAdapter<Badge> {
        return ScannedBadgesAdapter(context, ArrayList<Badge>())
    }

    override fun onSaveBadge(badge: Badge?) {
        // The badge goes to the top of the list straight away, before it is stored and sent by
        // saveConfirmedBadge.
        badge?.apply {
            if (finishRequestListener != null) {
                finishRequestListener = this@ScannedBadgesFragment
            }
            (listAdapter as? ScannedBadgesAdapter)?.insert(this, 0)

            saveConfirmedBadge(this)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item!!.run {
            when (itemId) {
                MENU_SCAN_ID -> startBarcodeCapture()
                MENU_EXPORT_ID -> startExportRequest()
            }
        }
        // The superclass is called for every item, including the two handled above.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only badges without a person are queued. Example: badges A and B both have account 5. A
     * creates the list [A], its size is 1, and a request starts. B makes the list [A, B], so no
     * second request starts.
     */
    private fun requestEmptyPersonData(list: ArrayList<Badge>) {
        for (badge in list) {
            if (badge.person == null) {
                var arrayList = personsToRequest[badge.accountId]
                if (arrayList == null) {
                    arrayList = ArrayList<Badge>()
                    personsToRequest[badge.accountId] = arrayList
                }
                arrayList.add(badge)
                if (arrayList.size == 1) {
                    Log.d(TAG, "request started: " + badge.accountId)
                    badge.requestPersonFromServer(this)
                }
            }
        }
    }

    /**
     * Copies the fetched person onto every badge waiting under the same account id. The adapter is
     * refreshed once, only after the last pending account has answered and only while the fragment
     * is visible. A null value changes nothing.
     */
    override fun requestFinish(value: Badge?, error: ApiError?) {
        value?.apply {
            Log.d(TAG, "request finished: " + accountId)
            personsToRequest[accountId]?.apply {
                for (inBadge in this) {
                    inBadge.person = person
                }
            }
            personsToRequest.remove(accountId)

            if (personsToRequest.isEmpty() && isVisible) {
                (listAdapter as? ScannedBadgesAdapter)?.notifyDataSetChanged()
            }
        }
    }

    override fun updateList() {
        // The database is read on a new thread. The Handler posts the adapter work back to the
        // main thread because views may only be touched there. If dbHelper or the query returns
        // null, nothing is updated.
        val handle = Handler(Looper.getMainLooper())
        Thread {
            AppDelegate.instance.dbHelper?.apply {
                obtainScannedPersons()?.apply {
                    handle.post {

                        activity?.apply {
                            // The adapter is created lazily and only while an activity is
                            // attached. The list is still updated through updateAllItems even when
                            // no activity is present.
                            if (listAdapter == null) {
                                listAdapter = createAdapter(this)
                            }
                        }

                        updateAllItems(this)
                        // Runs after updateAllItems, so the badges whose persons get filled in are
                        // the same objects the adapter now holds.
                        requestEmptyPersonData(this)
                    }
                }
            }
        }.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    val barcode = data.getParcelableExtra<Barcode>("Barcode")
                    Log.d(TAG, "Barcode read: " + barcode.displayValue)
                    // QR codes carry person data and go through the parsers. Any other format is
                    // treated as a bare code with no person.
                    if (barcode.format == Barcode.QR_CODE) {
                        handleQRCode(barcode)
                    } else {
                        handleBarCode(barcode)
                    }
                } else {
                    Log.d(TAG, "No barcode captured, intent data is null")
                }
            }
        } else if (requestCode == CONTACT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.hasExtra("com.teldelor.demo.EditContactActivity.badge")) {
                    val badge = data.getParcelableExtra<Badge>("com.teldelor.demo.EditContactActivity.badge")
                    // The badge returned by the contact editor is put at the top of the list.
                    badge?.apply {
                        (listAdapter as? ScannedBadgesAdapter)?.insert(this, 0)
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun startExportRequest() {
        // This message is shown as soon as export starts, before the server answers. Its empty OK
        // action only gives the user a way to dismiss it.
        Snackbar.make(this.listView, R.string.export_scans_message, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(Color.BLACK)
                .setAction("OK") { v -> }
                .apply {
                    view.setBackgroundColor(ContextCompat.getColor(view.context, R.color.green))
                    show()
                }

        try {
            // The same string names the request and comes back as the tag in every callback.
            val tag = "sendscans"
            ApiRequest().receiveGet(tag, AppDelegate.instance.defaultUserRequestParams(), tag, object : SimpleReceiver() {
                override fun receiveError(errorCode: Int, reasonPhrase: String, tag: String) {
                    // The error callbacks show a message only while the fragment is visible and
                    // has a view. The successful response is ignored.
                    if (this@ScannedBadgesFragment.isVisible) {
                        this@ScannedBadgesFragment.view?.let {
                            Snackbar.make(it, reasonPhrase, 0)
                                    .setActionTextColor(Color.WHITE)
                                    .apply {
                                        view.setBackgroundColor(ContextCompat.getColor(it.context, R.color.error))
                                        show()
                                    }
                        }
                    }
                }

                override fun receiveResponse(response: String, tag: String) {
                }

                override fun noInternetConnection(tag: String) {
                    if (this@ScannedBadgesFragment.isVisible) {
                        this@ScannedBadgesFragment.view?.let {
                            Snackbar.make(it, this@ScannedBadgesFragment.resources.getString(R.string.no_internet_connection), 0)
                                    .setActionTextColor(Color.WHITE)
                                    .apply {
                                        view.setBackgroundColor(ContextCompat.getColor(it.context, R.color.error))
                                        show()
                                    }
                        }
                    }
                }
            })
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Starts a BarcodeCaptureActivity that handles camera-based barcode scanning.
     */
    private fun startBarcodeCapture() {
        // check that the device has play services available.
        if (isGooglePlayServicesAvailable(activity)) {
            val intent = Intent(activity, BarcodeCaptureActivity::class.java)
            intent.putExtra("AutoFocus", true)

            startActivityForResult(intent, RC_BARCODE_CAPTURE)
        }
    }

    private fun isGooglePlayServicesAvailable(activity: Activity?): Boolean {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val code = apiAvailability.isGooglePlayServicesAvailable(activity)
        // If the error cannot be resolved by the user, false is returned without a dialog, so
        // scanning just does not start.
        if (code != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(code)) {
                val dlg = apiAvailability.getErrorDialog(activity, code, 2404)
                dlg.show()
            }
            return false
        }
        return true
    }

    private fun handleQRCode(barcode: Barcode) {
        //try the app's own format first, then the external one; show an error if neither fits
        try {
            var person: Person? = null
            var currentPerson: Person? = null
            val decodedString = barcode.rawValue
            var jsonError: JSONException? = null
            try {
                person = personFromJson(decodedString)
            } catch (e: JSONException) {
                jsonError = e
            }

            // A successful parse of the app's own format is matched against stored visitors by
            // barCode.
            if (jsonError == null && person != null) {
                currentPerson = AppDelegate.instance.dbHelper!!.obtainVisitorWithBarCodeFromDb(person.barCode)
            }
            if (jsonError != null) {
                Log.d(TAG, "parse id", jsonError)
                // The external format is matched against stored visitors by extBarCode instead.
                person = personFromExternalCode(decodedString)
                if (person != null) {
                    currentPerson = AppDelegate.instance.dbHelper!!.obtainVisitorWithBarCodeFromDb(person.extBarCode)
                }
            }
            // If the visitor is already stored, the scanned data is merged into it through
            // updateFrom. Otherwise the new person is stored. Both paths then go on to
            // confirmation.
            if (person != null) {
                if (currentPerson != null) {
                    person.updateFrom(currentPerson)
                } else {
                    person.storeWithListener(object : Person.OnUpdateInfoListener {
                        override fun didUpdatedInfo(person: Person) {

                        }
                    })
                }
                confirmBadgePerson(person)
                // Returning here skips the error message below. A non-numeric id, a leading "[",
                // or a bad URL escape all end up at that message.
                return
            }
        } catch (ex: UnsupportedEncodingException) {
            ex.printStackTrace()
        } catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
        }

        // make Snackbar ("wrong QR-code")
        Snackbar.make(this.listView, R.string.wrong_qr_code, Snackbar.LENGTH_LONG).apply {
            view.setBackgroundColor(Color.RED)
            show()
        }
    }

    private fun handleBarCode(barcode: Barcode) {
        // The raw value becomes the badge code with no person, to be filled in later.
        val badge = Badge(barcode.rawValue, null)
        val user = AppDelegate.instance.user
        if (user != null && user.enableLeadCapture) {
            editBadgeContact(badge)
        } else {
            ScannedPersonDialog.instantiate(badge).apply {
                show(this@ScannedBadgesFragment.childFragmentManager, TAG_DIALOG_SCANNED_PERSON)
            }
        }
    }
    /**
     * Removes the first and last character of each line, for example turning "\"abc\"" into "abc".
     * Any line shorter than two characters throws.
     */
    private fun trimLines(lines: Array<String>): Array<String?> {
        val trimmed = arrayOfNulls<String>(lines.size)
        for (i in lines.indices) {
            trimmed[i] = lines[i].substring(1, lines[i].length - 1)
        }

        return trimmed
    }

    private fun confirmBadgePerson(person: Person?) {
        person?.apply {
            // The badge takes its code from the person's barCode.
            val badge = Badge(barCode, this)
            val user = AppDelegate.instance.user
            if (user != null && user.enableLeadCapture) {
                editBadgeContact(badge)
            } else {
                confirmSaveBadgeDialog(badge)
            }
        }
    }

    private fun confirmSaveBadgeDialog(badge: Badge) {
        // An anonymous dialog whose save action goes through onSaveBadge, so a confirmed badge
        // takes the same insert, store and send path as any other.
        object : ScannedVisitorDialog(this@ScannedBadgesFragment.activity, badge.person) {
            override fun saveBadge() {
                onSaveBadge(badge)
            }
        }.show()
    }

    private fun editBadgeContact(badge: Badge) {
        val contactIntent = Intent(activity, EditContactActivity::class.java)
        // The cast picks the Parcelable overload of putExtra. onActivityResult reads the edited
        // badge back under the same key.
        contactIntent.putExtra("com.teldelor.demo.EditContactActivity.badge", badge as Parcelable)
        startActivityForResult(contactIntent, CONTACT_REQUEST_CODE)
    }

    private fun saveConfirmedBadge(badge: Badge) {
        badge.storeNewBadge(object : OnFinishListener {
            override fun didFinish() {
                //send request to the platform
                badge.sendRequest(AppDelegate.instance.isTeam())
            }
        })
    }

    //tab-separated fields: code, full name, company, country, e-mail, phone
    private fun personFromExternalCode(externalCode: String): Person? {
        val firstChar = externalCode.take(1)
        if (firstChar.equals("[", ignoreCase = true)) {
            // A leading "[" rejects the code, which makes handleQRCode show the wrong-QR message.
            return null // if QR-code is generated by backend - only JSON accepted
        }
        // Only CR LF pairs are removed. A lone LF stays inside the token it falls in.
        val externalCodeLE = externalCode.replace("\r\n", "")
        // StringTokenizer treats runs of tabs as one separator, so an empty column moves later
        // values up. In "code\tname\t\tcountry", company receives "country". Fields that are
        // missing stay unset.
        val st = StringTokenizer(externalCodeLE, "\t")
        val p = Person(-1)
        if (st.hasMoreTokens()) {
            p.extBarCode = st.nextToken()
        }
        if (st.hasMoreTokens()) {
            // separate first and last name
            val fullName = st.nextToken()
            // Only the first two space-separated words are kept: "first second third" gives
            // "first" and "second".
            val fn = StringTokenizer(fullName, " ")
            if (fn.hasMoreTokens()) {
                p.firstName = fn.nextToken()
            }
            if (fn.hasMoreTokens()) {
                p.lastName = fn.nextToken()
            }
        }
        if (st.hasMoreTokens()) {
            p.companyname = st.nextToken()
        }
        if (st.hasMoreTokens()) {
            p.countryname = st.nextToken()
        }
        if (st.hasMoreTokens()) {
            p.email = st.nextToken()
        }
        if (st.hasMoreTokens()) {
            p.phone = st.nextToken()
        }

        return p

    }

    //comma-separated, URL-encoded fields; the first one is the person id
    @Throws(JSONException::class, UnsupportedEncodingException::class)
    private fun personFromJson(decodedString: String): Person? {
        var p: Person? = null
        val lines = ArrayList<String>()
        // Splits only on a comma followed by a space and URL-decodes each part. A malformed escape
        // throws IllegalArgumentException, which handleQRCode catches.
        for (line in decodedString.split(", ").toTypedArray()) {
            val s = URLDecoder.decode(line, "UTF-8")
            lines.add(s)
        }

        // A single part means this is not the app's format. The JSONException sends handleQRCode
        // on to the external parser.
        if (lines.size <= 1) {
            throw JSONException("external qr")
        }
        try {
            // The first part must be a numeric id. For "42, x, y" the id is 42 and all three
            // decoded parts go to Person. A non-numeric id, or a JSONException from Person, is
            // logged and gives null.
            val id = java.lang.Long.parseLong(lines[0])
            p = Person(id, lines)
        } catch (ex: NumberFormatException) {
            Log.e(TAG, "parse id", ex)

        } catch (ex: JSONException) {
            Log.e(TAG, "parse id", ex)

        }

        return p
    }
}
