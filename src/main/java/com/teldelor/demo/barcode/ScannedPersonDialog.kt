/*
 * Shows a scanned badge's barcode in a dialog and, once the visitor behind it is found, that
 * visitor's details, with a save button that hands the badge to a listener. instantiate stores the
 * badge in the arguments. onCreate reads it back and starts the lookup: a background database
 * query whose result is posted to the main thread, then a server request answered through
 * requestFinish. Either result goes through the visitor setter, which copies the person onto the
 * badge and refreshes the views when they are showing. The listener comes from the caller, the
 * host activity or the parent fragment.
 */
package com.teldelor.demo.barcode

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.fragments.FixedDialogFragment
import com.teldelor.demo.interfaces.OnFinishRequestListener
import com.teldelor.demo.interfaces.ScannedPersonListener
import com.teldelor.demo.models.Badge
import com.teldelor.demo.models.Person
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.request.ApiError
import com.teldelor.demo.ui.views.CacheableExternalImage

class ScannedPersonDialog : FixedDialogFragment(), OnFinishRequestListener<Badge>
{
    var listener: ScannedPersonListener? = null
    var badge: Badge? = null
    /**
     * Assigning also sets badge.person, so the badge later passed to onSaveBadge carries the found
     * person. The views are refreshed only while visible, because onViewCreated fills them itself
     * if the lookup finishes first; assigning null refreshes nothing.
     */
    var visitor: Person? = null
        set(value) {
            field = value
            badge?.person = value

            if (null != value && isVisible) {
                fillInfo()
            }
        }

    override fun onAttach(context: Context?)
    {
        super.onAttach(context)

        // A listener set by the caller takes precedence; otherwise the activity is tried, then the
        // parent fragment.
        if (null == listener)
        {
            if (context is Activity)
                listener = context as? ScannedPersonListener

            if (null == listener)
                listener = parentFragment as? ScannedPersonListener
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Without arguments, as when not built through instantiate, badge stays null and
        // requestPerson does nothing.
        badge = arguments?.getParcelable(TAG_BARCODE)
        // The lookup starts before any view exists, so its result may arrive before or after
        // onViewCreated.
        requestPerson()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.scan_dialog_layout, container, false)
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        val bar = this.view!!.findViewById<ProgressBar>(R.id.scannedDialogProgressBar)
        // Tints the loading spinner with the app's primary tint colour.
        bar.indeterminateDrawable.setColorFilter(ColorManager.getPrimaryTintColor(), PorterDuff.Mode.SRC_ATOP)
        this.view!!.findViewById<View>(R.id.cancel).setOnClickListener { dismiss() }
        this.view!!.findViewById<View>(R.id.save).setOnClickListener {
            // The badge carries the visitor through the setter on visitor.
            listener?.onSaveBadge(badge)
            dismiss()
        }

        // Shows whatever is already known, including a visitor found before the view existed.
        fillInfo()
    }

    override fun onDetach()
    {
        // Cleared so a later attach resolves the listener from the new host again.
        listener = null
        super.onDetach()
    }

    private fun fillInfo()
    {
        // The barcode is always shown. Person fields and the hidden progress bar only change once
        // a visitor is known; a scan is saved only with its person, as the contact editor does.
        view!!.findViewById<TextView>(R.id.barcode).text = badge?.barcode ?: ""
        // Save stays disabled until a visitor is known.
        view!!.findViewById<View>(R.id.save).isEnabled = visitor != null

        visitor?.let {
            view!!.findViewById<ProgressBar>(R.id.scannedDialogProgressBar).visibility = View.GONE
            val viewsForBg = arrayListOf<View>(
                view!!.findViewById(R.id.name),
                view!!.findViewById(R.id.position),
                view!!.findViewById(R.id.company),
                view!!.findViewById(R.id.email),
                view!!.findViewById(R.id.phone),
                view!!.findViewById(R.id.client_website),
                view!!.findViewById(R.id.client_address)
            )
            viewsForBg.forEach { it.setBackgroundColor(Color.TRANSPARENT) }

            view!!.findViewById<TextView>(R.id.name).text = it.title
            // A null or empty title hides the row instead of leaving a blank line.
            view!!.findViewById<TextView>(R.id.name).visibility = if (TextUtils.isEmpty(it.title)) View.GONE else View.VISIBLE

            view!!.findViewById<TextView>(R.id.position).text = it.position
            view!!.findViewById<TextView>(R.id.position).visibility = if (TextUtils.isEmpty(it.position)) View.GONE else View.VISIBLE

            view!!.findViewById<TextView>(R.id.company).text = it.companyname
            view!!.findViewById<TextView>(R.id.company).visibility = if (TextUtils.isEmpty(it.companyname)) View.GONE else View.VISIBLE

            view!!.findViewById<TextView>(R.id.email).text = it.email
            // Email is shown only when it is non-empty and the config flag is true; a missing
            // config hides it.
            view!!.findViewById<TextView>(R.id.email).visibility = if (!TextUtils.isEmpty(it.email)
                && AppDelegate.instance.config?.isEnableVisitorEmailShow == true) View.VISIBLE else View.GONE

            view!!.findViewById<TextView>(R.id.phone).text = it.phone
            view!!.findViewById<TextView>(R.id.phone).visibility = if (!TextUtils.isEmpty(it.phone)
                && AppDelegate.instance.config?.isEnableVisitorPhoneShow == true) View.VISIBLE else View.GONE

            if (TextUtils.isEmpty(it.web))
            {
                view!!.findViewById<View>(R.id.website_wrap).visibility = View.GONE
            }
            else
            {
                view!!.findViewById<View>(R.id.website_wrap).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.client_website).text = it.web
                // Copied into a local so the click handler opens this value.
                val web = it.web
                view!!.findViewById<View>(R.id.website_wrap).setOnClickListener { openWebsite(web) }
            }

            view!!.findViewById<CacheableExternalImage>(R.id.photo).setImageSource(visitor)

            if (TextUtils.isEmpty(it.location))
            {
                view!!.findViewById<View>(R.id.address_wrap).visibility = View.GONE
            }
            else
            {
                view!!.findViewById<View>(R.id.address_wrap).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.client_address).text = it.location
            }
        }
    }

    private fun openWebsite(url: String?)
    {
        // A null or empty url does nothing.
        if (!TextUtils.isEmpty(url))
        {
            var uri = Uri.parse(url)
            // Links without a scheme are opened as http
            if (TextUtils.isEmpty(uri.scheme))
                uri = Uri.parse("http://$url")

            val intent = Intent(Intent.ACTION_VIEW, uri)
            val packageManager = context?.packageManager
            // The intent is started only when some activity can handle it, so a device without a
            // browser does not throw.
            if (null != packageManager && null != intent.resolveActivity(packageManager))
                context?.startActivity(intent)
        }
    }

    override fun requestFinish(value: Badge?, error: ApiError?)
    {
        // A person found on the server is shown like one from the database; without one, only
        // the barcode appears.
        error?.let { receiveError(it) }
        // Goes through the visitor setter, which updates the badge and the views when visible.
        value?.person?.let { visitor = it }
        // With no view, the visitor is kept and onViewCreated fills it in later.
        if (null == view)
            return
        if (null != error)
            // fillInfo hides the spinner only once a visitor is known, so a failed request hides
            // it here.
            view!!.findViewById<ProgressBar>(R.id.scannedDialogProgressBar).visibility = View.GONE
        fillInfo()
    }

    // Looks the visitor up in the local database first, falls back to the server
    private fun requestPerson()
    {
        badge?.barcode?.let { bc ->
            val handler = Handler(Looper.getMainLooper())
            val thread = Thread {
                // Runs off the main thread; a null dbHelper gives null and falls through to the
                // server request.
                val obtainedPerson = AppDelegate.instance.dbHelper?.obtainVisitorWithBarCodeFromDb(bc)

                // Posting to the main looper keeps the setter and any view updates on the UI
                // thread.
                handler.post {
                    if (null != obtainedPerson)
                        visitor = obtainedPerson
                    else
                        badge?.requestPersonFromServer(this)
                }
            }

            thread.start()
        }
    }

    private fun receiveError(error: ApiError)
    {
        Log.e(TAG, "error: ${error.statusCode} msg: ${error.message}")
    }

    companion object
    {
        private const val TAG_BARCODE = "barcode"
        private const val TAG = "ScannedPersonDialog"

        // Keeping the badge in the arguments lets onCreate read it back after the fragment is
        // recreated.
        fun instantiate(badge: Badge): ScannedPersonDialog
        {
            val dialog = ScannedPersonDialog()
            val bundle = Bundle()
            bundle.putParcelable(TAG_BARCODE, badge)
            dialog.arguments = bundle
            return dialog
        }
    }
}
