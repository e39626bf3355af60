/*
 * Keeps a single checkbox's checked state in the inherited string value: "1" when checked and
 * empty when unchecked, and any non-empty value reads as selected. A missing toggle attribute
 * reads as false.
 */
package com.teldelor.demo.models.register.forms;

import android.text.TextUtils;

import org.simpleframework.xml.Attribute;

public class FormFieldCheckbox extends FormFieldWrap {

    @Attribute(name = "toggle", required = false)
    Boolean toggle;

    public boolean getToggle() {
        return Boolean.TRUE.equals(toggle);
    }

    public void setToggle(Boolean toggle) {
        this.toggle = toggle;
    }

    public Boolean getSelected() {
        return !TextUtils.isEmpty(getValue());
    }

    public void setSelected(Boolean isChecked) {
        setValue(isChecked ? "1" : "");
    }
}
