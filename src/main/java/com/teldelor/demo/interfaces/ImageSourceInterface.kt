/*
 * Reports a nullable signature string and a non-null image source type string.
 */
package com.teldelor.demo.interfaces

interface ImageSourceInterface {

    fun getSignatureString(): String?

    fun getImageSourceType(): String

}
