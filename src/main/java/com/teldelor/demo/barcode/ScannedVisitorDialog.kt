package com.teldelor.demo.barcode

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.models.Person
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.ui.views.CacheableExternalImage

/**
 * Asks whether to keep a scanned badge: shows the person read from it with Save and Cancel. Save
 * calls saveBadge, which the caller overrides to store the badge; either button closes the dialog.
 */
open class ScannedVisitorDialog(activity: Activity?, private val person: Person?) : Dialog(activity!!) {

    init {
        // Window features must be requested before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.scan_dialog_layout)

        findViewById<View>(R.id.cancel).setOnClickListener { dismiss() }
        findViewById<View>(R.id.save).setOnClickListener {
            saveBadge()
            dismiss()
        }

        fillInfo()
    }

    /**
     * Called when the user confirms; the dialog closes right after.
     */
    open fun saveBadge() {
    }

    private fun fillInfo() {
        // The person is known already, so nothing is loading.
        findViewById<ProgressBar>(R.id.scannedDialogProgressBar).run {
            indeterminateDrawable.setColorFilter(ColorManager.primaryTintColor, PorterDuff.Mode.SRC_ATOP)
            visibility = View.GONE
        }
        findViewById<TextView>(R.id.barcode).text = person?.barCode ?: ""

        val it = person ?: return
        val config = AppDelegate.instance.config

        showText(R.id.name, it.title, true)
        showText(R.id.position, it.position, true)
        showText(R.id.company, it.companyname, true)
        // E-mail and phone appear only where the event's config allows them.
        showText(R.id.email, it.email, config?.isEnableVisitorEmailShow == true)
        showText(R.id.phone, it.phone, config?.isEnableVisitorPhoneShow == true)

        findViewById<TextView>(R.id.client_website).text = it.web
        findViewById<View>(R.id.website_wrap).visibility = if (TextUtils.isEmpty(it.web)) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.client_address).text = it.location
        findViewById<View>(R.id.address_wrap).visibility = if (TextUtils.isEmpty(it.location)) View.GONE else View.VISIBLE

        findViewById<CacheableExternalImage>(R.id.photo).setImageSource(it)
    }

    private fun showText(id: Int, text: String?, allowed: Boolean) {
        findViewById<TextView>(id).run {
            setBackgroundColor(Color.TRANSPARENT)
            this.text = text
            visibility = if (allowed && !TextUtils.isEmpty(text)) View.VISIBLE else View.GONE
        }
    }
}
