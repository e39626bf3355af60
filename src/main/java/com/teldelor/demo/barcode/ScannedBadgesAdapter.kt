/*
 * Fills one list row for each scanned badge. getView inflates the row layout only when no recycled
 * view is offered and keeps a Holder in the view's tag, so a reused row skips the findViewById
 * lookups. Holder.bind then redraws the row from the Badge and shows one of three panels. With a
 * person it shows name, company, position, role icon, location and scan date and time; with only a
 * barcode it shows the raw code; otherwise it shows the empty-info label. Colours are read from
 * ColorManager on every bind, and the two formatters are shared through the companion object.
 */
package com.teldelor.demo.barcode

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.models.Badge
import com.teldelor.demo.models.PersonState
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.DateTimeTools
import com.teldelor.demo.ui.views.CacheableExternalImage
import java.text.SimpleDateFormat
import org.joda.time.DateTime

class ScannedBadgesAdapter(context: Context, objects: ArrayList<Badge>) : CustomArrayAdapter<Badge>(context, 0, objects) {
    companion object {
        private val TAG = ScannedBadgesAdapter::class.java.simpleName
        /**
         * h counts hours 1-12, so 12:30 in the afternoon shows as "12:30 PM", not "0:30 PM".
         */
        private val TIME_FORMAT = "h:mm a"
        private val DATE_FORMAT = "dd.MM.yyyy"

        /**
         * Every adapter instance shares these formatters, built once with the locale from
         * DateTimeTools. SimpleDateFormat is not thread-safe, so keep their use on the thread that
         * runs getView.
         */
        private val timeFormatter = SimpleDateFormat(TIME_FORMAT, DateTimeTools.getLocale())
        private val dateFormatter = SimpleDateFormat(DATE_FORMAT, DateTimeTools.getLocale())
    }

    /**
     * The row id is the badge's own id rather than its position, so an id follows its badge when
     * the list changes.
     */
    override fun getItemId(position: Int): Long {
        return getItem(position).id
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var result = convertView

        val holder: Holder

        // A recycled row already carries its Holder in the tag, so only a fresh inflation builds
        // one. Passing false for attachToRoot leaves attaching the row to the list itself.
        if (result == null) {
            result = mInflater.inflate(R.layout.scanned_badge_list_item, parent, false)
            holder = Holder(result)
            result!!.tag = holder
        } else {
            holder = result.tag as Holder
        }

        val badge = getItem(position)
        holder.bind(badge)

        return result
    }

    override fun checkValue(text: String, value: Badge): Boolean {
        return false
    }

    /**
     * Holder caches the row's child views. It is an inner class so that bind can reach the
     * adapter's context to load drawables.
     */
    inner class Holder(view: View) {
        private val name: TextView
        private val position: TextView
        private val company: TextView
        private val image: CacheableExternalImage
        private val location: TextView
        private val personIcon: ImageView
        private val labelsWrapper: View
        private val barcodeWrapper: View
        private val barcodLabel: TextView
        private val noInfoLabel: TextView
        private val timeLabel: TextView
        private val dateLabel: TextView

        init {
            name = view.findViewById(R.id.title)
            company = view.findViewById(R.id.company)
            image = view.findViewById(R.id.image)
            dateLabel = view.findViewById(R.id.date_label)
            timeLabel = view.findViewById(R.id.time_label)
            personIcon = view.findViewById(R.id.person_icon)
            position = view.findViewById(R.id.position)
            location = view.findViewById(R.id.location)
            barcodeWrapper = view.findViewById(R.id.barcode_wrap)
            labelsWrapper = view.findViewById(R.id.labels)
            barcodLabel = view.findViewById(R.id.barcode_adapter)
            noInfoLabel = view.findViewById(R.id.empty_info_wrap)
        }

        /**
         * A recycled row may last have shown another badge, so each branch sets the text and
         * visibility of every view it uses. A view left untouched would keep the previous badge's
         * state.
         */
        fun bind(badge: Badge) {

            val person = badge.person

            // Exhibitors get a square photo with the no_photo_100 placeholder. Everyone else gets
            // a rounded photo with no_photo, and that includes a null person, because the safe
            // call makes === false and !== true.
            image.setNoPhotoResourceId(if (person?.personState === PersonState.Exhibitor) R.drawable.no_photo_100 else R.drawable.no_photo)
            image.setRounded(person?.personState !== PersonState.Exhibitor)
            image.setImageSource(person)

            name.setTextColor(ColorManager.getPrimaryTintColor())
            position.setTextColor(ColorManager.getSecondaryFontColor())
            company.setTextColor(ColorManager.getPrimaryFontColor())
            timeLabel.setTextColor(ColorManager.getPrimaryFontColor())
            dateLabel.setTextColor(ColorManager.getPrimaryFontColor())
            barcodLabel.setTextColor(ColorManager.getPrimaryFontColor())
            noInfoLabel.setTextColor(ColorManager.getPrimaryFontColor())

            if (person != null) {
                labelsWrapper.visibility = View.VISIBLE;
                barcodeWrapper.visibility = View.GONE;
                noInfoLabel.visibility = View.GONE;

                // badge time is stored in seconds
                val dateTime = DateTime(badge.time * 1000L).toLocalDateTime()
                val date = dateTime.toDate()

                timeLabel.text = timeFormatter.format(date)
                dateLabel.text = dateFormatter.format(date)

                name.text = person.title
                // A null or empty title hides the view instead of leaving a blank line. Company,
                // position and location follow the same rule.
                name.visibility = if (TextUtils.isEmpty(person.title)) View.GONE else View.VISIBLE

                company.text = person.companyname
                company.visibility = if (TextUtils.isEmpty(person.companyname)) View.GONE else View.VISIBLE

                position.text = person.position
                position.visibility = if (TextUtils.isEmpty(person.position)) View.GONE else View.VISIBLE

                personIcon.visibility = View.VISIBLE
                // TeamMember and Exhibitor share the exhibitor icon. Any other state, a null one
                // included, falls to else, which hides the icon and also hides the position line,
                // overriding the visibility set above.
                when (person.personState) {
                    PersonState.TeamMember, PersonState.Exhibitor -> personIcon.setImageDrawable(ContextCompat.getDrawable(this@ScannedBadgesAdapter.context, R.drawable.exhibitor))
                    PersonState.Speaker -> personIcon.setImageDrawable(ContextCompat.getDrawable(this@ScannedBadgesAdapter.context, R.drawable.speaker))
                    PersonState.Visitor -> personIcon.setImageDrawable(ContextCompat.getDrawable(this@ScannedBadgesAdapter.context, R.drawable.visitor))
                    else -> {
                        personIcon.visibility = View.GONE
                        position.visibility = View.GONE
                    }
                }
                location.text = person.location
                location.visibility = if (TextUtils.isEmpty(person.location)) View.GONE else View.VISIBLE
            } else if (!TextUtils.isEmpty(badge.barcode)){
                labelsWrapper.visibility = View.GONE;
                barcodeWrapper.visibility = View.VISIBLE;
                noInfoLabel.visibility = View.GONE;
                barcodLabel.text = badge.barcode
            } else {
                barcodeWrapper.visibility = View.GONE;
                labelsWrapper.visibility = View.GONE;
                noInfoLabel.visibility = View.VISIBLE;
            }
        }

    }

}
