package com.teldelor.demo.interfaces

/**
 * Told whether any item of a selectable list is selected, so the delete menu item shows.
 */
interface SelectedItemListener {

    fun showDeleteMenuItem(show: Boolean)

}
