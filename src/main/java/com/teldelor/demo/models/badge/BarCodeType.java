/*
 * Lists the barcode kinds a badge can show, each with its short JSON name, plus a lookup that
 * falls back to Bar.
 */
package com.teldelor.demo.models.badge;

import android.text.TextUtils;

public enum BarCodeType {
    QR("qr"),
    Bar("bc"),
    Both("both");

    private String name;

    BarCodeType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Compares names ignoring case, so "QR" gives QR. A null, empty or unknown string gives Bar.
     */
    public static BarCodeType fromString(String str) {
        if (!TextUtils.isEmpty(str))
            for (BarCodeType t : values()) {
                if (t.getName().toLowerCase().equals(str.toLowerCase()))
                    return t;
            }

        return Bar;
    }
}
