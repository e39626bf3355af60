package com.teldelor.demo.messages

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.models.Message
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.ui.views.CacheableExternalImage
import com.teldelor.demo.ui.widget.BadgeView

class ContactsViewAdapter (contacts:ArrayList<Message.ContactMessages>, val listener: OnItemSelectListener? = null) : RecyclerView.Adapter<ContactsViewAdapter.ViewHolder>() {

    /**
     * Contacts are copied into a separate list, so later changes to the caller's list do not reach
     * the adapter.
     */
    var items = ArrayList<Message.ContactMessages>()

    /**
     * Index of the highlighted contact. It starts at the first row and becomes -1 when
     * setSelectedContact gets a contact not in items.
     */
    var selectedPosition = 0

    init {
        items.addAll(contacts)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.messages_contacts_item, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with(items[position]) {
            val logo = contact
            holder.logoImageView.setImageSource(logo)
            holder.titleView.text = logo.title
            holder.titleView.setTextColor(ColorManager.getPrimaryFontColor())
            holder.cardView.cardElevation = if (selectedPosition == position) 12f else 0f
            // Stored on every bind so the click handler knows which row was tapped, even after the
            // view is recycled.
            holder.itemPosition = position

            if (unreaded == 0) {
                holder.countView.visibility = View.GONE
            } else {
                holder.countView.visibility = View.VISIBLE
                holder.countView.text = unreaded.toString()
            }
        }
    }

    /**
     * Replaces all contacts. selectedPosition keeps its old index, which may now point to a
     * different contact.
     */
    fun addAll(contacts: List<Message.ContactMessages>) {
        this.items.clear()
        this.items.addAll(contacts)
        this.notifyDataSetChanged()
    }

    fun setSelectedContact(contact: Message.ContactMessages) {
        // Refreshes both the old and the new row so the raised elevation moves. The bounds checks
        // skip -1 and out-of-range indexes.
        if (selectedPosition >= 0 && items.size > selectedPosition) notifyItemChanged(selectedPosition)
        selectedPosition = items.indexOf(contact)
        if (selectedPosition >= 0 && items.size > selectedPosition) notifyItemChanged(selectedPosition)
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val logoImageView = itemView.findViewById<CacheableExternalImage>(R.id.contactLogo)
        val titleView = itemView.findViewById<TextView>(R.id.contactTitle)
        val cardView = itemView as CardView
        val countView = itemView.findViewById<BadgeView>(R.id.messageCount)
        var itemPosition = 0

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Same old/new row refresh as setSelectedContact, done before the listener is
                    // told.
                    if (selectedPosition >= 0) notifyItemChanged(selectedPosition)
                    selectedPosition = itemPosition
                    if (selectedPosition >= 0) notifyItemChanged(selectedPosition)
                    listener?.onContactSelected(items[selectedPosition], v)
                }
            })
        }
    }

    interface OnItemSelectListener {
        public fun onContactSelected(contact: Message.ContactMessages, v: View?)
    }
}
