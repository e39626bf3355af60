/*
 * Lists session tracks with their event count and title, and shows a tick on tracks whose id is in
 * the set passed at construction. Row views are reused through a Holder kept in the view tag. Each
 * bind reapplies the theme colours from ColorManager.
 */
package com.teldelor.demo.session.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.models.SessionTrack
import com.teldelor.demo.tools.ColorManager

import java.util.ArrayList

class SessionTrackAdapter(
		private val tracks: ArrayList<SessionTrack>,
		private val selectedTrack: Set<Long>) : BaseAdapter() {

	override fun getCount(): Int = tracks.size

	override fun getItem(position: Int): Any = tracks[position]

	/**
	 * Row ids are the track ids, so an id stays tied to a track rather than to its position.
	 */
	override fun getItemId(position: Int): Long = tracks[position].id

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		val v: View
		val holder: Holder
		if (convertView == null) {
			val inflater = LayoutInflater.from(parent.context)
			v = inflater.inflate(R.layout.events_tracks_list_item, parent, false)
			holder = Holder(v)
			v.tag = holder
		} else {
			v = convertView
			// A recycled view already carries its Holder in the tag, so the findViewById lookups
			// run only once per inflated row.
			holder = v.tag as Holder
		}
		holder.bind(tracks[position])
		return v
	}

	inner class Holder(view: View) {
		private val countLabel: TextView = view.findViewById(R.id.number_of_events)
		private val trackName: TextView = view.findViewById(R.id.track_item_name)
		private val trackIcon: ImageView = view.findViewById(R.id.track_item_icon)
		private val tick: ImageView = view.findViewById(R.id.track_item_tick)

		fun bind(category: SessionTrack) {
			countLabel.setTextColor(ColorManager.secondaryFontColor)
			trackIcon.setColorFilter(ColorManager.primaryTintColor)
			trackName.setTextColor(ColorManager.secondaryFontColor)
			tick.setColorFilter(ColorManager.primaryTintColor)
			countLabel.text = category.events.toString()
			trackName.text = category.title
			// INVISIBLE rather than GONE keeps the tick's space in the layout on rows that are not
			// selected.
			tick.visibility = if (selectedTrack.contains(category.id)) View.VISIBLE else View.INVISIBLE
		}
	}

	companion object {

		private const val TAG = "SessionTrackAdapter"
	}
}
