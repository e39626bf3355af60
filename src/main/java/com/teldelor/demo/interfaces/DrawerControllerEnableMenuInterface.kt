package com.teldelor.demo.interfaces

/**
 * Implemented by the activity that holds a fragment; tells the fragment whether to hide its
 * options menu items (e.g. while the drawer is open).
 */
interface DrawerControllerEnableMenuInterface {

    fun hideOptionsMenu(): Boolean

}
