/*
 * Gson-mapped pair of optional user and password values read from JSON.
 */
package com.teldelor.demo.models.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Authorization(
    @SerializedName("user") @Expose val user: String? = null,
    @SerializedName("password") @Expose val password: String? = null
)
