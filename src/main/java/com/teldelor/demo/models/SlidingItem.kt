/*
 * Describes one item that opens a fragment: its title, the fragment class, an optional Bundle of
 * arguments, and an analytics page with an element id, from which analyticData is built at
 * construction.
 */
package com.teldelor.demo.models

import android.os.Bundle
import com.teldelor.demo.analytic.AnalyticData
import com.teldelor.demo.analytic.AnalyticPage

class SlidingItem {
    val title: String
    val fragmentClass: Class<*>
    val passedObject: Bundle?
    val page: AnalyticPage
    val elementId: Long
    var analyticData: AnalyticData

    /**
     * JvmOverloads lets Java callers omit elementId, which then defaults to 0; this constructor
     * always leaves passedObject null.
     */
    @JvmOverloads
    constructor(title: String, fragmentClass: Class<*>, page: AnalyticPage, elementId: Long = 0L) {
        this.title = title
        this.fragmentClass = fragmentClass
        passedObject = null
        this.page = page
        this.elementId = elementId
        analyticData = AnalyticData(page, elementId)
    }

    @JvmOverloads
    constructor(title: String, fragmentClass: Class<*>, passedObject: Bundle?, page: AnalyticPage, elementId: Long = 0L) {
        this.title = title
        this.fragmentClass = fragmentClass
        this.passedObject = passedObject
        this.page = page
        this.elementId = elementId
        analyticData = AnalyticData(page, elementId)
    }
}
