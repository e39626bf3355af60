/*
 * Shows a list of Person objects as rows built from meeting_person_layout, one row per list entry.
 * onCreateViewHolder inflates a row, and the ViewHolder looks up its four views once.
 * onBindViewHolder then fills those views for the Person at the given position. Text rows with no
 * content are hidden through setVisibility. Position and company are always hidden for exhibitors.
 */
package com.teldelor.demo.meeting

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.models.Person
import com.teldelor.demo.models.PersonState
import com.teldelor.demo.ui.views.CacheableExternalImage

class MeetingProfileInfoAdapter(
        val items: ArrayList<Person>
) : RecyclerView.Adapter<MeetingProfileInfoAdapter.ViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.meeting_person_layout, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = items[position]
        // The image view gets the whole Person rather than a single field, so it decides for
        // itself which image to show.
        holder.logoImage.setImageSource(item)
        holder.title.text = item.title
        setVisibility(holder.title, item.title)

        // Rows are recycled, so both branches must set the visibility of position and company. If
        // the else branch left it alone, a row reused from an exhibitor would keep both views
        // GONE.
        when (item.personState) {
            PersonState.Exhibitor -> {
                holder.position.visibility = View.GONE
                holder.company.visibility = View.GONE

            }
            else -> {
                holder.position.text = item.position
                setVisibility(holder.position, item.position)

                holder.company.text = item.companyname
                setVisibility(holder.company, item.companyname)

            }
        }
    }

    /**
     *
     * Shows @param view only when @param text is neither null nor empty
     *
     */
    fun setVisibility(view: TextView, text: String?) {
        // A null or empty text ("") hides the view, but whitespace such as " " is not empty, so it
        // shows.
        view.visibility = if (text != null && text.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Each holder stores the views it finds, so binding does no repeated findViewById lookups.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val logoImage = itemView.findViewById<CacheableExternalImage>(R.id.personLogoImage)

        val title = itemView.findViewById<TextView>(R.id.personTitle)

        // JVM getter renamed so it does not clash with RecyclerView.ViewHolder.getPosition()
        @get:JvmName("getPosition_2")
        val position = itemView.findViewById<TextView>(R.id.personPosition)

        val company = itemView.findViewById<TextView>(R.id.personCompany)

    }
}
