package com.teldelor.demo.interfaces

/**
 * A pager fragment whose child pages are filtered: resets them to show everything again.
 */
interface FilteredPagerInterface {

    fun resetAdapters()

}
