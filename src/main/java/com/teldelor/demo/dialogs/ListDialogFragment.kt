/*
 * Shows a dialog with a list of rows and reports which enabled row the user tapped. newInstance
 * packs a tag, a title resource and a parcelable list into the fragment arguments. onCreateDialog
 * reads them back, builds a RecyclerView backed by ListAdapter and adds a do-nothing cancel
 * button. The listener is taken from the parent fragment on attach and cleared on detach, so a tap
 * only reaches a parent fragment that is still attached.
 */
package com.teldelor.demo.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.fragments.FixedDialogFragment
import com.teldelor.demo.tools.AppDelegate
import kotlin.jvm.JvmField

class ListDialogFragment : FixedDialogFragment() {
    var listener: ListDialogListener? = null

    var dialogTag: String? = null
    var items: ArrayList<ItemCheckable>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The safe cast leaves listener null when the parent fragment does not implement
        // ListDialogListener or there is no parent fragment; taps on enabled rows then just
        // dismiss.
        listener = parentFragment as? ListDialogListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val mContext = activity!!
        val builder = AlertDialog.Builder(mContext, R.style.ThemeOverlay_AppCompat_Dialog)
        arguments?.let { args ->
            dialogTag = args.getString(DIALOG_TAG, null)
            val id = args.getInt(TAG_TITLE, 0)
            // A missing title argument reads as 0, so the dialog is shown without a title; only
            // positive resource ids are applied.
            if(id>0) builder.setTitle(id)
            // List
            args.getParcelableArrayList<ItemCheckable>(TAG_LIST)?.let { items ->
                // Prepare list
                val context = getContext()!!
                val view = RecyclerView(context)
                val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                )
                // The dimension comes back in pixels as a float and is truncated toward zero
                // before being used for all four margins.
                val px = resources.getDimension(R.dimen.margin).toInt()
                params.setMargins(px, px, px, px)
                view.layoutParams = params
                // attach data
                view.adapter = ListAdapter(items)
                view.layoutManager = LinearLayoutManager(getContext())
                // attach list
                builder.setView(view)
                // notify views
                view.adapter?.notifyDataSetChanged()
            }
            // build dialog
            builder.setNegativeButton(R.string.cancel) { dialog, which -> }
        }
        return builder.create()

    }

    private fun spanText(string1: String, string2: String?): SpannableString {
        val size = string1.length
        // For "Paris" and "FR", size is 5 and window is 7, so the span covers indices 7 to 9 of
        // "Paris, FR" and shrinks only "FR" to 80%.
        val window = size+2 // size + ", "
        // With no second string the row shows string1 alone, without the separating comma.
        return if(string2==null) SpannableString(string1)
        else {
            val string = SpannableString("$string1, $string2")
            string.setSpan(RelativeSizeSpan(0.8f), window, window+string2.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            string
        }
    }

    /**
     * Each row holds main text, optional smaller trailing text and whether it can be selected.
     * Fields are parceled in the order left, right, isEnabled, and the parcel constructor must
     * read them in that same order.
     */
    data class ItemCheckable(val left: String, val right: String?, val isEnabled: Boolean) : Parcelable {
        /**
         * A null left string read from the parcel becomes an empty string, because left is
         * non-null.
         */
        constructor(parcel: Parcel) : this(
                parcel.readString() ?: "",
                parcel.readString(),
                parcel.readByte() != 0.toByte()
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(left)
            parcel.writeString(right)
            // The flag is stored as one byte, and any non-zero byte reads back as enabled.
            parcel.writeByte(if (isEnabled) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ItemCheckable> {
                override fun createFromParcel(parcel: Parcel): ItemCheckable {
                    return ItemCheckable(parcel)
                }

                override fun newArray(size: Int): Array<ItemCheckable?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Inner so that row clicks can reach the fragment's listener, dialogTag, dismiss and spanText.
     */
    inner class ListAdapter(val items: ArrayList<ItemCheckable>) : RecyclerView.Adapter<ListAdapter.Holder>() {

        inner class Holder(view: View): RecyclerView.ViewHolder(view) {
            val titleView: TextView = itemView.findViewById<TextView>(R.id.text)
            init {
                itemView.setOnClickListener {
                    // Taps on disabled rows are ignored, and the dialog stays open.
                    if(items[adapterPosition].isEnabled) {
                        listener?.onListDialogSelectItem(adapterPosition, dialogTag)
                        // The listener is notified before the dialog closes, with the same tag
                        // that was given to newInstance.
                        dismiss()
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.simple_list_item, parent, false)
            return Holder(view)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        private val disabledColorDrawable: ColorDrawable =
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    val context = AppDelegate.getInstance().context
                    ColorDrawable(context.getColor(R.color.grey_light))
                } else {
                    val color = ContextCompat.getColor(AppDelegate.getInstance().context, R.color.grey_light)
                    ColorDrawable(color)
                }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.titleView.text = spanText(items[position].left, items[position].right)
            val active = items[position].isEnabled
            // Disabled rows are marked activated, so the layout's state styling can set them
            // apart, and get light-grey text; enabled rows get black text.
            holder.titleView.isActivated = !active
            holder.titleView.setTextColor(if (active) Color.BLACK else Color.LTGRAY)
        }
    }

    companion object {
        private const val DIALOG_TAG = "dialog tag"
        private const val TAG_TITLE = "title"
        private const val TAG_LIST = "list"

        /**
         * title is a string resource id; pass 0 or less to show no title. The list is stored in
         * the arguments, so it is recreated with the fragment.
         */
        fun newInstance(dialogTag: String, title: Int, items: ArrayList<ItemCheckable>): ListDialogFragment {
            val fragment = ListDialogFragment()
            val args = Bundle()
            args.putString(DIALOG_TAG, dialogTag)
            args.putInt(TAG_TITLE, title)
            args.putParcelableArrayList(TAG_LIST, items)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Implemented by the parent fragment; position is the adapter index of the tapped row, and tag
     * is the dialogTag given to newInstance.
     */
    interface ListDialogListener { fun onListDialogSelectItem(position: Int, tag: String?) }

}
