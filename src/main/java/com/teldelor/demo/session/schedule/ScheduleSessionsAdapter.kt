/*
 * Lists schedule events in start-time order. Each row shows the title, a "HH:mm - HH:mm" time span
 * and a coloured marker. updateDataSource replaces the events and notifies the list, and getView
 * reuses rows through a Holder kept in the view tag. For a Session, the marker colour comes from
 * the session track matching its categoryId. For a Meeting, it comes from the meeting track
 * matching its meetingStatus.
 */
package com.teldelor.demo.session.schedule

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.models.BaseEventModel
import com.teldelor.demo.models.Meeting
import com.teldelor.demo.models.Session
import com.teldelor.demo.models.SessionTrack
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.DateTimeTools

import java.util.ArrayList
import java.util.HashSet

class ScheduleSessionsAdapter(
        private val sessionTracks: ArrayList<SessionTrack>,
        private val meetingTracks: ArrayList<SessionTrack>,
        private val favTracks: ArrayList<SessionTrack>) : BaseAdapter() {

    companion object {
        private const val TAG = "ScheduleSessAdapter"
    }

    private val events: ArrayList<BaseEventModel> = ArrayList<BaseEventModel>()

    /**
     * The set has no order, so its events are copied into the list and sorted by startTime. Lists
     * of zero or one event skip the sort.
     */
    fun updateDataSource(list: HashSet<BaseEventModel>) {
        this.events.clear()
        this.events.addAll(list)
        if (this.events.size>1) {
            this.events.sortBy { it.startTime }
        }
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return events.size
    }

    override fun getItem(position: Int): Any {
        return events.get(position)
    }

    override fun getItemId(position: Int): Long {
        return events.get(position).id.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var nonNullView: View? = convertView
        val holder : Holder
        if (nonNullView == null) {
            val inflater : LayoutInflater = LayoutInflater.from(parent.context)
            nonNullView = inflater.inflate(R.layout.schedule_event_list_item, parent, false)
            holder = Holder(nonNullView)
            nonNullView.tag = holder
        } else {
            holder = nonNullView.tag as Holder
        }
        holder.bind(getItem(position) as BaseEventModel)

        return nonNullView!!
    }

    inner class Holder(val itemView: View) {
        val marker = itemView.findViewById<View>(R.id.marker)
        val title = itemView.findViewById<TextView>(R.id.title)
        val time = itemView.findViewById<TextView>(R.id.time)

        fun bind(event: BaseEventModel) {
            title.text = event.title
            title.setTextColor(ColorManager.getSecondaryFontColor())

            // The first pattern ends in " - ", so a 09:00 start and a 10:30 end join to "09:00 -
            // 10:30".
            var time = "" + DateTimeTools.getDateFormat(event.startTime, "HH:mm - ")
            time += DateTimeTools.getDateFormat(event.endTime, "HH:mm")

            this.time.text = time
            this.time.setTextColor(ColorManager.getPrimaryFontColor())

            // "#888888" stays in place for events that are neither Session nor Meeting, or whose
            // track is missing or has a null colour. Only the first matching track is used.
            var colorStr:String = "#888888"
            if (event is Session) {
                val track:SessionTrack? = sessionTracks.firstOrNull { it.id == event.categoryId }
                track?.color?.let { colorStr = it }
            } else if (event is Meeting) {
                val track:SessionTrack? = meetingTracks.firstOrNull { it.meetingStatus == event.meetingStatus }
                track?.color?.let { colorStr = it }
            }

            // The literal is a Long because it is above Int range, so it is converted. It stays in
            // place when parseColor rejects colorStr and throws IllegalArgumentException.
            var color = 0xFFCCCCCC.toInt()

            try {
                color = Color.parseColor(colorStr)
            } catch (e:IllegalArgumentException) {
            }

            marker.setBackgroundColor(color)
        }
    }
}
