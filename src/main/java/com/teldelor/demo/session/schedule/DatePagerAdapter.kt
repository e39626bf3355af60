/*
 * Pages through a list of dates, inflating one date_pager_item per page that shows its date as
 * "EEE, dd MMM" in textColor.
 */
package com.teldelor.demo.session.schedule

import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.tools.ColorManager

import java.util.ArrayList

import org.joda.time.DateTime

class DatePagerAdapter : PagerAdapter() {
    var items:ArrayList<DateTime>? = null
    /**
     * getItemPosition returns POSITION_NONE, so notifyDataSetChanged makes the pager rebuild every
     * page in the new colour.
     */
    var textColor: Int = ColorManager.getSecondaryFontColor()
        set(value) {
        field = value
        notifyDataSetChanged()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context).inflate(R.layout.date_pager_item, container, false)
        val textView : TextView = view.findViewById(R.id.datePagerTitle)
        // A null items list gives an empty title, but getCount is then 0.
        val date : String = items?.get(position)?.toString("EEE, dd MMM") ?: ""
        textView.text = date
        textView.setTextColor(textColor)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

    override fun getCount(): Int = items?.size ?: 0

    override fun getItemPosition(obj: Any): Int = PagerAdapter.POSITION_NONE
}
