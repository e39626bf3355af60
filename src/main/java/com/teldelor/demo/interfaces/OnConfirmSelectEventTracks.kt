package com.teldelor.demo.interfaces

import java.util.ArrayList

/**
 * Receives the ids of the event tracks the user confirmed.
 */
interface OnConfirmSelectEventTracks {

    fun confirmSelectTracks(selectedCategories: ArrayList<Long>)

}
