package com.teldelor.demo.models.menu

import com.google.gson.annotations.Expose
import java.util.SortedSet

/**
 * Contacts menu info
 * @param info - contact infos sorted set
 * @param _title - title
 * @param icon -  icon url
 * @param menuType - type of menu item
 * @param isEnableOnlyForLoggedUser - if menu item enable only for log in user
 * @param iconResourceId - icon resource id
 * @param titleResId - title resource id
 * @param permission - permissions
 */
class ContactsDataMenuItem(
    _title: String? = null,
    icon: String? = null,
    menuType: ApplicationMenuType = ApplicationMenuType.Contacts,
    isEnableOnlyForLoggedUser: Boolean = false,
    iconResourceId: Int = 0,
    titleResId: Int = 0,
    @Expose
    var info: SortedSet<ContactsDataMenuDescription>? = null,
    permission: MenuPermission? = null
) :
    ApplicationMenuItemBase(
        _title,
        icon,
        menuType,
        isEnableOnlyForLoggedUser,
        iconResourceId,
        titleResId,
        permission
    )
