/*
 * Backs a list of exhibitors in which each row shows the company name, location, one tag per stand
 * group, an image and a favorite star. The star appears only when connections are enabled and the
 * row is not the logged-in user's own exhibitor. The setters turn a country or category choice
 * into an ExhibitorFilter, serialize it as JSON and pass it as the query string to the inherited
 * filter, and checkValue parses it back for each item. getView reuses rows through an
 * ExhibitorHolder stored in each view's tag, and fill rebinds every field on each call.
 */
package com.teldelor.demo.exhibitor

import android.content.Context
import android.graphics.PorterDuff
import android.support.v7.widget.CardView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.adapters.StarClickListener
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.interfaces.OnChangeFavoriteListener
import com.teldelor.demo.models.BaseObject
import com.teldelor.demo.models.Exhibitor
import com.teldelor.demo.models.PersonState
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.extension.setHtml
import com.teldelor.demo.ui.views.CacheableExternalImage
import com.google.android.flexbox.FlexboxLayout
import com.google.gson.Gson

class ExhibitorsAdapter(context: Context, val statusChangeListener: OnChangeFavoriteListener? = null) :
        CustomArrayAdapter<Exhibitor>(context, 0) {
    companion object {
        private val TAG = "ExhibitorsAdapter"
    }
    /**
     * Localized stand label, read once in init and placed between the group title and the stand
     * values in each tag.
     */
    private val cStandTitle: String
    /**
     * Both ids are captured once at construction and are -1 when no user was logged in at that
     * moment, so a later login does not change which rows fill treats as the user's own.
     */
    private val userId: Long
    private val exhibitorId: Long
    /**
     * Only ever set to an empty string here, so the JSON filters always carry an empty company,
     * which matches every row.
     */
    private var filterString = ""

    private var categoryId: Long = 0

    private var country: String? = null

    /**
     * Choosing a category clears the text and the country, so only one criterion is active; for
     * example, category 7 gives a filter that keeps any row in category 7 whatever its name or
     * country.
     */
    fun setCategoryId(categoryId: Long) {
        filterString = ""
        country = null
        this.categoryId = categoryId

        val filter = ExhibitorFilter(filterString, country, categoryId)
        val gson = Gson()

        getFilter().filter(gson.toJson(filter))
    }

    /**
     * Mirror of setCategoryId: a country choice resets the category to 0, which checkValue treats
     * as no category.
     */
    fun setCountry(country: String) {
        filterString = ""
        this.country = country
        categoryId = 0

        val filter = ExhibitorFilter(filterString, country, categoryId)
        val gson = Gson()

        getFilter().filter(gson.toJson(filter))
    }

    /**
     * Drops the country and category and filters by the plain text, which is not JSON, so
     * checkValue falls back to the name match.
     */
    fun resetFiltered() {
        country = null
        categoryId = 0
        getFilter().filter(filterString)
    }

    /**
     * exhibitorId comes from the person's accountId when the person's state is Exhibitor (0 if
     * there is no person), otherwise from the person's exhibitorId, otherwise 0.
     */
    init {
        cStandTitle = context.resources.getString(R.string.stand)

        if (AppDelegate.getInstance().isUserLoggedIn && AppDelegate.getInstance().user != null) {
            userId = AppDelegate.getInstance().userId
            exhibitorId = when {
                AppDelegate.getInstance().user?.person?.personState === PersonState.Exhibitor -> AppDelegate.getInstance().user!!.person?.accountId ?: 0
                AppDelegate.getInstance().user?.person?.exhibitorId != null -> AppDelegate.getInstance().user?.person?.exhibitorId!!
                else -> 0
            }
        } else {
            userId = -1
            exhibitorId = -1
        }
    }

    /**
     * Case-insensitive substring match on the company name. A null query or null name never
     * matches. An ExhibitorFilter's JSON, from the setters above, also checks the country and the
     * category; its empty fields match every row.
     */
    override fun checkValue(text: String?, value: Exhibitor?): Boolean {
        // Only a query starting with '{' is parsed as an ExhibitorFilter; a typed name such as
        // "acme" goes straight to the substring branch.
        val filter = if (text?.startsWith("{") == true) Gson().fromJson(text, ExhibitorFilter::class.java) else null
        // The category test loads all exhibitors of that category from the database for each row
        // checked, and a null dbHelper counts as no match.
        return if (filter == null)
            text != null && (value?.companyname?.toLowerCase()?.contains(text.toLowerCase()) ?: false)
        else value != null && (filter.company.isEmpty() || checkValue(filter.company, value))
                && (filter.country == null || filter.country == value.countryname)
                && (filter.category == 0L || AppDelegate.getInstance().dbHelper
                    ?.obtainExhibitorsWithCategoryId(filter.category)?.any { it.id == value.id } == true)
    }

    /**
     * Carries the criteria through the string-only filter API as JSON; an empty company, a null
     * country or category 0 turns that criterion off.
     */
    inner class ExhibitorFilter(val company: String, val country: String?, val category: Long)

    /**
     * Inflates a row only when there is no view to recycle; otherwise it reuses the holder kept in
     * the view's tag, so binding needs no repeated findViewById calls.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ExhibitorHolder
        var view: View? = convertView

        if (view == null) {
            view = mInflater.inflate(R.layout.exhibitor_list_item, parent, false)
            holder = ExhibitorHolder(view)
            view!!.tag = holder
        } else
            holder = view.tag as ExhibitorHolder

        holder.fill(getItem(position))

        return view
    }

    /**
     * Holds one row's views; its init runs once per inflated row, while fill runs each time the
     * row is bound.
     */
    private inner class ExhibitorHolder
    constructor(view: View) {
        internal val name: TextView = view.findViewById(R.id.name)
        internal val locations: TextView = view.findViewById(R.id.locations)
        internal val star: ImageView = view.findViewById<View>(R.id.star_icon) as ImageView
        internal val image: CacheableExternalImage = view.findViewById(R.id.image)
        internal val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
        internal val starWrapper = view.findViewById<View>(R.id.star_wrapper)
        internal val starClickListener: StarClickListener<Exhibitor> =
                StarClickListener(star, progressBar)
        internal val standsFlexView: FlexboxLayout = view.findViewById(R.id.flexBoxView)

        init {
            // The listener is wired once here; fill only changes which item it acts on.
            starClickListener.setListener(statusChangeListener)
            this.name.setTextColor(ColorManager.secondaryFontColor)
            this.locations.setTextColor(ColorManager.primaryFontColor)
            this.progressBar.indeterminateDrawable
                    .setColorFilter(ColorManager.primaryTintColor, PorterDuff.Mode.SRC_IN)
        }

        fun fill(item: Exhibitor) {
            if (TextUtils.isEmpty(item.companyname))
                name.visibility = View.GONE
            else {
                name.setHtml(item.companyname ?: "")
                name.visibility = View.VISIBLE
            }

            if (TextUtils.isEmpty(item.location))
                locations.visibility = View.GONE
            else {
                locations.visibility = View.VISIBLE
                locations.setHtml(item.location)
            }

            // A recycled row still holds the previous item's stand tags, so they must be cleared
            // before new ones are added.
            standsFlexView.removeAllViews()

            item.standsTitles?.forEach {
                // Each map entry becomes one tag: the key's title, the stand label, then that
                // entry's values sorted in natural order and joined with commas.
                inflateTagView(standsFlexView, "${it.key.title} $cStandTitle: ${it.value.sorted().joinToString()}")
            }

            image.setImageSource(item)

            // The star shows only for a logged-in user when the config enables connections (a null
            // config counts as disabled) and the row is neither the user's account nor the user's
            // exhibitor; for example, with exhibitorId 42, the row with id 42 gets no star.
            val isShowConnection = (AppDelegate.getInstance().isUserLoggedIn && userId != item.accountId && exhibitorId != item.id &&
                    (AppDelegate.getInstance().config?.isEnableConnection ?: false))

            // While progressUpdate is set, the progress bar takes the star's place and the wrapper
            // is disabled until the flag clears.
            star.visibility = if (!item.progressUpdate) View.VISIBLE else View.INVISIBLE
            star.isSelected = item.isFavorite
            // With a null item and no click listener, a hidden star cannot act on a row recycled
            // from one that showed it.
            starClickListener.item = if (isShowConnection) item else null
            progressBar.visibility = if (item.progressUpdate) View.VISIBLE else View.INVISIBLE
            starWrapper.setOnClickListener(if (isShowConnection) starClickListener else null)
            starWrapper.isEnabled = !item.progressUpdate
            starWrapper.visibility = if (isShowConnection) View.VISIBLE else View.GONE
        }

        private fun inflateTagView(root: ViewGroup, text: String) {
            // attachToRoot is false, so the tag is colored first and then added to the flexbox
            // explicitly.
            mInflater.inflate(R.layout.location_tag_item, root, false)
                    .also {
                        it.findViewById<ImageView>(R.id.stand_icon).apply {
                            this.drawable.setColorFilter(ColorManager.primaryFontColor, PorterDuff.Mode.SRC_IN)
                        }
                        it.findViewById<CardView>(R.id.stand_wrap_view).apply {
                            this.setCardBackgroundColor(ColorManager.secondaryTintColor)
                        }
                        it.findViewById<TextView>(R.id.standTitle).apply {
                            setHtml(text)
                            setTextColor(ColorManager.primaryFontColor)
                        }
                        root.addView(it)
                    }
        }
    }
}
