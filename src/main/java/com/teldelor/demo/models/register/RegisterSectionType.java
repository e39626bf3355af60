/*
 * Maps section type names to constants; Unknown has an empty name.
 */
package com.teldelor.demo.models.register;

public enum RegisterSectionType {
    Unknown(),
    CheckBox("checkbox"),
    Radio("radio");

    private String name;

    RegisterSectionType() {
        name = "";
    }

    RegisterSectionType(String name) {
        this.name = name;
    }

    public static RegisterSectionType fromName(String name) {
        for (RegisterSectionType item : RegisterSectionType.values()) {
            // Compares without regard to case, so "CheckBox" gives CheckBox; a null or unmatched
            // name gives Unknown.
            if (item.getName().equalsIgnoreCase(name))
                return item;
        }
        return RegisterSectionType.Unknown;
    }

    public String getName() {
        return name;
    }
}
