/*
 * Supplies a sliding pager with two pages, the speaker's info and then the speaker's events. Each
 * page is described by a SlidingItem holding its title, fragment class, argument bundle, analytics
 * page and the speaker id. Both pages get the Speaker that newInstance stored in the arguments.
 */
package com.teldelor.demo.session

import android.os.Bundle

import com.teldelor.demo.R
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.models.SlidingItem
import com.teldelor.demo.models.Speaker
import com.teldelor.demo.sliding.SlidingFragment

import java.util.ArrayList

class SpeakerProfilePagerFragment : SlidingFragment() {
    override fun createItems(listener: SlidingFragment.OnItemsObtained) {
        val sItems = ArrayList<SlidingItem>()
        val speaker = arguments?.getParcelable<Speaker>(TAG_SPEAKER)
        // A missing argument gives id 0L and passes null on to putInfo and putSpeaker.
        val id = (speaker?.id ?: 0L)
        sItems.add(SlidingItem(getString(R.string.info), SpeakerInfoFragment::class.java,
                SpeakerInfoFragment.putInfo(speaker), AnalyticPage.SpeakerInfo, id))
        sItems.add(SlidingItem(getString(R.string.events),
                SessionsListFragment::class.java, SessionsListFragment.putSpeaker(speaker),
                AnalyticPage.SpeakerEventsList, id
        ))
        // The list is passed to the listener before createItems returns, with the info page first.
        listener.onItems(sItems)
    }

    companion object {
        private const val TAG_SPEAKER = "speaker"

        fun newInstance(speaker: Speaker): SpeakerProfilePagerFragment {
            return SpeakerProfilePagerFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(TAG_SPEAKER, speaker)
                }
            }
        }
    }
}
