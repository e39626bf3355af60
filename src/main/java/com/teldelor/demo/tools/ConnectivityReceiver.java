/*
 * Runs deferred work the first time a connectivity broadcast arrives. Callers queue a Runnable and
 * enable the receiver component. onReceive then tells the analytics and synchronization services
 * that a connection started, disables the component again, and hands every queued task to one
 * background thread. Enabling and disabling the component decides whether later broadcasts reach
 * onReceive at all.
 */
package com.teldelor.demo.tools;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.teldelor.demo.analytic.AnalyticService;
import com.teldelor.demo.synchronization.SynchronizationService;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectivityReceiver extends BroadcastReceiver {


    private static final String TAG = "ConnectivityReceiver";
    /**
     * Static, so tasks queued before any receiver instance exists are still drained by the one
     * that handles the broadcast.
     */
    private static Queue<Runnable> runnableList = new LinkedList<>();
    private Handler handler = new Handler();
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void enableConnectivityReceiver(Context context, Runnable runnable) {

        runnableList.offer(runnable);

        ComponentName receiver = new ComponentName(context, ConnectivityReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
        );
    }

    /**
     * Enables the receiver without queueing anything, so the next broadcast only notifies the two
     * services.
     */
    public static void enableConnectivityReceiver(Context context) {

        ComponentName receiver = new ComponentName(context, ConnectivityReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
        );
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        AnalyticService.Companion.startedInternetConnection();
        SynchronizationService.startedInternetConnection();

        // Блок кода для примера, что бы не гонять BroadcastReceiver снова и снова
        ComponentName receiver = new ComponentName(context, ConnectivityReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
        );
        // Runs after the component is disabled; tasks queued later wait until it is enabled again
        // and another broadcast arrives.
        executeAllRunnable();


    }


    /**
     * Tasks run one after another in queue order on the executor's single thread; shutdown lets
     * them finish but accepts no more, and i only numbers the log lines.
     */
    private void executeAllRunnable() {
        for (int i = 0; !runnableList.isEmpty(); i++) {
            Log.d(TAG, "run runnable #" + i);
            executor.execute(runnableList.poll());
        }
        executor.shutdown();
    }


}
