package com.teldelor.demo.models.questions;

/**
 * Moderation state of a question asked in a session.
 */
public enum QuestionStatus {
    Pending,
    Approved,
    Rejected
}
