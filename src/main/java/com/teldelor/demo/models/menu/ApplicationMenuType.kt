/*
 * Enumerates menu section headers and screens, with each constant bound by Gson to a JSON string
 * through SerializedName. Item constants carry a numeric id, title and drawable resources and, for
 * most of them, the Fragment class that shows the screen; headers get type Header and id -1.
 * fromId maps a numeric id back to a constant. Constants are singletons, so the mutable
 * iconResourceId, isHidden and badgeText are shared by every reference.
 */
package com.teldelor.demo.models.menu

import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v4.app.Fragment

import com.teldelor.demo.R
import com.teldelor.demo.barcode.ScannedBadgesFragment
import com.teldelor.demo.barcode.UserBadgeFragment
import com.teldelor.demo.content.UserContentsFragment
import com.teldelor.demo.exhibitor.ExhibitorCataloguePagerFragment
import com.teldelor.demo.floorplan.FloorPlanFragment
import com.teldelor.demo.floorplan.mash.FloorplanMashFragment
import com.teldelor.demo.fragments.AboutAppFragment
import com.teldelor.demo.fragments.BasePagerFragment
import com.teldelor.demo.fragments.MyProfileFragment
import com.teldelor.demo.fragments.contacts.ContactFragment
import com.teldelor.demo.fragments.documents.DocumentLinkFragment
import com.teldelor.demo.fragments.myconnections.MyConnectionPagerFragment
import com.teldelor.demo.fragments.social.SocialFragment
import com.teldelor.demo.matching.MatchmakingFragment
import com.teldelor.demo.messages.ChatFragment
import com.teldelor.demo.participant.VisitorsFragment
import com.teldelor.demo.products.ProductsCataloguePagerFragment
import com.teldelor.demo.products.ProductsFragment
import com.teldelor.demo.session.SessionsPagerFragment
import com.teldelor.demo.session.schedule.ScheduleFragment
import com.google.gson.annotations.SerializedName

enum class ApplicationMenuType {
    // Headers
    Unknown,
    /**
     * Section headers use the no-argument constructor, so like Unknown they get type Header, id -1
     * and a null fragmentClass.
     */
    @SerializedName("eventElements") SectionEvent,
    @SerializedName("companyElements") SectionCompany,
    @SerializedName("accountElements") SectionUser,
    @SerializedName("exhibitorCompanyElements") SectionExhibitorCompany,

    /**
     * Gson matches these serialized names as exact strings, including numeric-looking ones such as
     * "2"; the first constructor number is the id read by fromId. AboutExpo takes id 0, so
     * fromId(0) returns it.
     */
    @SerializedName("about_expo") AboutExpo(0, R.string.menu_custom_block, R.drawable.ic_menu_show_features, BasePagerFragment::class.java),
    /**
     * Login, Logout and ChooseEvent use the three-argument constructor, so their fragmentClass
     * stays null.
     */
    @SerializedName("2") Login(2, R.string.menu_login, R.drawable.menu_login_icon),
    @SerializedName("3") Logout(3, R.string.log_out, R.drawable.menu_logout_icon),
    @SerializedName("4") ChooseEvent(4, R.string.menu_choose_event, R.drawable.menu_choose_event_icon),
    @SerializedName("exhibitors") Exhibitors(5, R.string.exhibitor_catalogue, R.drawable.menu_exhibitor_catalogue_icon, ExhibitorCataloguePagerFragment::class.java),
    @SerializedName("products") Products(6, R.string.product_catalogue, R.drawable.menu_products_catalogue_icon, ProductsCataloguePagerFragment::class.java),
    @SerializedName("sessions") Sessions(7, R.string.events_menu_title, R.drawable.menu_event_icon, SessionsPagerFragment::class.java),
    @SerializedName("floor_plan") Floorplan(8, R.string.floor_plan, R.drawable.menu_floor_plan_icon, FloorPlanFragment::class.java),
    @SerializedName("social_wall") Socials(10, R.string.socials, R.drawable.menu_exhibitor_catalogue_icon, SocialFragment::class.java),
    @SerializedName("custom_block") Custom(11, R.string.menu_custom_block, R.drawable.ic_menu_show_features, BasePagerFragment::class.java),
    @SerializedName("contacts") Contacts(12, R.string.contacts, R.drawable.menu_contacts_icon, ContactFragment::class.java),
    @SerializedName("about_app") AboutApp(14, R.string.about_app, R.drawable.menu_about_app_icon, AboutAppFragment::class.java),
    @SerializedName("participants") Visitors(15, R.string.visitors, R.drawable.menu_visitors_icon, VisitorsFragment::class.java),
    @SerializedName("my_profile") UserProfile(17, R.string.my_profile, R.drawable.my_profile, MyProfileFragment::class.java),
    /**
     * CompanyProfile reuses UserProfile's title, icon and fragment under its own id;
     * Connections/ExhibitorConnections and Schedule/TeamSchedule follow the same pattern.
     */
    @SerializedName("company_profile") CompanyProfile(30, R.string.my_profile, R.drawable.my_profile, MyProfileFragment::class.java),
    @SerializedName("my_badge") UserBadge(18, R.string.my_badge, R.drawable.my_badge, UserBadgeFragment::class.java),
    @SerializedName("connections") Connections(19, R.string.my_connections, R.drawable.menu_connections_icon, MyConnectionPagerFragment::class.java),
    @SerializedName("favourites") ExhibitorConnections(28, R.string.my_connections, R.drawable.menu_connections_icon, MyConnectionPagerFragment::class.java),
    @SerializedName("scanned_badges") UserScannedBadges(20, R.string.my_bages, R.drawable.scanned_badge, ScannedBadgesFragment::class.java),
    @SerializedName("exhibitors_scanned") ScannedBadges(21, R.string.my_bages, R.drawable.scanned_badge, ScannedBadgesFragment::class.java),
    @SerializedName("favorite_products") FavoriteProducts(22, R.string.my_favorite_products, R.drawable.menu_products_icon, ProductsFragment::class.java),
    @SerializedName("messages") Messages(23, R.string.messages, R.drawable.messages, ChatFragment::class.java),
    @SerializedName("schedule") Schedule(24, R.string.schedule, R.drawable.schedule, ScheduleFragment::class.java),
    @SerializedName("team_schedule") TeamSchedule(29, R.string.schedule, R.drawable.schedule, ScheduleFragment::class.java),
    @SerializedName("company_products") ExhibitorProducts(25, R.string.menu_exhibitor_product, R.drawable.products_catalogue, ProductsFragment::class.java),
    /**
     * ExhibitorScannedBadges and BriefCase both have id 26; fromId scans in declaration order, so
     * fromId(26) returns ExhibitorScannedBadges.
     */
    @SerializedName("exh_scanned_badges") ExhibitorScannedBadges(26, R.string.menu_exhibitor_scan, R.drawable.scanned_badge, ScannedBadgesFragment::class.java),
    @SerializedName("brief_case") BriefCase(26, R.string.menu_brief_case, R.drawable.scanned_badge, UserContentsFragment::class.java),
    @SerializedName("matchmaking") BusinessMatching(27, R.string.menu_business_matching, R.drawable.menu_event_menu_12, MatchmakingFragment::class.java),
    @SerializedName("custom_documents") Documents(33, R.string.travel_info, R.drawable.menu_travel_info_icon, DocumentLinkFragment::class.java),
    @SerializedName("9") FloorplanMash(9, R.string.floor_plan, R.drawable.menu_floor_plan_icon, FloorplanMashFragment::class.java),
    @SerializedName("13") ContactOne(13, R.string.contacts, R.drawable.menu_contacts_icon, ContactFragment::class.java);

    /**
     * id, type and titleResourceId are set only by the constructors; every constructor assigns
     * type and fragmentClass because neither has an initializer.
     */
    var id: Int = 0
        private set
    var type: MenuType?
        private set
    @StringRes
    var titleResourceId: Int = 0
        private set
    /**
     * Unlike titleResourceId, this setter is public, so a change made through any reference alters
     * the icon for the whole process.
     */
    @DrawableRes
    var iconResourceId: Int = 0
    var fragmentClass: Class<out Fragment>?
        private set
    /**
     * isHidden starts false and badgeText starts null for every constant.
     */
    var isHidden = false
    var badgeText: String? = null

    /**
     * Header constructor, used by Unknown and the Section constants.
     */
    private constructor() {
        type = MenuType.Header
        id = -1
        fragmentClass = null
    }

    /**
     * Header form that also records title and icon resources, keeping id -1.
     */
    private constructor(titleResourceId: Int, iconResourceId: Int) {
        type = MenuType.Header
        id = -1
        this.titleResourceId = titleResourceId
        this.iconResourceId = iconResourceId
        fragmentClass = null
    }

    /**
     * Item form without a screen, so fragmentClass is null.
     */
    private constructor(id: Int, titleResourceId: Int, iconResourceId: Int) {
        type = MenuType.Item
        this.id = id
        this.titleResourceId = titleResourceId
        this.iconResourceId = iconResourceId
        fragmentClass = null
    }

    /**
     * Full item form, used by most constants.
     */
    private constructor(id: Int, titleResourceId: Int, iconResourceId: Int, fragmentClass: Class<out Fragment>) {
        type = MenuType.Item
        this.id = id
        this.titleResourceId = titleResourceId
        this.iconResourceId = iconResourceId
        this.fragmentClass = fragmentClass
    }

    /**
     * Item form that leaves the title and icon resources at 0.
     */
    private constructor(id: Int, fragmentClass: Class<out Fragment>) {
        type = MenuType.Item
        this.id = id
        titleResourceId = 0
        iconResourceId = 0
        this.fragmentClass = fragmentClass
    }

    companion object {

        /**
         * Linear scan over values() in declaration order that returns the first match; an id
         * matching nothing, such as 99, gives Unknown, and -1 also gives Unknown because Unknown
         * precedes the headers.
         */
        fun fromId(id: Int): ApplicationMenuType {
            for (type in ApplicationMenuType.values()) {
                if (type.id == id)
                    return type
            }
            return Unknown
        }
    }

}
