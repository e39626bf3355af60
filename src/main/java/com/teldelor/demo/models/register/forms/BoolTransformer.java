/*
 * Converts Simple XML text to a Boolean and back: null or empty text yields the configured default
 * (false with the no-arg constructor), and any other text goes through Boolean.valueOf, so only
 * "true" in any letter case reads as true.
 */
package com.teldelor.demo.models.register.forms;

import org.simpleframework.xml.transform.Transform;

public class BoolTransformer implements Transform<Boolean> {

    private final boolean defaultValue;

    public BoolTransformer() {
        defaultValue = false;
    }

    public BoolTransformer(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public Boolean read(String value) throws Exception {
        return value == null || value.isEmpty() ? defaultValue : Boolean.valueOf(value);
    }

    @Override
    public String write(Boolean value) throws Exception {
        return value.toString();
    }
}
