package com.teldelor.demo.interfaces.db;

/**
 * Receives the result of a database query run in the background.
 */
public interface OnFinishQueryListener<T> {

    void onSuccessQuery(T result);

}
