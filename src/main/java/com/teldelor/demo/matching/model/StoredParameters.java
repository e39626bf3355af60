/*
 * Gson-mapped lists of country ids, category ids and purpose strings; each stays null unless its
 * key appears in the JSON.
 */
package com.teldelor.demo.matching.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StoredParameters {
    @SerializedName("country")
    @Expose
    public List<Long> country = null;
    @SerializedName("category")
    @Expose
    public List<Long> category = null;
    @SerializedName("purpose")
    @Expose
    public List<String> purpose = null;
}
