/*
 * Adds a rating and a QuestionStatus to the shared question fields, both stored as given.
 */
package com.teldelor.demo.models.questions;

public class Question extends BaseQuestion {
    public int rating;
    public QuestionStatus status;

    public Question(long id, String question, long userId, long date, int rating, QuestionStatus status) {
        super (id, question, userId, date);
        this.rating = rating;
        this.status = status;
    }
}
