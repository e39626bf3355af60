/*
 * Maps the XML type text to a FormField.FieldType through fromString, which matches titles without
 * regard to case and returns Unknown for empty or unmatched text. On write, a type becomes its
 * title, so "checkbox-group" and CheckboxGroup map to each other.
 */
package com.teldelor.demo.models.register.forms;

import org.simpleframework.xml.transform.Transform;

public class FieldTypeTransformer implements Transform<FormField.FieldType> {

    private final FormField.FieldType defaultValue;

    public FieldTypeTransformer() {
        defaultValue = FormField.FieldType.Unknown;
    }

    public FieldTypeTransformer(FormField.FieldType defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public FormField.FieldType read(String value) throws Exception {
        return FormField.FieldType.fromString(value);
    }

    @Override
    public String write(FormField.FieldType value) throws Exception {
        return value.getTitle();
    }
}
