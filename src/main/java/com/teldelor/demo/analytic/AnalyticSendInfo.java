/*
 * Serializable record of one analytic event. An element id of 0 or less is stored as null, so Gson
 * leaves out "id" unless it is set to serialize nulls.
 */
package com.teldelor.demo.analytic;

import com.google.gson.annotations.SerializedName;

public class AnalyticSendInfo {

    @SerializedName("page")
    private final String page;
    @SerializedName("id")
    private final Long elementId;
    @SerializedName("timestamp")
    private final Long timestamp;

    public AnalyticSendInfo(String page, long elementId, long timestamp) {
        this.page = page;
        this.elementId = (elementId > 0) ? elementId : null;
        this.timestamp = timestamp;
    }
}
