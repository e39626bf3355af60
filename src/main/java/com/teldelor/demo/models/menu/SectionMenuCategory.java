/*
 * Declares three menu section categories: Common, LoggedExhibitor and LoggedUser.
 */
package com.teldelor.demo.models.menu;

public enum SectionMenuCategory {
    Common,
    LoggedExhibitor,
    LoggedUser;
}
