package com.teldelor.demo.tools.testing

import android.support.test.espresso.IdlingResource
import android.support.test.espresso.idling.CountingIdlingResource

/**
 * One counting idling resource for the whole app: work in progress increments it and decrements it
 * when done, so tests wait while it is above zero. A decrement at zero is ignored.
 */
object EspressoIdlingResource {

    private const val RESOURCE = "GLOBAL"

    private val countingIdlingResource = CountingIdlingResource(RESOURCE)

    val idlingResource: IdlingResource
        @JvmName("idlingResourceValue") get() = countingIdlingResource

    @JvmStatic
    fun getIdlingResource(): IdlingResource = countingIdlingResource

    @JvmStatic
    fun increment() {
        countingIdlingResource.increment()
    }

    @JvmStatic
    @Synchronized
    fun decrement() {
        if (!countingIdlingResource.isIdleNow) {
            countingIdlingResource.decrement()
        }
    }
}
