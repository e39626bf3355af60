/*
 * Keeps the app-wide session state in one singleton: the selected event and its config, the
 * logged-in user, the badge description, sync timestamps and contact categories, all stored in
 * Tray AppPreferences so they survive restarts. `create` builds the instance and reads settings.
 * `prepare` must run next: it restores the stored event and user, opens the event's DB helper and
 * sets the lateinit `colorManager` and `categories`. Login goes through `userLoggedIn` and
 * `setNewUser`. Logout goes through `userLogOut`, which the "unauthorized" broadcast and any 401
 * error also reach. Setting `event` updates config, `ApiRequest`, `commonSettings`, the DB helper
 * and preferences, then broadcasts "TAG EVENT UPDATED".
 */
package com.teldelor.demo.tools

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.app.ActivityCompat
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.teldelor.demo.R
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.analytic.AnalyticService
import com.teldelor.demo.exhibitor.ExhibitorProfileActivity
import com.teldelor.demo.interfaces.NotificationObserver
import com.teldelor.demo.launch.LaunchActivity
import com.teldelor.demo.models.ContactCategory
import com.teldelor.demo.models.Country
import com.teldelor.demo.models.Event
import com.teldelor.demo.models.EventWrap
import com.teldelor.demo.models.Person
import com.teldelor.demo.models.PersonState
import com.teldelor.demo.models.Sponsor
import com.teldelor.demo.models.User
import com.teldelor.demo.models.badge.UserBadgeDescription
import com.teldelor.demo.models.config.CommonSettings
import com.teldelor.demo.models.config.Config
import com.teldelor.demo.notification.NotificationMngr
import com.teldelor.demo.notification.NotificationService
import com.teldelor.demo.synchronization.SynchronizationService
import com.teldelor.demo.tools.db.DBHelper
import com.teldelor.demo.tools.request.ApiCommunicatorReceiver
import com.teldelor.demo.tools.request.ApiRequest
import com.teldelor.demo.tools.request.SimpleReceiver
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import net.grandcentrix.tray.AppPreferences
import net.grandcentrix.tray.core.ItemNotFoundException
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AppDelegate private constructor(val context: Context) : NotificationObserver, ApiCommunicatorReceiver {

    /**
     * Set only in `prepare`; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var colorManager: ColorManager
    /**
     * Rebuilt by `initDBHelper` for the current event id, and null until an event is known.
     */
    var dbHelper: DBHelper? = null

    /**
     * Filled by `createCategories` during `prepare`, either from preferences or with four
     * defaults.
     */
    lateinit var categories: MutableList<ContactCategory>

    val citiesCache = HashMap<String, List<String>>()
    val countriesCache: MutableList<Country> = ArrayList()

    var user: User? = null
        private set
    /**
     * Get current authorized user token
     */
    val userToken: String
        get() {
            // Copied to a local so the smart cast holds. With no user, or a user with a null
            // token, the getter returns an empty string.
            val user = this.user
            if (user != null) {
                val token = user.token
                if (token != null) return token
            }
            return ""
        }

    /**
     * Returns 0 when no user is logged in.
     */
    val userId: Long
        get() = user?.account ?: 0L

    val commonSettings: CommonSettings

    private val mDBUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "mDBUpdatedReceiver: receive notification from: $context, intent: $intent")
            // Reloads user info from the DB with a no-op callback. It is registered for
            // "db_updated" only in `userLoggedIn`.
            user?.updateInfoFromDB { }
        }
    }
    private val mSynchroStoppedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "mSynchroStoppedReceiver: receive notification from: $context, intent: $intent")
        }
    }
    /**
     * Registered for "unauthorized" by `prepare` (only when a user is restored) and by
     * `userLoggedIn`. `userLogOut` unregisters it, and the paired flag stops double registration.
     */
    private val mUnauthorizeSignalReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "mUnauthorizeSignalReceiver: receive notification from: $context, intent: $intent")
            didReceivedUnauthorizedStatus()
        }
    }

    var config: Config? = null
        set(value) {
            // Every assignment, null included, sends both notifications so listeners reload the
            // menu and the colors.
            field = value
            field?.prepareMenu()
            NotificationCenter.sendLocalNotification("TAG CONFIG UPDATED")
            NotificationCenter.sendLocalNotification("colors_updated")
            Log.d(TAG, "did set config: $value");
        }
    /**
     * The JvmName avoids a JVM signature clash with the property's own `getConfig`, so Java sees
     * this function as `obtainConfig`.
     */
    @JvmName("obtainConfig") fun getConfig() = config
    var transitionImage: Bitmap? = null

    /**
     * True when the isTablet resource flag is set for the device.
     */
    var isTabletSize: Boolean = false

    /**
     * Nothing in this class reads or writes it.
     */
    var isCameraAccepted: Boolean = false

    fun setUserLoggedIn(isUserLoggedIn: Boolean) {
        this.isUserLoggedIn = isUserLoggedIn
    }

    /**
     * Login state comes only from whether `user` is non-null.
     */
    fun isUserLoggedIn() = user != null
    private var isRegisterDBUpdatedReceiver = false
    private var isRegisterUnauthorizeSignalReceiver = false
    var isUserLoggedIn = false
        /**
         * The getter ignores the stored flag and asks `isUserLoggedIn()`. The JvmName keeps it
         * from clashing with that function's JVM signature.
         */
        @JvmName("isUserLoggedInValue") get() = isUserLoggedIn()
        private set
    /**
     * Loaded in `init` from preferences, defaulting to true. It is cleared only by
     * `setStartAuthorized`.
     */
    private var needStartAuthorization: Boolean = false

    //executors for some time consuming tasks
    private var taskExecutor: ExecutorService? = null
    var event: Event? = null
        get() {
            // A lazy restore. If nothing is cached, it reads the stored event and pushes it to
            // `ApiRequest`, which may get null when nothing valid is stored.
            if(field == null){
                field = getStoredEvent()
                ApiRequest.updateEvent(field)
            }
            return field
        }
        set(event) {
            Log.d(TAG, "setEvent: $event");
            // Compared with `!=` (equals), so assigning an equal event triggers no config, DB or
            // notification work.
            if (field != event) {
                field = event
                // Config is set before `updateFromConfig` so that call sees the new event's
                // config. A null event leaves config null as well.
                config = event?.config
                if (event != null) {
                    ApiRequest.updateEvent(event)
                    commonSettings.updateFromConfig(config)
                    // Must follow the field assignment, because `initDBHelper` reads `event?.id`
                    // to pick the database.
                    initDBHelper()
                    // `getStoredEvent` later parses this string with `Event.parseEvent`, so the
                    // event's `toString` must produce text that parser accepts.
                    sharedPreferences.put(KEY_EVENT, event.toString())
                } else {
                    sharedPreferences.remove(KEY_EVENT);
                }
                NotificationCenter.sendLocalNotification("TAG EVENT UPDATED")
            }
        }

    /**
     * The setter caches the list and writes it as EventWrap JSON to preferences. The getter parses
     * that JSON only when no list is cached yet.
     */
    var eventsList: ArrayList<Event>? = null
        get() {
            // A missing key throws ItemNotFoundException, which is swallowed, so the getter
            // returns null.
            if (field == null) {
                try {
                    val value = sharedPreferences.getString(KEY_EVENTS_LIST)
                    if (value != null) {
                        field = Event.parseEvents(value)
                    }
                } catch (e: ItemNotFoundException) {
                }
            }
            return field
        }
        set(eventsList) {
            field = eventsList
            if (eventsList != null) {
                // Wrapped in `EventWrap` so the stored JSON has the shape `Event.parseEvents`
                // reads back.
                val json = Gson().toJson(EventWrap(eventsList))
                sharedPreferences.put(KEY_EVENTS_LIST, json)
            } else {
                sharedPreferences.remove(KEY_EVENTS_LIST)
            }
        }
    /**
     * Timestamp of the last common DB synchronization for the current event,
     * kept in shared preferences
     */
    var commonLastTimestamp: Long
        get() = sharedPreferences.getLong(TIMESTAMP_COMMON_DB_SYNCHRONIZATION + (event?.id ?: 0L), 0)
        set(timestamp) = sharedPreferences.put(TIMESTAMP_COMMON_DB_SYNCHRONIZATION + (event?.id ?: 0L), timestamp)

    /**
     * Timestamp of the last visitor synchronization for the current event,
     * kept in shared preferences
     */
    var visitorLastTimestamp: Long
        get() = sharedPreferences.getLong(TIMESTAMP_VISITOR_SYNCHRONIZATION + (event?.id ?: 0L), 0)
        set(timestamp) = sharedPreferences.put(TIMESTAMP_VISITOR_SYNCHRONIZATION + (event?.id ?: 0L), timestamp)

    /**
     * Timestamp of the last user synchronization,
     * kept in shared preferences
     */
    var userLastTimestamp: Long
        get() = sharedPreferences.getLong(TIMESTAMP_LAST_USER_SYNCHRONIZATION, 0)
        set(timestamp) = sharedPreferences.put(TIMESTAMP_LAST_USER_SYNCHRONIZATION, timestamp)

    /**
     * Tray preferences created in `init`. Every persisted value in this class goes through it.
     */
    val sharedPreferences: AppPreferences

    /**
     * Completion callback for `updateLeadCapturePermission`, called on both success and failure.
     */
    interface RequestFinish {
        fun requestFinished()
    }

    var badgeDescription: UserBadgeDescription? = null
        set(description) {
            field = description
            // Clearing the description also deletes it from preferences. A non-null value is
            // stored by its `toString` and read back by `UserBadgeDescription.fromJson`.
            if (description == null)
                sharedPreferences.remove(TAG_PREFERENCE_BADGE_DESCRIPTION)
            else
                sharedPreferences.put(TAG_PREFERENCE_BADGE_DESCRIPTION, description.toString())
        }

    fun needStartAuthorization(): Boolean {
        // True only when the settings define a start authorization and it has not yet been marked
        // done.
        return commonSettings.startAuthorization != null && needStartAuthorization
    }

    /**
     * Mark the start authorization as done and store the flag
     */
    fun setStartAuthorized() {
        needStartAuthorization = false
        sharedPreferences.put(TAG_NEED_START_AUTHORIZATION, false)
    }

    private fun getStoredEvent(): Event? {
        Log.d(TAG, "getStoredEvent");
        try {
            // A stored null value is turned into an empty string before parsing. A missing key
            // raises ItemNotFoundException, which is ignored, and the method returns null.
            val json = sharedPreferences.getString(KEY_EVENT) ?: ""
            return Event.parseEvent(json);
        } catch (e: JsonSyntaxException) {
            // Unparsable stored JSON is logged and treated as no stored event.
            Log.e(TAG, "storedEvent", e)
        } catch (e: ItemNotFoundException) {
        }
        return null
    }

    private fun getStoredUser(): User? {
        var user: User? = null
        try {
            val prefs = sharedPreferences.getString(USER_TAG)
            if (prefs != null) {
                // Deserializes the JSON written by `setNewUser`. A missing key or null value
                // leaves the result null.
                user = User.fromJson(prefs)
            }
        } catch (e: ItemNotFoundException) {
            Log.d(TAG, "User prefs not found")
        }

        return user
    }

    /**
     * Initialize database helper
     */
    fun initDBHelper() {
        // With no event, helper id 0 is used. The language update runs before the user tables are
        // created.
        dbHelper = DBHelper.getHelper(context, event?.id ?: 0L)
        dbHelper?.updateLanguage()
        dbHelper?.createUserTables()
    }

    init {
        Log.d(TAG, "start init AppDelegate");
        // Settings are prepared before preferences exist, and neither depends on the other here.
        commonSettings = CommonSettings.prepareConfig()
        sharedPreferences = AppPreferences(context)

        needStartAuthorization = sharedPreferences.getBoolean(TAG_NEED_START_AUTHORIZATION, true)
        // Read from a boolean resource, so the value follows the device's resource qualifiers.
        isTabletSize = context.resources.getBoolean(R.bool.isTablet)
        Log.d(TAG, "finish init AppDelegate");
    }

    /**
     * Restore the stored event, user and badge,
     * init all inner helpers and receivers
     */
    fun prepare() {
        // Goes through the event setter. While the field is still null, a restored non-null event
        // triggers the full config, `ApiRequest`, DB helper and persistence cascade.
        event = getStoredEvent()
        user = getStoredUser()
        if (user != null) {
            // After the DB reload, lead-capture permission is fetched from the server.
            user?.updateInfoFromDB { updateLeadCapturePermission() }
            if (!isRegisterUnauthorizeSignalReceiver) {
                NotificationCenter.registerReceiver(mUnauthorizeSignalReceiver, "unauthorized")
                isRegisterUnauthorizeSignalReceiver = true
            }
        }
        // Writing back through the setter stores the restored value again, or removes the key when
        // nothing was restored.
        badgeDescription = getStoredBadgeDescription()
        if (user != null) {
            ApiRequest.updateUser(user)
        }
        if (event != null) {
            ApiRequest.updateEvent(event)
            initDBHelper()
        }
        // The lateinit fields and the executor are set here. `colorManager`, `categories` and
        // `clearImageCache` need `prepare` to have run.
        colorManager = ColorManager.create()
        taskExecutor = Executors.newSingleThreadExecutor()
        createCategories()
        NotificationService.initService(context)
    }

    /**
     * Called when user logged in and update user params
     */
    fun userLoggedIn(response: String) {
        Log.d(TAG, "db helper: $dbHelper")
        try {
            // Both receivers are guarded by flags so repeated logins do not register them twice.
            // They are registered before parsing, so they stay registered even if the JSON is
            // invalid.
            if (!isRegisterDBUpdatedReceiver) {
                NotificationCenter.registerReceiver(mDBUpdatedReceiver, "db_updated")
                isRegisterDBUpdatedReceiver = true
            }
            if (!isRegisterUnauthorizeSignalReceiver) {
                NotificationCenter.registerReceiver(mUnauthorizeSignalReceiver, "unauthorized")
                isRegisterUnauthorizeSignalReceiver = true
            }
            // `optLong` gives 0 and `optString` gives an empty string for missing fields. Only a
            // malformed body throws, which leaves the current user unchanged.
            val json = JSONObject(response)
            val userID = json.optLong("id")
            val token = json.optString("token")
            setNewUser(User(userID, token))
        } catch (e: JSONException) {
            Log.e(TAG, "userLoggedIn: ", e)
        }
    }

    /**
     * Log the user out after an unauthorized status was received
     */
    fun didReceivedUnauthorizedStatus() {
        // Session state is cleared first, then the "com.teldelor.unauthorized_access" notification
        // tells the UI to show the logout screen.
        userLogOut()
        showLogoutInfoScreen()
    }

    /**
     * Send a local notification about the unauthorized access
     */
    fun showLogoutInfoScreen() {
        NotificationCenter.sendLocalNotification("com.teldelor.unauthorized_access")
    }

    fun userLogOut() {
        // Sync is stopped before the user DB is cleaned and the user is cleared. Assigning
        // `badgeDescription` null also removes its preference key.
        SynchronizationService.appUserLogout()
        if (isRegisterUnauthorizeSignalReceiver) {
            NotificationCenter.unregisterReceiver(mUnauthorizeSignalReceiver)
            isRegisterUnauthorizeSignalReceiver = false
        }
        NotificationMngr.cancelAll()
        dbHelper?.cleanUserDB()
        user = null
        badgeDescription = null
        // `ApiRequest` gets null so later requests carry no user.
        ApiRequest.updateUser(null)
        sharedPreferences.remove(TIMESTAMP_LAST_USER_SYNCHRONIZATION)
        sharedPreferences.remove(USER_TAG)
        AnalyticService.sendAnalytics(AnalyticPage.UserLoggedOut)
    }

    fun updateLeadCapturePermission(listener: RequestFinish? = null) {
        // Falls back to exhibitor id 0 when the user has no person.
        val exhibitorId = user?.person?.exhibitorId ?: 0L
        ApiRequest.apiService.getLeadCapturePermission(exhibitorId = exhibitorId).enqueue(object : Callback<Boolean> {
            override fun onFailure(call: Call<Boolean>?, t: Throwable?) {
                Log.e(TAG, "updateLeadCapturePermission", t)
                listener?.requestFinished()
            }

            override fun onResponse(call: Call<Boolean>?, response: Response<Boolean>?) {
                Log.d(TAG, "updateLeadCapturePermission: response $response")
                if (response != null && response.isSuccessful) {
                    // `enableLeadCapture` changes only on a successful response with a body.
                    // Failures and empty bodies leave it as it was.
                    response.body()?.let { user?.enableLeadCapture = it }
                }
                listener?.requestFinished()
            }
        })
    }

    fun canAddToConnectionVisitor(visitorId: Long): Boolean {
        // True for anonymous use, or when the visitor is someone else. For example, with account 5
        // and visitorId 5 the result is false.
        return !isUserLoggedIn() || user?.account != visitorId
    }

    override fun receiveNotification(tag: String) {
        // Maps the same tags the broadcast receivers handle, for callers that deliver them through
        // `NotificationObserver`.
        when (tag) {
            "db_updated" -> user?.updateInfoFromDB {  }
            "unauthorized" -> didReceivedUnauthorizedStatus()
            SYNCHRONIZE_STOPPED -> Crashlytics.log(1, TAG, "remove observer")
        }
    }

    override fun receiveResponse(response: String, tag: String) {
        // Only "db_updated" responses produce feedback, as a success toast.
        if (tag == "db_updated") {
            Log.d(TAG, "db_updated")
            Toast.makeText(context, R.string.success, Toast.LENGTH_SHORT).show()
        }
    }

    override fun receiveError(errorCode: Int, reasonPhrase: String, tag: String) {
        Crashlytics.log(1, "errorCode: ", errorCode.toString())
        Log.d(TAG, "receiveError: $errorCode, reasonPhrase: $reasonPhrase, tag: $tag")
        // A 401 logs the user out through the same path as the "unauthorized" broadcast. Any other
        // code shows its reason phrase as a toast.
        if (errorCode == 401) {
            didReceivedUnauthorizedStatus()
        } else {
            Toast.makeText(context, reasonPhrase, Toast.LENGTH_SHORT).show()
        }
    }

    override fun noInternetConnection(tag: String) {
        if (tag == "db_updated") {
            Toast.makeText(context, R.string.toast_nointernet, Toast.LENGTH_SHORT).show()
        }
    }

    fun setNewUser(user: User) {
        // Persisted as Gson JSON under `USER_TAG`, the same key `getStoredUser` reads on the next
        // launch.
        this.user = user
        sharedPreferences.put(USER_TAG, Gson().toJson(user))

        Crashlytics.setUserIdentifier(user.account.toString())
        Crashlytics.setUserName(user.person?.title)

        ApiRequest.updateUser(user)

        AnalyticService.sendAnalytics(AnalyticPage.UserLoggedIn)

        // Lead capture is fetched only after the DB reload has filled the user's person, so the
        // exhibitor id is available.
        this.user?.updateInfoFromDB { updateLeadCapturePermission() }
        // Records the event the login belongs to, or 0 when none is selected.
        sharedPreferences.put(LAST_EXHIBITION_ID, event?.id ?: 0L)
    }

    fun onConfigurationChanged(){}

    fun clearAllLastTimestamps() {
        Log.d(TAG, "clearAllLastTimestamps");
        sharedPreferences.remove(TIMESTAMP_LAST_USER_SYNCHRONIZATION)
        // Only the current event's keys are removed. Per-event timestamps for other events remain.
        sharedPreferences.remove(TIMESTAMP_COMMON_DB_SYNCHRONIZATION + (event?.id ?: 0L))
        sharedPreferences.remove(TIMESTAMP_VISITOR_SYNCHRONIZATION + (event?.id ?: 0L))
        // After removal, each getter returns its default of 0.
        Log.d(TAG, "CommonLastTimestamp = $commonLastTimestamp");
        Log.d(TAG, "VisitorLastTimestamp = $visitorLastTimestamp");
        Log.d(TAG, "UserLastTimestamp = $userLastTimestamp");
    }

    fun updateEventInfo(updateListener: (() -> Unit)? = null) {
        receiveEvents(KEY_EVENTS_LIST, object : SimpleReceiver() {
            override fun receiveResponse(response: String, tag: String) {
                try {
                    val body = JSONObject(response)
                    // A body that contains an "error" key is not parsed, but the listener is still
                    // invoked. A JSONException skips the listener, and so do network errors or a
                    // lost connection.
                    if (!body.has("error")) {
                        val events = Event.parseEvents(response)
                        eventsList = events
                        if (events.isNotEmpty() && event != null) {
                            for (e in events) {
                                // Replaces the current event with the fresh copy that has the same
                                // id. The event setter acts only if the copy differs, for example
                                // in its config.
                                if (e.id == event?.id) {
                                    Log.d(TAG, "update event $e");
                                    event = e
                                    break
                                }
                            }
                        }
                    }
                    updateListener?.invoke()
                } catch (e: JSONException) {
                    Crashlytics.logException(e)
                    Log.e(TAG, "updateEventInfo", e);
                }

            }

            override fun receiveError(errorCode: Int, reasonPhrase: String, tag: String) {
                Log.e(TAG, "updateEventInfo")
            }

            override fun noInternetConnection(tag: String) {
                Log.e(TAG, "updateEventInfo");
            }
        })
    }

    fun defaultUserRequestParams(): HashMap<String, String> {
        // Returns a new empty mutable map on each call.
        return hashMapOf()
    }

    fun clearImageCache(model: String, ids: List<Long>) {
        // An event with no `apiUrl` gives the base "/app/image/?".
        val imageUrl = (this.event?.apiUrl ?: "") + "/app/image/?"
        val handler = Handler(Looper.getMainLooper())
        // Runs on the single-thread executor from `prepare`, so calls queue in order. Before
        // `prepare`, the executor is null and nothing runs.
        taskExecutor?.execute {
            for (id in ids) {
                // For example, model "person" with ids [1, 2] logs two URLs ending
                // "model=person&id=1" and "model=person&id=2".
                Log.d(TAG, "clearImageCache: ${imageUrl}model=$model&id=$id")
            }
            // The finish log is posted to the main looper after all ids are processed.
            handler.post { Log.d(TAG, "clearImageCache: finished for $model") }
        }
    }

    /**
     * Load contact categories from preferences or store the default ones
     */
    private fun createCategories() {
        categories = ArrayList()
        val saved = sharedPreferences.getString(CLIENT_CATEGORIES, null)

        if (saved == null) {
            // The default ids 0 to 3 are written back immediately, so later launches read them
            // from preferences.
            categories.add(ContactCategory(0, "Potential client"))
            categories.add(ContactCategory(1, "Potential partner"))
            categories.add(ContactCategory(2, "Supplier"))
            categories.add(ContactCategory(3, "Other"))
            val gson = Gson()
            val json = gson.toJson(categories)
            sharedPreferences.put(CLIENT_CATEGORIES, json)
        } else {
            // The TypeToken keeps the generic element type, so Gson builds `ContactCategory`
            // objects instead of maps.
            val listType = object : TypeToken<List<ContactCategory>>() {}.type
            val list = Gson().fromJson<List<ContactCategory>>(saved, listType)
            categories.addAll(list)
        }
    }

    /**
     * Refresh user info and request the badge description when the user has a badge
     */
    @JvmOverloads
    fun updateBadgeDescription(listener: (() -> Unit)? = null) {
        Log.d(TAG, "update user: $user")
        user?.updateInfoFromDB {
            // The callback gets the reloaded user. A null person gives null, which also differs
            // from 0, so the request is still made. Only an explicit badge id of 0 skips it.
            if (it.person?.badgeId != 0L) requestBadgeDescription(listener)
        }
    }

    fun putSocialData(socialData: String) {
        // Keyed per event, with id 0 when none is selected.
        sharedPreferences.put(TAG_SOCIAL_INFO + (event?.id ?: 0L), socialData)
    }

    fun getSocialData(): String? {
        // Returns an empty string when nothing is stored for the current event.
        return sharedPreferences.getString(TAG_SOCIAL_INFO + (event?.id ?: 0L), "")
    }

    /**
     * Get user badge info from server
     */
    fun requestBadgeDescription(listener: (() -> Unit)?) {
        if (user != null) {
            val params = HashMap<String, String>()
            // Missing badge, event or place ids are each sent as "0".
            params["id"] = (user?.person?.badgeId ?: 0L).toString()
            params["event_id"] = (this.event?.id ?: 0L).toString()
            params["place_id"] = (this.event?.placeId ?: 0L).toString()
            try {
                ApiRequest().simpleGet("getbadge", null, params, "badgeInfo", object : ApiCommunicatorReceiver {
                    override fun receiveResponse(response: String, tag: String) {
                        val description: UserBadgeDescription? = UserBadgeDescription.fromJson(response)
                        if (description != null) {
                            // The setter stores the description's `toString`, and the next line
                            // then overwrites the same key with the raw response. The listener
                            // fires only when parsing gave a description.
                            badgeDescription = description
                            sharedPreferences.put(TAG_PREFERENCE_BADGE_DESCRIPTION, response)
                            listener?.invoke()
                        } else {
                            Log.d(TAG, "empty badge info")
                        }
                    }

                    override fun receiveError(errorCode: Int, reasonPhrase: String, tag: String) {
                        Log.d(TAG, "error: $errorCode $reasonPhrase")
                    }

                    override fun noInternetConnection(tag: String) {
                        Log.d(TAG, "NIC: $tag")
                    }
                })
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    fun getContactCategoriesName(): List<String> {
        val list = ArrayList<String>()
        // The leading empty entry shifts positions by one: entry i+1 is `categories[i]`. With the
        // defaults the list has five names, starting with "".
        list.add("")

        for (category in categories) {
            list.add(category.name)
        }
        return list
    }

    private fun getStoredBadgeDescription(): UserBadgeDescription? =
            UserBadgeDescription.fromJson(sharedPreferences.getString(TAG_PREFERENCE_BADGE_DESCRIPTION, null))

    fun isTeam(): Boolean {
        // Exhibitors and team members count as team. Every other state, or no user or person, does
        // not.
        return user?.person?.personState == PersonState.Exhibitor || user?.person?.personState == PersonState.TeamMember
    }

    companion object {
        /**
         * Assigned by `create`. Reading it before the first `create` throws.
         */
        lateinit var instance: AppDelegate
        /**
         * Renamed for the JVM so it does not clash with the property's generated `getInstance`
         * getter.
         */
        @JvmName("obtainInstance") fun getInstance() = instance
        private val CLIENT_CATEGORIES = "client categories"
        private val KEY_EVENT = "com.teldelor.AppDelegate.event";
        private val KEY_EVENTS_LIST = "exhibitions list";

        const val LAST_EXHIBITION_ID = "lastExhibitionId"

        private val TAG = "AppDelegate";
        private val TAG_PREFERENCE_BADGE_DESCRIPTION = "user badge description"
        private val HTTPS = "https://"
        private val TAG_NEED_START_AUTHORIZATION = "com.teldelor.authorized"
        private val SYNCHRONIZE_STOPPED = "synchronise_stopped"

        /**
         * Constants for stored user prefs in preference storage
         */
        private val USER_TAG = "com.teldelor.user"
        private val TAG_SOCIAL_INFO = "social infos"
        private val TIMESTAMP_VISITOR_SYNCHRONIZATION = "lastVisitorSynchronization"
        private val TIMESTAMP_LAST_USER_SYNCHRONIZATION = "lastUserSynchronization"
        private val TIMESTAMP_COMMON_DB_SYNCHRONIZATION = "lastDbSynchronization"

        /**
         * Each call builds a new instance and replaces the previous one, so objects holding the
         * old instance keep separate state.
         */
        @Synchronized
        fun create(context: Context): AppDelegate {
            Log.d(TAG, "App Delegate create");
            return AppDelegate(context).also { instance = it }
        }

        @JvmStatic
        fun startLaunchActivity(fromActivity: Activity, needLogin: Boolean) {
            val loginIntent: Intent = Intent(fromActivity.applicationContext, LaunchActivity::class.java)
            if (needLogin) {
                // Asks the launch screen to open in login mode.
                loginIntent.putExtra("com.teldelor.demo.LaunchActivity.login", true)
            }
            // CLEAR_TOP, together with finishing the caller, drops the launch activity's instances
            // above it in the back stack.
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            fromActivity.startActivity(loginIntent)
            fromActivity.finish()
        }

        @JvmStatic
        fun startChooseLaunchActivity(activity: Activity) {
            // Clearing the event runs the setter: config becomes null, the stored event is
            // removed, and "TAG EVENT UPDATED" is sent.
            AppDelegate.instance.event = null
            val loginIntent: Intent = Intent(activity.getApplicationContext(), LaunchActivity::class.java)
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(loginIntent)
            activity.finish()
        }

        /**
         * Opens the exhibitor profile or the website of the clicked sponsor
         *
         * @param sponsor the sponsor that was clicked
         * @param activity the context that wants the information
         */
        @JvmStatic
        fun onSponsorPageItemClicked(activity: Context, sponsor: Sponsor) {
            if (sponsor.exhibitor_id > 0) {
                // The DB lookup runs on a new thread, and `exhibitorsItemClicked` is then called
                // from that thread too.
                Thread {
                    val exhibitor = instance.dbHelper?.obtainExhibitorById(sponsor.exhibitor_id)
                    if (exhibitor != null) {
                        exhibitorsItemClicked(activity, exhibitor)
                    }
                }.start()
            } else if (!TextUtils.isEmpty(sponsor.website)) {
                // open Uri
                val uri = Uri.parse(sponsor.website)
                var scheme = uri.scheme
                // A website without a scheme gets "https", taken from `HTTPS` without its "://".
                if (TextUtils.isEmpty(scheme)) scheme = HTTPS.removeSuffix("://")

                var authority = uri.authority
                // A relative website such as "/booth/12" takes both scheme and host from the
                // event's `webUrl`. Without a `webUrl`, the authority stays empty.
                if (TextUtils.isEmpty(authority) && !TextUtils.isEmpty(AppDelegate.instance.event?.webUrl)) {
                    val appUri = Uri.parse(AppDelegate.instance.event?.webUrl)
                    scheme = appUri.scheme
                    authority = appUri.authority
                }

                val path = uri.path
                val query = uri.query
                val fragment = uri.fragment

                val builder = Uri.Builder()
                        .scheme(scheme)
                        .authority(authority)
                        .path(path)
                        .query(query)
                        .fragment(fragment)

                val openURLIntent = Intent(Intent.ACTION_VIEW, builder.build())
                // NEW_TASK lets a non-Activity context start the chooser. Nothing starts when no
                // app can handle the URI.
                openURLIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                if (openURLIntent.resolveActivity(AppDelegate.instance.context.getPackageManager()) != null) {
                    val newOpenURLIntent = Intent.createChooser(openURLIntent, "Choose browser")
                    newOpenURLIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivity(newOpenURLIntent)
                }
            }
        }

        internal fun exhibitorsItemClicked(activity: Context, exhibitor: Person) {
            AnalyticService.sendAnalytics(AnalyticPage.Exhibitor, exhibitor.id)
            val exhibitorIntent = Intent(AppDelegate.instance.context, ExhibitorProfileActivity::class.java)
            exhibitorIntent.putExtra("is_hierarchy", true)
            exhibitorIntent.putExtra("com.teldelor.demo.exhibitor.ExhibitorProfileActivity.exhibitor", exhibitor)
            if (activity is Activity) {
                // From an Activity the profile is opened for a result with request code 75. Other
                // contexts start it without expecting a result.
                activity.startActivityForResult(exhibitorIntent, 75)
            } else {
                activity.startActivity(exhibitorIntent)
            }
        }

        fun receiveEvents(tag: String = KEY_EVENTS_LIST, listener: ApiCommunicatorReceiver) {
            try {
                // Lists the exhibitions for this app's settings id. The response goes to
                // `listener` under `tag`, and an IOException is only printed.
                ApiRequest().receiveGet("app", "getexhibitions", hashMapOf("app_id" to instance.commonSettings.id.toString()), tag, listener)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        /**
         * Check Storage permission
         * @param activity
         * @param requestCode
         * @return true if permission granted, else return false
         */
        fun checkStoragePermissionGranted(activity: Activity, requestCode: Int): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Both storage permissions must be granted. If either is missing, both are
                // requested and the answer arrives later in the activity's
                // `onRequestPermissionsResult` with `requestCode`.
                if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    return true
                } else {
                    ActivityCompat.requestPermissions(activity, arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
                    return false
                }
            } else {
                // permission is automatically granted on sdk<23 upon installation
                return true
            }
        }
    }
}
