/*
 * Contact record that serves as an image source with the fixed type "product" and its signature
 * string.
 */
package com.teldelor.demo.models

import com.teldelor.demo.interfaces.ImageSourceInterface

data class Contact(
        var id: Long,
        var name: String,
        var lastName: String,
        var company_position: String,
        var address: String,
        var phone: String,
        var fax: String,
        var email: String,
        var signature: String
): ImageSourceInterface {

    /**
     * Computed once at construction, so later changes to name or lastName leave it unchanged, and
     * it is not a data-class component.
     */
    var title: String = arrayListOf(name, lastName).filterNotNull().joinToString(" ")

    override fun getImageSourceType(): String = "product"

    override fun getSignatureString(): String? = signature
}
