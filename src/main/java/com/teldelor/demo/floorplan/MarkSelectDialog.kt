/*
 * Shows a multi-choice alert dialog that tracks its checked rows as the bits of one Byte, with bit
 * n for row n, and reports that byte to a listener. newInstance stores the title, the item array
 * and the initial checks in arguments. onCreate turns the initial checks into the bitmask, and the
 * dialog's click handler keeps the mask in step with each toggle. OK delivers the mask, while
 * Cancel, back or an outside touch deliver null.
 */
package com.teldelor.demo.floorplan

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import com.teldelor.demo.R
import com.teldelor.demo.fragments.FixedDialogFragment
import kotlin.experimental.or
import kotlin.experimental.xor

class MarkSelectDialog : FixedDialogFragment() {
    var listener: MarkSelectDialogListener? = null
    /**
     * Bitmask of the checked rows. It is not saved in state, so on recreation it is rebuilt from
     * the arguments' initial checks.
     */
    private var marked: Byte = 0
    private var selectedItemsIndexList: BooleanArray? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
        // Taken from the parent fragment, replacing any earlier value, and null if the parent
        // doesn't implement the interface.
        listener = parentFragment as? MarkSelectDialogListener
        arguments?.getBooleanArray(TAG_LIST)?.let {
            selectedItemsIndexList = it
            // Each checked index sets its bit, so [true, false, true] gives 0b101 = 5.
            selectedItemsIndexList?.forEachIndexed { index, checked ->
                if (checked) marked = marked or (1 shl index).toByte()
            }
        }
    }

    /**
     * Checking a row sets bit `which`, and unchecking xors it; since that bit was set, the xor
     * clears it, so a row toggled on then off leaves the mask as before. A title or array id
     * missing from arguments falls back to 0.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(context!!)
                    .setTitle(arguments?.getInt(TAG_TITLE, 0) ?: 0)
                    .setMultiChoiceItems(arguments?.getInt(TAG_TITLES_ID, 0)
                            ?: 0, selectedItemsIndexList, { _, which, isChecked ->
                        marked = if (isChecked) marked or (1 shl which).toByte()
                        else marked xor (1 shl which).toByte()
                    })
                    .setPositiveButton(R.string.ok) { _, _ ->
                        listener?.onMarkDialogDismiss(marked)
                    }
                    .setNegativeButton(R.string.cancel) { _, _ ->
                        listener?.onMarkDialogDismiss(null)
                    }
                    .create()

    /**
     * A back press or outside touch lands here and reports null, the same as the Cancel button.
     */
    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        listener?.onMarkDialogDismiss(null)
    }

    interface MarkSelectDialogListener {
        /**
         * Listen dismiss with new [marked] result or null if canceled
         */
        fun onMarkDialogDismiss(marked: Byte?)
    }

    companion object {
        private const val TAG_TITLE = "title"
        private const val TAG_TITLES_ID = "titles"
        private const val TAG_LIST = "list"

        /**
         * Create new instance
         * @param title - title ID
         * @param titlesArrayId - titles ARRAY ID
         * @param items - pre marked list
         * @return new instance
         */
        fun newInstance(title: Int, titlesArrayId: Int, items: BooleanArray) =
                MarkSelectDialog().apply {
                    arguments = Bundle().apply {
                        putInt(TAG_TITLE, title)
                        putInt(TAG_TITLES_ID, titlesArrayId)
                        putBooleanArray(TAG_LIST, items)
                    }
                }

    }

}
