/*
 * Supplies list rows for Speaker items. getView reuses a recycled row when one is passed in, or
 * else inflates speakers_list_item and keeps a Holder in its tag, and then binds the item at that
 * position. Holder.bind repaints the row colours, fills each text field through setHtml, hides
 * fields whose text is empty, and points one StarClickListener at the speaker. That listener is
 * shared by the star icon and its wrapper. checkValue matches query text against a speaker's title
 * and descriptions, ignoring case.
 */
package com.teldelor.demo.session.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.adapters.StarClickListener
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.interfaces.OnChangeFavoriteListener
import com.teldelor.demo.models.FavouritableModel
import com.teldelor.demo.models.Speaker
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.NotificationCenter
import com.teldelor.demo.tools.extension.setHtml
import com.teldelor.demo.ui.views.CacheableExternalImage

class SpeakersAdapter(context: Context) : CustomArrayAdapter<Speaker>(context, 0) {
    companion object {
        private val TAG = SpeakersAdapter::class.java.simpleName
    }

    /**
     * Returns false for a null speaker or an empty query. Otherwise it lowercases the query and
     * checks whether it appears in the lowercased title or descriptions, so the query "ann"
     * matches the title "Anna Smith".
     */
    override fun checkValue(text: String?, value: Speaker?): Boolean {
        if (value == null || TextUtils.isEmpty(text)) return false
        val modified = text.toString().toLowerCase()

        if (value.title!!.toLowerCase().contains(modified)) return true
        if (value.descriptions!!.toLowerCase().contains(modified)) return true

        return false
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var nonNullView: View? = convertView
        val holder: Holder
        // A new row is made only when there is none to reuse. A reused row always came from this
        // method, so its tag can be cast to Holder.
        if (nonNullView == null) {
            val inflater: LayoutInflater = LayoutInflater.from(parent.context)
            nonNullView = inflater.inflate(R.layout.speakers_list_item, parent, false)
            holder = Holder(nonNullView)
            nonNullView.tag = holder
        } else {
            holder = nonNullView.tag as Holder
        }
        holder.bind(getItem(position))

        return nonNullView!!
    }

    inner class Holder(val view: View) {
        val title = view.findViewById<TextView>(R.id.title)
        val position = view.findViewById<TextView>(R.id.position)
        val company = view.findViewById<TextView>(R.id.company)
        val location = view.findViewById<TextView>(R.id.location)
        val description = view.findViewById<TextView>(R.id.description)
        val star = view.findViewById<ImageView>(R.id.star_icon)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        val image = view.findViewById<CacheableExternalImage>(R.id.image_view)
        val starWrapper : View = view.findViewById(R.id.star_wrapper)
        val starClickListener = StarClickListener<Speaker>(star, progressBar)

        /**
         * The listener is wired once per row. A favourite change is posted through
         * NotificationCenter only when success is true.
         */
        init {
            star.setOnClickListener(starClickListener)
            starClickListener.setListener(object : OnChangeFavoriteListener {

                override fun statusChanged(model: FavouritableModel, success: Boolean) {
                    if (success) NotificationCenter.sendFavoriteChange(model)
                }

            })
        }

        /**
         * Colours are read from ColorManager on every bind, so a reused row takes the current
         * colours.
         */
        private fun updateColors() {
            title.setTextColor(ColorManager.getPrimaryTintColor())
            position.setTextColor(ColorManager.getSecondaryFontColor())
            company.setTextColor(ColorManager.getSecondaryFontColor())
            location.setTextColor(ColorManager.getSecondaryFontColor())
            description.setTextColor(ColorManager.getPrimaryFontColor())

            progressBar.getIndeterminateDrawable().setColorFilter(ColorManager.getPrimaryTintColor(), PorterDuff.Mode.SRC_ATOP)
        }

        /**
         * Every field and its visibility is reset on each bind because a recycled row still shows
         * the previous speaker. Empty or null text hides the field with GONE.
         */
        fun bind(speaker: Speaker) {
            updateColors()

            title.setHtml(speaker.title)
            title.visibility = if (TextUtils.isEmpty(speaker.title)) View.GONE else View.VISIBLE

            position.setHtml(speaker.position)
            position.visibility = if (TextUtils.isEmpty(speaker.position)) View.GONE else View.VISIBLE

            company.setHtml(speaker.companyname)
            company.visibility = if (TextUtils.isEmpty(speaker.companyname)) View.GONE else View.VISIBLE

            location.setHtml(speaker.location)
            location.visibility = if (TextUtils.isEmpty(speaker.location)) View.GONE else View.VISIBLE

            description.setHtml(speaker.descriptions)
            description.visibility = if (TextUtils.isEmpty(speaker.descriptions)) View.GONE else View.VISIBLE

            // The star shows only for a logged-in user and a speaker whose accountId is above
            // zero, so an accountId of 0 hides it.
            if (AppDelegate.instance.isUserLoggedIn && speaker.accountId>0) {
                starWrapper.visibility = View.VISIBLE
                starWrapper.setOnClickListener(starClickListener)
            } else {
                starWrapper.visibility = View.GONE
            }

            image.setImageSource(speaker)
            star.setSelected(speaker.isFavorite)

            // INVISIBLE keeps the spinner's space, so the row does not shift.
            progressBar.setVisibility(if (speaker.progressUpdate) View.VISIBLE else View.INVISIBLE)

            // This is done last so the shared listener acts on the speaker just bound.
            starClickListener.setItem(speaker)

        }
    }
}
