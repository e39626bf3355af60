/*
 * Callback carrying a selected string value and an integer filter id.
 */
package com.teldelor.demo.floorplan

interface OnSelectItemListener {
    fun selectedItem(selected: String, filterId: Int)
}
