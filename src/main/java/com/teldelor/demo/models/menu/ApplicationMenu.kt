/*
 * Holds the Gson-parsed "section" array, and sections returns an empty list when the JSON omits
 * it.
 */
package com.teldelor.demo.models.menu

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ApplicationMenu(@Expose @SerializedName("section") val _sections: ArrayList<Section>?) {

    val sections: ArrayList<Section>
        get() = _sections ?: ArrayList<Section>()

}
