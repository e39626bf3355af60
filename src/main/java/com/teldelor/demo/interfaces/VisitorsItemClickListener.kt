package com.teldelor.demo.interfaces

import android.view.View
import com.teldelor.demo.models.Badge
import com.teldelor.demo.models.Person

/**
 * Click callback with two overloads: a Person with an optional view and image id, or a Badge
 * alone.
 */
interface VisitorsItemClickListener {

    fun visitorItemClicked(visitor: Person, view: View?, imageId: Int?)
    fun visitorItemClicked(badge: Badge)

}
