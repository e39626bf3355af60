/*
 * Builds a two-page sliding screen, events first and speakers second, for the SlidingFragment
 * base. It keeps the latest set of selected track ids. It forwards each new set to every live page
 * that implements SelectedTracksInterface, finding the pages in childFragmentManager by the tags
 * the pager adapter reports.
 */
package com.teldelor.demo.session

import android.support.v4.view.ViewPager

import com.teldelor.demo.R
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.models.SlidingItem
import com.teldelor.demo.sliding.SlidingFragment

/**
 * show speakers and events.
 * handle select categories.
 */
class SessionsPagerFragment : SlidingFragment(), SelectedTracksInterface {

    /**
     * Replaced in full on each call and never merged; its order follows the set's iteration order.
     */
    private val selectedTracksList = ArrayList<Long>()

    override fun createItems(listener: OnItemsObtained) {
        // Pages are handed to the listener in this order: events, then speakers.
        val items = ArrayList<SlidingItem>()
        items.add(SlidingItem(getString(R.string.events), SessionsListFragment::class.java, AnalyticPage.EventsList))
        items.add(SlidingItem(getString(R.string.speakers), SpeakersFragment::class.java, AnalyticPage.SpeakersList))
        listener.onItems(items)
    }

    /**
     * store selected categories and pass them to the pages
     *
     * @param selectedTracks - set of selected categories
     */
    override fun setSelectedCategories(selectedTracks: Set<Long>) {
        selectedTracksList.clear()
        selectedTracksList.addAll(selectedTracks)


        // The !! throws if the call comes before the view exists or after it is destroyed.
        val pager = view!!.findViewById<ViewPager>(R.id.slidingViewpager)
        val adapter = pager?.adapter as? SlidingFragment.SamplePagerAdapter
        adapter?.let { pagerAdapter ->
            for (i in 0 until pagerAdapter.count) {
                // A page not yet created, or one without the interface, gives null and misses this
                // set; the original Set is passed on, not the stored list.
                val fragment = childFragmentManager.findFragmentByTag(pagerAdapter.getTag(i)) as? SelectedTracksInterface
                fragment?.setSelectedCategories(selectedTracks)
            }

        }

    }

}
