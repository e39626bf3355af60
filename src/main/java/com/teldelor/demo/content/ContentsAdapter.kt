/*
 * Adapts a list of Content items to list rows and keeps each row's download indicator in step with
 * the item's download state. getView inflates a row only when no recycled view is given, stores a
 * Holder in the view's tag, and has the Holder bind the current item. The Holder tints the icons
 * and shows the title, favourite star, MIME placeholder and image. Its DownloadClickListener sends
 * clicks to the optional ChangeDownloadStateListener according to the state. The tag-stored Holder
 * is the shared link that getView, updateRow and the click listener each look up to redraw a row.
 */
package com.teldelor.demo.content

import android.content.Context
import android.graphics.PorterDuff
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.adapters.StarClickListener
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.interfaces.ChangeDownloadStateListener
import com.teldelor.demo.interfaces.OnChangeFavoriteListener
import com.teldelor.demo.models.contents.Content
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.MimeResourcesHandler
import com.teldelor.demo.tools.extension.setHtml
import com.teldelor.demo.ui.views.CacheableExternalImage

class ContentsAdapter(context: Context,
                      persons: ArrayList<Content>,
                      private val listener: OnChangeFavoriteListener,
                      private val downloadListener: ChangeDownloadStateListener?) : CustomArrayAdapter<Content>(context, 0, persons) {
    /**
     * Read once when the adapter is built, so a later login or logout does not change rows made by
     * this adapter.
     */
    private val isUserLogged: Boolean = AppDelegate.getInstance().isUserLoggedIn()

    init {
        notifyOnChange = true
    }

    /**
     * Case-insensitive substring match on the title, e.g. "cat" matches "Tired Cat"; an empty
     * search text matches every item because every string contains "".
     */
    override fun checkValue(text: String, value: Content): Boolean {
        return value.title.toLowerCase().contains(text.toLowerCase())
    }

    override fun isEnabled(position: Int): Boolean {
        // A row is clickable only when its item has a local URL; TextUtils.isEmpty treats null and
        // "" alike, so both disable the row.
        return !TextUtils.isEmpty(getItem(position)!!.localUrl)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: Holder?
        if (convertView == null) {
            view = this.mInflater.inflate(R.layout.contents_list_item, parent, false)
            holder = Holder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as Holder
        }
        holder.bind(getItem(position)!!)
        return view
    }

    /**
     * Lets callers redraw only the download indicator of a visible row, without rebinding it;
     * views without a Holder tag are ignored.
     */
    fun updateRow(content: Content, view: View) {
        val holder = view.tag as? Holder
        if (holder != null) {
            holder.updateViewStatus(content.downloadProgressState)
        }
    }

    /**
     * Finds the child views once per inflated row. The constructor wires the click handlers once,
     * and each later bind only swaps the item they act on.
     */
    inner class Holder(val view: View) {
        private val imageView: CacheableExternalImage = view.findViewById(R.id.image)
        private val title: TextView = view.findViewById(R.id.name)
        private val starWrap: View = view.findViewById(R.id.star_wrapper)
        private val star: ImageView = view.findViewById(R.id.star_icon)
        private val starProgressBar: ProgressBar = view.findViewById(R.id.progressBar)
        private val downloadWrap: View = view.findViewById(R.id.dwnld_wrap)
        private val downloadIcon: ImageView = view.findViewById(R.id.dwnld)
        private val downloadProgressBar: ProgressBar = view.findViewById(R.id.dwnld_progress)
        private val successIcon: ImageView = view.findViewById(R.id.success_icon)
        private val failIcon: ImageView = view.findViewById(R.id.fail_icon)
        private val starClickListener: StarClickListener<Content> = StarClickListener(this.star, this.starProgressBar)
        /**
         * Inside Holder this name means this click listener, which shadows the adapter's
         * ChangeDownloadStateListener of the same name.
         */
        private val downloadListener: DownloadClickListener = DownloadClickListener(view)

        init {
            this.starProgressBar.indeterminateDrawable.setColorFilter(
                ColorManager.getPrimaryTintColor(), PorterDuff.Mode.SRC_IN)
            starClickListener.setListener(listener)
            this.downloadWrap.setOnClickListener(downloadListener)
            // Without a logged-in user the star is GONE and gets no click handler, so favourites
            // cannot be toggled.
            if (isUserLogged) {
                this.starWrap.setOnClickListener(starClickListener)
                this.starWrap.visibility = View.VISIBLE
            } else {
                this.starWrap.visibility = View.GONE
            }
        }

        /**
         * Reapplied on every bind, so a recycled row picks up the current ColorManager tint
         * colours.
         */
        private fun updateColors() {
            this.downloadIcon.drawable.setColorFilter(ColorManager.getPrimaryTintColor(), PorterDuff.Mode.SRC_IN)
            this.downloadProgressBar.indeterminateDrawable.setColorFilter(ColorManager.getPrimaryTintColor(), PorterDuff.Mode.SRC_IN)
            this.successIcon.drawable.setColorFilter(ColorManager.getPrimaryTintColor(), PorterDuff.Mode.SRC_IN)
            this.failIcon.drawable.setColorFilter(ColorManager.getPrimaryTintColor(), PorterDuff.Mode.SRC_IN)
            this.title.setTextColor(ColorManager.getSecondaryTintColor())
        }

        fun bind(item: Content) {
            updateColors()
            // A null or empty title is shown as blank text instead of being passed to setHtml.
            if (TextUtils.isEmpty(item.title)) {
                this.title.text = ""
            } else {
                this.title.setHtml(item.title)
            }

            this.star.isSelected = item.isFavorite

            this.starClickListener.setItem(item)
            // Assigning the item also refreshes the download icons through the property setter.
            this.downloadListener.item = item

            // Images get the generic image icon, anything else is looked up by MIME type
            val icon = if (item.mediaType?.type() == "image") {
                R.drawable.ic_mime_image
            } else {
                // Falls back to the unknown icon when the MIME type is null or has no entry in the
                // map.
                MimeResourcesHandler.mime[item.mime] ?: R.drawable.ic_mime_unknown
            }

            this.imageView.setNoPhotoResourceId(icon)
            this.imageView.setImageUrl(item.url)
            updateRow(item, view)
        }

        /**
         * Exactly one of the four indicators ends up VISIBLE and the other three GONE; for
         * example, InProgress shows only the download progress bar.
         */
        fun updateViewStatus(state: Content.DownloadState) {
            Log.d(TAG, "status: $state")
            var visibleDownloadIcon = false
            var visibleProgressBar = false
            var visibleSuccessIcon = false
            var visibleFailIcon = false
            when (state) {
                Content.DownloadState.NoDownload -> visibleDownloadIcon = true
                Content.DownloadState.InProgress -> visibleProgressBar = true
                Content.DownloadState.SuccessDownload -> visibleSuccessIcon = true
                Content.DownloadState.FailDownload -> visibleFailIcon = true
            }

            downloadIcon.visibility = if (visibleDownloadIcon) View.VISIBLE else View.GONE
            downloadProgressBar.visibility = if (visibleProgressBar) View.VISIBLE else View.GONE
            successIcon.visibility = if (visibleSuccessIcon) View.VISIBLE else View.GONE
            failIcon.visibility = if (visibleFailIcon) View.VISIBLE else View.GONE
        }
    }

    inner class DownloadClickListener(private val view: View) : View.OnClickListener {
        var item: Content? = null
            set(value) {
                field = value
                val item = field
                if (item != null) {
                    val holder = view.tag as? Holder
                    if (holder != null) {
                        holder.updateViewStatus(item.downloadProgressState)
                    }
                }
            }

        /**
         * A click before any item is bound does nothing. Otherwise the current state selects the
         * callback: NoDownload starts, InProgress cancels, and the fail and success states report
         * back.
         */
        override fun onClick(v: View) {
            val item = this.item ?: return

            val listener = downloadListener
            if (listener != null) {
                when (item.downloadProgressState) {
                    Content.DownloadState.NoDownload -> listener.startDownload(this.item)
                    Content.DownloadState.InProgress -> listener.cancelDownload(this.item)
                    Content.DownloadState.FailDownload -> listener.afterFailDownload(this.item)
                    Content.DownloadState.SuccessDownload -> listener.afterSuccessDownload(this.item)
                }
            }

            // The holder is attached to the row view, not to the clicked download button
            val holder = view.tag as? Holder
            // The icons show the item's state as it is after the callback, so a state the listener
            // changes right away appears at once. Otherwise the row keeps its old state until
            // updateRow is called.
            if (holder != null) {
                holder.updateViewStatus(item.downloadProgressState)
            }
        }
    }

    companion object {
        private const val TAG = "ContentsAdapter"

        /**
         * Fades from opaque to transparent over 350 ms and speeds up as it goes; this companion
         * instance is shared by all adapters.
         */
        private val fadeHide: Animation = AlphaAnimation(1.0f, 0.0f).apply {
            interpolator = AccelerateInterpolator()
            duration = 350
        }

        private val fadeShow: Animation = AlphaAnimation(0.0f, 1.0f).apply {
            interpolator = AccelerateInterpolator()
            duration = 350
        }
    }
}
