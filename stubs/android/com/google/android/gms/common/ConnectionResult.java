// Stand-in for com.google.android.gms.common.ConnectionResult (Play services base, not available here): the
// availability codes, with the library's values.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
