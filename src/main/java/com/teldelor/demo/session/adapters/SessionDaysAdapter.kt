/*
 * Shows a row of date buttons from a list supplied through updateItems, with one selected position
 * that is drawn highlighted and disabled. Tapping a button or calling setSelectedPosition moves
 * the selection by rebinding both the old and the new positions. A tap also reports the chosen
 * date and position to the optional listener.
 */
package com.teldelor.demo.session.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.teldelor.demo.R
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager

import java.util.Locale

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class SessionDaysAdapter(val listener: OnDateSelected?) : RecyclerView.Adapter<SessionDaysAdapter.ViewHolder>() {
	private val mValues = ArrayList<DateTime>()
	/**
	 * Dates print as day, short month and two-digit year, e.g. "05 Mar 24", in the locale named by
	 * a string resource.
	 */
	private val formatter: DateTimeFormatter = DateTimeFormat.forPattern("dd MMM yy").withLocale(Locale(AppDelegate.instance.context.resources.getString(R.string.locale)))
	private var selectedPosition: Int = 0

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val view = LayoutInflater.from(parent.context)
				.inflate(R.layout.fragment_events_day_item, parent, false)
		return ViewHolder(view)
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		holder.mItem = mValues[position]
		val text = formatter.print(holder.mItem)
		holder.button.text = text
		// Disabling the selected button stops it from being tapped again while it is selected.
		holder.button.isEnabled = selectedPosition != position
		holder.button.setBackgroundColor(if (selectedPosition == position) ColorManager.secondaryFontColor else ColorManager.secondaryTintColor)
		holder.button.setTextColor(ColorManager.primaryFontColor)

		holder.button.setOnClickListener {
			notifyItemChanged(selectedPosition)
			// adapterPosition is read at click time, because the position captured when binding
			// can be stale after items shift.
			selectedPosition = holder.adapterPosition
			listener?.didDateSelected(holder.mItem!!, selectedPosition)
			notifyItemChanged(selectedPosition)
		}
	}

	override fun getItemCount(): Int {
		return mValues.size
	}

	fun setSelectedPosition(position: Int) {
		// The previous position is rebound before the change and the new one after it, so the
		// highlight moves from one to the other.
		notifyItemChanged(selectedPosition)
		selectedPosition = position
		notifyItemChanged(selectedPosition)
	}

	fun updateItems(items: List<DateTime>) {
		// selectedPosition is kept as it is when the list is replaced.
		mValues.clear()
		mValues.addAll(items)
		notifyDataSetChanged()
	}

	inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		val button: Button = itemView.findViewById(R.id.button)
		var mItem: DateTime? = null
	}

	interface OnDateSelected {
		fun didDateSelected(item: DateTime, position: Int)
	}

	companion object {
		private val TAG = "SessionDaysAdapter"
	}
}
