/*
 * Runs a background Android service that keeps event, visitor and user data in step with the
 * server, on a single-thread scheduled executor that repeats every synchroPeriod minutes and can
 * also run one extra pass on demand. Static helpers send start intents whose boolean extras
 * onStartCommand reads one by one to start, restart or stop the schedule. Each pass, in
 * requestSynchroData, checks connectivity and then runs the common, visitor and user phases of a
 * Synchronization in that order. The executor field is shared under executorLock, and
 * stopExecutorTask detaches it before shutting it down so that a later start builds a fresh one.
 */
package com.teldelor.demo.synchronization;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.teldelor.demo.models.Event;
import com.teldelor.demo.models.User;
import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.tools.AppStatus;
import com.teldelor.demo.tools.ConnectivityReceiver;
import com.teldelor.demo.tools.NotificationCenter;
import com.teldelor.demo.tools.SynchroProgressListener;
import com.teldelor.demo.tools.UnauthorizedException;
import com.teldelor.demo.tools.json.JsonCommonHandler;
import com.teldelor.demo.tools.json.JsonUserDataHandler;
import com.teldelor.demo.tools.json.JsonVisitorsHandler;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SynchronizationService extends Service {

    private static final String TAG = "SynchronizationService";
    /**
     * Every action and extra key shares this prefix. Each action is a separate boolean extra, so
     * one intent could carry several of them and onStartCommand would act on each.
     */
    private static final String SYNCHRONIZATION = "com.teldelor.SYNCHRONIZATION";
    private static final String APP_STARTED = SYNCHRONIZATION + ".app_started";
    private static final String APP_FINISHED = SYNCHRONIZATION + ".app_finished";
    private static final String APP_USER_LOGOUT = SYNCHRONIZATION + ".logout";
    private static final String SYNCHRONIZE_NOW = SYNCHRONIZATION + ".synchronize";
    private static final String STOP_SERVICE = SYNCHRONIZATION + ".stop";
    private static final String INTERNET_AVAILABLE = SYNCHRONIZATION + ".internet_available";

    //extras keys for intent
    private static final String EXHIBITION = SYNCHRONIZATION + ".event";
    private static final String USER_ID = SYNCHRONIZATION + ".user_id";
    private static final String USER_TOKEN = SYNCHRONIZATION + ".token";
    private static final String USER_TAG = SYNCHRONIZATION + ".user";
    private static final String API_URL = SYNCHRONIZATION + ".api_url";

    //parameters
    private static final String GET_SYNCHRONIZE_PARAMETER = "getSynchronise";
    private static final String TIMESTAMP_PARAMETER = "timestamp";
    private static final String USER_ID_PARAMETER = "id";
    private static final String TOKEN_PARAMETER = "token";

    private static final String APP_URI_COMPONENT = "profileappnew";
    private static final String USER_URI_COMPONENT = "appuserdata";
    private static final String VISITOR_URI_COMPONENT = "visitors";
    private static final String URL_COMMON_SUFFIX = "/" + APP_URI_COMPONENT + "?" + GET_SYNCHRONIZE_PARAMETER +
            "=true&" + TIMESTAMP_PARAMETER + "=";
    private static final String URL_VISITOR_SUFFIX = "/" + VISITOR_URI_COMPONENT + "?" +
            GET_SYNCHRONIZE_PARAMETER + "=true&" + TIMESTAMP_PARAMETER + "=";
    private static final String FILEEXTENSION = ".json";
    private static final String COMMON_DATA_FILENAME = "commondata";
    private static final String VISITOR_DATA_FILENAME = "visitors";
    private static final String USER_DATA_FILENAME = "userdata";

    /**
     * Created lazily by either start method and set back to null by stopExecutorTask; read and
     * written only while holding executorLock.
     */
    private ScheduledExecutorService scheduleTaskExecutor;
    private final Object executorLock = new Object();

    private JsonCommonHandler jsonHandler;
    private JsonVisitorsHandler jsonVisitorsHandler;
    private JsonUserDataHandler jsonUserHandler;

    /**
     * Period in minutes for the repeating pass. It starts at 5 and becomes 10 on app start or on a
     * restart with a null intent; a new value only applies to a schedule started after the change.
     */
    private long synchroPeriod = 5;

    // Binder given to clients
    private IBinder myBinder = new MyBinder();
    /**
     * Handed to each new Synchronization when a pass begins, so a listener set through setListener
     * is used from the next pass on.
     */
    private SynchroProgressListener listener = new SynchroProgressListener.SimpleSynchroProgressListener();

    private Event event;
    private User user;

    /**
     * Sends nothing when AppDelegate holds no event. The event travels as its toString text and is
     * rebuilt with Event.parseEvent, while the user is optional and is read back as a Parcelable.
     */
    public static void startingService(Context context){
        Log.d(TAG, "received signal starting synchronization service");
        AppDelegate delegate = AppDelegate.instance;
        Event eventToSynch = delegate.getEvent();
        if(eventToSynch != null){
            Intent serviceIntent = new Intent(context, SynchronizationService.class);
            serviceIntent.putExtra(APP_STARTED, true);
            serviceIntent.putExtra(EXHIBITION, delegate.getEvent().toString());
            if(delegate.getUser() != null){
                serviceIntent.putExtra(USER_TAG, delegate.getUser());
            }
            context.startService(serviceIntent);
        }
    }

    public static void runSynchronizeNow(Context context){
        Log.d(TAG, "received signal of start synchronization service");

        Intent serviceIntent = new Intent(context, SynchronizationService.class);
        serviceIntent.putExtra(SYNCHRONIZE_NOW, true);
        context.startService(serviceIntent);
    }

    public static void startedInternetConnection(){
        Log.d(TAG, "received signal connectivity internet available");

        Context context = AppDelegate.instance.getContext();
        Intent serviceIntent = new Intent(context, SynchronizationService.class);
        serviceIntent.putExtra(INTERNET_AVAILABLE, true);
        context.startService(serviceIntent);
    }

    public static void appFinished(){
        Log.d(TAG, "received signal app finished");

        Context context = AppDelegate.instance.getContext();
        Intent serviceIntent = new Intent(context, SynchronizationService.class);
        serviceIntent.putExtra(APP_FINISHED, true);
        context.startService(serviceIntent);
    }

    public static void appUserLogout(){
        Log.d(TAG, "received signal app user logout");

        Context context = AppDelegate.instance.getContext();
        Intent serviceIntent = new Intent(context, SynchronizationService.class);
        serviceIntent.putExtra(APP_USER_LOGOUT, true);
        context.startService(serviceIntent);
    }

    /**
     * Not passed to a pass that is already running, since each pass captures the listener when it
     * builds its Synchronization.
     */
    public void  setListener(SynchroProgressListener listener){
        this.listener = listener;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "intent: " + (intent == null ? "-----------" : intent));
        Log.d(TAG, "flags: " + flags);
        Log.d(TAG, "startId: " + startId);

        // Here flags is compared with the value of START_STICKY. On an equal value the service
        // only reloads user and event from AppDelegate, and only when one of them is missing.
        if(flags != START_STICKY) {
            Log.d(TAG, "! START_STICKY");

            // The checks below are independent, so an intent carrying several extras triggers each
            // matching action in this order.
            if (intent != null) {
                boolean isAppStarted = intent.getBooleanExtra(APP_STARTED, false);
                if (isAppStarted) {
                    Log.d(TAG, "app started");
                    synchroPeriod = 10;
                    user = intent.getParcelableExtra(USER_TAG);
                    event = Event.parseEvent(intent.getStringExtra(EXHIBITION));
                    // The restart cancels any earlier schedule first, so repeated app-start
                    // intents do not stack periodic tasks.
                    reStartExecuteSendInfoToServer(); //start Synchronize every (synchroPeriod) minutes
                }

                boolean synchronize = intent.getBooleanExtra(SYNCHRONIZE_NOW, false);
                if (synchronize) {
                    Log.d(TAG, "synchronize now");
                    startSynchronizeNow();
                }

                boolean stopService = intent.getBooleanExtra(STOP_SERVICE, false);
                if (stopService) {
                    Log.d(TAG, "stop service");
                    stopSelf();
                }

                boolean isInternetAvailable = intent.getBooleanExtra(INTERNET_AVAILABLE, false);
                if (isInternetAvailable) {
                    Log.d(TAG, "receive app internet available");
                    // This adds a new fixed-delay task without stopping the current executor, so
                    // if a schedule is already running, both tasks repeat on the same thread.
                    startExecuteSendInfoToServer();
                }

                boolean appFinished = intent.getBooleanExtra(APP_FINISHED, false);
                if (appFinished) {
                    Log.d(TAG, "receive app finished task");

                }

                boolean appUserLogout = intent.getBooleanExtra(APP_USER_LOGOUT, false);
                if (appUserLogout) {
                    Log.d(TAG, "receive logout task");
                    event = null;
                    user = null;
                    stopExecutorTask();
                    stopSelf();
                    // Logout is the only path that returns START_NOT_STICKY, so the system does
                    // not recreate the service after this stop.
                    return START_NOT_STICKY;
                }
            } else {
                // Android restarts a sticky service with a null intent, so the state that would
                // have come in the extras is taken from AppDelegate instead.
                Log.i(TAG, "get info from stored in AppDelegate");
                synchroPeriod = 10;

                AppDelegate appDelegate = AppDelegate.instance;
                user = appDelegate.getUser();
                event = appDelegate.getEvent();
                reStartExecuteSendInfoToServer(); //start Synchronize every (synchroPeriod) minutes
            }
        } else {
            if (user == null || event == null) {
                AppDelegate appDelegate = AppDelegate.instance;
                user = appDelegate.getUser();
                event = appDelegate.getEvent();

                reStartExecuteSendInfoToServer(); //start Synchronize every (synchroPeriod) minutes
            }

        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        stopExecutorTask();
        super.onDestroy();
    }

    /**
     * Class used for the client Binder.
     */
    public class MyBinder extends Binder {
        /**
         * Package-private, so only code in this package can reach the service instance through the
         * binder.
         */
        SynchronizationService getService() {
            // Return this instance so clients can call public methods
            return SynchronizationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    private void reStartExecuteSendInfoToServer() {
        stopExecutorTask();
        startExecuteSendInfoToServer();
    }

    /**
     * Time in milliseconds of the last on-demand pass, or of the slot already booked for it. It
     * starts at 0, so the first request always runs at once.
     */
    private long lastSynchroTime = 0;

    private void startSynchronizeNow() {
        synchronized (executorLock) {
            if (scheduleTaskExecutor == null) {
                scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor();
            }

            long currentTime = new Date().getTime();
            Runnable runnable = new Runnable() {
                public void run() {
                    requestSynchroData();
                }
            };

            long diff = currentTime - lastSynchroTime;
            Log.d(TAG, "diff = " + diff);

            // requests coming within a second of the last one are postponed by one second
            if (diff > 0) {
                if (diff < 1000) {
                    Log.d(TAG, "schedule synchronize");
                    scheduleTaskExecutor.schedule(runnable, 1, TimeUnit.SECONDS);
                    lastSynchroTime += 1000;
                } else {
                    Log.d(TAG, "start synchronize now");
                    scheduleTaskExecutor.execute(runnable);
                    lastSynchroTime = new Date().getTime();
                }
            }
        }
    }

    private void startExecuteSendInfoToServer() {
        Log.d(TAG, "start network executor");
        synchronized (executorLock) {
            if (scheduleTaskExecutor == null) {
                scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor();
            }
            // An initial delay of 0 runs one pass right away. The fixed delay counts from the end
            // of each pass, so a slow pass pushes the next one back.
            scheduleTaskExecutor.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    requestSynchroData();
                }
            }, 0L, synchroPeriod, TimeUnit.MINUTES);
        }
    }

    /**
     * Synchronized on the service, so the periodic and on-demand passes never overlap even if the
     * executor was replaced between them.
     */
    private synchronized void requestSynchroData() {
        Log.d(TAG, "requestSynchroData");

        // Without an event there is nothing to sync. A null user is still passed on to
        // Synchronization.
        if (!isConnected() || event == null) {
            return;
        }

        // The three phases below each catch their own exceptions, so a failed common or visitor
        // phase is logged and the next phase still runs.
        Synchronization sync = new Synchronization(this, listener, event, user, false);

        // synchronize common data, force = false
        try {
            Log.d(TAG, "start common Synchronizing");
            sync.synchroniseCommonData();
            Log.d(TAG, "finish common Synchronizing");
        } catch (IOException e) {
            Log.e(TAG, "", e);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        // synchronize visitors data
        try {
            Log.d(TAG, "start visitors Synchronizing");
            sync.synchroniseVisitors();
            Log.d(TAG, "finish visitors Synchronizing");
        } catch (IOException e) {
            Log.e(TAG, "", e);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        // synchronize user data
        try {
            Log.d(TAG, "start user Synchronizing");
            sync.synchroniseUserData();
            Log.d(TAG, "finish user Synchronizing");
        } catch (IOException e) {
            Log.e(TAG, "", e);
        } catch (UnauthorizedException e) {
            Log.e(TAG, "", e);
            // A rejected user ends the session: the user is cleared, listeners hear
            // "unauthorized", and the schedule and service stop. The running pass still finishes
            // and sends "db_updated" below.
            user = null;

            // send local broadcast event unauthorized
            NotificationCenter.sendLocalNotification("unauthorized");
            stopExecutorTask();
            stopSelf();
        }  catch (Exception e) {
            Log.e(TAG, "", e);
        }

        // send local broadcast event db_updated
        NotificationCenter.sendLocalNotification("db_updated");
        Log.d(TAG, "finish Synchronize");
    }

    /**
     * Going offline stops the schedule. A second check then decides what happens next: if still
     * offline, the connectivity receiver is enabled, and if back online, the schedule is restarted
     * and false is returned so the current pass is skipped in favour of the new one.
     */
    private boolean isConnected() {
        boolean isConnected = AppStatus.getInstance(this).isOnline();
        if (!isConnected) {
            Log.d(TAG, "Isn't connected");
            stopExecutorTask();
            isConnected = AppStatus.getInstance(this).isOnline();
            if (!isConnected) {
                ConnectivityReceiver.enableConnectivityReceiver(this);
            } else {
                // the restarted schedule runs a sync at once
                startExecuteSendInfoToServer();
                return false;
            }
        }
        return isConnected;
    }

    /**
     * The field is nulled before shutdown so that later start calls create a fresh executor rather
     * than using a shut-down one. The wait for termination runs on a separate thread and takes
     * about 6 seconds at most: 3 seconds for a graceful wait, then 3 seconds more after shutdownNow.
     */
    private void stopExecutorTask() {
        Log.d(TAG, "stop network executor task");
        final ScheduledExecutorService executorToShutdown;
        synchronized (executorLock) {
            // The field is swapped out under the lock, while shutdown and the waits happen outside
            // it, so start calls on other threads are not held up.
            executorToShutdown = scheduleTaskExecutor;
            scheduleTaskExecutor = null;
        }
        // A pass that calls this from inside its own task only starts the shutdown. That pass
        // keeps running, and its thread is interrupted only if it outlasts the first three-second
        // wait.
        if (executorToShutdown != null && !executorToShutdown.isShutdown()) {
            executorToShutdown.shutdown();
            Log.d(TAG, "executorToShutdown.shutdown");
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Log.d(TAG, "executorToShutdown.awaitTermination first");
                        if (!executorToShutdown.awaitTermination(3, TimeUnit.SECONDS)) {
                            Log.d(TAG, "schedule executor shutdown now");
                            executorToShutdown.shutdownNow(); // Cancel currently executing tasks
                            Log.d(TAG, "executorToShutdown.awaitTermination second");
                            if (!executorToShutdown.awaitTermination(3, TimeUnit.SECONDS)) {
                                Log.e(TAG, "Pool did not terminate");
                            }
                        }
                    } catch (InterruptedException ie) {
                        Log.d(TAG, "Thread.currentThread().interrupt()");
                        // An interrupt during either wait goes straight to shutdownNow without
                        // waiting again.
                        executorToShutdown.shutdownNow(); // (Re-)Cancel if current thread also interrupted
                    }
                }
            }).start();
        }
    }
}
