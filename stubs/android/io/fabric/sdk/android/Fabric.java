// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, not available here): keeps the started kits and
// logs to android.util.Log instead of reporting to a remote service.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    private static final String TAG = "Fabric";

    private static volatile Fabric singleton;

    private final Context context;
    private final List<Kit> kits = new ArrayList<>();

    private Fabric(Context context) {
        this.context = context;
    }

    /** Starts the given kits; later calls add kits of a class not started yet. */
    public static Fabric with(Context context, Kit... kits) {
        synchronized (Fabric.class) {
            if (singleton == null) {
                singleton = new Fabric(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            }
            for (Kit kit : kits) {
                if (getKit(kit.getClass()) == null) {
                    singleton.kits.add(kit);
                    Log.d(TAG, "starting " + kit.getClass().getSimpleName());
                    kit.onStart(singleton.context);
                }
            }
            return singleton;
        }
    }

    /** The started kit of the given class, or null before Fabric.with started one. */
    public static <T extends Kit> T getKit(Class<T> type) {
        Fabric fabric = singleton;
        if (fabric == null) return null;
        synchronized (Fabric.class) {
            for (Kit kit : fabric.kits) {
                if (type.isInstance(kit)) return type.cast(kit);
            }
        }
        return null;
    }
}
