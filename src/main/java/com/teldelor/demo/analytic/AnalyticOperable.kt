package com.teldelor.demo.analytic

/**
 * An object that describes itself for analytics. A null description sends nothing.
 */
interface AnalyticOperable {

    fun analyticDescriptionData(): AnalyticData?

}
