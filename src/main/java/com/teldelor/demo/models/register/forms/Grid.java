/*
 * Groups fields into rows, and each GridRow holds plain fields or nested grids. The constructor
 * sets the type to GridBlock. getMapParams flattens the fields of every row into one map by
 * calling each field's getMapParams, which recurses into nested grids, and when two fields produce
 * the same key, the field visited later wins.
 */
package com.teldelor.demo.models.register.forms;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class Grid extends FormField {

    @Attribute(name = "append", required = false)
    String append;
    @Attribute(name = "blocks", required = false)
    Integer blocks;
    @Attribute(name = "slide", required = false)
    Boolean slide;
    @Attribute(name = "showl", required = false)
    Boolean showl;
    /**
     * Unlike the other members, this list keeps the Simple XML default of required.
     */
    @ElementList(entry = "grid_row", inline = true
            , name = "grid_row")
    List<GridRow> rows;

    public Grid() {
        type = FieldType.GridBlock;
    }

    public Integer getBlocks() {
        return blocks;
    }

    public void setBlocks(Integer blocks) {
        this.blocks = blocks;
    }

    /**
     * slide and showl read as false when the attribute is absent or null.
     */
    public boolean getSlide() {
        return Boolean.TRUE.equals(slide);
    }

    public void setSlide(Boolean slide) {
        this.slide = slide;
    }

    public boolean getShowl() {
        return Boolean.TRUE.equals(showl);
    }

    public void setShowl(Boolean showl) {
        this.showl = showl;
    }

    public List<GridRow> getRows() {
        return rows;
    }

    public void setRows(List<GridRow> rows) {
        this.rows = rows;
    }

    @Override
    public Map<String, RequestBody> getMapParams() {
        Map<String, RequestBody> map = new HashMap<>();
        for(GridRow row : rows) {
            for (FormField field : row.fields) {
                map.putAll(field.getMapParams());
            }
        }
        return map;
    }
}
