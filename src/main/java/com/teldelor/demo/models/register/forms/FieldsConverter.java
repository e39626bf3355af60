/*
 * Builds each XML field node as its concrete class. It reads the node's type attribute, treating a
 * missing attribute as empty text so that it resolves to Unknown, maps that text to a FieldType,
 * and has the serializer read the node as that type's field class. FormFieldWrap names this
 * converter through @Convert, and writing emits nothing.
 */
package com.teldelor.demo.models.register.forms;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public class FieldsConverter implements Converter<FormFieldWrap> {

    private final Serializer serializer;

    public FieldsConverter(Serializer serializer) {
        this.serializer = serializer;
    }

    @Override
    public FormFieldWrap read(InputNode node) throws Exception {
        InputNode typeAttr = node.getAttribute("type");
        FormField.FieldType type = FormField.FieldType.fromString(typeAttr != null ? typeAttr.getValue() : "");
        // Passing false for strict lets the node carry attributes or elements that the chosen
        // class does not declare; grid_block has no class of its own, so it is read as a plain
        // FormFieldWrap.
        FormFieldWrap field = serializer.read(type.getFieldClass(), node, false);
        return field;
    }

    @Override
    public void write(OutputNode node, FormFieldWrap value) throws Exception {
        // NOOP
    }
}
