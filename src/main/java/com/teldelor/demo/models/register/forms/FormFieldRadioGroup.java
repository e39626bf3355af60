/*
 * A selectable field with no additions; it submits selected options exactly as FormFieldSelectable
 * does.
 */
package com.teldelor.demo.models.register.forms;

public class FormFieldRadioGroup extends FormFieldSelectable {
}
