/*
 * Builds one swipeable profile card for a SwipePlaceHolderView: the library binds the annotated
 * views, calls onResolved to fill them from the BMObject, then calls the swipe callbacks as the
 * user drags the card. onResolved sets the person header, inflates tag views for purposes and
 * categories into two flexbox rows, shows the first country and the rank, then applies
 * ColorManager's secondary colors. Swipe out and swipe in both report to the optional listener,
 * differing only in the boolean flag.
 */
package com.teldelor.demo.matching

import android.graphics.PorterDuff
import android.support.annotation.ColorInt
import android.support.annotation.LayoutRes
import android.support.v7.widget.AppCompatTextView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.matching.model.BMObject
import com.teldelor.demo.models.PersonState
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.extension.setHtml
import com.teldelor.demo.ui.views.CacheableExternalImage
import com.teldelor.demo.ui.views.TooltipViewGroup
import com.google.android.flexbox.FlexboxLayout
import com.mindorks.placeholderview.SwipePlaceHolderView
import com.mindorks.placeholderview.annotations.Layout
import com.mindorks.placeholderview.annotations.Position
import com.mindorks.placeholderview.annotations.Resolve
import com.mindorks.placeholderview.annotations.View as BindView
import com.mindorks.placeholderview.annotations.swipe.SwipeCancelState
import com.mindorks.placeholderview.annotations.swipe.SwipeIn
import com.mindorks.placeholderview.annotations.swipe.SwipeInState
import com.mindorks.placeholderview.annotations.swipe.SwipeOut
import com.mindorks.placeholderview.annotations.swipe.SwipeOutState

// The view binders for this card are generated from these annotations.
@Layout(R.layout.matching_proposed_item)
class MatchingTinderCard(val profile: BMObject, private val swipeView: SwipePlaceHolderView, private val listener: OnSwipeListener? = null) {
    @Position
    @JvmField
    var position: Int = 0

    /**
     * Every lateinit view is assigned by the generated binder before onResolved runs; reading one
     * earlier throws.
     */
    @BindView(R.id.proposedLogo)
    lateinit var profileImageView: CacheableExternalImage
    @BindView(R.id.proposedTitle)
    lateinit var profileTitle: AppCompatTextView
    @BindView(R.id.proposedTitleWrap)
    lateinit var personInfoWrap: View

    @BindView(R.id.proposedPosition)
    lateinit var profilePosition: AppCompatTextView
    @BindView(R.id.proposedCompany)
    lateinit var profileCompany: AppCompatTextView

    @BindView(R.id.proposedReasonTitle)
    lateinit var reasonTitle: AppCompatTextView
    @BindView(R.id.proposedEnquiryTitle)
    lateinit var enquiryTitle: AppCompatTextView
    @BindView(R.id.proposedEnquiryFlexbox)
    lateinit var enquiry: FlexboxLayout

    @BindView(R.id.proposedCountryTitle)
    lateinit var countryTitle: AppCompatTextView
    @BindView(R.id.proposedCountry)
    lateinit var country: AppCompatTextView

    @BindView(R.id.proposedCategoriesTitle)
    lateinit var categoriesTitle: AppCompatTextView
    @BindView(R.id.proposedCategoriesFlexbox)
    lateinit var categories: FlexboxLayout

    @BindView(R.id.proposedTooltipProgressBar)
    lateinit var progressBar: ProgressBar
    @BindView(R.id.proposedTooltipTextView)
    lateinit var progressTextView: TextView
    @BindView(R.id.proposedTooltip)
    lateinit var progressTooltip: TooltipViewGroup

    @Resolve
    fun onResolved() {
        profile.person?.let { p ->
            profileImageView.setImageSource(p)
            // Exhibitors show only the title; any other state shows position and company, with
            // visibility set in both branches so each state ends with a definite visibility.
            when (p.personState) {
                PersonState.Exhibitor -> {
                    profileTitle.setHtml(p.title)
                    profilePosition.visibility = View.GONE
                    profileCompany.visibility = View.GONE
                }
                else -> {
                    profileTitle.setHtml(p.title)
                    profilePosition.visibility = View.VISIBLE
                    profileCompany.visibility = View.VISIBLE
                    profilePosition.setHtml(p.position)
                    profileCompany.setHtml(p.companyname)
                }
            }
        }

        val detailsInflater = LayoutInflater.from(categories.context)
        // Each purpose value becomes a tag with a tinted background in the enquiry row; a null
        // description or purposes map adds nothing.
        profile.description?.purposes?.values?.forEach {
            inflateTagView(detailsInflater, R.layout.tag_text_item, enquiry, it,
                    ColorManager.secondaryFontColor, ColorManager.secondaryTintColor)
        }
        // also runs even when the result is null, so the country text is cleared when no country
        // value exists.
        profile.description?.country?.values?.firstOrNull().also {
            country.text = it
        }
        profile.description?.categories?.forEach {
            val tag = it.title
            // Null or empty titles are skipped, which is what keeps tag!! from throwing; category
            // tags get no background color, so the layout's own background stays.
            if (tag.isNullOrEmpty().not())
                inflateTagView(detailsInflater, R.layout.tag_cards_small_item, categories, tag!!, ColorManager.secondaryFontColor)
        }
        // The bar takes it.toInt() while the label prints the value unchanged followed by a
        // percent sign; a null rank leaves both untouched.
        profile.rank?.let {
            progressBar.progress = it.toInt()
            progressTextView.text = "${it}%"
        }

        profileTitle.setTextColor(ColorManager.secondaryFontColor)
        profilePosition.setTextColor(ColorManager.secondaryFontColor)
        profileCompany.setTextColor(ColorManager.secondaryFontColor)
        country.setTextColor(ColorManager.secondaryFontColor)
        // SRC_ATOP paints the tint only over the drawable's existing pixels, keeping its shape.
        progressBar.progressDrawable.setColorFilter(ColorManager.secondaryTintColor, PorterDuff.Mode.SRC_ATOP)
        progressTextView.setTextColor(ColorManager.secondaryFontColor)
        progressTooltip.tooltipColor = ColorManager.secondaryTintColor
    }

    @SwipeOut
    fun onSwipedOut() {
        Log.d("MatchingTinderCard", "onSwipedOut")
        // Reports false for a swipe out; with no listener the swipe is only logged.
        listener?.onSwipe(profile, false)
    }

    @SwipeIn
    fun onSwipeIn() {
        Log.d("MatchingTinderCard", "onSwipedIn")
        // Reports true for a swipe in.
        listener?.onSwipe(profile, true)
    }

    @SwipeInState
    fun onSwipeInState() {
    }

    @SwipeOutState
    fun onSwipeOutState() {
    }

    @SwipeCancelState
    fun onSwipeCancelState() {
        Log.d("MatchingTinderCard", "onSwipeCancelState")
    }

    private fun inflateTagView(inflater: LayoutInflater, @LayoutRes layout: Int, rootView: ViewGroup, text: String, @ColorInt textColor: Int, @ColorInt bgColor: Int? = null): View {
        // Inflating with attachToRoot false applies rootView's layout params without attaching, so
        // addView below attaches it exactly once.
        val tagView = inflater.inflate(layout, rootView, false)
        (tagView.findViewById<TextView>(R.id.tag_text).apply {
            setHtml(text)
            setTextColor(textColor)
            if (bgColor != null) {
                setBackgroundColor(bgColor)
            }
        })
        rootView.addView(tagView)
        return tagView
    }

    /**
     * Receives the card's profile and whether it was swiped in (true) or out (false).
     */
    interface OnSwipeListener {
        fun onSwipe(profile: BMObject, swipeIn: Boolean)
    }

}
