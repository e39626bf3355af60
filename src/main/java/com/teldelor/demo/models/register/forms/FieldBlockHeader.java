/*
 * Declares an empty class with no fields or methods.
 */
package com.teldelor.demo.models.register.forms;

public class FieldBlockHeader {
}
