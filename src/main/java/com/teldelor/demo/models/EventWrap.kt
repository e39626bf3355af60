/*
 * Holds the exhibitions array that parseEvents unpacks into events.
 */
package com.teldelor.demo.models

data class EventWrap(val exhibitions: ArrayList<Event>)
