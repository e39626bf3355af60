/*
 * Feeds a RecyclerView with BMObject rows and keeps two lists. mOriginalValues holds every row,
 * and mObjects holds the rows on screen. The filter builds a subset of rows whose title matches
 * the query and swaps it in as mObjects. addAll, addItem and clear change both lists under a lock
 * on the adapter, and the filter copies under the same lock. ViewBinderHelper remembers each row's
 * swipe state by item id, and the owner must call saveStates and restoreStates to keep that state
 * across recreation. Each ViewHolder sends its clicks to the listener using the item from its
 * latest bind.
 */
package com.teldelor.demo.matching

import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.teldelor.demo.R
import com.teldelor.demo.adapters.StarClickListener
import com.teldelor.demo.matching.model.BMObject
import com.teldelor.demo.models.Person
import com.teldelor.demo.models.PersonState
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.extension.setHtml
import com.teldelor.demo.ui.views.CacheableExternalImage
import com.teldelor.demo.ui.views.TooltipViewGroup

class MatchingListAdapter(val listener: MatchingListFragment.OnFragmentInteraction? = null) : RecyclerView.Adapter<MatchingListAdapter.ViewHolder>(), Filterable {
    /**
     * The list the RecyclerView shows. After a filter runs, this becomes the list the filter
     * produced, so from then on it is a different object from mOriginalValues.
     */
    private var mObjects: ArrayList<BMObject> = ArrayList()
    /**
     * The full, unfiltered set of rows, kept sorted by rank descending; the filter always reads
     * from this list.
     */
    private var mOriginalValues = ArrayList<BMObject>()
    private val viewBinderHelper = ViewBinderHelper()

    init {
        // Opening one row's swipe panel closes any other open row.
        viewBinderHelper.setOpenOnlyOne(true)
    }

    override fun getFilter(): Filter = mFilter

    private val mFilter: Filter by lazy { object: Filter() {

            override fun performFiltering(text: CharSequence?): FilterResults {
                val results = FilterResults()
                val preSorted = ArrayList<BMObject>()

                // Android's Filter runs performFiltering on a worker thread. Copying under the
                // adapter lock, the same lock that addAll, addItem and clear take, keeps the loop
                // from reading a list that is being changed.
                val values = synchronized(this@MatchingListAdapter) {
                    ArrayList<BMObject>(mOriginalValues)
                }

                // A null or empty query gives back the full copy, still in rank order.
                if (text == null || text.isEmpty()) {
                    results.values = values
                    results.count = values.size
                } else {
                    // case-insensitive match against the person's title
                    val query: String = text.toString().toLowerCase()
                    preSorted.clear()
                    for (value in values) {
                        // Rows with no person or no title never match a non-empty query. For
                        // example, the query "Ann" becomes "ann" and matches the title "Joanna"
                        // because "joanna" contains "ann".
                        val filterF: String? = value.person?.title?.toLowerCase()
                        if (null != filterF && filterF.contains(query)) {
                            preSorted.add(value)
                        }
                    }

                    results.values = preSorted
                    results.count = preSorted.size
                }

                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Runs on the main thread. If the cast fails, mObjects stays as it was, but the
                // view is still refreshed.
                if (results != null) {
                    (results.values as? ArrayList<BMObject>)?.also { it ->
                        mObjects = it
                    }
                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, position: Int) : ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.matching_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = mObjects.size

    override fun onBindViewHolder(holder: MatchingListAdapter.ViewHolder, position: Int) {
        // Swipe state is keyed by the item id string, so an open panel stays with its item when
        // sorting or filtering moves the item to another position.
        mObjects.get(position).also {item ->
            viewBinderHelper.bind(holder.cellContainer, item.id.toString())
            holder.bind(item)
        }
    }

    /**
     * Writes the open or closed swipe state of the rows into the owner's saved instance state.
     */
    fun saveStates(outState: Bundle) {
        viewBinderHelper.saveStates(outState)
    }

    fun restoreStates(inState: Bundle) {
        viewBinderHelper.restoreStates(inState)
    }

    /**
     * Passing false lets a caller clear and then refill the lists without an extra refresh,
     * because addAll refreshes on its own.
     */
    fun clear(notify: Boolean = true) {
        synchronized(this) {
            mOriginalValues.clear()
            mObjects.clear()
        }
        if (notify) notifyDataSetChanged()
    }

    fun addAll(list: ArrayList<BMObject>) {
        synchronized(this) {
            mOriginalValues.addAll(list)
            // The size check skips sorting for zero or one item. sortByDescending is stable, so
            // rows with equal rank keep the order they were added in, and Kotlin compares null as
            // smallest, so rows with a null rank go last.
            if (mOriginalValues.size > 1) mOriginalValues.sortByDescending { it.rank }
            // New rows go straight into the displayed list even when a filter is active, so they
            // appear whatever the query is until filtering runs again.
            mObjects.addAll(list)
            if (mObjects.size > 1) mObjects.sortByDescending { it.rank }
        }
        notifyDataSetChanged()
    }

    fun addItem(profile: BMObject) {
        synchronized(this) {
            mOriginalValues.add(profile)
            mObjects.add(profile)
            if (mOriginalValues.size > 1) mOriginalValues.sortByDescending { it.rank }
            if (mObjects.size > 1) mObjects.sortByDescending { it.rank }
        }
        // The index is looked up after sorting, so the insert is reported at the row's sorted
        // position.
        notifyItemInserted(mObjects.indexOf(profile))
    }

    fun itemUpdated(profile: BMObject) {
        notifyItemChanged(mObjects.indexOf(profile))
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Set only by bind. The click listeners below read it, so they depend on bind having run
         * first.
         */
        lateinit var item : BMObject
        val cellContainer: SwipeRevealLayout
        private val bottomView: View
        private val buttonsWrap: View
        private val messageButton: ImageButton
        private val meetingButton: ImageButton

        private val topView: View
        private val logoImage: CacheableExternalImage
        private val textWrap: View
        private val titleView: AppCompatTextView
        private val positionView: AppCompatTextView
        private val companyView: AppCompatTextView

        private val starWrap: View
        private val starIcon: ImageView
        private val starProgress : ProgressBar
        private val starClickListener : StarClickListener<Person>

        private val rankTooltipGroup: TooltipViewGroup
        private val rankTextView: TextView
        private val rankProgressBar: ProgressBar

        init {
            cellContainer = itemView.findViewById(R.id.matchingCell)
            bottomView = itemView.findViewById(R.id.matchingBottomWrap)
            buttonsWrap = itemView.findViewById(R.id.matchingButtonsWrap)
            messageButton = itemView.findViewById(R.id.matchingMessageButton)
            meetingButton = itemView.findViewById(R.id.matchingMeetingButton)
            topView = itemView.findViewById(R.id.matchingTopWrap)
            logoImage = itemView.findViewById(R.id.matchingLogo)
            textWrap = itemView.findViewById(R.id.matchingTextWrap)
            titleView = itemView.findViewById(R.id.matchingTitle)
            positionView = itemView.findViewById(R.id.matchingPosition)
            companyView = itemView.findViewById(R.id.matchingCompany)
            starWrap = itemView.findViewById(R.id.starWrapper)
            starIcon = itemView.findViewById(R.id.star_icon)
            starProgress = itemView.findViewById(com.teldelor.successk.app1.R.id.progressBar)

            rankTooltipGroup = itemView.findViewById(R.id.matchingListTooltipGroup)
            rankTextView = itemView.findViewById(R.id.matchingListTooltipText)
            rankProgressBar = itemView.findViewById(R.id.matchingListProgressBar)

            // Colours that do not depend on the item are set once, when the holder is created,
            // rather than on every bind.
            cellContainer.setBackgroundColor(ColorManager.secondaryTintColor)

            // Taps on a row with no person do nothing, and so do taps when no listener was given.
            messageButton.setOnClickListener {
                item.person?.also {
                    listener?.onMatchingMessage(it)
                }
            }
            meetingButton.setOnClickListener {
                item.person?.also {
                    listener?.onMatchingMeetingRequest(it)
                }
            }

            // Each holder has one StarClickListener, and bind points it at the current person with
            // setItem.
            starClickListener = StarClickListener(starIcon, starProgress)
            starIcon.setOnClickListener(starClickListener)
            rankTooltipGroup.tooltipColor = ColorManager.secondaryTintColor
            rankTextView.setTextColor(ColorManager.secondaryFontColor)
            rankProgressBar.progressDrawable.setColorFilter(ColorManager.secondaryTintColor, PorterDuff.Mode.SRC_ATOP)

            // Sends the whole BMObject, so a tap is reported even for rows with no person.
            topView.setOnClickListener {
                listener?.onMatchingItemSelect(item)
            }
        }

        fun bind(bmObject: BMObject) {
            item = bmObject

            // Holders are reused, so every view that one branch changes is also set in the other
            // branch. That stops a previous row's star, logo or text from showing on this row.
            item.person?.also {person ->
                starIcon.isSelected = person.isFavorite
                starIcon.visibility = View.VISIBLE
                logoImage.visibility = View.VISIBLE
                starClickListener.setItem(person)

                logoImage.setImageSource(person)

                titleView.setHtml(person.title)
                // Exhibitors never show company or position lines.
                when (person.personState) {
                    PersonState.Exhibitor -> {
                        textWrap.visibility = View.GONE
                    }
                    else -> {
                        val noCompany: Boolean = TextUtils.isEmpty(person.companyname)
                        val noPosition = TextUtils.isEmpty(person.position)
                        // The wrapper is hidden only when both texts are empty. For example,
                        // company "X" with an empty position shows the company line, hides the
                        // position line and shows the wrapper.
                        if (noCompany && noPosition) {
                            textWrap.visibility = View.GONE
                        } else {
                            companyView.setHtml(person.companyname)
                            companyView.visibility = if (noCompany) View.GONE else View.VISIBLE
                            positionView.setHtml(person.position)
                            positionView.visibility = if (noPosition) View.GONE else View.VISIBLE

                            textWrap.visibility = View.VISIBLE
                        }
                    }
                }
            } ?: run {
                starIcon.visibility = View.GONE
                logoImage.visibility = View.GONE
                titleView.text = ""
                textWrap.visibility = View.GONE
            }

            // The rank is shown both as text and as the progress bar. A rank of 72 shows "72%" and
            // sets progress to 72, and toInt drops any fractional part for the bar.
            item.rank?.also { rank ->
                rankTextView.text = "$rank%"
                rankProgressBar.progress = rank.toInt()

                rankTooltipGroup.invalidate()
                rankTooltipGroup.visibility = View.VISIBLE
            } ?: run {
                // Rows without a rank hide the whole tooltip group.
                rankTooltipGroup.visibility = View.GONE
            }
        }
    }
}
