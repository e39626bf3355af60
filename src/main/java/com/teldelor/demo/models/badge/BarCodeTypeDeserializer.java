/*
 * Gson adapter that reads a barcode type from a JSON string through BarCodeType.fromString.
 */
package com.teldelor.demo.models.badge;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class BarCodeTypeDeserializer implements JsonDeserializer<BarCodeType> {

    @Override
    public BarCodeType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Unknown or empty strings end up as Bar via fromString.
        return BarCodeType.fromString(json.getAsString());
    }
}
