/*
 * Callback handed a Badge to save, which may be null.
 */
package com.teldelor.demo.interfaces

import com.teldelor.demo.models.Badge

interface ScannedPersonListener {

    fun onSaveBadge(badge: Badge?)

}
