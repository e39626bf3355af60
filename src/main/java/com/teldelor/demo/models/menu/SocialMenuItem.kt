/*
 * A menu item whose type defaults to Socials and which adds an exposed list of social networks. It
 * passes an optional permission on to the base class.
 */
package com.teldelor.demo.models.menu

import com.google.gson.annotations.Expose

class SocialMenuItem(
    _title: String? = null,
    icon: String? = null,
    menuType: ApplicationMenuType = ApplicationMenuType.Socials,
    isEnableOnlyForLoggedUser: Boolean = false,
    iconResourceId: Int = 0,
    titleResId: Int = 0,
    @Expose var info: ArrayList<SocialAppMenuDescription>? = null,
    permission: MenuPermission? = null
) : ApplicationMenuItemBase(
    _title,
    icon,
    menuType,
    isEnableOnlyForLoggedUser,
    iconResourceId,
    titleResId,
    permission
)
