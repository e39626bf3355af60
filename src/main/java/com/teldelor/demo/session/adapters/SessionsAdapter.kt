/*
 * Backs a list of sessions: it keeps every session in allEvents, sorts them by start time and
 * location, and shows only those whose UTC day matches selectedDay. Setting allEvents or
 * selectedDay, or calling updateOrders, re-sorts and refills the visible rows. Each row is drawn
 * by a Holder kept in the view's tag. The row's star toggles favourite state asynchronously, and
 * paid sessions are handed to an optional listener instead.
 */
package com.teldelor.demo.session.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.interfaces.OnChangeFavoriteListener
import com.teldelor.demo.models.FavouritableModel
import com.teldelor.demo.models.Session
import com.teldelor.demo.models.SortOrder
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.DateTimeTools
import com.teldelor.demo.tools.NotificationCenter
import com.teldelor.demo.tools.db.DBCommonConstants
import com.teldelor.demo.tools.extension.setHtml
import com.teldelor.demo.tools.extension.underline
import com.teldelor.demo.ui.views.CacheableExternalImage
import java.lang.ref.WeakReference
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class SessionsAdapter(
    context: Context,
    paidListener: OnSelectPaidSessionFavorite?,
) : CustomArrayAdapter<Session>(context, 0) {

    /**
     * Held weakly so the adapter does not keep the listener alive; once the listener is collected,
     * paid-session clicks do nothing.
     */
    private var paidSessionListener: WeakReference<OnSelectPaidSessionFavorite>? = null

    init {
        if (paidListener != null) {
            paidSessionListener = WeakReference(paidListener)
        }
    }

    /**
     * The setter copies into the existing list rather than replacing it, then rebuilds the visible
     * rows; while selectedDay is null, nothing is shown.
     */
    var allEvents = arrayListOf<Session>()
        set(value) {
            field.clear()
            field.addAll(value)
            sortEvents()
            clear()
            addAll(filterOnDay(selectedDay))
        }

    /**
     * Passing null clears every visible row, because filterOnDay returns an empty list for a null
     * day.
     */
    var selectedDay: DateTime? = null
        set(value) {
            field = value
            sortEvents()
            clear()
            addAll(filterOnDay(value))
        }

    /**
     * Plain fields with no setter, so changing them has no effect until updateOrders is called.
     */
    var locationOrder: SortOrder = SortOrder.None
    var timeOrder: SortOrder = SortOrder.None

    fun updateOrders(){
        sortEvents()
        clear()
        addAll(filterOnDay(selectedDay))
    }

    /**
     * Case-insensitive substring match on the title; a null session, empty text or null title
     * never matches.
     */
    override fun checkValue(text: String?, value: Session?): Boolean {
        return if (value == null || TextUtils.isEmpty(text)) false
        else value.title?.toLowerCase()?.contains(text.toString().toLowerCase()) ?: false
    }

    /**
     * startTime is in seconds, so it is multiplied by 1000 for Joda. For example, 90000 becomes
     * 1970-01-02T01:00Z, then midnight 1970-01-02T00:00Z. Joda's equals also compares zone and
     * chronology, so selectedDay must be a UTC midnight in the same chronology to match anything.
     */
    private fun filterOnDay(selectedDay: DateTime?): java.util.ArrayList<Session> {
        return ArrayList<Session>().apply {
            selectedDay?.let {
                addAll(allEvents.filter {
                    DateTime(it.startTime * 1000, DateTimeZone.UTC).withTimeAtStartOfDay() == selectedDay
                })
            }
        }
    }


    override fun getItemId(position: Int): Long {
        return getItem(position).id
    }

    /**
     * Reuses a recycled row and its Holder from the tag, inflating only when there is none.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v: View
        val holder: Holder
        if (convertView == null) {
            v = LayoutInflater.from(parent.context).inflate(R.layout.events_list_item, parent, false)
            holder = Holder(v)
            v.tag = holder
        } else {
            v = convertView
            holder = v.tag as Holder
        }

        val event = getItem(position)
        holder.bind(event)

        return v
    }

    /**
     * Two passes: Kotlin's sortWith on a list is stable, so the second sort by time is the primary
     * order and the earlier location order breaks ties. If timeOrder.value is 0, every time
     * comparison returns 0 and the location order is kept as is.
     */
    private fun sortEvents() {
        allEvents.sortWith(Comparator<Session> { e1, e2 ->
            when {
                // Null locations go last whatever the location direction, because only the
                // non-null comparison is multiplied by locationOrder.value; the comparison ignores
                // case.
                e1.location == e2.location -> 0
                e1.location == null -> 1
                e2.location == null -> -1
                else -> e1.location!!.compareTo(e2.location!!, true) * locationOrder.value
            }
        })
        allEvents.sortWith(Comparator<Session> { e1, e2 ->
            (when {
                e1.startTime < e2.startTime -> -1
                e1.startTime == e2.startTime -> 0
                else -> 1
            }) * timeOrder.value
        })
    }

    companion object {
        private const val TAG = "SessionsAdapter"
    }

    /**
     * Looks up the child views once per inflated row; bind then refreshes them for whichever
     * session the row shows.
     */
    inner class Holder(v: View) {
        private val title: TextView = v.findViewById(R.id.title)
        private val floorPlan: TextView = v.findViewById(R.id.floor_plan)
        private val placeIcon: ImageView = v.findViewById(R.id.events_place_icon)
        private val time: TextView = v.findViewById(R.id.time)
        private val timeIcon: ImageView = v.findViewById(R.id.events_time_icon)
        private val category: TextView = v.findViewById(R.id.track)
        private val categoryIcon: ImageView = v.findViewById(R.id.track_icon)
        private val categoryWrap: View = v.findViewById(R.id.category_line)
        private val price: TextView = v.findViewById(R.id.price)
        private val star: ImageView = v.findViewById(R.id.star_icon)
        private val progressBar: ProgressBar = v.findViewById(R.id.progressBar)
        private val logo: CacheableExternalImage = v.findViewById(R.id.photo)

        private val starWrap: View = v.findViewById(R.id.star_wrapper)
        private val floorWrap: View = v.findViewById(R.id.floor_wrap)

        private val starClickListener = StarClickListener()

        /**
         * Login state is read only when the Holder is built, so a recycled row keeps its star
         * setup even if that state changes later.
         */
        init {
            if (AppDelegate.instance.isUserLoggedIn) {
                starWrap.setOnClickListener(starClickListener)
            } else {
                starWrap.visibility = View.GONE
            }
        }

        /**
         * Runs on every bind, so rows reflect the colours ColorManager returns at draw time.
         */
        fun updateColors() {
            title.setTextColor(ColorManager.getSecondaryFontColor())
            price.setTextColor(ColorManager.getSecondaryFontColor())
            placeIcon.setColorFilter(ColorManager.getSecondaryFontColor(), PorterDuff.Mode.SRC_ATOP)
            floorPlan.setTextColor(ColorManager.getPrimaryFontColor())
            timeIcon.setColorFilter(ColorManager.getSecondaryFontColor(), PorterDuff.Mode.SRC_ATOP)
            time.setTextColor(ColorManager.getPrimaryFontColor())
            category.setTextColor(ColorManager.getSecondaryFontColor())
            categoryIcon.drawable.setColorFilter(ColorManager.getSecondaryFontColor(), PorterDuff.Mode.SRC_ATOP)
            categoryWrap.setBackgroundColor(ColorManager.getPrimaryTintColor())
            progressBar.indeterminateDrawable.setColorFilter(ColorManager.getPrimaryFontColor(), PorterDuff.Mode.SRC_ATOP)
        }

        /**
         * Binds the title, the date and time range, the underlined location, the category and the
         * price. A price above 0 is shown with the currency char prefixed.
         */
        fun bind(event: Session) {
            updateColors()

            title.setHtml(event.title)
            val dateStr = (DateTimeTools.getDateFormat(event.startTime, null)
                    + "\n" + DateTimeTools.timeDiapasone(event.startTime, event.endTime))
            time.text = dateStr
            if (!TextUtils.isEmpty(event.location)) {
                floorPlan.text = event.location?.underline()
                floorWrap.visibility = View.VISIBLE
            } else
                floorWrap.visibility = View.GONE
            category.text = event.categoryTitle
            if (event.price > 0) {
                price.visibility = View.VISIBLE
                val priceStr = DBCommonConstants.charForCurrency + " " + event.price
                price.setHtml(priceStr)
            } else {
                price.visibility = View.GONE
            }

            // While progressUpdate is set, the star is swapped for the spinner, so a row redrawn
            // mid-request still shows it.
            star.isSelected = event.isFavorite
            star.visibility = (if (event.progressUpdate) View.INVISIBLE else View.VISIBLE)
            progressBar.visibility = (if (event.progressUpdate) View.VISIBLE else View.INVISIBLE)

            logo.setImageSource("event", event.id)

            // Retargets the shared click listener, because a recycled row otherwise keeps acting
            // on the previous session.
            starClickListener.session = event

        }
    }

    /**
     * Handles the star wrapper's clicks. v is the wrapper, so the star and spinner are looked up
     * inside it.
     */
    private inner class StarClickListener : View.OnClickListener {
        var session: Session? = null
        val handler = Handler(Looper.getMainLooper())
        override fun onClick(v: View) {
            session?.let { session ->

                if (session.price > 0) {
                    paidSessionListener?.get()?.didSelectPaidSessionFavorite(session)
                    return
                }
                // Ignores repeat taps while a favourite change is already running.
                if (session.progressUpdate) return
                val star = v.findViewById<ImageView>(R.id.star_icon)
                star.visibility = View.INVISIBLE
                val progress = v.findViewById<ProgressBar>(R.id.progressBar)
                progress.visibility = View.VISIBLE

                // Weak references let a row that has gone away be collected before the callback
                // arrives.
                val starRef = WeakReference(star)
                val progressRef = WeakReference(progress)

                session.changeFavoriteState(object : OnChangeFavoriteListener {
                    override fun statusChanged(model: FavouritableModel, success: Boolean) {
                        // The callback may come from any thread, so the view updates are posted to
                        // the main looper.
                        handler.post {
                            // A change notice goes out only on success, but the star is restored
                            // either way, using model.isFavorite.
                            if (success) {
                                NotificationCenter.sendFavoriteChange(model)
                            }

                            starRef.get()?.let {
                                it.isSelected = model.isFavorite
                                it.visibility = View.VISIBLE
                            }
                            progressRef.get()?.let { it.visibility = View.INVISIBLE }
                        }
                    }
                })
            }
        }

    }

    /**
     * Implemented by the screen that handles favouriting a paid session.
     */
    interface OnSelectPaidSessionFavorite {
        fun didSelectPaidSessionFavorite(event: Session)
    }

}
