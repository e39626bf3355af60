/*
 * Holds the app configuration that Gson reads from JSON, and turns its nested menu into one flat
 * drawer list. @SerializedName ties fields to JSON keys, while @Transient fields are left out of
 * serialization and are filled at run time instead. prepareMenu must run before applicationMenu or
 * any of the getAppMenu getters is read. It walks the menu sections once, caches well-known items
 * by their type, and appends the login, logout and choose-event entries. setHiddenSectionCategory
 * later changes the isHidden flag of matching sections inside the deserialized menu.
 */
package com.teldelor.demo.models.config

import com.teldelor.demo.models.menu.ApplicationMenu
import com.teldelor.demo.models.menu.ApplicationMenuItem
import com.teldelor.demo.models.menu.ApplicationMenuItemBase
import com.teldelor.demo.models.menu.ApplicationMenuType
import com.teldelor.demo.models.menu.Section
import com.teldelor.demo.tools.db.VisitorsOrderMode
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Main app config
 */
data class Config(

        /**
         * This field accumulates a [ApplicationMenu] model instance
         */
        @Expose
        @SerializedName("menu")
        private val menu: ApplicationMenu?,

        /**
         * This field accumulates a [ServerCredentials] model instance.
         */
        @Expose
        @SerializedName("serverCredentials")
        val serverCredentials: ServerCredentials?,
        @Expose
        @SerializedName("enable_splash_screen")
        val isEnableSplashScreen: Boolean = false,

        @Expose
        @SerializedName("enable_speaker")
        val isEnableSpeakers: Boolean = false,

        @Expose
        @SerializedName("enable_register")
        val isEnableRegister: Boolean = false,
        @Expose
        @SerializedName("enable_btn_get_in_touch")
        val isEnableBtnGetInTouch: Boolean = false,
        @Expose
        @SerializedName("visitor_top_text")
        val visitorTopText: String?,
        @Expose
        @SerializedName("user_authorization")
        val userAuthorization: Authorization?,
        @Expose
        @SerializedName("enable_connection")
        val isEnableConnection: Boolean = false,
        @Expose
        @SerializedName("enable_messaging")
        val isEnableMessaging: Boolean = false,
        @Expose
        @SerializedName("enable_edit_user_photo")
        val isEnableEditUserPhoto: Boolean = false,
        @Expose
        @SerializedName("start_authorization")
        val startAuthorization: Authorization?,
        @Expose
        @SerializedName("duration_splash")
        val durationSplash: Long?,
        @Expose
        @SerializedName("enable_exhibitors")
        val isEnableExhibitors: Boolean = false,
        @Expose
        @SerializedName("show_sponsors")
        val isEnableSponsorsShow: Boolean = false,
        @Expose
        @SerializedName("register_url")
        val registerUrl: String?,
        @Expose
        @SerializedName("forgot_password_url")
        val forgotPasswordUrl: String?,
        @Expose
        @SerializedName("enable_show_visitor_email")
        val isEnableVisitorEmailShow: Boolean = false,
        @Expose
        @SerializedName("enable_show_visitor_phone")
        val isEnableVisitorPhoneShow: Boolean = false,
        @Expose
        @SerializedName("enable_show_visitor_address")
        val isEnableVisitorAddressShow: Boolean = false,

        /**
         * This field indicates should visitors be presented in the app interface or not.
         *
         * It is also set when the main menu contains a visitors item.
         */
        @Expose
        @SerializedName("enable_visitors")
        var isEnableVisitors: Boolean = false,


        @Expose
        @SerializedName("enable_ext_connections")
        val isEnableExtConnection: Boolean = false,

        @Expose
        @SerializedName("track_colors")
        val trackColors: ConfigTrackColors?,

        @Expose
        @SerializedName("event_tag_ids")
        val eventTagIds: List<Long>?,

        /**
         * This field indicate the order of the visitors in the list.
         *
         * By default is first_name + last_name
         */
        @Transient
        val visitorsOrder: VisitorsOrderMode = VisitorsOrderMode.FirstLastName,
        /**
         * The password for web basic authentication.
         */
        @Expose
        @SerializedName("web_basic_auth_password")
        val webBasicAuthPassword: String?,
        /**
         * The user for web basic authentication.
         */
        @Expose
        @SerializedName("web_basic_auth_user")
        val webBasicAuthUser: String?,

        @Expose
        @SerializedName("floorDataUrl")
        val floorDataUrl: String?,

        @Expose
        val _visitorTopTextId: Int?,

        @Expose
        @SerializedName("list_background")
        val loginBackgroundUrl: String?,

        @Expose
        @SerializedName("logo")
        val logoUrl: String?,

        @Expose
        @SerializedName("start_login_enable")
        val startLoginEnable: Boolean?,

        @Expose
        @SerializedName("external_login_url")
        val externalLoginUrl: String?
) {

    /**
     * Preserve the link to the instance of [ApplicationMenuItem]
     */
    @Transient
    var startMenuItem: ApplicationMenuItem? = null

    // A missing or null _visitorTopTextId reads as 0, so callers always get an Int: JSON without
    // that key yields 0. The backing field has no @SerializedName, so its JSON key comes from the
    // field name under Gson's naming policy.
    val visitorTopTextId: Int get() = _visitorTopTextId ?: 0

    // The login, logout and choose-event items never come from the JSON menu. prepareMenu copies
    // them from ApplicationMenuItemBase, so these getters return null until it has run.
    @Transient
    private var appMenuLogin: ApplicationMenuItem? = null
    fun getAppMenuLogin(): ApplicationMenuItem? {
        return appMenuLogin
    }

    @Transient
    private var appMenuLogout: ApplicationMenuItem? = null
    fun getAppMenuLogout(): ApplicationMenuItem? {
        return appMenuLogout
    }

    @Transient
    private var appMenuChooseEvent: ApplicationMenuItem? = null
    fun getAppMenuChooseEvent(): ApplicationMenuItem? {
        return appMenuChooseEvent
    }

    // Holds the last Messages item that prepareMenu met, and getAppMenuMessages uses it only as a
    // fallback.
    @Transient
    private var appMenuMessages: ApplicationMenuItem? = null
    fun getAppMenuMessages(): ApplicationMenuItem? {
        // Messages can stand in more than one section (My account, Company admin): the user's is
        // the one whose section the drawer does not hide for them.
        val shown = menu?.sections?.flatMap { it.menuItems }?.firstOrNull { it.menuType == ApplicationMenuType.Messages && !it.isHidden }
        // The filter reads isHidden on each item itself. If no unhidden Messages item exists, or
        // the one found is not an ApplicationMenuItem, the cached last Messages item is returned,
        // and that item may be hidden or null.
        return shown as? ApplicationMenuItem ?: appMenuMessages
    }

    // Filled from the AboutExpo type, not from the fallback aboutAppMenu that prepareMenu adds
    // when the menu has no sections.
    @Transient
    private var appMenuPointForAboutExpo: ApplicationMenuItem? = null
    fun getAppMenuPointForAboutExpo(): ApplicationMenuItem? {
        return appMenuPointForAboutExpo
    }

    // Filled from UserScannedBadges, while appMenuExhibitorScannedBadges below is filled from the
    // separate ScannedBadges type.
    @Transient
    private var appMenuUserScannedBadges: ApplicationMenuItem? = null
    fun getAppMenuUserScannedBadges(): ApplicationMenuItem? {
        return appMenuUserScannedBadges
    }

    @Transient
    private var appMenuExhibitorScannedBadges: ApplicationMenuItem? = null
    fun getAppMenuExhibitorScannedBadges(): ApplicationMenuItem? {
        return appMenuExhibitorScannedBadges
    }

    // Like the other cached items below, this stays null when the menu has no item of its type or
    // that item is not an ApplicationMenuItem.
    @Transient
    private var appMenuUserBadge: ApplicationMenuItem? = null
    fun getAppMenuUserBadge(): ApplicationMenuItem? {
        return appMenuUserBadge
    }

    @Transient
    private var appMenuConnections: ApplicationMenuItem? = null
    fun getAppMenuConnections(): ApplicationMenuItem? {
        return appMenuConnections
    }


    @Transient
    private var appMenuSchedule: ApplicationMenuItem? = null
    fun getAppMenuSchedule(): ApplicationMenuItem? {
        return appMenuSchedule
    }

    @Transient
    private var appMenuSessions: ApplicationMenuItem? = null
    fun getAppMenuSessions(): ApplicationMenuItem? {
        return appMenuSessions
    }

    @Transient
    private var appMenuExhibitors: ApplicationMenuItem? = null
    fun getAppMenuExhibitors(): ApplicationMenuItem? {
        return appMenuExhibitors
    }

    @Transient
    private var appMenuFloorplan: ApplicationMenuItem? = null
    fun getAppMenuFloorplan(): ApplicationMenuItem? {
        return appMenuFloorplan
    }

    @Transient
    private var appMenuProducts: ApplicationMenuItem? = null
    fun getAppMenuProducts(): ApplicationMenuItem? {
        return appMenuProducts
    }

    @Transient
    private var appMenuUserProfile: ApplicationMenuItem? = null
    fun getAppMenuUserProfile(): ApplicationMenuItem? {
        return appMenuUserProfile
    }

    // Filled from the Visitors item. Finding that item also sets isEnableVisitors to true,
    // whatever the JSON held.
    @Transient
    private var appMenuVisitors: ApplicationMenuItem? = null
    fun getAppMenuVisitors(): ApplicationMenuItem? {
        return appMenuVisitors
    }


    // Reading this before the first prepareMenu call throws UninitializedPropertyAccessException.
    // Being a body property, it and the cached items are not part of equals, hashCode or copy(),
    // so a copied Config needs its own prepareMenu call.
    @Transient
    lateinit var applicationMenu: ArrayList<ApplicationMenuItemBase>
        private set

    // The result lists each section followed by its items, then login, logout and choose-event at
    // the end. For example, sections A(a1, a2) and B(b1) give [A, a1, a2, B, b1, login, logout,
    // chooseEvent], with any of the last three left out when null. A second call rebuilds the list
    // but keeps cached items from the earlier run for types that are no longer present.
    fun prepareMenu() {

        // The list is built locally and assigned to the property only on the last line, so readers
        // never see a half-built list.
        val applicationMenu = arrayListOf<ApplicationMenuItemBase>()
        menu?.let {
            for (section in it.sections) {
                applicationMenu.add(section)
                for (menuItem in section.menuItems) {
                    applicationMenu.add(menuItem)
                    // When two items share a type, the last one wins (getAppMenuMessages picks
                    // the shown one). A failed cast stores null instead of throwing.
                    when (menuItem.getMenuType()) {
                        ApplicationMenuType.UserBadge -> appMenuUserBadge = menuItem as? ApplicationMenuItem
                        ApplicationMenuType.UserScannedBadges -> appMenuUserScannedBadges = menuItem as? ApplicationMenuItem
                        ApplicationMenuType.ScannedBadges -> appMenuExhibitorScannedBadges = menuItem as? ApplicationMenuItem
                        ApplicationMenuType.Messages -> appMenuMessages = menuItem as? ApplicationMenuItem
                        ApplicationMenuType.Connections -> appMenuConnections = menuItem as? ApplicationMenuItem
                        ApplicationMenuType.AboutExpo -> appMenuPointForAboutExpo = menuItem as? ApplicationMenuItem
                        ApplicationMenuType.Schedule -> appMenuSchedule = menuItem as? ApplicationMenuItem
                        ApplicationMenuType.Sessions -> appMenuSessions = menuItem as? ApplicationMenuItem
                        ApplicationMenuType.Exhibitors -> appMenuExhibitors = menuItem as? ApplicationMenuItem
                        ApplicationMenuType.Floorplan -> appMenuFloorplan = menuItem as? ApplicationMenuItem
                        ApplicationMenuType.Products -> appMenuProducts = menuItem as? ApplicationMenuItem
                        ApplicationMenuType.UserProfile -> appMenuUserProfile = menuItem as? ApplicationMenuItem
                        ApplicationMenuType.Visitors -> {
                            appMenuVisitors = menuItem as? ApplicationMenuItem
                            // isEnableVisitors is a constructor var, so this changes the data
                            // class's equals and hashCode after the call. Nothing here ever sets
                            // it back to false.
                            isEnableVisitors = true
                        }
                        else -> {}
                    }
                }
            }
            // Each section adds at least itself, so the list is empty here only when the menu
            // exists but has no sections. A null menu skips this fallback and ends up holding only
            // the trailing entries.
            if (applicationMenu.isEmpty()) {
                applicationMenu.add(Section(_menuItems = arrayListOf(ApplicationMenuItemBase.aboutAppMenu as ApplicationMenuItemBase)))
            }
        }

        // These entries are stored in fields as well as appended, so the getters return the same
        // instances that sit in the list.
        appMenuLogin = ApplicationMenuItemBase.loginMenu
        appMenuLogin?.let {
            applicationMenu.add(it)
        }

        appMenuLogout = ApplicationMenuItemBase.logoutMenu
        appMenuLogout?.let {
            applicationMenu.add(it)
        }

        appMenuChooseEvent = ApplicationMenuItemBase.chooseEventMenu
        appMenuChooseEvent?.let {
            applicationMenu.add(it)
        }
        // This replaces any list built by an earlier call rather than adding to it.
        this.applicationMenu = applicationMenu
    }

    // Changes every top-level section whose type equals category and leaves the items inside them
    // untouched. With a null menu it does nothing, and it does not rebuild applicationMenu.
    fun setHiddenSectionCategory(hidden: Boolean, category: ApplicationMenuType) {
        menu?.let {
            for (section in it.sections) {
                if (section.getMenuType() == category) {
                    section.isHidden = hidden
                }
            }
        }
    }
}
