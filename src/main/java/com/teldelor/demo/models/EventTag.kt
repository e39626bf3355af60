/*
 * Holds a tag's id and title, which default to 0 and empty.
 */
package com.teldelor.demo.models

data class EventTag(val id: Long = 0,
                    val title: String = "")
