/*
 * Holds a user and password read from JSON, and lazily turns them into a cached Base64 string of
 * the form user:password.
 */
package com.teldelor.demo.models.config

import android.util.Base64
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ServerCredentials(
    @SerializedName("user")
    @Expose
    private val user: String? = null,
    @SerializedName("password")
    @Expose
    private val password: String? = null
) {

    /**
     * Not annotated, so Gson neither reads nor writes it.
     */
    private var base64Credentials: String? = null

    /**
     * Passing null clears the cache, so the next getBase64Credentials call encodes user and
     * password again.
     */
    fun setBase64Credentials(base64Credentials: String?) {
        this.base64Credentials = base64Credentials
    }

    fun getBase64Credentials(): String? {
        if (base64Credentials == null) {
            val credentials = "$user:$password"
            // NO_WRAP keeps the output on one line with no trailing newline.
            base64Credentials = Base64.encodeToString(credentials.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        }
        return base64Credentials
    }
}
