package com.teldelor.demo.activities

import android.annotation.SuppressLint
import android.content.Intent

import com.teldelor.demo.receiver.UnauthorizeReceiver
import com.teldelor.demo.tools.NotificationCenter

/**
 * The base of every screen that needs a valid login: while resumed it listens for the
 * unauthorized-access broadcast, and on resume it shows the logout info screen when that access
 * was lost while the app was in the background
 */
@SuppressLint("Registered")
open class BaseCheckAuthActivity : BaseActivity() {

    private val unauthorizeReceiver = UnauthorizeReceiver()

    override fun onResume() {
        super.onResume()

        // Set by UnauthorizeReceiver while the app was not visible; consumed once here.
        if (unauthorizedAccess) {
            unauthorizedAccess = false
            startActivity(Intent(applicationContext, LogoutInfoActivity::class.java))
        }

        NotificationCenter.registerReceiver(unauthorizeReceiver, UnauthorizeReceiver.ACTION)
    }

    override fun onPause() {
        // Paired with the registration in onResume, so only a resumed screen reacts.
        NotificationCenter.unregisterReceiver(unauthorizeReceiver)

        super.onPause()
    }

    companion object {
        /**
         * True when access was lost while no screen was visible; the next resumed screen shows
         * the logout info and clears it.
         */
        var unauthorizedAccess: Boolean = false
    }
}
