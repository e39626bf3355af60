/*
 * Maps a field name to a hidden-field kind by matching titles without regard to case, so "Sex"
 * gives Gender and "category_id" gives Category; names that match nothing fall back to None.
 */
package com.teldelor.demo.models.register.forms;

public enum HiddenFieldType {
    Country("country"),
    City("city"),
    Nationality("nationality"),
    Gender("sex"),
    Category("category_id"),
    None("");

    String title;

    HiddenFieldType(String title) {
        this.title = title;
    }

    public static HiddenFieldType fromString(String value) {
        for (HiddenFieldType type : values()) {
            if (type.title.equalsIgnoreCase(value)) return type;
        }
        return None;
    }
}
