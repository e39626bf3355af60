/*
 * Carries fourteen optional string settings for tints, fonts, login and register buttons and menu
 * colours, filled by Gson from JSON. Each @SerializedName maps a snake_case JSON key onto a
 * camelCase property, and every property is a nullable String, so a key absent from the JSON
 * leaves its property null. @Expose keeps each field when Gson is built to skip fields without
 * that annotation.
 */
package com.teldelor.demo.models.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ConfigTrackColors (

    @SerializedName("primary_tint")
    @Expose
    val primaryTint: String?,

    @SerializedName("secondary_tint")
    @Expose
    val secondaryTint: String?,

    @SerializedName("primary_font")
    @Expose
    val primaryFont: String?,

    @SerializedName("secondary_font")
    @Expose
    val secondaryFont: String?,

    @SerializedName("login_but_color")
    @Expose
    val loginButtonBackground: String?,

    @SerializedName("login_but_text")
    @Expose
    val loginButtonText: String?,

    @SerializedName("reg_but_color")
    @Expose
    val registerButtonBackground: String?,

    @SerializedName("reg_but_text")
    @Expose
    val registerButtonText: String?,

    @SerializedName("menu_color")
    @Expose
    val menuBackground: String?,

    @SerializedName("sheader_text_color")
    @Expose
    val menuSectionHeaderText: String?,

    @SerializedName("sheader_background_color")
    @Expose
    val menuSectionBackground: String?,

    @SerializedName("menu_text_color")
    @Expose
    val menuText: String?,

    @SerializedName("selected_menu_color")
    @Expose
    val selectedMenuBackground: String?,

    @SerializedName("selected_menu_text_color")
    @Expose
    val selectedMenuText: String?
)
