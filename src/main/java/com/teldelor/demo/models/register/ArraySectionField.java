/*
 * Holds a list of RegisterSectionField entries, with a Gson deserializer that builds one only from
 * a JSON array and returns null for any other JSON value.
 */
package com.teldelor.demo.models.register;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

public class ArraySectionField extends ArrayList<RegisterSectionField> {

    public ArraySectionField() {
        super();
    }

    public ArraySectionField(Collection<RegisterSectionField> fields) {
        super (fields);
    }

    static class ArraySectionFieldDeserializer implements JsonDeserializer<ArraySectionField> {
        @Override
        public ArraySectionField deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A plain Gson without registered adapters parses the array, so this deserializer is
            // not entered again; an object or string gives null instead of a parse error.
            if (json.isJsonArray()) {
                Gson gson = new Gson();
                return gson.fromJson(json, ArraySectionField.class);
            } else
                return null;
        }
    }
}
