package com.teldelor.demo.models.register.forms;

import org.simpleframework.xml.Attribute;

/**
 * One-line text input field; also the class of fields whose type is unknown.
 */
public class FormFieldText extends FormFieldWrap {

    /**
     * Hint shown while the field is empty
     */
    @Attribute(name = "placeholder", required = false)
    String placeholder;
    /**
     * Largest number of characters; null means no limit
     */
    @Attribute(name = "maxLength", required = false)
    Integer maxLength;

    public String getPlaceholder() {
        return placeholder;
    }

    public Integer getMaxLength() {
        return maxLength;
    }
}
