/*
 * Builds the ORDER BY text for sorting visitors by name, with both columns compared under the
 * LOCALIZED collation; Gson maps "0" and "1" to the modes.
 */
package com.teldelor.demo.tools.db

import com.google.gson.annotations.SerializedName

enum class VisitorsOrderMode(firstOrder: String, secondOrder: String) {
    @SerializedName("0")
    FirstLastName("visitor.first_name", "visitor.last_name"),
    @SerializedName("1")
    LastFirstName("visitor.last_name", "visitor.first_name");

    val orderString = "$firstOrder COLLATE LOCALIZED, $secondOrder COLLATE LOCALIZED"

    companion object {
        /**
         * Out-of-range ids, such as -1 or 2, fall back to LastFirstName.
         */
        fun fromId(id: Int): VisitorsOrderMode =
            if (id < 0 || id >= VisitorsOrderMode.values().size) LastFirstName
            else VisitorsOrderMode.values()[id]
    }
}
