/*
 * A menu entry that holds a dropdown of child items read from "menu_items". It marks itself as a
 * non-item, and hiding it also hides every child.
 */
package com.teldelor.demo.models.menu

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A section of the main menu hierarchy.
 * Section can contains dropdown list of the ApplicationMenuItemBase
 *
 */
class Section(
    _title: String = "",
    icon: String = "",
    menuType: ApplicationMenuType = ApplicationMenuType.Unknown,
    isEnableOnlyForLoggedUser: Boolean = false,
    titleResId: Int = 0,
    iconResourceId: Int = 0,
    @SerializedName("menu_items") @Expose val _menuItems: ArrayList<ApplicationMenuItemBase>?,
) : ApplicationMenuItemBase(
    _title,
    icon,
    menuType,
    isEnableOnlyForLoggedUser,
    iconResourceId,
    titleResId
) {
    val menuItems: ArrayList<ApplicationMenuItemBase>
        get() {
            // When "menu_items" was absent, each call returns a new empty list, so anything added
            // to it is lost.
            return _menuItems ?: arrayListOf()
        }

    @Transient
    override var isHidden: Boolean = false
        set(value) {
            field = value
            // Setting the flag cascades to each child, but a child can later be changed on its
            // own.
            menuItems.forEach {
                it.isHidden = value
            }
        }

    init {
        // This flag is what tells a Section apart from a leaf entry built through the same base
        // class.
        isMenuItem = false
    }
}
