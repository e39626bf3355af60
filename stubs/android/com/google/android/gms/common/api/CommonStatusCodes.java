// Stand-in for com.google.android.gms.common.api.CommonStatusCodes (Play services base, not available here):
// the status codes, with the library's values.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;

    protected CommonStatusCodes() {
    }
}
