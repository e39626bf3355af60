package com.teldelor.demo.models.register.forms;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.simpleframework.xml.Attribute;

/**
 * Base of every parsed form element.
 */
public class FormField {

    /**
     * Supported types of form fields
     */
    public enum FieldType {
        /**
         * Custom field type
         */
        Custom("custom", FormFieldEditor.class),
        /**
         * Editor field type
         */
        Editor("editor", FormFieldEditor.class),
        /**
         * Text field type, used in user input text
         */
        Text("text", FormFieldText.class),
        /**
         * Text area field type, used in user input multi lines
         */
        Texarea("textarea", FormFieldTextArea.class),
        /**
         * Date field type, used to picking date
         */
        Date("date", FormFieldDate.class),
        /**
         * Checkbox field type, used to user select items
         */
        Checkbox("checkbox", FormFieldCheckbox.class),
        /**
         * Checkbox Group field type, used to user select items
         */
        CheckboxGroup("checkbox-group", FormFieldCheckboxGroup.class),
        /**
         * Radio group field type, used to user select item
         */
        RadioGroup("radio-group", FormFieldRadioGroup.class),
        /**
         * Select field type, used to user selection item from options
         */
        Select("select", FormFieldSelect.class),
        /**
         * Hidden field type
         */
        Hidden("hidden", FormFieldHidden.class),
        /**
         * Block grid field type, used to group fields
         */
        GridBlock("grid_block", null),
        /**
         * Unknown field type, default for parsing problems
         */
        Unknown("", FormFieldText.class);

        private final String title;
        private final Class<? extends FormFieldWrap> fieldClass;


        FieldType(String title, Class<? extends FormFieldWrap> fieldClass) {
            this.title = title;
            this.fieldClass = fieldClass;
        }

        /**
         * The match is case-insensitive. Null, empty or unknown text gives Unknown, so Unknown's
         * empty title is never matched directly.
         */
        public static FieldType fromString(String value) {
            if (TextUtils.isEmpty(value)) return Unknown;
            for (FieldType type : values()) {
                if (type.title.equalsIgnoreCase(value)) return type;
            }
            return Unknown;
        }

        public String getTitle() {
            return title;
        }

        /**
         * GridBlock has no own class and falls back to FormFieldWrap.
         */
        public Class<? extends FormFieldWrap> getFieldClass() {
            return fieldClass == null ? FormFieldWrap.class : fieldClass;
        }
    }

    @Attribute(name = "type", required = false)
    FieldType type;
    @Attribute(name = "label", required = false)
    String label;
    String value;

    FormField() {
    }

    /**
     * Current value of field. Generally used as save user input
     *
     * @return current value of field
     */
    public String getValue() {
        // Null and empty both read as "", so callers never get null.
        return TextUtils.isEmpty(value) ? "" : value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public FieldType getType() {
        return type;
    }

    public void setType(FieldType type) {
        this.type = type;
    }

    /**
     * Base elements contribute no request parts. Subclasses override this to add theirs.
     */
    public Map<String, RequestBody> getMapParams(){
        return new LinkedHashMap<>();
    }

    /**
     * Each value is sent as a text/plain multipart part.
     */
    protected RequestBody getRequestBody(String v) {
        MediaType textPlain = MediaType.parse("text/plain");
        return RequestBody.create(textPlain, v);
    }
}
