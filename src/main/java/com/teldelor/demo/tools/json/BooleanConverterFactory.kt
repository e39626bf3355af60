/*
 * Retrofit factory that turns Boolean string parameters into "1" or "0" and returns null for other
 * types so later factories handle them.
 */
package com.teldelor.demo.tools.json

import java.lang.reflect.Type

import retrofit2.Converter
import retrofit2.Retrofit

class BooleanConverterFactory : Converter.Factory() {
    // Boolean request parameters are sent as "1" / "0"
    override fun stringConverter(type: Type?, annotations: Array<Annotation>?, retrofit: Retrofit?): Converter<*, String>? =
        if (type != null && getRawType(type) == Boolean::class.java) {
            Converter<Boolean, String> { value -> if (value) "1" else "0" }
        } else {
            null
        }
}
