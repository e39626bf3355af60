/*
 * Gson adapter that reads a FontWeight from its text through fromText.
 */
package com.teldelor.demo.models.badge;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class FontWeightDeserializer implements JsonDeserializer<FontWeight> {
    @Override
    public FontWeight deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Any unrecognised text becomes Undefined.
        return FontWeight.fromText(json.getAsString());
    }
}
