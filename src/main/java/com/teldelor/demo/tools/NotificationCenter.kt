/*
 * Two ways of passing notifications inside the app. One is an observer registry keyed by tag:
 * `addObserver`, `removeObserver` and `notify` only post tasks to a main-looper Handler, so the
 * map is read and changed on the main thread, in the order the calls were made. The other is a set
 * of static helpers over LocalBroadcastManager. They put a fixed action prefix on every tag and
 * can carry a Bundle extra. They also build favourite-change tags from a model's class, so senders
 * and receivers compute the same action. The broadcast helpers get their context from
 * `AppDelegate.getInstance()`.
 */
package com.teldelor.demo.tools

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.teldelor.demo.interfaces.NotificationObserver
import com.teldelor.demo.models.FavouritableModel
import java.lang.reflect.ParameterizedType

/**
 * Singleton (see `instance`); the private constructor means every caller shares one observer map
 * and one Handler.
 */
@Suppress("MemberVisibilityCanPrivate")
class NotificationCenter private constructor() {

    /**
     * Bound to the main looper, so every posted task runs on the UI thread, one at a time, in
     * posting order.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Maps a tag to its observers. A HashSet makes a second add of an equal observer a no-op. Only
     * the posted tasks change this map, and `RemoveObserverTask` drops empty sets.
     */
    val observersMap: HashMap<String, HashSet<NotificationObserver>> = HashMap()

    fun addObserver(tag: String, observer: NotificationObserver) {
        // Registration is deferred. The observer is not in the map until the main looper runs this
        // task, but a later `notify` is posted after it and so will see it.
        handler.post(AddObserverTask(tag, observer))
    }

    fun removeObserver(tag: String, observer: NotificationObserver) {
        handler.post(RemoveObserverTask(tag, observer))
    }

    fun notify(tag: String) {
        handler.post(NotifyTask(tag))
    }

    @Suppress("unused")
    private inner class AddObserverTask(internal var tag: String, internal var observer: NotificationObserver) : Runnable {
        override fun run () {
            var observers: HashSet<NotificationObserver>? = observersMap[tag]
            Log.d(TAG, "Add :" + Thread.currentThread().toString())
            if (observers == null) {
                observers = HashSet()
                observersMap.put(tag, observers)
            }
            observers.add(observer)
        }

    }

    @Suppress("unused")
    private inner class RemoveObserverTask(internal var tag: String, internal var observer: NotificationObserver) : Runnable {
        override fun run () {
            val observers = observersMap[tag]
            if (observers != null) {
                try {
                    observers.remove(observer)
                    if (observers.isEmpty()) {
                        observersMap.remove(tag)
                    }
                    Log.d(TAG, "Remove observer: tag='" + tag + "', observer=" + observer.toString() + ", " + Thread.currentThread().toString())
                } catch (e : NullPointerException) {
                    Crashlytics.logException(e)
                }
            }
        }
    }

    @Suppress("unused")
    private inner class NotifyTask(internal var tag: String) : Runnable {
        override fun run () {
            val observers = observersMap[tag]
            Log.d(TAG, observers.toString())

            if (observers == null || observers.isEmpty()) return

            Log.d(TAG, "Notify :" + Thread.currentThread().toString())

            for (observer in observers) {
                observer.receiveNotification(tag)
            }
        }
    }

    companion object {

        private var TAG = "NotificationCenter"
        const val TAG_CONFIG_UPDATED: String = "TAG CONFIG UPDATED"
        const val TAG_FAVORITED_OBJECT: String = "TAG FAVORITED OBJECT"
        const val TAG_EVENT_UPDATED: String = "TAG EVENT UPDATED"
        const val TAG_INFO_BUNDLE: String = "TAG INFO BUNDLE"
        const val TAG_VISITORS_UPDATED: String = "visitors_updated"
        const val TAG_DB_CREATED : String = "db_created"
        const val TAG_DB_UPDATED : String = "db_updated"
        const val TAG_FAVORITE_CHANGED : String = "FAVORITE"
        const val TAG_EXHIBITOR_FOCUS : String = "focus on exhibitor"
        const val TAG_USERS_DATA_UPDATED : String = "users_data_updated"
        const val TAG_UNAUTHORIZED : String = "unauthorized"
        const val TAG_NOTIFICATION_COLORS_UPDATED : String = "colors_updated"
        const val TAG_NOTIFICATION_COLORS_PRE_UPDATED : String = "colors_pre_updated"

        const val TAG_NOTIFICATION_USER_DELETED : String = "logged user deleted"

        /**
         * Created eagerly when the companion is first loaded.
         */
        val instance = NotificationCenter()

        /**
         * Builds the tag "FAVORITE.class " plus the canonical name, e.g. "FAVORITE.class
         * com.x.Event". It broadcasts the model under `TAG_FAVORITED_OBJECT` inside the info
         * bundle. The model must also be Parcelable, or the cast throws ClassCastException. The
         * tag is returned.
         */
        fun sendFavoriteChange(model: FavouritableModel) : String {
            val tag = arrayOf(TAG_FAVORITE_CHANGED, "class ${model.javaClass.canonicalName}").joinToString(".")
            Log.d(TAG, "send: " + tag)
            val bundle = Bundle()
            bundle.putParcelable(TAG_FAVORITED_OBJECT, model as Parcelable)
            sendLocalNotification(tag, bundle)
            return tag
        }

        /**
         * Takes the class from the sender's generic superclass argument. A Class argument's
         * `toString()` is "class " plus its name, which gives the same form as the overloads
         * below. If there is no such argument, the tag becomes "FAVORITE." with an empty suffix.
         */
        fun registerFavoriteReceiver (receiver: BroadcastReceiver, sender: Any) : String {
            val tag = arrayOf(TAG_FAVORITE_CHANGED, retrieveClassName(sender)?: "").joinToString(".")
            registerReceiver(receiver, tag)
            return tag
        }

        fun <T : FavouritableModel> registerFavoriteReceiver (receiver: BroadcastReceiver, model: T): String {
            val tag = arrayOf(TAG_FAVORITE_CHANGED, "class ${model.javaClass.canonicalName}").joinToString(".")
            registerReceiver(receiver, tag)
            return tag
        }

        fun <T : FavouritableModel> registerFavoriteReceiver (receiver: BroadcastReceiver, classT: Class<T>): String {
            val tag = arrayOf(TAG_FAVORITE_CHANGED, "class ${classT.canonicalName}").joinToString(".")
            registerReceiver(receiver, tag)
            return tag
        }

        @JvmStatic
        fun registerReceiver (receiver: BroadcastReceiver, tag: String) {
            Log.d(TAG, "registerReceiver tag: " + tag)
            LocalBroadcastManager.getInstance(AppDelegate.getInstance().context).registerReceiver(receiver, IntentFilter("com.teldelor.successk.app1." + tag))
        }

        // First type argument of the object's generic superclass, if it has one
        fun retrieveClassName(t: Any) : String? =
                (t.javaClass.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.get(0)?.toString()

        @JvmStatic
        fun sendLocalNotification(tag:String) {
            sendLocalNotification(tag, null)
        }

        @JvmStatic
        fun sendLocalNotification (tag: String, bundle: Bundle?) {
            Log.d(TAG, "send notification tag: " + tag)
            val intent = Intent("com.teldelor.successk.app1." + tag)
            if (bundle != null) {
                intent.putExtra(TAG_INFO_BUNDLE, bundle)
            }
            LocalBroadcastManager.getInstance(AppDelegate.getInstance().context).sendBroadcast(intent)
        }

        @JvmStatic
        fun unregisterReceiver (receiver: BroadcastReceiver) {
            Log.d(TAG, "unregisterReceiver: " + receiver)
            LocalBroadcastManager.getInstance(AppDelegate.getInstance().context).unregisterReceiver(receiver)
        }

        /**
         * Returns null if the intent has no info bundle or the bundle has no model. The cast to T
         * is unchecked, so a wrong T only fails where the caller uses the result.
         */
        fun <T : FavouritableModel> retrieveFavoritableModel(intent: Intent) : T? {
            val args = intent.getBundleExtra(TAG_INFO_BUNDLE)
            if (args != null) {
                val model = args.getParcelable<Parcelable>(TAG_FAVORITED_OBJECT) as FavouritableModel?
                if (model != null) {
                    @Suppress("UNCHECKED_CAST")
                    return model as T
                }
            }
            return null
        }
    }

}
