/*
 * Base for fields whose choices are Option entries read from inline option elements. getMapParams
 * puts every selected option under the same key, so when several are selected only the last one
 * survives in the map. FormFieldCheckboxGroup and FormFieldSelect override this method to send
 * indexed values or a single value.
 */
package com.teldelor.demo.models.register.forms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.simpleframework.xml.ElementList;

public class FormFieldSelectable extends FormFieldWrap {


    @ElementList(entry = "option", type = Option.class, inline = true
            , name = "option", required = false)
    List<Option> option = new ArrayList<>();

    public List<Option> getOptions() {
        return option;
    }

    public void setOption(List<Option> option) {
        this.option = option;
    }

    public Map<String, RequestBody> getMapParams() {
        Map<String, RequestBody> map = new HashMap<>();
        for (Option option : option) {
            if (option.getSelected()) {
                map.put(getParamsName(), getRequestBody(option.getValue()));
            }
        }
        return map;
    }
}
