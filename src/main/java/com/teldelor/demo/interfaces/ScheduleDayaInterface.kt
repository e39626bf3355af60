/*
 * Requires implementers to expose a mutable, non-null Joda DateTime named day.
 */
package com.teldelor.demo.interfaces

import org.joda.time.DateTime

interface ScheduleDayaInterface {

    var day: DateTime

}
