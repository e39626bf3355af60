/*
 * Builds a configurable alert dialog from an arguments bundle: newInstance fills the bundle with a
 * title, a message, button labels and an optional single-line text field, and onCreateDialog reads
 * it back. Each button click goes through sendResult, which reports the choice and any trimmed
 * input to the listener and then may dismiss the dialog. A missing key or a resource ID of zero or
 * less leaves that part out.
 */
package com.teldelor.demo.dialogs

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import com.teldelor.demo.R
import com.teldelor.demo.fragments.FixedDialogFragment

class AlertDialogFragment : FixedDialogFragment() {

    /**
     * Receives every button result. It is not part of the arguments bundle, so the caller must
     * assign it on each new instance.
     */
    var listener: AlertDialogListener? = null

    interface AlertDialogListener {
        fun onConfirm(confirmed: Boolean, text: String?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached.
        val builder = AlertDialog.Builder(activity!!)
        // Without arguments the builder stays empty and a bare dialog is returned.
        arguments?.let { bundle ->
            var input: EditText? = null
            if (bundle.getBoolean(TAG_SHOW_FIELD)) {
                input = EditText(context)
                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val margin = this.resources.getDimension(R.dimen.margin).toInt()
                params.setMargins(margin, margin, margin, margin)
                input.layoutParams = params
                input.maxLines = 1
                // Uses the URI variant of the text keyboard, limited to one line.
                input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                builder.setView(input as View?)
            }

            val titleResource = bundle.getInt(TAG_TITLE, 0)
            // getInt returns 0 for a missing key, so any non-positive ID means no title. The same
            // rule skips each button below.
            if (titleResource > 0) {
                builder.setTitle(titleResource)
            }

            val message = bundle.getString(TAG_MESSAGE)
            if (message != null) {
                builder.setMessage(message)
            }

            val positiveResource = bundle.getInt(TAG_POSITIVE_BUTTON, 0)
            if (positiveResource > 0) {
                builder.setPositiveButton(positiveResource) { _, _ ->
                    val text = input?.text?.toString()?.trim()
                    // text is null when no field was shown and trimmed otherwise, so a field
                    // holding only spaces yields an empty string.
                    sendResult(true, text)
                }
            }

            val negativeResource = bundle.getInt(TAG_NEGATIVE_BUTTON, 0)
            if (negativeResource > 0) {
                builder.setNegativeButton(negativeResource) { _, _ ->
                    sendResult(false)
                }
            }
        }

        return builder.create()
    }


    internal fun sendResult(confirmed: Boolean, text: String? = null) {
        this.listener?.onConfirm(confirmed, text)
        // The listener is told first. dismiss is then called only if the dialog is showing and
        // text is null or non-empty, so trimmed input of "" skips it.
        if (dialog != null && dialog!!.isShowing && (text == null || text.isNotEmpty())) {
            dialog?.dismiss()
        }
    }

    companion object {

        private const val TAG_TITLE = "title"
        private const val TAG_MESSAGE = "message"
        private const val TAG_NEGATIVE_BUTTON = "negative"
        private const val TAG_POSITIVE_BUTTON = "positive"
        private const val TAG_SHOW_FIELD = "input field"

        /**
         * message is stored even when null. Button IDs are put only when given, so an omitted
         * button reads back as 0.
         */
        fun newInstance(title: Int, message: String? = null,
                        positiveButtonTitle: Int? = null, negativeButtonTitle: Int? = null,
                        showField: Boolean = false): AlertDialogFragment {
            val dialog = AlertDialogFragment()

            val args = Bundle()
            args.putInt(TAG_TITLE, title)
            args.putString(TAG_MESSAGE, message)
            if (positiveButtonTitle != null) {
                args.putInt(TAG_POSITIVE_BUTTON, positiveButtonTitle)
            }
            if (negativeButtonTitle != null) {
                args.putInt(TAG_NEGATIVE_BUTTON, negativeButtonTitle)
            }

            args.putBoolean(TAG_SHOW_FIELD, showField)
            dialog.arguments = args
            return dialog
        }
    }

}
