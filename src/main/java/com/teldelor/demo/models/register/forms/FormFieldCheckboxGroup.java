/*
 * Sends each selected option as its own indexed part, numbering only the selected ones from zero.
 * For example, with options A, B and C where A and C are checked, the parts are name[0]=A and
 * name[1]=C, where name comes from getParamsName.
 */
package com.teldelor.demo.models.register.forms;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

public class FormFieldCheckboxGroup extends FormFieldSelectable {

    public Map<String, RequestBody> getMapParams() {
        Map<String, RequestBody> map = new HashMap<>();

        int counter = 0;
        for(Option option : option) {
            if (option.getSelected()) {
                map.put(getParamsName() + "[" + counter + "]", getRequestBody(option.getValue()));
                counter++;
            }
        }

        return map;
    }
}
