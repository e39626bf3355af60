/*
 * Plain data holder pairing an id and a title with a link.
 */
package com.teldelor.demo.models.menu

data class SlidoMenu(
    val id: Long,
    val title: String,
    val link: String
)
