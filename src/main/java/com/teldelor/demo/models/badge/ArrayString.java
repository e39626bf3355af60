/*
 * A distinct ArrayList<String> type, so Gson can bind StringSetDeserializer to it.
 */
package com.teldelor.demo.models.badge;

import java.util.ArrayList;
import java.util.Collection;

public class ArrayString extends ArrayList<String> {
    public ArrayString(Collection<String> collection) {
        super(collection);
    }
}
