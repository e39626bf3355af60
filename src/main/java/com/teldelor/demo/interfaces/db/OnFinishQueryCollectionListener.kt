/*
 * Callback receiving a query result collection; the `T : Any` bound rules out nullable element
 * types.
 */
package com.teldelor.demo.interfaces.db

interface OnFinishQueryCollectionListener<T : Any> {

    fun onSuccessCollectionQuery(list: Collection<T>)

}
