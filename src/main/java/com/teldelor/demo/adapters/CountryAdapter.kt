/*
 * Backs a list of country names that a typed text filter can narrow. The list passed in stays as
 * the source, while a working list drives the count, the items and the rows. The filter builds a
 * new list from the source, publishResults swaps it in and the view is told to redraw. Rows reuse
 * their inflated views through a holder kept in each view's tag.
 */
package com.teldelor.demo.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import com.teldelor.demo.R
import com.teldelor.demo.tools.ColorManager

class CountryAdapter(context: Context, private val allCountries: ArrayList<String>): BaseAdapter(), Filterable {
    /**
     * Starts as a copy, so every country shows before any filter runs.
     */
    private var countries: ArrayList<String> = ArrayList(allCountries)

    override fun getCount(): Int {
        return countries.size
    }

    override fun getItem(position: Int): Any {
        return countries[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: Holder
        if (convertView == null) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.countries_list_item, parent, false)
            holder = Holder(view)
            // Keeping the holder in the tag lets recycled rows skip the view lookup.
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as Holder
        }
        holder.countryName.text = countries[position]
        // The colour is set on every bind, so recycled rows also take the current colour.
        holder.countryName.setTextColor(ColorManager.getSecondaryFontColor())
        return view
    }

    private inner class Holder(
        view: View
    ) {
        val countryName: TextView

        init {
            countryName = view.findViewById(R.id.country_name)
        }
    }

    override fun getFilter(): Filter {
        return object: Filter(){
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val countries = getFilteredResults(constraint)

                return FilterResults().apply {
                    values = countries
                }
            }

            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // The count and rows read this list, so the notify call is what makes the view
                // show the new results.
                countries = results.values as ArrayList<String>
                notifyDataSetChanged()
            }

            // An empty constraint yields the full, unfiltered list
            private fun getFilteredResults(constraint: CharSequence?): ArrayList<String> {
                val results = ArrayList<String>()
                if (constraint != null && constraint.isNotEmpty()) {
                    // Matching ignores case and finds substrings, so "an" keeps "France" and
                    // "Japan" in their source order.
                    val filterConstraint = constraint.toString()
                        .toLowerCase()

                    allCountries.forEach {
                        val matcher = it.toLowerCase()

                        if (matcher.contains(filterConstraint)) {
                            results.add(it)
                        }
                    }
                } else {
                    return allCountries
                }

                return results
            }
        }
    }
}
