/*
 * Builds the tabs of a sliding pager from the app config and hands them to SlidingFragment through
 * the listener at once, with no asynchronous step. Each tab is added only when its feature flag is
 * on, in the fixed order exhibitors, visitors, external connections, speakers. With no config, the
 * list is empty.
 */
package com.teldelor.demo.fragments.myconnections

import com.teldelor.demo.R
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.exhibitor.ExhibitorsFragment
import com.teldelor.demo.models.SlidingItem
import com.teldelor.demo.participant.VisitorsFragment
import com.teldelor.demo.session.SpeakersFragment
import com.teldelor.demo.sliding.SlidingFragment
import com.teldelor.demo.tools.AppDelegate

class MyConnectionPagerFragment : SlidingFragment() {

    override fun createItems(listener: SlidingFragment.OnItemsObtained) {
        listener.onItems(createItems())
    }

    private fun createItems(): ArrayList<SlidingItem> {
        val items = ArrayList<SlidingItem>()
        val config = AppDelegate.getInstance().config
        if (config != null) {
            if (config.isEnableExhibitors) {
                // favoriteBundle passes ARG_FAVORITED set to true as this tab's arguments.
                items.add(SlidingItem(getString(R.string.exhibitors), ExhibitorsFragment::class.java, MyConnectionsFragment.favoriteBundle(), AnalyticPage.MyExhibitorsList))
            }
            if (config.isEnableVisitors) {
                items.add(SlidingItem(getString(R.string.visitors), VisitorsFragment::class.java, MyConnectionsFragment.favoriteBundle(), AnalyticPage.MyVisitorsList))
            }
            // The external connections tab also requires visitors to be enabled. It takes no
            // arguments bundle and reports under the visitors analytics page.
            if (config.isEnableVisitors && config.isEnableExtConnection) {
                items.add(SlidingItem(getString(R.string.connection_ext), ExtConnectionsFragment::class.java, AnalyticPage.MyVisitorsList))
            }
            if (config.isEnableSpeakers) {
                items.add(SlidingItem(getString(R.string.speakers), SpeakersFragment::class.java, MyConnectionsFragment.favoriteBundle(), AnalyticPage.MySpeakersList))
            }
        }
        return items
    }
}
