/*
 * Keeps a picked date as a Joda DateTime, with its display text in the inherited value, and the
 * two use different formats. setDate stores day/month/year text with slashes, while getMapParams
 * sends year-month-day with dashes, so what the user sees and what is submitted differ. Nothing is
 * submitted until a date has been set.
 */
package com.teldelor.demo.models.register.forms;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class FormFieldDate extends FormFieldWrap {

    private DateTime date;

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
        this.setValue(date.toString(DateTimeFormat.forPattern("dd/MM/yyyy")));
    }

    @Override
    public Map<String, RequestBody> getMapParams() {
        Map<String, RequestBody> map = new HashMap<>();
        if (date != null) {
            String sDate = date.toString(DateTimeFormat.forPattern("yyyy-MM-dd"));
            map.put(getParamsName(), getRequestBody(sDate));
        }
        return map;
    }
}
