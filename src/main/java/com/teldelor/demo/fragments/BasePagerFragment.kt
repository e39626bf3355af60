/*
 * Builds the pages of a sliding pager from the CustomDataMenuDescription list stored in the
 * arguments under ARGUMENT. Each entry becomes a FullInfoPageFragment page titled with its name,
 * or "" when the name is null, and tagged AnalyticPage.Custom. When the argument is missing, the
 * listener is never called.
 */
package com.teldelor.demo.fragments

import android.os.Bundle

import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.models.SlidingItem
import com.teldelor.demo.models.menu.CustomDataMenuDescription
import com.teldelor.demo.sliding.SlidingFragment

class BasePagerFragment : SlidingFragment() {
    override fun createItems(listener: SlidingFragment.OnItemsObtained) {
        arguments?.getParcelableArrayList<CustomDataMenuDescription>(ARGUMENT)?.let { items ->
            val slidingItems = mutableListOf<SlidingItem>()

            items.forEach { item ->
                slidingItems.add(SlidingItem(item.name ?: "", FullInfoPageFragment::class.java, FullInfoPageFragment.putInfo(item), AnalyticPage.Custom))
            }

            listener.onItems(slidingItems)
        }
    }

    companion object {
        const val ARGUMENT = "argument"
    }
}
