/*
 * Shows one day's schedule of favourite sessions and confirmed meetings in a list. The init block
 * and every notifyDataSetChanged call rebuild a map from UTC start-of-day to events by reading the
 * database helper. getCount, getItem and getView then read the list stored under the current day.
 * Assigning day triggers that rebuild, so a day change rereads the database before the list
 * redraws.
 */
package com.teldelor.demo.session.adapters

import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.interfaces.ScheduleDayaInterface
import com.teldelor.demo.models.BaseEventModel
import com.teldelor.demo.models.Meeting
import com.teldelor.demo.models.Session
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.DateTimeTools

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class ScheduleFavoriteAdapter(day: DateTime) : BaseAdapter(), ScheduleDayaInterface {
	lateinit var days: HashMap<DateTime, ArrayList<BaseEventModel>>
	lateinit var currentDays: HashMap<DateTime, ArrayList<BaseEventModel>>
	var selectedNavButton = 0
		internal set
	/**
	 * The initializer stores the constructor value without calling the setter, so construction
	 * does not trigger a rebuild, while later assignments do.
	 */
	override var day = day
		set(value) {
			field = value
			notifyDataSetChanged()
		}
	var colors: MutableMap<String, String>
	init {
		colors = HashMap(4)
		colors[AppDelegate.instance.context.getString(R.string.status_confirmed)] = COLOR_CONFIRMED
		days = prepareDays()
		currentDays = days
	}

	override fun getCount(): Int {
		// Joda DateTime equality compares the instant and the chronology, so day must be a UTC
		// midnight like the keys prepareDays builds, or the lookup misses and the count is 0.
		val list = currentDays[day]
		return list?.size ?: 0
	}

	override fun getItem(position: Int): BaseEventModel {
		return currentDays[day]!![position]
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		val v: View
		val holder: Holder
		if (convertView == null) {
			val inflater = LayoutInflater.from(parent.context)
			v = inflater.inflate(R.layout.schedule_event_list_item, parent, false)
			holder = Holder(v)
			v.tag = holder
		} else {
			v = convertView
			holder = v.tag as Holder
		}
		val o = getItem(position)
		// Every row starts with the confirmed colour. Session rows alone replace it with their
		// category colour, or with light grey when that colour is empty.
		holder.marker.setBackgroundColor(Color.parseColor(COLOR_CONFIRMED))
		if (o is Session) {
			val dbHelper = AppDelegate.instance.dbHelper
			val color = dbHelper!!.getEventCategoryColorByCategoryTitle(o.categoryTitle)
			holder.marker.setBackgroundColor(if (TextUtils.isEmpty(color)) Color.LTGRAY else Color.parseColor(color))
		}
		holder.title.text = o.title
		var s = ""
		// Builds text such as "09:00 - 10:30" from the start and end times.
		s += DateTimeTools.getDateFormat(o.startTime, "HH:mm - ")
		s += DateTimeTools.getDateFormat(o.endTime, "HH:mm")
		holder.time.text = s
		return v
	}
	class Holder(val itemView: View) {
		val marker: View = itemView.findViewById(R.id.marker)
		val title: TextView = itemView.findViewById(R.id.title)
		val time: TextView = itemView.findViewById(R.id.time)
	}

	override fun notifyDataSetChanged() {
		Log.d(TAG, "notifyDataSetChanged")
		days = prepareDays()
		currentDays = days
		super.notifyDataSetChanged()
	}

	// Groups favourite sessions and confirmed meetings by their UTC start day
	private fun prepareDays(): HashMap<DateTime, ArrayList<BaseEventModel>> {
		val map = HashMap<DateTime, ArrayList<BaseEventModel>>()
		val dbHelper = AppDelegate.instance.dbHelper
		val meetings = dbHelper!!.getMeetingsByStatus(Meeting.MeetingStatus.Confirmed)
		val events = AppDelegate.instance.dbHelper!!.allEvent
		for (e in events) {
			// startTime is multiplied by 1000, so it is treated as epoch seconds. For example,
			// 1700000000 is keyed under the UTC midnight of its day.
			val day = DateTime(e.startTime * 1000, DateTimeZone.UTC).withTimeAtStartOfDay()

			// A list is created even when the event is not a favourite, so such a day maps to an
			// empty list rather than to no entry.
			var ls: ArrayList<BaseEventModel>? = map[day]
			if (ls == null) {
				ls = ArrayList()
				map[day] = ls
			}
			if(e.isFavorite) {
				ls!!.add(e)
			}
		}
		for (m in meetings) {
			val day = DateTime(m.startTime * 1000, DateTimeZone.UTC).withTimeAtStartOfDay()
			var ls: ArrayList<BaseEventModel>? = map[day]
			if (ls == null) {
				ls = ArrayList()
				map[day] = ls
			}
			// Meetings are appended after all events, so within a day the favourites come first,
			// then the meetings.
			ls!!.add(m)
		}
		return map
	}

	override fun getItemId(position: Int): Long {
		return 0
	}

	companion object {

		private val TAG = "ScheduleFavoriteAdapter"
		private const val COLOR_CONFIRMED = "#41B351"
	}
}
