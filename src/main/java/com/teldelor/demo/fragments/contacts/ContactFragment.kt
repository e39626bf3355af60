/*
 * Builds a static contact sheet from a list of ContactsDataMenuDescription objects passed in the
 * arguments under ARGUMENT. onCreateView inflates the container, and if the list is present,
 * setContacts inflates one contact_layout per entry and appends it, so the order of the list is
 * the order on screen. Each row gets a themed department header, an avatar, the full name, and
 * position, phone and email lines that are hidden when their value is empty. Phone and email
 * become tappable links only when the device can act on them.
 */
package com.teldelor.demo.fragments.contacts

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatTextView
import android.text.TextUtils
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.signature.ObjectKey
import com.teldelor.demo.R
import com.teldelor.demo.models.menu.ContactsDataMenuDescription
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.GlideApp
import com.teldelor.demo.tools.extension.setHtml

import java.util.Date

class ContactFragment : Fragment() {

    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retained across configuration changes, while the rows are rebuilt from the arguments
        // each time the view is recreated.
        this.retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_contact, container, false)

        val contactsRootView = view.findViewById<ViewGroup>(R.id.contactsRootView)

        // A missing list leaves the container empty rather than failing.
        val mContacts = arguments?.getParcelableArrayList<ContactsDataMenuDescription>(ARGUMENT)
        mContacts?.let {
            setContacts(contactsRootView, it)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    private fun setContacts(parent: ViewGroup, contacts: ArrayList<ContactsDataMenuDescription>) {
        for (contact in contacts) {
            // attachToRoot is false, so the row is added only by parent.addView at the end, after
            // all its fields are filled.
            val children = LayoutInflater.from(parent.context).inflate(R.layout.contact_layout, parent, false)

            val departmentLabel = children.findViewById<AppCompatTextView>(R.id.contactDepartment)
            departmentLabel.setBackgroundColor(ColorManager.primaryTintColor)
            departmentLabel.setTextColor(ColorManager.primaryFontColor)
            departmentLabel.setHtml(contact.departmentName)

            // A signature built from the current time gives every load a new cache key, so the
            // avatar is fetched again instead of being reused from Glide's cache.
            GlideApp.with(parent.context)
                .load(contact.avatarUrl)
                .signature(ObjectKey(Date().time))
                .into(children.findViewById<ImageView>(R.id.contactLogo))


            // Null parts are dropped before joining, so a name of "Ann" with a null surname gives
            // "Ann" without a trailing space.
            val name = arrayListOf(contact.name, contact.surname)
                .filterNotNull().joinToString(" ")
            children.findViewById<AppCompatTextView>(R.id.contactName).setHtml(name)

            // The wrapper is hidden for null or empty text, but the label below is still filled
            // either way.
            children.findViewById<View>(R.id.contactPositionWrap).visibility = if (TextUtils.isEmpty(contact.position)) View.GONE else View.VISIBLE
            children.findViewById<AppCompatTextView>(R.id.contactPosition).setHtml(contact.position)

            children.findViewById<View>(R.id.contactPhonenWrap).visibility = if (TextUtils.isEmpty(contact.phone)) View.GONE else View.VISIBLE
            val phoneLabel = children.findViewById<AppCompatTextView>(R.id.contactPhone)
            phoneLabel.setHtml(contact.phone)

            // Phone links are added only when the CALL_PHONE permission is granted and at least
            // one activity resolves an ACTION_CALL for this number.
            if (ActivityCompat.checkSelfPermission(parent.context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                val callPhoneIntent = Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:${contact.phone}"))
                if (parent.context.packageManager.queryIntentActivities(callPhoneIntent, 0).count() > 0) {
                    Linkify.addLinks(phoneLabel, Linkify.PHONE_NUMBERS)
                    phoneLabel.setLinksClickable(true)
                }
            }

            children.findViewById<View>(R.id.contactEmailWrap).visibility = if (TextUtils.isEmpty(contact.email)) View.GONE else View.VISIBLE
            val emailLabel = children.findViewById<AppCompatTextView>(R.id.contactEmail)
            emailLabel.setHtml(contact.email)
            // Email links need no permission, only an installed activity that handles a mailto
            // URI.
            val emailIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("mailto:${contact.email}"))
            if (parent.context.packageManager.queryIntentActivities(emailIntent, 0).count() > 0) {
                Linkify.addLinks(emailLabel, Linkify.EMAIL_ADDRESSES)
                emailLabel.setLinksClickable(true)
            }

            parent.addView(children)

        }
    }

    companion object {

        private const val TAG = "ContactFragment"

        const val ARGUMENT = "argument"

    }

}
