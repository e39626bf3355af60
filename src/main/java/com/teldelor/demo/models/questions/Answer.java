/*
 * Answer carries the same text, user and time fields as BaseQuestion and adds none.
 */
package com.teldelor.demo.models.questions;

public class Answer extends BaseQuestion {

    public Answer(long id, String question, long userId, long date) {
        super (id, question, userId, date);
    }
}
