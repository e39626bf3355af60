/*
 * Collects analytics records that arrive as service intents, stores them in SQLite through
 * AnalyticDBHelper, and periodically posts pending rows to a statistics server. The companion's
 * sendAnalytics, stopAnalyticService and startedInternetConnection each start the service with one
 * extra, which onStartCommand dispatches. Inserts run on a single-thread executor, while sending
 * runs on a separate scheduled executor. That sender starts in onCreate when online or on the
 * internet-available signal, and stops when isConnected finds the device offline. After each post,
 * rows up to the batch timestamp are cleaned on HTTP 200 and otherwise handed to
 * retryPreparedRows.
 */
package com.teldelor.demo.analytic

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.AppStatus
import com.teldelor.demo.tools.ConnectivityReceiver
import com.teldelor.demo.tools.request.AuthInterceptor
import com.teldelor.demo.tools.request.LoggingInterceptor
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class AnalyticService : Service() {

    private val mHandler: Handler = Handler(Looper.getMainLooper())
    private var handler: Handler? = null

    /*
    * SQLite
    * */
    private var mDBHelper: AnalyticDBHelper? = null

    /*
    * Async Task
    * */
    private var mExecutor: ExecutorService? = null

    private var scheduleTaskExecutor: ScheduledExecutorService? = null

    /**
     * Checking connectivity has a side effect: when offline it stops the periodic sender and
     * checks again, and if still offline it enables ConnectivityReceiver so the app can react when
     * a connection returns.
     */
    private val isConnected: Boolean
        get() {
            var connect = AppStatus.getInstance(this).isOnline

            if (!connect) {
                Log.d(TAG, "Isn't connected")
                cancelNetworkTask()

                connect = AppStatus.getInstance(this).isOnline

                if (!connect) {
                    ConnectivityReceiver.enableConnectivityReceiver(this)
                }
            }
            return connect
        }

    override fun onCreate() {
        super.onCreate()
        mDBHelper = AnalyticDBHelper(this)
        // One worker thread keeps inserts in arrival order and off the main thread.
        mExecutor = Executors.newSingleThreadExecutor()

        if (isConnected) startExecuteSendInfoToServer()
    }

    override fun onDestroy() {
        cancelNetworkTask()
        mExecutor?.shutdown()
        Log.d(TAG, "service destroyed")
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Redelivered intents are only logged, so a record in a redelivered intent is not inserted
        // a second time.
        if ((flags and Service.START_FLAG_REDELIVERY) == 0) {
            val info = intent.getParcelableExtra<AnalyticData>(ANALYTICS_OBJECT)

            if (info != null) {
                Log.d(TAG, "onStartCommand save data: " + info)
                mExecutor?.execute(InsertTask(info))
            }

            if (intent.getBooleanExtra(STOP_SERVICE, false)) {
                Log.d(TAG, "stop service")
                stopSelf()
            }

            if (intent.getBooleanExtra(INTERNET_AVAILABLE, false)) {
                // The schedule is cancelled first because startExecuteSendInfoToServer returns
                // early while scheduleTaskExecutor is non-null, so a restart would otherwise be
                // skipped.
                cancelNetworkTask()
                startExecuteSendInfoToServer()
            }
        } else {
            Log.d(TAG, "onStartCommand: else")
        }
        // If the process is killed, Android redelivers the last intent with START_FLAG_REDELIVERY
        // set.
        return Service.START_REDELIVER_INTENT
    }

    @Synchronized
    private fun startExecuteSendInfoToServer() {
        Log.d(TAG, "start network executor")
        if (scheduleTaskExecutor != null) return
        /*
         * if service has started method will be executed every 20 minutes
         * */
        scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor()
        // An initial delay of 0 sends at once, then every 20 minutes. A call while the sender is
        // already running does nothing.
        scheduleTaskExecutor?.scheduleAtFixedRate({ this.sendInfoToServer() }, 0, 20, TimeUnit.MINUTES)
    }

    @Synchronized
    private fun cancelNetworkTask() {
        // shutdown lets a send already in progress finish but stops later runs, and clearing the
        // field lets the next start build a new executor.
        scheduleTaskExecutor?.shutdown()
        scheduleTaskExecutor = null
    }


    /**
     * Runs on the scheduler thread, so the blocking HTTP call below does not touch the main
     * thread.
     */
    private fun sendInfoToServer() {
        Log.d(TAG, "send info to server")

        if (isConnected) {
            // Returns the batch that is ready to send; its timestamp later selects which rows to
            // clean or retry.
            val info = mDBHelper?.infoForSend
            if (info != null) {
                postRequest(info)
            }
        }
    }

    private fun postRequest(info: AnalyticApplicationData) {

        try {
            val formBody: FormBody.Builder = FormBody.Builder()

            for (info1 in info.toNameValues()) {
                // Null values are sent as the literal text "null" rather than omitted.
                formBody.add(info1.first as String, info1.second as String? ?: "null")
            }

            val request: Request=Request.Builder()
                    .url(AppDelegate.instance.commonSettings.analyticsUrl ?: STAT_URL)
                    .post(formBody.build())
                    .build()

            // A synchronous call, made on the scheduler thread.
            val response: Response? = client?.newCall(request)?.execute()

            // use closes the response on every path, and the return inside it skips the retry
            // below only on success.
            response.use {
                if (response != null && response.code()==200) {
                    mDBHelper?.cleanForTimeStamp(info.timestamp)
                    return
                }

                Log.e(TAG, "Request error: " + (response?.message()))
            }
        } catch (e: IOException) {
            Log.e(TAG, e.localizedMessage)
            Crashlytics.logException(e)
        }

        // Reached on a non-200 code, a null response or an IOException.
        mDBHelper?.retryPreparedRows(info.timestamp)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private inner class InsertTask(private val info: AnalyticData) : Runnable {

        override fun run() {
            mDBHelper?.saveInfo(info)
        }
    }

    companion object {

        private val ANALYTICS_OBJECT = "com.teldelor.ANALYTICS.object"
        private val STOP_SERVICE = "com.teldelor.ANALYTICS.stop"
        private val INTERNET_AVAILABLE = "com.teldelor.ANALYTICS.internet_available"

        private val TAG = "AnalyticService"

        private val STAT_URL = "https://statistic.analytics.example/api/pages/add"

        /**
         * Shared by every instance of the service and built once when the companion is
         * initialised.
         */
        private var client:OkHttpClient?=null

        private val timeoutConnection = 240
        private val timeoutSocket = 240

        init {
            // Both timeouts are 240 seconds, which a 20-minute send interval comfortably covers.
            client=OkHttpClient.Builder().addInterceptor(LoggingInterceptor()).addInterceptor(AuthInterceptor()).
                    connectTimeout(timeoutConnection.toLong(), TimeUnit.SECONDS).
                    readTimeout(timeoutSocket.toLong(), TimeUnit.SECONDS).
                    build()


        }

        fun sendAnalytics(page: AnalyticPage) {
            sendAnalytics(AnalyticData(page))
        }

        fun sendAnalytics(page: AnalyticPage, elementId: Long) {
            sendAnalytics(AnalyticData(page, elementId))
        }

        fun sendAnalytics(page: AnalyticPage, elementName: String) {
            sendAnalytics(AnalyticData(page))
        }

        fun sendAnalytics(infoObject: AnalyticOperable) {
            val info = infoObject.analyticDescriptionData()
            if (info != null) {
                sendAnalytics(info)
            }
        }

        /**
         * The other overloads funnel into this method, which starts the service with the record as
         * a parcelable extra.
         */
        fun sendAnalytics(infoObject: AnalyticData) {
            val context = AppDelegate.getInstance().context
            val intent = Intent(context, AnalyticService::class.java)
            intent.putExtra(ANALYTICS_OBJECT, infoObject)
            context.startService(intent)
        }

        fun stopAnalyticService() {
            Log.d(TAG, "received signal STOP service")

            val context = AppDelegate.getInstance().context

            val intent = Intent(context, AnalyticService::class.java)
            intent.putExtra(STOP_SERVICE, true)
            // Stopping goes through onStartCommand, so any record already queued there is handed
            // to the insert executor first.
            context.startService(intent)
        }

        fun startedInternetConnection() {
            Log.d(TAG, "received signal connectivity internet available")
            val context = AppDelegate.getInstance().context

            val intent = Intent(context, AnalyticService::class.java)
            intent.putExtra(INTERNET_AVAILABLE, true)
            context.startService(intent)
        }
    }
}
