package com.teldelor.demo.models.register.forms;

/**
 * Parsed and sent exactly like a text field.
 */
public class FormFieldTextArea extends FormFieldText {
}
