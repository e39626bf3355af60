package com.teldelor.demo.notification

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.text.Html
import android.util.Log

import com.teldelor.demo.activities.MainActivity
import com.teldelor.demo.interfaces.db.OnFinishQueryCollectionListener
import com.teldelor.demo.models.AppNotification
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.NotificationCenter

class NotificationService : Service() {

    private var notifications: MutableSet<AppNotification>? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.teldelor.successk.app1.users_data_updated")
                handleActionUserUpdate()
        }
    }

    override fun onCreate() {
        super.onCreate()
        notifications = HashSet()

        NotificationCenter.registerReceiver(receiver, "users_data_updated")
    }

    override fun onDestroy() {
        NotificationCenter.unregisterReceiver(receiver)
        super.onDestroy()
    }

    private fun handleActionUserUpdate() {
        val db = AppDelegate.instance.dbHelper
        db?.unreadedNotifications(object : OnFinishQueryCollectionListener<AppNotification> {
            override fun onSuccessCollectionQuery(list: Collection<AppNotification>) {
                prepareNotifications(list)
            }
        })
    }

    private fun prepareNotifications(list: Collection<AppNotification>) {
        for (n in list)
            if (notifications?.add(n) == true) showNotification(n)
    }

    private fun showNotification(n: AppNotification) {
        Log.d(TAG, "show notification: $n")
        val text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(n.text, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(n.text)
        }

        NotificationMngr.show(NotificationMngr.NotificationType.ScheduledEvent, text, Intent(this, MainActivity::class.java))
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    companion object {
        private val TAG = "NotificationService"

        private val ACTION_USER_UPDATED = "com.teldelor.demo.notification.action.user.updated"

        fun initService(context: Context) {
            context.startService(Intent(context, NotificationService::class.java))
        }
    }
}
