/*
 * Models one menu entry parsed by Gson, plus display state that is never parsed. The constructor
 * fields hold the nullable JSON values, and the public accessors swap nulls for defaults. Title
 * and icon lookups take a Context and prefer Android resource ids over the JSON strings.
 */
package com.teldelor.demo.models.menu

import android.content.Context
import android.content.res.Resources
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.text.TextUtils

import com.teldelor.demo.R
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class ApplicationMenuItemBase(@Expose @SerializedName("title") private val _title: String?,
                              @Expose @SerializedName("icon") private val _icon: String?,
                              @Expose @SerializedName("title_id") val _menuType: ApplicationMenuType?,
                              @Expose @SerializedName("only_logged") open val _isEnableOnlyForLoggedUser: Boolean?,
                              @Transient @DrawableRes private var iconResourceId: Int = 0,
                              @Transient @StringRes val titleResId: Int = 0,
                              @Expose val permission: MenuPermission? = null) {
    @Transient
    var badgeText = ""
    @Transient
    var isMenuItem = true
    @Transient
    open var isHidden = false


    val menuType: ApplicationMenuType
        get() = _menuType ?: ApplicationMenuType.AboutApp
    /**
     * The menuType property already compiles to a JVM getMenuType, so this function is renamed to
     * getMenuTypeFn to avoid a signature clash.
     */
    @JvmName("getMenuTypeFn") fun getMenuType() = menuType

    val icon: String
        get() = _icon ?: ""

    val isEnableOnlyForLoggedUser: Boolean
        get() = _isEnableOnlyForLoggedUser ?: false

    @DrawableRes
    fun getIconResourceId(context: Context): Int {
        // Resolves lazily and caches the result in iconResourceId; for example, icon "floor-plan"
        // looks up drawable "menu_floor_plan". getIdentifier returns 0 on no match, so a miss is
        // retried on every call.
        if (iconResourceId == 0 && !TextUtils.isEmpty(icon)) {
            iconResourceId = context.getResources().getIdentifier(("menu_" + icon).replace("-", "_"), "drawable", context.getPackageName())
        }
        return iconResourceId
    }

    fun getTitle(context: Context): String {
        var title = _title
        // A string resource wins over the JSON title; if that resource is missing, the raw title
        // is kept, and a null title becomes "".
        if (titleResId > 0) {
            try {
                title = context.getResources().getString(titleResId)
            } catch (e: Resources.NotFoundException) {
            }

        }
        return if (title == null) "" else title
    }

    /**
     * Built-in items with both resource ids set, so neither the name lookup nor a JSON title is
     * used.
     */
    companion object {
        val loginMenu = ApplicationMenuItem(null, "menu_login_icon", ApplicationMenuType.Login, false, R.drawable.menu_login_icon, R.string.menu_login)
        val logoutMenu = ApplicationMenuItem(null, "menu_logout_icon", ApplicationMenuType.Logout, false, R.drawable.menu_logout_icon, R.string.menu_logout)
        val chooseEventMenu = ApplicationMenuItem(null, "menu_choose_event_icon", ApplicationMenuType.ChooseEvent, false, R.drawable.menu_choose_event_icon, R.string.menu_choose_event)
        val aboutAppMenu = ApplicationMenuItem(null, "menu_about_app_icon", ApplicationMenuType.AboutApp, false, R.drawable.menu_about_app_icon, R.string.menu_about_app)
    }
}
