package com.teldelor.demo.interfaces

/**
 * Told which event (session) was clicked in a list, by its id.
 */
interface EventItemClickListener {

    fun eventItemClicked(id: Long)

}
