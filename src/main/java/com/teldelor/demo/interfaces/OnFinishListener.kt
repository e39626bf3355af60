package com.teldelor.demo.interfaces

/**
 * Told when a piece of work has finished.
 */
interface OnFinishListener {

    fun didFinish()

}
