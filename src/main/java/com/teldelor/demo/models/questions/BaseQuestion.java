/*
 * Holds question text, the posting user's id and a UTC time built from a seconds value.
 */
package com.teldelor.demo.models.questions;

import com.teldelor.demo.models.BaseObject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class BaseQuestion extends BaseObject {
    public String question;
    public long userId;
    public DateTime time;

    public BaseQuestion(long id, String question, long userId, long date) {
        super(id);
        this.question = question;
        this.userId = userId;
        // date is in seconds, so 1500000000 becomes 1500000000000 milliseconds.
        this.time = new DateTime(date * 1000, DateTimeZone.UTC);
    }
}
