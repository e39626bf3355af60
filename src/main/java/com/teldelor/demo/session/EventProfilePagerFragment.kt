/*
 * Builds the two tabs of a session pager, info and speakers, for the base SlidingFragment.
 * onCreate recovers the session before the base setup runs, and createItems hands the tab list to
 * the listener.
 */
package com.teldelor.demo.session

import android.os.Bundle
import com.teldelor.demo.R
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.models.Session
import com.teldelor.demo.models.SlidingItem
import com.teldelor.demo.sliding.SlidingFragment

class EventProfilePagerFragment : SlidingFragment() {

    internal  var event: Session? = null

    override fun createItems(listener: OnItemsObtained) {
        val items = ArrayList<SlidingItem>()
        // With no session the id falls back to 0, which both tabs still receive.
        val id = if (event != null) event!!.id else 0L

        // The info tab gets the whole session, while the speakers tab gets only its id.
        items.add(SlidingItem(
                getString(R.string.info),
                EventInfoFragment::class.java,
                EventInfoFragment.putSession(event),
                AnalyticPage.EventInfo,
                id))

        items.add(SlidingItem(
                getString(R.string.speakers),
                SpeakersFragment::class.java,
                SpeakersFragment.puSessionId(id),
                AnalyticPage.EventSpeakersList,
                id))

        listener.onItems(items)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The event field is read back from arguments when it is not set, before super builds the
        // tabs, and keeping the instance preserves it across configuration changes.
        if (event == null) event = arguments?.getParcelable("")
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    companion object {

        /**
         * The field is set for immediate use, and the argument key matches the one onCreate reads.
         */
        fun newInstance(event: Session): EventProfilePagerFragment {
            val fr = EventProfilePagerFragment()
            fr.event = event
            val args = Bundle()
            args.putParcelable("", event)
            fr.arguments = args
            return fr
        }
    }
}
