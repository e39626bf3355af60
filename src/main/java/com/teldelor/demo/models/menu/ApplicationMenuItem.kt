/*
 * Concrete menu item that passes every argument to ApplicationMenuItemBase; with all defaults it
 * is an AboutApp item whose title and icon both resolve to empty strings.
 */
package com.teldelor.demo.models.menu

import android.support.annotation.DrawableRes
import android.support.annotation.StringRes

class ApplicationMenuItem(title: String? = null, icon: String? = null,
                          menuType: ApplicationMenuType = ApplicationMenuType.AboutApp,
                          isEnableOnlyForLoggedUser: Boolean = false,
                          @DrawableRes iconResourceId: Int = 0,
                          @StringRes titleResId: Int = 0,
                          permission: MenuPermission? = null)
    : ApplicationMenuItemBase(title, icon, menuType, isEnableOnlyForLoggedUser, iconResourceId, titleResId, permission)
