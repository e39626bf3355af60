/*
 * A select field that starts marked as required and inherits its options and hidden-type handling
 * from FormFieldSelect.
 */
package com.teldelor.demo.models.register.forms;

public class FormFieldHidden extends FormFieldSelect {

    public FormFieldHidden() {
        super();
        this.required = true;
    }
}
