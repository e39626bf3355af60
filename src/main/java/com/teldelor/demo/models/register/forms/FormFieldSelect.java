/*
 * A drop-down field that, in single mode, shows an empty option ahead of the parsed options, and
 * submits either one value or, when multiple is set, an indexed list of values. Setting the name
 * also derives hiddenType from it, so a field named "country" or "sex" gets the matching
 * HiddenFieldType during parsing, because the XML name is bound through setName.
 */
package com.teldelor.demo.models.register.forms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.simpleframework.xml.Attribute;

public class FormFieldSelect extends FormFieldSelectable {

    /**
     * If set to true, allows to select multiple options
     *  Default: false
     */
    @Attribute(name = "multiple", required = false)
    Boolean multiple = false;
    /**
     * Kept in step with the name by setName, and stays None until a name is set.
     */
    private HiddenFieldType hiddenType = HiddenFieldType.None;
    // entities
    List<Option> list = Collections.singletonList(Option.emptyOption());

    @Override
    public List<Option> getOptions() {
        if (getMultiple()) {
            return super.getOptions();
        } else {
            // Builds a new list on each call, so with stored options X and Y the result is [empty,
            // X, Y], and adding to it leaves the stored options unchanged; multiple mode returns
            // the stored list itself.
            List<Option> options = new ArrayList<>(list);
            options.addAll(super.getOptions());
            return options;
        }
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        hiddenType = HiddenFieldType.fromString(name);
    }

    public HiddenFieldType getHiddenType() {
        return hiddenType;
    }

    public void setHiddenType(HiddenFieldType hiddenType) {
        this.hiddenType = hiddenType;
    }

    public boolean getMultiple() {
        return multiple;
    }

    public void setMultiple(Boolean multiple) {
        this.multiple = multiple;
    }

    public Map<String, RequestBody> getMapParams() {
        Map<String, RequestBody> map = new HashMap<>();
        int counter = 0;
        // Iterates only the stored options and not the empty entry added by getOptions, so that
        // entry is never submitted.
        for(int i = 0, size = option.size(); i < size; i++) {
            Option option = this.option.get(i);
            if (option.getSelected()) {
                if (getMultiple()) {
                    map.put(getParamsName() + "[" + counter + "]", getRequestBody(option.getValue()));
                    counter++;
                } else {
                    // Single mode sends the first selected option under the plain key and stops,
                    // so any later selections are ignored.
                    map.put(getParamsName(), getRequestBody(option.getValue()));
                    break;
                }
            }
        }
        return map;
    }
}
