/*
 * Lists font weights with the text used in JSON and in Parcels. Lookup ignores case and falls back
 * to Undefined.
 */
package com.teldelor.demo.models.badge;

import android.text.TextUtils;

public enum FontWeight {
    Bold("bold"),
    Italic("italic"),
    Underline("${underline}"),
    Undefined("${}");

    private String text;

    FontWeight(String text) {
        this.text = text;
    }

    /**
     * Package-private. A null or empty string skips every match and gives Undefined.
     */
    static FontWeight fromText(String str) {
        for (FontWeight w : values())
            if (!TextUtils.isEmpty(str) && w.text.toLowerCase().equals(str.toLowerCase()))
                return w;

        return Undefined;
    }

    public String getText() {
        return text;
    }
}
