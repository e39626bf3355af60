/*
 * Declares three section types, Common, Exhibitor and User, carrying no data.
 */
package com.teldelor.demo.models.menu;

public enum SectionType {
    Common,
    Exhibitor,
    User
}
