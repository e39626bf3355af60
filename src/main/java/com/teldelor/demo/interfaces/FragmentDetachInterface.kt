package com.teldelor.demo.interfaces

/**
 * A fragment that runs a query task; the task is cancelled when the fragment is replaced.
 */
interface FragmentDetachInterface {

    fun cancelQueryTask()

}
