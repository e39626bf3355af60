/*
 * Holds one filter row's title, icon, selection flag and id, and is compared by all four fields.
 */
package com.teldelor.demo.models

data class FiltersListItem (
    var title: String,
    var iconRes: Int,
    var selectedParam: Boolean,
    var id: Int
) {
    @JvmName("setSelectedParamFn") fun setSelectedParam(selected: Boolean) { selectedParam = selected }
}
