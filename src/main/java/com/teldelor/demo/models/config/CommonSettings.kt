/*
 * Holds app-wide settings read from a bundled JSON asset, with each field bound to its serialized
 * key by Gson. prepareConfig reads the asset bytes and parses them into a JSON tree. It then lays
 * any "config."-prefixed system properties over that tree and binds the result to a new
 * CommonSettings. updateFromConfig later copies values from a Config object into the mutable
 * fields of an existing instance.
 */
package com.teldelor.demo.models.config

import com.teldelor.demo.tools.TeldelorApplication
import com.teldelor.demo.tools.json.BooleanSerializer
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.IOException
import java.io.InputStream

data class CommonSettings(
    val id: Long,
    @SerializedName("serverCredentials") @Expose var serverCredentials: ServerCredentials? = null,
    @SerializedName("enable_splash_screen") @Expose var enableSplashScreen: Boolean? = false,
    @SerializedName("start_authorization") @Expose var startAuthorization: Authorization? = null,
    @SerializedName("duration_splash") @Expose var durationSplash: Long? = 0L,
    @SerializedName("first_user_login") @Expose val firstUserLogin: Boolean = false,
    @SerializedName("track_colors") @Expose var trackColors: ConfigTrackColors? = null,
    @SerializedName("schedule_categories_count") @Expose var scheduleCategoriesCount: Int = 1,
    @SerializedName("api_url") @Expose var apiUrl: String,
    @SerializedName("analytics_url") @Expose var analyticsUrl: String? = null,
    @SerializedName("pinterest_url") @Expose var pinterestUrl: String? = null,
    @SerializedName("youtube_url") @Expose var youtubeUrl: String? = null) {
    companion object {
        private const val fileName = "config.json"

        // Reads the bundled asset config; an unreadable file yields an empty payload.
        fun prepareConfig(): CommonSettings {
            // Declared outside the try so the finally block can close the stream whether opening
            // or reading fails.
            var stream : InputStream? = null
            val data: ByteArray = try {
                stream = TeldelorApplication.epApp.applicationContext.assets.open(fileName)
                // The buffer is sized from available() and filled by a single read call.
                val size = stream.available()
                ByteArray(size).apply {
                    stream.read(this)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                byteArrayOf()
            } finally {
                stream?.close()
            }

            // Parsing into a tree first lets the overrides below be added before binding.
            // addProperty replaces any key of the same name and stores the value as a string.
            val parsed = JsonParser().parse(String(data, Charsets.UTF_8)).asJsonObject
            // A run or a test points a key elsewhere (e.g. api_url at a local server) with the system
            // property "config.<key>".
            System.getProperties().stringPropertyNames().filter { it.startsWith("config.") }
                .forEach { parsed.addProperty(it.removePrefix("config."), System.getProperty(it)) }

            // Primitive boolean fields such as firstUserLogin are read through BooleanSerializer.
            // serializeNulls and pretty printing only affect output, not this parse.
            return GsonBuilder().serializeNulls()
                .registerTypeAdapter(java.lang.Boolean.TYPE, BooleanSerializer())
                .setPrettyPrinting().create()
                .fromJson(parsed, CommonSettings::class.java)
        }
    }

    /**
     * A null config leaves every field unchanged. Nullable source values overwrite a field only
     * when they are non-null.
     */
    fun updateFromConfig(config: Config?) {
        config?.let {
            it.serverCredentials?.let { serverCredentials = it }
            // Unlike the other fields, this one is assigned even when the value is unchanged.
            enableSplashScreen = it.isEnableSplashScreen
            it.startAuthorization?.let { startAuthorization = it }
            it.durationSplash?.let { durationSplash = it.toLong() }
            it.trackColors?.let { trackColors = it }
        }
    }
}
