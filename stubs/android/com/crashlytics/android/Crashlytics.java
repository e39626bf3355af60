// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics SDK, not available here): a Fabric kit whose
// reports (non-fatal exceptions, log lines, user identity) go to android.util.Log instead of a crash server.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/**
 * Reports end only in Logcat: the user id and name are merely printed beside a logged exception,
 * and log lines are printed rather than kept for the next crash report as Crashlytics does.
 */
public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    private final CrashlyticsCore core;
    private volatile String userIdentifier;
    private volatile String userName;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    protected void onStart(Context context) {
        Log.i(TAG, "reporting " + (core.isDisabled() ? "disabled" : "enabled") + " for " + context.getPackageName());
    }

    /** The started kit when reporting is on, otherwise null. */
    private static Crashlytics enabledInstance() {
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        return kit != null && !kit.core.isDisabled() ? kit : null;
    }

    public static void logException(Throwable throwable) {
        Crashlytics kit = enabledInstance();
        if (kit == null) {
            Log.w(TAG, "not started or disabled, exception not reported: " + throwable);
            return;
        }
        Log.e(TAG, "non-fatal exception (user " + kit.userIdentifier + ", " + kit.userName + ")", throwable);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void setUserIdentifier(String identifier) {
        Crashlytics kit = enabledInstance();
        if (kit != null) kit.userIdentifier = identifier;
    }

    public static void setUserName(String name) {
        Crashlytics kit = enabledInstance();
        if (kit != null) kit.userName = name;
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
