package com.teldelor.demo.models.menu

import com.google.gson.annotations.Expose

/**
 * Custom menu info
 * @param info - array list of custom descriptions
 * @param _title - title
 * @param icon -  icon url
 * @param menuType - type of menu item
 * @param isEnableOnlyForLoggedUser - if menu item enable only for log in user
 * @param iconResourceId - icon resource id
 * @param titleResId - title resource id
 * @param permission - permissions
 */
class CustomDataMenuItem(
    _title: String? = null,
    icon: String? = null,
    menuType: ApplicationMenuType = ApplicationMenuType.Custom,
    isEnableOnlyForLoggedUser: Boolean = false,
    iconResourceId: Int = 0,
    titleResId: Int = 0,
    @Expose
    var info: java.util.ArrayList<CustomDataMenuDescription>? = null,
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
