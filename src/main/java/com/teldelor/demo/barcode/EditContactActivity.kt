/*
 * Hosts EditContactFragment for a Badge passed in CONTACT_EXTRA and returns the result to the
 * caller. The fragment reports back through the listener methods: updateBadge keeps the edited
 * badge, updateResultCode records the result and closes on success, and personNotFound shows an
 * error that closes on OK. Up navigation, the snackbar action and a successful result all close
 * the activity through the overridden finish, which attaches the badge only when the result is
 * RESULT_OK.
 */
package com.teldelor.demo.barcode

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.BaseTransientBottomBar
import android.support.design.widget.Snackbar
import android.support.v7.widget.Toolbar
import android.view.View
import com.teldelor.demo.R
import com.teldelor.demo.activities.BaseCheckAuthActivity
import com.teldelor.demo.models.Badge

class EditContactActivity : BaseCheckAuthActivity(), EditContactFragment.EditContactListener {

    /**
     * 0 equals Activity.RESULT_CANCELED, so leaving without a successful update reports cancelled.
     */
    private var activityResultCode: Int = 0

    private var badge: Badge? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_contact_layout)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val intent = intent
        if (intent != null) {
            badge = intent.getParcelableExtra(CONTACT_EXTRA)
        }

        // Without a badge the activity closes at once, and finish still reports RESULT_CANCELED
        // with an empty intent.
        if (badge == null) {
            finish()
            return
        }

        val frManager = supportFragmentManager
        // After recreation the fragment manager restores the existing fragment, and this tag check
        // keeps a second copy from being added.
        if (frManager.findFragmentByTag(TAG_FRAGMENT) == null) {
            frManager
                    .beginTransaction()
                    .add(R.id.container, EditContactFragment.instantiate(badge!!), TAG_FRAGMENT)
                    .commit()
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun finish() {
        val data = Intent()
        if (activityResultCode == Activity.RESULT_OK) {
            data.putExtra(CONTACT_EXTRA, badge)
        }
        // The result has to be set before super.finish so the caller receives it.
        setResult(activityResultCode, data)

        super.finish()
    }

    override fun updateBadge(badge: Badge) {
        this.badge = badge
    }

    override fun updateResultCode(resultCode: Int) {
        // A code other than RESULT_OK is only stored and is reported when the activity later
        // finishes.
        activityResultCode = resultCode

        if (activityResultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    override fun personNotFound() {
        // LENGTH_INDEFINITE keeps the red bar visible until the user presses OK, which closes the
        // activity.
        val snackbar = Snackbar.make(findViewById<View>(android.R.id.content), R.string.no_person_found, BaseTransientBottomBar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok
                ) { finish() }
        snackbar.view.setBackgroundColor(Color.RED)
        snackbar.show()
    }

    companion object {

        private val TAG = "EditContactActivity"

        const val CONTACT_EXTRA = "com.teldelor.demo.EditContactActivity.badge"

        private val TAG_FRAGMENT = "EditContactActivity fragment"

        private val MULTIPART = "multipart/form-data"
    }
}
