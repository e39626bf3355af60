/*
 * Downloads event data from the server as three streams: common data, visitors and the logged-in
 * user's data. Each stream is fed to its own JSON handler. A request is built from the scheme and
 * host of the event's API URL plus the last stored timestamp for that stream; the response is
 * copied into a temporary file, parsed while reporting progress, and the file is then deleted on a
 * separate thread. startBackgroundSynchronization runs the streams in order on a single-thread
 * executor and reports the outcome only through the progress listener. An UnauthorizedException
 * hands off to unauthorizedAccess, which stops that executor and tells the listener.
 */
package com.teldelor.demo.synchronization;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.teldelor.demo.models.Badge;
import com.teldelor.demo.models.Event;
import com.teldelor.demo.models.User;
import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.tools.AppStatus;
import com.teldelor.demo.tools.NotificationCenter;
import com.teldelor.demo.tools.SynchroProgressListener;
import com.teldelor.demo.tools.UnauthorizedException;
import com.teldelor.demo.tools.Utils;
import com.teldelor.demo.tools.json.JsonCommonHandler;
import com.teldelor.demo.tools.json.JsonUserDataHandler;
import com.teldelor.demo.tools.json.JsonVisitorsHandler;
import com.teldelor.demo.tools.request.GetStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Synchronization {
    private static final String TAG = "Synchronization";

    private static final String FILEEXTENSION = ".json";
    private static final String COMMON_DATA_FILENAME = "commondata";
    private static final String USER_DATA_FILENAME = "userdata";
    private static final String VISITOR_DATA_FILENAME = "visitors";

    private static final String APP_URI_COMPONENT = "profileappnew";
    private static final String USER_URI_COMPONENT = "appuserdata";
    private static final String VISITOR_URI_COMPONENT = "visitors";
    private static final String GET_SYNCHRONIZE_PARAMETER = "getSynchronise";
    private static final String PARAMETER_PLACE = "place_id";
    private static final String PARAMETER_EVENT = "event_id";
    private static final String USER_ID_PARAMETER = "id";
    private static final String TIMESTAMP_PARAMETER = "timestamp";
    private static final String TOKEN_PARAMETER = "token";

    /**
     * When true, the user data handler is created without enabling its notifications.
     */
    private final boolean firstStart;

    private final Context mContext;

    private final Event mEvent;

    /**
     * While this is null, synchroniseUserData returns true without doing any work.
     */
    private User mUser;

    private final SynchroProgressListener progressListener;

    /**
     * The handlers are created on first use and then reused by later calls on the same instance.
     */
    private JsonCommonHandler jsonHandler;
    private JsonUserDataHandler jsonUserHandler;
    private JsonVisitorsHandler jsonVisitorsHandler;

    /**
     * Holds the executor of the latest background run; unauthorizedAccess shuts it down and clears
     * it.
     */
    private ExecutorService scheduleTaskExecutor;

    public Synchronization(@NonNull Context context,
                           SynchroProgressListener progressListener, @NonNull Event event,
                           User user, boolean firstStart) {
        Log.d(TAG, "Synchronization constructor");

        mContext = context;

        // Replacing null with a default listener lets every method call progressListener without a
        // null check.
        this.progressListener =
                (progressListener == null) ? new SynchroProgressListener.SimpleSynchroProgressListener() : progressListener;

        mEvent = event;
        mUser = user;
        this.firstStart = firstStart;
    }

    /**
     * Returns false without starting anything when AppStatus reports offline. True only means a
     * run was queued; success or failure reaches the caller through the progress listener.
     */
    public boolean startBackgroundSynchronization() {
        Log.d(TAG, "startBackgroundSynchronization");

        if (AppStatus.getInstance(mContext).isOnline()) {

            // A new single-thread executor is made for each run and stored so that
            // unauthorizedAccess can stop it.
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            scheduleTaskExecutor = executor;

            executor.execute(() -> {
                try {
                    // A stream whose stored timestamp is 0L is synchronised here and then again in
                    // the unconditional calls below, which read the timestamp anew.
                    if (AppDelegate.instance.getCommonLastTimestamp() == 0L) {
                        synchroniseCommonData();
                    }

                    if (AppDelegate.instance.getVisitorLastTimestamp() == 0L) {
                        synchroniseVisitors();
                    }

                    if (AppDelegate.instance.isUserLoggedIn() &&
                            AppDelegate.instance.getUserLastTimestamp() == 0L) {
                        synchroniseUserData();
                    }

                    // The streams run in the order common data, visitors, user data; an exception
                    // in any of them skips the rest, the notification and Finish.
                    synchroniseCommonData();
                    synchroniseVisitors();

                    if (AppDelegate.instance.isUserLoggedIn()) {
                        synchroniseUserData();
                    }

                    NotificationCenter.sendLocalNotification("db_updated");

                    progressListener.synchroChangeState(SynchroProgressListener.SynchroState.Finish);

                    Log.d(TAG, "final all synchronise");

                    executor.shutdown();

                } catch (IOException e) {
                    // IOException and any other Exception end the run the same way: the executor
                    // is shut down and TryToRepeat is reported.
                    Log.e(TAG, "", e);
                    executor.shutdown();
                    progressListener.synchroChangeState(SynchroProgressListener.SynchroState.TryToRepeat);
                } catch (UnauthorizedException e) {
                    Log.e(TAG, "", e);
                    // unauthorizedAccess waits for this executor to terminate, so it must run on
                    // another thread. Waiting inside the executor's only worker would wait on
                    // itself until the timeouts expire.
                    new Thread(this::unauthorizedAccess).start();
                } catch (Exception e) {
                    executor.shutdown();
                    progressListener.synchroChangeState(SynchroProgressListener.SynchroState.TryToRepeat);
                    Log.e(TAG, "", e);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever it does not throw. A null response or a failed file copy skips parsing
     * without raising an error.
     */
    public boolean synchroniseCommonData() throws Exception {
        Log.d(TAG, "start synchronization common data");

        if (jsonHandler == null) {
            jsonHandler = new JsonCommonHandler(mContext, mEvent);
        }
        progressListener.synchroChangeState(SynchroProgressListener.SynchroState.Download);

        // Only the protocol and authority of the event's API URL are used; its path is replaced by
        // APP_URI_COMPONENT, followed by getSynchronise, timestamp, event_id and place_id in that
        // order.
        URL apiUrl = new URL(mEvent.getApiUrl());

        Uri.Builder uriBuilder = new Uri.Builder();

        long commonLastTimestamp = AppDelegate.instance.getCommonLastTimestamp();

        Log.d(TAG, "readed synchroniseCommonData last time stamp: " + commonLastTimestamp);

        uriBuilder.scheme(apiUrl.getProtocol())
                .encodedAuthority(apiUrl.getAuthority())
                .appendPath(APP_URI_COMPONENT)
                .appendQueryParameter(GET_SYNCHRONIZE_PARAMETER, Boolean.toString(true))
                .appendQueryParameter(TIMESTAMP_PARAMETER, Long.toString(commonLastTimestamp))
                .appendQueryParameter(PARAMETER_EVENT, Long.toString(mEvent.getId()))
                .appendQueryParameter(PARAMETER_PLACE, Long.toString(mEvent.getPlaceId()));

        String apiStringUrl = uriBuilder.build().toString();

        Log.d(TAG, "common data url: " + apiStringUrl);

        InputStream data = (new GetStream()).doRequest(apiStringUrl);

        if (data != null) {
            // The millisecond time in the name gives each download its own file name.
            final File file = Utils.copyInputStreamToFile(data, COMMON_DATA_FILENAME +
                    ((new Date().getTime())) + FILEEXTENSION);

            if (file != null) {

                // Parse progress is measured against the file size in bytes.
                progressListener.synchroProgressMax((int) file.length());

                try {
                    jsonHandler.readJsonObjects(file, progressListener);
                } finally {
                    (new Thread(() -> {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        file.delete();
                    })).start();
                }
            }
        }

        Log.d(TAG, "super final synchroniseCommonData");

        Runtime.getRuntime().gc();

        return true;
    }

    public boolean synchroniseVisitors() throws Exception {
        Log.d(TAG, "start Synchronize Visitors");

        if (jsonVisitorsHandler == null) {
            jsonVisitorsHandler = new JsonVisitorsHandler(mContext, mEvent);
        }

        // Before each parse the handler receives the current user's account id, or null when no
        // user is set.
        jsonVisitorsHandler.setLoggedVisitorId(AppDelegate.instance.getUser() != null ?
                AppDelegate.instance.getUser().getAccount() : null);

        progressListener.synchroChangeState(SynchroProgressListener.SynchroState.Download);

        URL apiUrl = new URL(mEvent.getApiUrl());
        Uri.Builder uriBuilder = new Uri.Builder();

        long visitorLastTimestamp = AppDelegate.instance.getVisitorLastTimestamp();

        Log.d(TAG, "readed synchroniseVisitors last time stamp: " + visitorLastTimestamp);

        uriBuilder.scheme(apiUrl.getProtocol())
                .encodedAuthority(apiUrl.getAuthority())
                .appendPath(VISITOR_URI_COMPONENT)
                .appendQueryParameter(GET_SYNCHRONIZE_PARAMETER, Boolean.toString(true))
                .appendQueryParameter(TIMESTAMP_PARAMETER, Long.toString(visitorLastTimestamp))
                .appendQueryParameter(PARAMETER_EVENT, Long.toString(mEvent.getId()))
                .appendQueryParameter(PARAMETER_PLACE, Long.toString(mEvent.getPlaceId()));

        String apiStringUrl = uriBuilder.build().toString();

        Log.d(TAG, "visitors data url: " + apiStringUrl);

        InputStream data = (new GetStream()).doRequest(apiStringUrl);

        if (data != null) {
            final File file = Utils.copyInputStreamToFile(data, VISITOR_DATA_FILENAME +
                    ((new Date().getTime())) + FILEEXTENSION);

            if (file != null) {
                progressListener.synchroProgressMax((int) file.length());

                try {
                    jsonVisitorsHandler.readJsonObjects(file, progressListener);
                } finally {
                    (new Thread(() -> {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        file.delete();
                    })).start();
                }
            }
        }

        Runtime.getRuntime().gc();

        return true;
    }

    public boolean synchroniseUserData() throws Exception {
        Log.d(TAG, "start Synchronize User");

        // Without a user the method returns true and never contacts the server.
        if (mUser != null) {
            AppDelegate.instance.updateLeadCapturePermission(null);
            if (mUser.getPerson() != null)
                mUser.getPerson().updateInfoInCurrentThread();
            progressListener.synchroChangeState(SynchroProgressListener.SynchroState.Download);

            // Pending badges are sent before the user data request is made.
            sendBadges();

            Log.d(TAG, "start synchronization user data");

            if (jsonUserHandler == null) {
                jsonUserHandler = new JsonUserDataHandler(mContext, mEvent);
                // Notifications are enabled only when the handler is first created. A handler made
                // on an instance with firstStart set keeps them off for that instance's lifetime.
                if (!firstStart)
                    jsonUserHandler.setEnableSendNotification();
            }

            progressListener.synchroChangeState(SynchroProgressListener.SynchroState.Download);

            URL apiUrl = new URL(mEvent.getApiUrl());
            Uri.Builder uriBuilder = new Uri.Builder();

            long userLastTimestamp = AppDelegate.instance.getUserLastTimestamp();

            Log.d(TAG, "readed synchroniseUserData last time stamp: " + userLastTimestamp);

            // Unlike the other streams, this query carries the user's token and account id and no
            // getSynchronise flag.
            uriBuilder.scheme(apiUrl.getProtocol())
                    .encodedAuthority(apiUrl.getAuthority())
                    .appendPath(USER_URI_COMPONENT)
                    .appendQueryParameter(TOKEN_PARAMETER, mUser.getToken())
                    .appendQueryParameter(USER_ID_PARAMETER, Long.toString(mUser.getAccount()))
                    .appendQueryParameter(TIMESTAMP_PARAMETER, Long.toString(userLastTimestamp))
                    .appendQueryParameter(PARAMETER_EVENT, Long.toString(mEvent.getId()))
                    .appendQueryParameter(PARAMETER_PLACE, Long.toString(mEvent.getPlaceId()));

            String apiStringUrl = uriBuilder.build().toString();

            // The query holds the user token, so it is left out of the log
            Log.d(TAG, "user data url: " + Uri.parse(apiStringUrl).buildUpon().clearQuery().build());

            // Login is checked both before and after the request, so a logout during the download
            // discards the response and returns false.
            if (!AppDelegate.instance.isUserLoggedIn()) {
                Log.d(TAG, "User is logged out!!!");
                return false;
            }
            InputStream data = (new GetStream()).doRequest(apiStringUrl);

            if (!AppDelegate.instance.isUserLoggedIn()) {
                Log.d(TAG, "User is logged out!!!");
                // The stream is closed here because it will not be copied to a file.
                if (data != null)
                    data.close();
                return false;
            }

            if (data != null) {
               final File file = Utils.copyInputStreamToFile(data, USER_DATA_FILENAME +
                        ((new Date().getTime())) + FILEEXTENSION);

                if (file != null) {

                    progressListener.synchroProgressMax((int) file.length());

                    try {
                        jsonUserHandler.readJsonObjects(file, progressListener);
                    } finally {
                        (new Thread(() -> {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            file.delete();
                        })).start();
                    }
                }

                // Sent whenever a response arrived, even if copying it to a file returned null.
                NotificationCenter.sendLocalNotification("users_data_updated");
            }

        }
        return true;
    }

    /**
     * Sends the badges stored in the database that are waiting to be sent
     */
    private void sendBadges() {

        List<Badge> badges = AppDelegate.instance.getDbHelper().getBadgesToSend();
        // The team-member flag is read once and passed to every badge's request.
        boolean isTeamMember = AppDelegate.instance.isTeam();
        for (Badge item : badges) {
            item.sendRequest(isTeamMember);
        }
    }

    /**
     * Does something only if an executor is still running. It allows 2 seconds for an orderly
     * stop, then interrupts running tasks with shutdownNow and waits 5 more seconds, logging an
     * error if the pool is still alive.
     */
    private void unauthorizedAccess() {

        if (scheduleTaskExecutor != null && !scheduleTaskExecutor.isShutdown()) {
            Log.d(TAG, "schedule executor shutdown");
            scheduleTaskExecutor.shutdown();
            try {
                if (!scheduleTaskExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                    Log.d(TAG, "schedule executor shutdown now");
                    scheduleTaskExecutor.shutdownNow();
                    if (!scheduleTaskExecutor.awaitTermination(5, TimeUnit.SECONDS))
                        Log.e(TAG, "Pool did not terminate");
                }
            } catch (InterruptedException ie) {
                Log.d(TAG, "Thread.currentThread().interrupt()");
                // If this waiting thread is interrupted, the tasks are interrupted too, and the
                // thread's interrupt flag is restored so that it stays visible.
                scheduleTaskExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
            // The listener hears of unauthorized access only when a running executor was found; a
            // second call stops at the null check.
            scheduleTaskExecutor = null;
            progressListener.synchroUnauthorizedAccess();
        }
    }

}
