/*
 * A row inside a Grid that holds a mixed list read from inline field and grid elements. A field
 * element becomes a FormFieldWrap, whose concrete subclass FieldsConverter chooses, and a grid
 * element becomes a nested Grid.
 */
package com.teldelor.demo.models.register.forms;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;

public class GridRow {

    @ElementListUnion({
            @ElementList(entry = "field", type = FormFieldWrap.class, inline = true
                    , name = "field", required = false),
            @ElementList(entry = "grid", type = Grid.class, inline = true
                    , name = "grid", required = false)
    })
    List<FormField> fields;

    public List<FormField> getFields() {
        return fields;
    }
}
