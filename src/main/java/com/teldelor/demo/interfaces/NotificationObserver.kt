package com.teldelor.demo.interfaces

/**
 * Observer registered with NotificationCenter under a tag; receives the tag when it is posted.
 */
interface NotificationObserver {

    fun receiveNotification(tag: String)

}
