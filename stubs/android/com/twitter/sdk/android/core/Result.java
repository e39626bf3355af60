// Stand-in for com.twitter.sdk.android.core.Result (Twitter Kit, not available here): the parsed answer of a
// successful Twitter request.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
