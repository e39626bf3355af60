/*
 * Shows a list of social posts in a RecyclerView, using the post type's ordinal as the view type.
 * Type 0 inflates the Twitter layout and every other type inflates a layout with a colored
 * wrapper, an icon and a body text. addItems merges new posts without duplicates, keeps the list
 * sorted and refreshes the whole list. Binding loads the image with Glide, writes a "posted" line
 * built from a verb and a relative time, and stores the position in the tag for the click
 * listener. Recycled rows have their pending Glide request cleared.
 */
package com.teldelor.demo.adapters

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.models.social.SocialPost
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.GlideApp
import com.teldelor.demo.tools.extension.setHtml
import org.joda.time.DateTime

class SocialAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Kept sorted by SocialPost's natural order after every addItems call, and free of entries
     * that are equal by equals.
     */
    private val items = ArrayList<SocialPost>()
    var listener: OnSocialItemClickListener? = null

    interface OnSocialItemClickListener {
        fun onSocialItemClick(item: SocialPost)
    }

    /**
     * Holds the views that both layouts share, so that onViewRecycled and binding can cast any
     * holder to this class.
     */
    private open inner class SocialHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var post: SocialPost? = null
        var titleView: TextView = itemView.findViewById(R.id.title)
        var imageView: ImageView = itemView.findViewById(R.id.image)
        var textPosted: TextView = itemView.findViewById(R.id.text_posted)

        open fun updateColors() {
            titleView.setTextColor(ColorManager.primaryFontColor)
        }
    }

    private inner class SocialView(itemView: View) : SocialHolder(itemView) {
        var postWrap: View = itemView.findViewById(R.id.post_wrap)
        var textView: TextView = itemView.findViewById(R.id.text)
        var icon: ImageView = itemView.findViewById(R.id.icon)

        override fun updateColors() {
            super.updateColors()
            textView.setTextColor(ColorManager.primaryFontColor)
        }
    }

    private inner class TwitterHolder(itemView: View) : SocialHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: SocialHolder

        /**
         * getItemViewType returns the ordinal, so 0 is the first SocialPostType constant. The
         * casts in onBindViewHolder only succeed if Twitter is that constant.
         */
        if (viewType == 0) {
            val constraintView = LayoutInflater.from(parent.context).inflate(R.layout.social_twitter_item, parent, false)
            holder = TwitterHolder(constraintView)
        } else {
            val constraintView = LayoutInflater.from(parent.context).inflate(R.layout.social_item, parent, false)
            holder = SocialView(constraintView)
        }
        // The adapter position is stored in the item view's tag
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The tag holds the position from the last bind, so the click reports the post
                // currently shown in that row.
                val pos = v.tag as Int
                if (listener != null) {
                    listener!!.onSocialItemClick(items[pos])
                }
            }
        })

        return holder
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Stops an image load still in flight from landing in a view that is about to show another
        // post.
        GlideApp.with(context).clear((holder as SocialHolder).imageView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val post = items[position]

        holder as SocialHolder
        holder.itemView.tag = position
        holder.updateColors()

        // A null or empty imageUrl hides the image entirely instead of leaving a blank space.
        if (!TextUtils.isEmpty(post.imageUrl)) {
            GlideApp.with(context)
                    .load(post.imageUrl)
                    .into(holder.imageView)
            holder.imageView.visibility = View.VISIBLE
        } else {
            holder.imageView.visibility = View.GONE
        }

        val text = postedTextForPost(post)
        holder.textPosted.setHtml(text)

        if (post.type == SocialPost.SocialPostType.Twitter) {
            holder as TwitterHolder

            // For the title "Hi" and the text "x", this builds "<b>Hi</b><br/>x". A null text adds
            // nothing after the break.
            var text = "<b>" + post.title + "</b>"
            if (TextUtils.isEmpty(post.title)) {
                holder.titleView.visibility = View.GONE
            } else {
                text += "<br/>" + (if (post.text != null) post.text else "")
                holder.titleView.setHtml(post.title)
                holder.titleView.visibility = View.VISIBLE
            }
            holder.titleView.setHtml(text)
        } else {
            holder as SocialView

            val iconRes: Int
            val colorRes: Int
            // Each of these three types selects both the icon and the wrapper color that is shown
            // behind the post.
            when (post.type) {
                SocialPost.SocialPostType.Pinterest -> {
                    iconRes = R.drawable.ic_pinterest
                    colorRes = R.color.pinterest
                }
                SocialPost.SocialPostType.Youtube -> {
                    iconRes = R.drawable.ic_youtube
                    colorRes = R.color.youtube
                }
                SocialPost.SocialPostType.Facebook -> {
                    iconRes = R.drawable.ic_facebook
                    colorRes = R.color.facebook
                }
                else -> {
                    iconRes = 0
                    colorRes = 0
                }
            }

            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, iconRes))
            holder.postWrap.setBackgroundColor(ContextCompat.getColor(context, colorRes))

            holder.titleView.setHtml(post.title)

            if (TextUtils.isEmpty(post.title)) {
                holder.titleView.visibility = View.GONE
            } else {
                holder.titleView.setHtml(post.title)
                holder.titleView.visibility = View.VISIBLE
            }

            // An empty or null body text hides the text view.
            if (TextUtils.isEmpty(post.text)) {
                holder.textView.visibility = View.GONE
            } else {
                holder.textView.setHtml(post.text)
                holder.textView.visibility = View.VISIBLE
            }

        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        val post = items[position]
        // Every post of the same type shares one layout, so views are recycled only between posts
        // of that type.
        return post.type.ordinal
    }

    fun addItems(list: List<SocialPost>?) {
        // A null list is ignored and does not trigger a refresh.
        list?.let {
            val newList = ArrayList<SocialPost>()
            for (item in it) {
                // Skips posts that are already shown or already taken from this batch. For
                // existing items [A] and input [A, B, B], only one B is added. indexOf scans the
                // whole list each time.
                if (items.indexOf(item) == -1 && newList.indexOf(item) == -1) {
                    newList.add(item)
                }
            }
            items.addAll(newList)
            // Sorting follows the merge, so new posts can land anywhere in the list, which is why
            // the full data set is invalidated.
            items.sort()
            notifyDataSetChanged()
        }

    }

    fun clearAll() {
        items.clear()
        notifyDataSetChanged()
    }

    private fun postedTextForPost(post: SocialPost): String {
        val typeStr: String
        // The when expression covers the four post types, and each one gives its own bold verb.
        when (post.type) {
            SocialPost.SocialPostType.Twitter -> typeStr = "Tweeted "
            SocialPost.SocialPostType.Youtube -> typeStr = "Uploaded "
            SocialPost.SocialPostType.Facebook -> typeStr = "Posted "
            SocialPost.SocialPostType.Pinterest -> typeStr = "Pinned "
        }

        val ago = dateAgo(post.time)

        return "<b>$typeStr</b> $ago"
    }

    /**
     * Subtracts each calendar field separately instead of measuring an elapsed duration. A date of
     * Dec 31 compared with Jan 2 of the next year gives years 1, months -11 and days -29. Only the
     * year part is then added.
     */
    private fun dateAgo(date: DateTime): String {
        val now = DateTime.now()
        val years = now.year - date.year
        val months = now.monthOfYear - date.monthOfYear
        val days = now.dayOfMonth - date.dayOfMonth
        val hours = now.hourOfDay - date.hourOfDay
        val minutes = now.minuteOfHour - date.minuteOfHour

        var time = ""
        val items = ArrayList<String>()

        val resources = context.resources

        if (years > 0) {
            items.add(years.toString() + " " + resources.getString(if (years > 1) R.string.years else R.string.year))
        }
        if (months > 0) {
            items.add(months.toString() + " " + resources.getString(if (months > 1) R.string.monthes else R.string.month))
        }
        // Days require no year difference. Hours require no year or month difference, so "2 days,
        // 3 hours" can appear. Minutes require the years, months and days to all be equal.
        if (years == 0 && days > 0) {
            items.add(days.toString() + " " + resources.getString(if (days > 1) R.string.days else R.string.day))
        }
        if (years == 0 && months == 0 && hours > 0) {
            items.add(hours.toString() + " " + resources.getString(if (hours > 1) R.string.hours else R.string.hour))
        }
        if (years == 0 && months == 0 && days == 0 && minutes > 0) {
            items.add(minutes.toString() + " " + resources.getString(if (minutes > 1) R.string.minutes else R.string.minute))
        }

        // For a date at 9:55 and a time now of 10:05 on the same day, hours is 1 and minutes is
        // -10. Only the hour part is joined, followed by the ago string. If no field is positive,
        // the right-now string is used instead.
        if (items.size > 0) {
            time = TextUtils.join(", ", items)
            time += " " + resources.getString(R.string.ago)
        } else {
            time = context.resources.getString(R.string.right_now)
        }

        return time
    }

    companion object {

        private val TAG = "SocialAdapter"
    }
}
