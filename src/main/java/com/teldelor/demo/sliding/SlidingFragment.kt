/*
 * Hosts a ViewPager and a tab strip whose pages come from a list of items that a subclass delivers
 * through createItems, possibly before or after the view exists. Both the delivery callback and
 * onViewCreated call updateViews, so the pager is wired up by whichever of the two comes last. The
 * fragment is retained across configuration changes, so the items survive while the view is
 * rebuilt. The selected page is saved to and restored from the state bundle, and each page
 * selection sends that item's analytic data.
 */
package com.teldelor.demo.sliding

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.teldelor.demo.R
import com.teldelor.demo.adapters.FixedFragmentStatePagerAdapter
import com.teldelor.demo.analytic.AnalyticService
import com.teldelor.demo.interfaces.ChildFragment
import com.teldelor.demo.models.SlidingItem
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.ui.extensions.setDividersColor

abstract class SlidingFragment : Fragment() {

    //region Vars

    private var items: ArrayList<SlidingItem>? = null

    /**
     * Implementations must call onItems on the listener, either right away or later; until they
     * do, the progress bar stays and no pages exist.
     */
    protected abstract fun createItems(listener: OnItemsObtained)

    //endregion

    //region Fragment lifecycle

    override fun onAttach(context: Context?) {
        Log.d(TAG, "onAttach")
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate ")
        super.onCreate(savedInstanceState)
        // The fragment is retained, so items outlive a recreated view, and the new pager is filled
        // again from them in onViewCreated.
        this.retainInstance = true
        setHasOptionsMenu(true)

        createItems(object : OnItemsObtained {
            override fun onItems(items: List<SlidingItem>) {
                Log.d(TAG, "onItems ")
                this@SlidingFragment.items = ArrayList(items)
                updateViews()
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView")
        return inflater.inflate(R.layout.fragment_sliding, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d(TAG, "onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        // The saved page is restored after updateViews, so when items are already known, the
        // adapter is set before the position.
        updateViews()
        if (savedInstanceState != null) {
            view.findViewById<ViewPager>(R.id.slidingViewpager)?.currentItem = savedInstanceState.getInt(CURRENT_POSITION, 0)
        }
    }

    //endregion

    //region UI initialization

    fun updateViews() {
        Log.d(TAG, "updateViews")
        // The pager is wired up only when items exist, the view exists and its pager has no
        // adapter yet, so repeated calls do nothing once it is set up.
        if (items != null && view?.findViewById<ViewPager>(R.id.slidingViewpager) != null && view?.findViewById<ViewPager>(R.id.slidingViewpager)?.adapter == null) {
            Log.d(TAG, "updateViews started")
            view?.findViewById<ProgressBar>(R.id.slidingProgressBar)?.visibility = View.GONE

            // This keeps up to three pages on each side of the current one alive.
            view?.findViewById<ViewPager>(R.id.slidingViewpager)?.offscreenPageLimit = 3
            view?.findViewById<ViewPager>(R.id.slidingViewpager)?.adapter = SamplePagerAdapter(childFragmentManager)
            view?.findViewById<FullWidthTabLayout>(R.id.slidingTabs)?.setupWithViewPager(view?.findViewById<ViewPager>(R.id.slidingViewpager))
            view?.findViewById<FullWidthTabLayout>(R.id.slidingTabs)?.setBackgroundColor(ColorManager.secondaryTintColor)
            view?.findViewById<FullWidthTabLayout>(R.id.slidingTabs)?.setDividersColor(ColorManager.secondaryFontColor)
            view?.findViewById<FullWidthTabLayout>(R.id.slidingTabs)?.setTabTextColors(ColorManager.secondaryFontColor, ColorManager.secondaryFontColor)
            // An empty list shows the no-data text, and a single item hides the tabs because there
            // is nothing to switch to.
            when (items?.size) {
                0 -> {
                    view?.findViewById<TextView>(R.id.slidingNoDataText)?.visibility = View.VISIBLE
                }
                1 -> {
                    view?.findViewById<FullWidthTabLayout>(R.id.slidingTabs)?.visibility = View.GONE
                }
                else -> {
                    view?.findViewById<FullWidthTabLayout>(R.id.slidingTabs)?.visibility = View.VISIBLE
                }
            }

            // The listener is added only during the one-time setup above, so it is not added twice
            // to the same pager.
            view?.findViewById<ViewPager>(R.id.slidingViewpager)?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    sendAnalytic(position)
                }
            })
            Log.d(TAG, "updateViews finished")
        }
    }

    //endregion

    //region Save instance

    override fun onSaveInstanceState(outState: Bundle) {
        Log.d(TAG, ": onSaveInstanceState")
        // This is skipped when there is no view, and the pager then restarts at page 0.
        view?.findViewById<ViewPager>(R.id.slidingViewpager)?.let {
            outState.putInt(CURRENT_POSITION, it.currentItem)
        }
        super.onSaveInstanceState(outState)
    }

    //endregion

    //region Analytics

    private fun sendAnalytic(position: Int) {
        items?.let { items ->
            if (items.size > position) {
                // Only items with a non-empty page name are reported, and out-of-range positions
                // are ignored.
                if (!TextUtils.isEmpty(items[position].analyticData.page)) {
                    AnalyticService.sendAnalytics(items[position].analyticData)
                }
            }
        }
    }

    //endregion

    //region Set current page

    fun setCurrentItem(index: Int) {
        // This does nothing if the view has not been created yet.
        view?.findViewById<ViewPager>(R.id.slidingViewpager)?.currentItem = index
    }

    //endregion

    //region Inner classes

    interface OnItemsObtained {
        fun onItems(items: List<SlidingItem>)
    }

    /**
     * An inner class, so it reads the fragment's current items on every call rather than a copy.
     */
    inner class SamplePagerAdapter(fm: FragmentManager) : FixedFragmentStatePagerAdapter(fm) {

        init {
            Log.d(TAG, "SamplePagerAdapter constructor")
        }

        override fun getTag(position: Int): String? {
            return items?.let { it[position]?.title }
        }

        override fun getCount(): Int {
            // With no items yet, the pager shows no pages.
            return items?.size ?: 0
        }

        override fun getPageTitle(position: Int): CharSequence? {
            Log.d(TAG, "SamplePagerAdapter.getPageTitle")
            return items?.let { it[position]?.title }
        }

        override fun getItem(i: Int): Fragment? {
            Log.d(TAG, "SamplePagerAdapter.getItem: $i")
            var fragment: Fragment? = null
            try {
                items?.let {
                    // Each page is created by reflection from the item's class, which needs a
                    // public no-argument constructor.
                    fragment = it[i].fragmentClass.newInstance() as Fragment
                    if (fragment is ChildFragment) {
                        Log.d(TAG, "Set parent")
                        (fragment as ChildFragment).setChildLinkFragment(this@SlidingFragment)
                    }

                    var args = Bundle()
                    // The item's own Bundle, when present, is used as the arguments and gets the
                    // tab title added to it; otherwise a new Bundle carries just the title.
                    it[i].passedObject?.let { args = it }
                    args.putString(TAB_TITLE_TAG, it[i].title)
                    fragment?.arguments = args
                }
            } catch (e: InstantiationException) {
                Crashlytics.logException(e)
                Log.e(TAG, "Error: ", e)
            } catch (e: IllegalAccessException) {
                Crashlytics.logException(e)
                Log.e(TAG, "Error: ", e)
            }

            // The result is null if instantiation failed or if no items were set.
            return fragment
        }
    }

    //endregion

    companion object {
        private const val TAG = "SlidingFragment"
        private const val TAB_TITLE_TAG = "tab_title"
        private const val CURRENT_POSITION = "current position"
    }
}
