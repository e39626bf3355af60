/*
 * Shows chat messages in a RecyclerView as tinted bubbles with a relative timestamp. items starts
 * as the given list or an empty one. updateAllMessages swaps in a new list, while addItem appends
 * to the current one and notifies a single insert. The two overloads taking a Message find it in
 * items by equality and notify its position, doing nothing when it is absent. Bound rows fade and
 * show a spinner until the message has a positive id.
 */
package com.teldelor.demo.messages

import android.graphics.PorterDuff
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.models.Message
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.extension.setHtml

class ChatAdapter(val messages: ArrayList<Message>? = null) : RecyclerView.Adapter<ChatAdapter.ViewHolder>() {

    companion object {
        private const val SHORT_FORMAT = "HH:mm"
        private const val LONG_FORMAT = "dd/MM/yyyy HH:mm"
        private val emptySenderName = AppDelegate.instance.context.resources.getString(R.string.empty_sender_name)

        private const val TAG = "ChatAdapter"
    }

    /**
     * Holds the caller's list by reference, so addItem also grows the list passed in or given to
     * updateAllMessages.
     */
    var items = messages ?: ArrayList<Message>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.chat_list_item, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: ViewHolder, position: Int) {
        val item = items[position]

        h.titleView.setHtml(item.body ?: "")
        // Incoming messages take bubble_r and sit at the end side; outgoing ones take bubble_l at
        // the start.
        h.titleView.setBackgroundResource(if(item.incoming) R.drawable.bubble_r else R.drawable.bubble_l)
        h.titleView.background
                .setColorFilter(ColorManager.getSecondaryTintColor(), PorterDuff.Mode.SRC_ATOP)
        h.titleView.setTextColor(ColorManager.getSecondaryFontColor())

        // timestamp is in seconds, so times 1000 gives milliseconds, e.g. 1500000000 becomes
        // 1500000000000; times within a day read as relative minutes, older ones as date and time.
        h.timeView.text = DateUtils.getRelativeDateTimeString(h.itemView.context, item.timestamp * 1000, DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0)

        val gravity  = if(item.incoming) Gravity.END else Gravity.START
        h.container.gravity = gravity
        h.bodyWrapper.gravity = gravity

        // Messages without a server id are still being sent
        if (item.id > 0) {
            h.progress.visibility = View.GONE
            h.container.alpha = 1.0f
        } else {
            h.progress.visibility = View.VISIBLE
            h.container.alpha = 0.5f
        }
    }

    fun updateAllMessages(messages: ArrayList<Message>) {
        this.items = messages
        notifyDataSetChanged()
    }

    fun addItem(item: Message) {
        items.add(item)
        // The new message is last, so with 5 items its position is 4.
        notifyItemInserted(items.size - 1)
    }

    fun notifyItemChanged(item: Message) {
        // indexOf relies on Message equality, so callers must pass an equal object; a missing one
        // gives -1 and is skipped.
        val index = items.indexOf(item)
        if (index >= 0) {
            notifyItemChanged(index)
        }
    }

    fun notifyItemInserted(item: Message) {
        val index = items.indexOf(item)
        if (index >= 0) {
            notifyItemInserted(index)
        }
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var titleView: TextView = itemView.findViewById(R.id.chat_message)
        var timeView: TextView = itemView.findViewById(R.id.chat_time)
        var container: LinearLayout = itemView.findViewById(R.id.chat_message_container)
        var bodyWrapper: RelativeLayout = itemView.findViewById(R.id.body_wrap)
        var progress: ProgressBar = itemView.findViewById(R.id.progress_bar)

        init {
            progress.indeterminateDrawable
                    .setColorFilter(ColorManager.getPrimaryTintColor(), PorterDuff.Mode.SRC_IN)
        }
    }
}
