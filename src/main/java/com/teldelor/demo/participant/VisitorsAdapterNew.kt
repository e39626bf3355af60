/*
 * Filters visitors for a searchable person list by matching the typed text against a visitor's
 * first name, last name or company.
 */
package com.teldelor.demo.participant

import android.content.Context
import com.teldelor.demo.adapters.selectable.PersonsAdapter
import com.teldelor.demo.interfaces.OnChangeFavoriteListener
import com.teldelor.demo.models.Visitor

class VisitorsAdapterNew(context: Context, persons: ArrayList<Visitor>, listener: OnChangeFavoriteListener) : PersonsAdapter<Visitor>(context, persons, listener) {
    /**
     * Case-insensitive prefix match, checked in order and skipped once a match is found; "ac"
     * matches company "Acme" but not "Pacific". Null fields never match.
     */
    override fun checkValue(text: String, value: Visitor): Boolean {
        var result = false
        if (value.firstName != null && value.firstName!!.toLowerCase().startsWith(text.toLowerCase()))
            result = true
        if (value.lastName != null && !result && value.lastName!!.toLowerCase().startsWith(text.toLowerCase()))
            result = true
        if (value.companyname != null && !result && value.companyname!!.toLowerCase().startsWith(text.toLowerCase()))
            result = true
        return result
    }
}
