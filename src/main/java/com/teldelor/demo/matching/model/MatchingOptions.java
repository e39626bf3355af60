/*
 * Gson-mapped matching settings: an overall enabled flag, per-filter flags for purpose, category
 * and country, and a list of filter entries that each carry a type, a value and a numeric type id.
 */
package com.teldelor.demo.matching.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MatchingOptions {
    @SerializedName("enabled")
    @Expose
    private Boolean enabled;

    @SerializedName("purpose")
    @Expose
    private Boolean purpose;

    @SerializedName("filterData")
    @Expose
    private List<FilterData> filterData;

    @SerializedName("category")
    @Expose
    private Boolean category;

    @SerializedName("country")
    @Expose
    private Boolean country;

    /**
     * Each boolean getter unboxes its Boolean field, so a key absent from the JSON leaves the
     * field null and the call throws NullPointerException.
     */
    public boolean isEnabled(){
        return this.enabled;
    }

    public boolean getPurposeEnabled(){
        return this.purpose;
    }

    public boolean getCategoryEnabled() {
        return this.category;
    }

    public boolean getCountryEnabled() {
        return this.country;
    }

    public class FilterData {

        @SerializedName("type")
        @Expose
        private String type;
        @SerializedName("value")
        @Expose
        private String value;
        @SerializedName("type_id")
        @Expose
        private Integer type_id;

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        /**
         * Same unboxing rule: a missing type_id throws instead of returning 0.
         */
        public int getType_id() {
            return type_id;
        }
    }

    /**
     * Null when the JSON has no filterData key.
     */
    public List<MatchingOptions.FilterData> getFilterData() {
        return filterData;
    }
}
