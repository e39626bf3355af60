package com.teldelor.demo.fragments

import android.support.v4.app.DialogFragment

/**
 * Base of the app's dialog fragments. It fixes a retained dialog (setRetainInstance) vanishing on
 * rotation: the dialog is dismissed with its view, and its dismiss message would remove the
 * fragment, so that message is cleared first.
 */
open class FixedDialogFragment : DialogFragment() {

    override fun onDestroyView() {
        val dialog = dialog
        if (dialog != null && retainInstance) {
            dialog.setDismissMessage(null)
        }
        super.onDestroyView()
    }
}
