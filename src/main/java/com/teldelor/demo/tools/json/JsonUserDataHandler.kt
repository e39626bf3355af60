/*
 * Applies the user-specific part of a sync payload to the local database and the alarm and
 * notification system. The class is a JsonHandler that supplies four key-to-handler maps. The
 * top-level map sends "created", "updated" and "deleted" to the inherited readCreate, readUpdate
 * and readDelete, and reads "timestamp" and "account" itself. The other three maps hold one
 * handler per data key for each of those sections. Each section handler consumes exactly one JSON
 * value at the reader's current position, writes it through dbHelper and reports progress from the
 * bytes read so far. Message and meeting handlers can also post a summary notification, but only
 * after setEnableSendNotification has been called.
 */
package com.teldelor.demo.tools.json

import android.content.ContentValues
import android.content.Context
import android.text.TextUtils
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import com.teldelor.demo.models.Event
import com.teldelor.demo.models.MeetingRelationType
import com.teldelor.demo.notification.NotificationMngr
import com.teldelor.demo.tools.AppDelegate
import java.io.IOException

/**
 * The handler is bound to one event: only the event's id is passed on to JsonHandler. All four
 * dispatch maps are built once, by the property initializers, before any parsing can start.
 */
class JsonUserDataHandler(context: Context, exhibition: Event) : JsonHandler(context, exhibition.id) {
    /**
     * Each map is built eagerly at construction. Its entries are anonymous JsonHelper objects
     * whose execute only calls back into this instance, so building the maps reads nothing from
     * any stream.
     */
    private val jsonMapHelperUserTopLevel: Map<String, JsonHelper> = initUserTopHelper()
    private val jsonMapHelperUserCreated: Map<String, JsonHelper> = initUserCreatedHelper()
    private val jsonMapHelperUserUpdated: Map<String, JsonHelper> = initUserUpdatedHelper()
    private val jsonMapHelperUserDeleted: Map<String, JsonHelper> = initUserDeletedHelper()

    /**
     * Starts false, so a new handler posts no summary notifications. No method turns it back off
     * on the same instance. It gates only the NotificationMngr.show calls: alarms and profile
     * notifications are still set or cancelled when it is false.
     */
    private var enableSendNotification: Boolean = false

    /**
     * Call this before parsing starts. Each handler checks the flag once, after finishing its
     * array, so a call made mid-parse only affects handlers that have not yet reached that check.
     */
    fun setEnableSendNotification() {
        enableSendNotification = true
    }

    /**
     * These overrides return the maps built at construction, so every lookup by the base class
     * sees the same map instance on every call.
     */
    override val jsonMapTopLevel: Map<String, JsonHelper> get() = jsonMapHelperUserTopLevel

    override val jsonMapHelperCreated: Map<String, JsonHelper> get() = jsonMapHelperUserCreated

    override val jsonMapHelperUpdated: Map<String, JsonHelper> get() = jsonMapHelperUserUpdated

    override val jsonMapHelperDeleted: Map<String, JsonHelper> get() = jsonMapHelperUserDeleted

    /**
     * Holds the five keys handled at the payload's top level. The three section keys delegate to
     * inherited readers, which consume the nested object for that section. The timestamp and
     * account values are handled by this class directly.
     */
    private fun initUserTopHelper(): Map<String, JsonHelper> {
        return HashMap<String, JsonHelper>(5).apply {
            put("created", object: JsonHelper() {
                override fun execute(reader: JsonReader) = readCreate(reader)
            })
            put("updated", object: JsonHelper() {
                override fun execute(reader: JsonReader) = readUpdate(reader)
            })
            put("deleted", object: JsonHelper() {
                override fun execute(reader: JsonReader) = readDelete(reader)
            })
            put(JSON_USER_TIME_STAMP, object: JsonHelper() {
                override fun execute(reader: JsonReader) = readUserTimestamp(reader)
            })
            put(JSON_USER_ACCOUNT, object: JsonHelper() {
                override fun execute(reader: JsonReader) = readUserAccount(reader)
            })
        }
    }

    /**
     * Maps the fourteen data keys accepted inside the "created" section. favorite_speaker appears
     * only here and has no entry in the updated or deleted maps. Most entries wrap their handler
     * in start and finish debug logs; the connection, connection_ext and message entries call the
     * handler directly.
     */
    private fun initUserCreatedHelper(): Map<String, JsonHelper> {
        return HashMap<String, JsonHelper>(17).apply {
            put(JSON_CONNECTION, object: JsonHelper() {
                override fun execute(reader: JsonReader) = createConnection(reader)
            })
            put(JSON_CONNECTION_EXT, object: JsonHelper() {
                override fun execute(reader: JsonReader) = createConnectionExt(reader)
            })
            put(JSON_MESSAGE, object: JsonHelper() {
                override fun execute(reader: JsonReader) = createMessage(reader)
            })
            put(JSON_MEETINGS, object: JsonHelper() {
                // The log lines bracket the whole handler, including the database writes and alarm
                // scheduling, so the gap between the two timestamps in the log is the time spent
                // on this key.
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "create meetings start")
                    createMeetings(reader)
                    Log.d(TAG, "create meetings finish")
                }
            })
            put(JSON_FAVORITE_PRODUCTS, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "create favorite product start")
                    createFavoriteProducts(reader)
                    Log.d(TAG, "create favorite product finish")
                }
            })
            put(JSON_FAVORITE_EVENT, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "create favorite event start")
                    createFavoriteEvent(reader)
                    Log.d(TAG, "create favorite event finish")
                }
            })
            put(JSON_FAVORITE_SPEAKER, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "create favorite speaker start")
                    createFavoriteSpeaker(reader)
                    Log.d(TAG, "create favorite speaker finish")
                }
            })
            put(JSON_SCANS, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "create scans start")
                    createScans(reader)
                    Log.d(TAG, "create scans finish")
                }
            })
            put(JSON_NOTIFICATION, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "create notifications start")
                    createNotification(reader)
                    Log.d(TAG, "create notifications finish")
                }
            })
            put(JSON_NOTIFICATION_TYPE, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "create notification_type start")
                    createNotificationType(reader)
                    Log.d(TAG, "create notification_type finish")
                }
            })
            put(JSON_BRIEFCASE_IMAGES, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "create briefcase_image start")
                    createBriefcaseImages(reader)
                    Log.d(TAG, "create briefcase_image finish")
                }
            })
            put(JSON_BRIEFCASE_MEDIA, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "create briefcase_media start")
                    createBriefcaseMedia(reader)
                    Log.d(TAG, "create briefcase_media finish")
                }
            })
            put(JSON_BUSINESS_MATCH, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "create bm start")
                    createBusinessMatch(reader)
                    Log.d(TAG, "create bm finish")
                }
            })
            put(JSON_VISITED_STANDS, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "create visited_stands start")
                    createVisitedStands(reader)
                    Log.d(TAG, "create visited_stands finish")
                }
            })
        }
    }

    /**
     * Maps the nine data keys accepted inside the "updated" section. Four of them (connection,
     * connection_ext, favorite_products, favorite_event) point to handlers that only consume and
     * discard the value. The briefcase, bm and visited_stands keys have no update entry.
     */
    private fun initUserUpdatedHelper(): Map<String, JsonHelper> {
        return HashMap<String, JsonHelper>(11).apply {
            put(JSON_CONNECTION, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "update connections start")
                    updateConnection(reader)
                    Log.d(TAG, "update connections finish")
                }
            })
            put(JSON_CONNECTION_EXT, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "update connections ext start")
                    updateConnectionExt(reader)
                    Log.d(TAG, "update connections ext finish")
                }
            })
            put(JSON_MESSAGE, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "update message start")
                    updateMessage(reader)
                    Log.d(TAG, "update message finish")
                }
            })
            put(JSON_MEETINGS, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "update meetings start")
                    updateMeetings(reader)
                    Log.d(TAG, "update meetings finish")
                }
            })
            put(JSON_FAVORITE_PRODUCTS, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "update FAVORITE_PRODUCTS start")
                    updateFavoriteProducts(reader)
                    Log.d(TAG, "update FAVORITE_PRODUCTS finish")
                }
            })
            put(JSON_FAVORITE_EVENT, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "update FAVORITE_EVENT start")
                    updateFavoriteEvent(reader)
                    Log.d(TAG, "update FAVORITE_EVENT finish")
                }
            })
            put(JSON_SCANS, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "update SCANS start")
                    updateScans(reader)
                    Log.d(TAG, "update SCANS finish")
                }
            })
            put(JSON_NOTIFICATION, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "update notifications start")
                    updateNotification(reader)
                    Log.d(TAG, "update notifications finish")
                }
            })
            put(JSON_NOTIFICATION_TYPE, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "update notification_type start")
                    updateNotificationType(reader)
                    Log.d(TAG, "update notification_type finish")
                }
            })
        }
    }

    /**
     * Maps the thirteen data keys accepted inside the "deleted" section, the same set as the
     * created map minus favorite_speaker. Every delete handler except deleteMeetings,
     * deleteMessage and deleteFavoriteEvent is a plain id-list delete.
     */
    private fun initUserDeletedHelper(): Map<String, JsonHelper> {
        return HashMap<String, JsonHelper>(16).apply {
            put(JSON_CONNECTION, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "delete CONNECTION start")
                    deleteConnection(reader)
                    Log.d(TAG, "delete CONNECTION finish")
                }
            })
            put(JSON_CONNECTION_EXT, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "delete CONNECTION EXT start")
                    deleteConnectionExt(reader)
                    Log.d(TAG, "delete CONNECTION EXT finish")
                }
            })
            put(JSON_MESSAGE, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "delete MESSAGE start")
                    deleteMessage(reader)
                    Log.d(TAG, "delete MESSAGE finish")
                }
            })
            put(JSON_MEETINGS, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "delete MEETINGS start")
                    deleteMeetings(reader)
                    Log.d(TAG, "delete MEETINGS finish")
                }
            })
            put(JSON_FAVORITE_PRODUCTS, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "delete FAVORITE_PRODUCTS start")
                    deleteFavoriteProducts(reader)
                    Log.d(TAG, "delete FAVORITE_PRODUCTS finish")
                }
            })
            put(JSON_FAVORITE_EVENT, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "delete FAVORITE_EVENT start")
                    deleteFavoriteEvent(reader)
                    Log.d(TAG, "delete FAVORITE_EVENT finish")
                }
            })
            put(JSON_SCANS, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "delete SCANS start")
                    deleteScans(reader)
                    Log.d(TAG, "delete SCANS finish")
                }
            })
            put(JSON_NOTIFICATION, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "delete notifications start")
                    deleteUserNotification(reader)
                    Log.d(TAG, "delete notifications finish")
                }
            })
            put(JSON_NOTIFICATION_TYPE, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "delete notification_type start")
                    deleteUserNotificationType(reader)
                    Log.d(TAG, "delete notification_type finish")
                }
            })
            put(JSON_BRIEFCASE_IMAGES, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "delete briefcase_image start")
                    deleteBriefcaseImages(reader)
                    Log.d(TAG, "delete briefcase_image finish")
                }
            })
            put(JSON_BRIEFCASE_MEDIA, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "delete briefcase_media start")
                    deleteBriefcaseMedia(reader)
                    Log.d(TAG, "delete briefcase_media finish")
                }
            })
            put(JSON_BUSINESS_MATCH, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "delete bm start")
                    deleteBusinessMatch(reader)
                    Log.d(TAG, "delete bm finish")
                }
            })
            put(JSON_VISITED_STANDS, object: JsonHelper() {
                override fun execute(reader: JsonReader) {
                    Log.d(TAG, "delete visited_stands start")
                    deleteVisitedStands(reader)
                    Log.d(TAG, "delete visited_stands finish")
                }
            })
        }
    }

    /**
     * Reads an array of numeric visitor ids into a list and stores all of them with a single
     * dbHelper call. For example, [12, 40] becomes createConnection([12, 40]), and [] passes an
     * empty list. Any non-array value, such as null, is skipped whole, so the reader stays aligned
     * for the next key.
     */
    private fun createConnection(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arrVisitorId = ArrayList<Long>()
            while (reader.hasNext()) {
                // nextLong requires every element to be a number; this loop has no per-element
                // type check.
                val visitorId = reader.nextLong()
                arrVisitorId.add(visitorId)
            }

            dbHelper.createConnection(arrVisitorId)
            // Progress is reported once per array, after the bulk write but before endArray, using
            // the byte count the shared buffered reader has consumed so far.
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Follows the same collect-then-bulk-write pattern as createConnection, but stores the ids
     * through createConnectionExt.
     */
    private fun createConnectionExt(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arrVisitorId = ArrayList<Long>()
            while (reader.hasNext()) {
                val visitorId = reader.nextLong()
                arrVisitorId.add(visitorId)
            }

            dbHelper.createConnectionExt(arrVisitorId)
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Each array element is a message object that JsonParser turns into ContentValues, which are
     * stored one at a time. Every stored message addressed to the current user and still unread
     * adds one to newCount. For example, three messages where two go to userId with readed false
     * give newCount 2, and one MessageNew notification shows that count.
     */
    private fun createMessage(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            var newCount = 0
            while (reader.hasNext()) {
                // prepareMessageFromContentValues must consume the whole element object, or the
                // next hasNext would read from inside it.
                val values = JsonParser.prepareMessageFromContentValues(reader)
                Log.d(TAG, values.toString())

                dbHelper.createMessage(values)

                // ContentValues getAsLong and getAsBoolean return null for a missing or
                // unconvertible value. Such a message is stored but never counted.
                val receiverId = values.getAsLong("receiver_id")
                val readed = values.getAsBoolean("readed")
                if (receiverId != null
                        && receiverId == AppDelegate.getInstance().userId
                        && readed != null
                        && !readed) {
                    ++newCount
                }
            }

            // The array is closed before progress is reported and the notification is posted. This
            // way one notification summarises the whole batch instead of firing per message.
            reader.endArray()
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            if (newCount > 0 && enableSendNotification) {
                NotificationMngr.show(NotificationMngr.NotificationType.MessageNew, newCount)
            }
        } else {
            reader.skipValue()
        }
        Log.d(TAG, "finish createMessage")
    }

    /**
     * For each meeting element, the parser fills the hosts and guests lists passed to it and
     * returns the meeting row. The row is inserted first, then one relation row per host and per
     * guest. Finally an alarm is set from the meeting read back from the database. An element
     * without meeting_id is still inserted but gets no relations, no alarm and no count.
     */
    private fun createMeetings(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            var newCount = 0
            while (reader.hasNext()) {
                // A fresh pair of lists is created per element, so ids from one meeting never
                // carry over into the next meeting's relations.
                val hosts = arrayListOf<Long>()
                val guests = arrayListOf<Long>()
                val values = JsonParser.prepareMeetingFromContentValues(reader, hosts, guests)
                val id = values.getAsLong("meeting_id")
                dbHelper.createMeeting(values)
                if (id != null) {
                    for (visitorId in hosts) {
                        val rel = ContentValues()
                        rel.put("meeting_id", id)
                        rel.put("visitor_id", visitorId)
                        // Hosts and guests share the same relation table and are distinguished
                        // only by the type value taken from MeetingRelationType.
                        rel.put("type", MeetingRelationType.Host.typeId)
                        dbHelper.createRelationMeeting(rel)
                    }
                    for (visitorId in guests) {
                        val rel = ContentValues()
                        rel.put("meeting_id", id)
                        rel.put("visitor_id", visitorId)
                        rel.put("type", MeetingRelationType.Guest.typeId)
                        dbHelper.createRelationMeeting(rel)
                    }
                    // A meeting counts as new for the user only when its guest field equals the
                    // current user id. Meetings the user hosts add nothing to the AppointmentNew
                    // count.
                    val guest = values.getAsLong("guest")
                    if (guest != null && guest == AppDelegate.getInstance().userId) {
                        ++newCount
                    }
                    // The meeting is read back after its row and relations are written, so the
                    // alarm is built from the stored state rather than the raw JSON values.
                    NotificationMngr.setAlarm(dbHelper.getMeetingById(id))
                }
            }
            reader.endArray()

            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            if (newCount > 0 && enableSendNotification) {
                NotificationMngr.show(NotificationMngr.NotificationType.AppointmentNew, newCount)
            }
        } else {
            reader.skipValue()
        }
    }

    /**
     * Stores all numeric product ids from the array with one createFavoriteProducts call. A
     * non-array value is skipped.
     */
    private fun createFavoriteProducts(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arrViewID = ArrayList<Long>()
            while (reader.hasNext()) {
                val viewID = reader.nextLong()
                arrViewID.add(viewID)
            }

            dbHelper.createFavoriteProducts(arrViewID)
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * After the bulk favourite write, each event id is looked up again and handed to setAlarm. An
     * array of n ids therefore costs n extra event lookups. Progress is reported before the array
     * is closed.
     */
    private fun createFavoriteEvent(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arrEventID = ArrayList<Long>()
            while (reader.hasNext()) {
                val eventID = reader.nextLong()
                arrEventID.add(eventID)
            }
            dbHelper.createFavoriteEvent(arrEventID)
            for (id in arrEventID) {
                val event = dbHelper.obtainEventById(id)
                NotificationMngr.setAlarm(event)
            }

            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Stores the numeric speaker ids in one call. Unlike favourite events, favourite speakers get
     * no alarm handling.
     */
    private fun createFavoriteSpeaker(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arrSpeakerID = ArrayList<Long>()
            while (reader.hasNext()) {
                val speakerID = reader.nextLong()
                arrSpeakerID.add(speakerID)
            }

            dbHelper.createFavoriteSpeaker(arrSpeakerID)
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Each scan object is parsed into ContentValues. The email is taken out and removed before
     * insertion, so the scan row is written without it. A non-empty email then updates the visitor
     * named by the same values' visitor_id. TextUtils.isEmpty treats both null and "" as empty, so
     * neither triggers the visitor update.
     */
    private fun createScans(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val values = JsonParser.prepareScanFromContentValues(reader)
                val email = values.getAsString("email")
                values.remove("email")

                dbHelper.createScans(values)

                if (!TextUtils.isEmpty(email)) {
                    dbHelper.updateVisitorEmail(values.getAsLong("visitor_id"), email)
                }

                // Unlike the id-list handlers, progress here is reported after every scan element
                // rather than once per array.
                progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            }

            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Parses and inserts one user notification per element, reporting progress after each insert.
     */
    private fun createNotification(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val values = JsonParser.prepareUserNotification(reader)
                dbHelper.createUserNotification(values)
                progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Parses and inserts one notification type per element, reporting progress after each insert.
     */
    private fun createNotificationType(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val values = JsonParser.prepareUserNotificationType(reader)
                dbHelper.createUserNotificationType(values)
                progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Collects the numeric briefcase media ids and stores them with one createBriefcaseMedia call.
     */
    private fun createBriefcaseMedia(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arrBriefcaseId = ArrayList<Long>()
            while (reader.hasNext()) {
                val viewID = reader.nextLong()
                arrBriefcaseId.add(viewID)
            }

            dbHelper.createBriefcaseMedia(arrBriefcaseId)
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Collects the numeric briefcase image ids and stores them with one createBriefcaseImages
     * call.
     */
    private fun createBriefcaseImages(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arrBriefcaseId = ArrayList<Long>()
            while (reader.hasNext()) {
                val viewID = reader.nextLong()
                arrBriefcaseId.add(viewID)
            }

            dbHelper.createBriefcaseImages(arrBriefcaseId)
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Collects numbers from the array and passes them to createBusinessMatch in one call. The loop
     * also checks the token type, so it stops collecting at the first element that is not a
     * number.
     */
    private fun createBusinessMatch(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arr = ArrayList<Long>()
            while (reader.hasNext() && reader.peek() == JsonToken.NUMBER) {
                val viewID = reader.nextLong()
                arr.add(viewID)
            }

            dbHelper.createBusinessMatch(arr)

            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Collects numbers from the array the same way as createBusinessMatch, stopping at the first
     * non-number element, and stores them with createVisitedStands.
     */
    private fun createVisitedStands(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arr = ArrayList<Long>()
            while (reader.hasNext() && reader.peek() == JsonToken.NUMBER) {
                val viewID = reader.nextLong()
                arr.add(viewID)
            }

            dbHelper.createVisitedStands(arr)

            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Consumes every element without using it, so an update for this key changes nothing locally.
     * The skip still has to walk the whole array, or the reader would be left inside it when the
     * base class reads the next key.
     */
    private fun updateConnection(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                reader.skipValue()
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Discards every element, exactly like updateConnection, and writes nothing.
     */
    private fun updateConnectionExt(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                reader.skipValue()
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Parses each message object and passes it straight to dbHelper.updateMessage. newCount counts
     * every element, whoever the recipient is. Progress is reported once, after the array is
     * closed.
     */
    private fun updateMessage(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            var newCount = 0
            while (reader.hasNext()) {
                val values = JsonParser.prepareMessageFromContentValues(reader)
                dbHelper.updateMessage(values)
                ++newCount
            }
            reader.endArray()

            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            if (newCount > 0 && enableSendNotification) {
            }
        } else {
            reader.skipValue()
        }
    }

    /**
     * For each meeting element, the meeting's current alarm and profile notification are cancelled
     * using the stored row. The meeting's relations are then rebuilt from the parsed hosts and
     * guests, and the row is updated. A new alarm is finally set from the re-read meeting.
     * Cancelling first matters because it works from the row as it was before this update.
     */
    private fun updateMeetings(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            var newCount = 0
            while (reader.hasNext()) {
                val hosts = arrayListOf<Long>()
                val guests = arrayListOf<Long>()
                val values = JsonParser.prepareMeetingFromContentValues(reader, hosts, guests)
                val id = values.getAsLong("meeting_id")
                val meeting = dbHelper.getMeetingById(id!!)
                NotificationMngr.cancelAlarm(meeting)
                NotificationMngr.cancelEventProfileNotification(meeting)
                val meetingId = values.getAsLong("meeting_id")
                if (meetingId != null) {
                    // relations are rebuilt from scratch on every update
                    dbHelper.flushRelationMeeting(meetingId)
                    for (visitorId in hosts) {
                        val rel = ContentValues()
                        rel.put("meeting_id", meetingId)
                        rel.put("visitor_id", visitorId)
                        rel.put("type", MeetingRelationType.Host.typeId)
                        dbHelper.createRelationMeeting(rel)
                    }
                    for (visitorId in guests) {
                        val rel = ContentValues()
                        rel.put("meeting_id", meetingId)
                        rel.put("visitor_id", visitorId)
                        rel.put("type", MeetingRelationType.Guest.typeId)
                        dbHelper.createRelationMeeting(rel)
                    }
                }
                // The row update comes after the relation rebuild, and the alarm below reads the
                // meeting back only after both are done.
                dbHelper.updateMeeting(values)
                // As in createMeetings, only meetings whose guest is the current user count toward
                // the AppointmentUpdate notification.
                val guest = values.getAsLong("guest")
                if (guest != null && guest == AppDelegate.getInstance().userId) {
                    ++newCount
                }
                NotificationMngr.setAlarm(dbHelper.getMeetingById(id))

            }
            reader.endArray()

            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            if (newCount > 0 && enableSendNotification) {
                NotificationMngr.show(NotificationMngr.NotificationType.AppointmentUpdate, newCount)
            }
        } else {
            reader.skipValue()
        }
    }

    /**
     * Discards every element; favourite product updates are not applied locally.
     */
    private fun updateFavoriteProducts(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                reader.skipValue()
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Discards every element; favourite event updates neither change the database nor touch
     * alarms.
     */
    private fun updateFavoriteEvent(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                reader.skipValue()
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Parses each scan and passes the values to updateScan as parsed. There is no email split-out
     * and no progress report.
     */
    private fun updateScans(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val values = JsonParser.prepareScanFromContentValues(reader)
                dbHelper.updateScan(values)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Parses each element and updates the matching user notification. No progress is reported.
     */
    private fun updateNotification(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val values = JsonParser.prepareUserNotification(reader)
                dbHelper.updateUserNotification(values)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Parses each element and updates the matching notification type. No progress is reported.
     */
    private fun updateNotificationType(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val values = JsonParser.prepareUserNotificationType(reader)
                dbHelper.updateUserNotificationType(values)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Collects the numeric visitor ids and removes all of them with one deleteConnections call.
     */
    private fun deleteConnection(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arrVisitorId = ArrayList<Long>()
            while (reader.hasNext()) {
                val visitorId = reader.nextLong()
                arrVisitorId.add(visitorId)
            }

            dbHelper.deleteConnections(arrVisitorId)
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Collects the numeric visitor ids and removes all of them with one deleteConnectionsExt call.
     */
    private fun deleteConnectionExt(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arrVisitorId = ArrayList<Long>()
            while (reader.hasNext()) {
                val visitorId = reader.nextLong()
                arrVisitorId.add(visitorId)
            }

            dbHelper.deleteConnectionsExt(arrVisitorId)
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Each id is looked up in the inbox while it is still stored, and incoming messages are
     * counted. Only then are all ids deleted in one call. For example, ids [5, 6], where 5 is
     * incoming and 6 is not found, give a MessageDelete notification with count 1. Doing the
     * lookup after deleteMessages would find nothing.
     */
    private fun deleteMessage(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arrMessageId = ArrayList<Long>()
            var deleteIncomingCount = 0
            while (reader.hasNext()) {
                val messageId = reader.nextLong()
                arrMessageId.add(messageId)
                val msg = dbHelper.obtainInboxMessageById(messageId)
                if (msg != null && msg.incoming) {
                    ++deleteIncomingCount
                }
            }
            reader.endArray()

            dbHelper.deleteMessages(arrMessageId)
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            if (deleteIncomingCount > 0 && enableSendNotification) {
                NotificationMngr.show(NotificationMngr.NotificationType.MessageDelete, deleteIncomingCount)
            }
        } else {
            reader.skipValue()
        }
    }

    /**
     * For each meeting id, the stored meeting is fetched to cancel its alarm and profile
     * notification and to count it if the current user is its guest. Its relation rows are
     * removed, and then every meeting row is deleted in one call after the array ends. The fetch
     * has to come before deleteMeetings, since the cancellations and the count depend on the
     * stored row.
     */
    private fun deleteMeetings(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arrMeetingId = ArrayList<Long>()
            var newCount = 0
            while (reader.hasNext()) {
                val meetingId = reader.nextLong()
                arrMeetingId.add(meetingId)
                val meetingMsg = dbHelper.getMeetingById(meetingId)
                NotificationMngr.cancelAlarm(meetingMsg)
                NotificationMngr.cancelEventProfileNotification(meetingMsg)
                // An id with no stored meeting still has its alarm cancel attempted and its
                // relations flushed, but it is not counted.
                if (meetingMsg != null && meetingMsg.guest == AppDelegate.getInstance().userId) {
                    ++newCount
                }
                dbHelper.flushRelationMeeting(meetingId)
            }
            reader.endArray()

            dbHelper.deleteMeetings(arrMeetingId)
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            if (newCount > 0 && enableSendNotification) {
                NotificationMngr.show(NotificationMngr.NotificationType.AppointmentDelete, newCount)
            }
        } else {
            reader.skipValue()
        }
    }

    /**
     * Collects the numeric product ids and removes all of them in one deleteFavoriteProducts call.
     */
    private fun deleteFavoriteProducts(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arrViewID = ArrayList<Long>()
            while (reader.hasNext()) {
                val viewID = reader.nextLong()
                arrViewID.add(viewID)
            }

            dbHelper.deleteFavoriteProducts(arrViewID)
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * For each event id, the stored event is fetched so its alarm and profile notification can be
     * cancelled. The favourites are then removed in one call. This mirrors createFavoriteEvent,
     * which sets the alarms after adding.
     */
    private fun deleteFavoriteEvent(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arrEventID = ArrayList<Long>()
            while (reader.hasNext()) {
                val eventID = reader.nextLong()
                arrEventID.add(eventID)
                val event = dbHelper.obtainEventById(eventID)
                NotificationMngr.cancelAlarm(event)
                NotificationMngr.cancelEventProfileNotification(event)
            }

            dbHelper.deleteFavoriteEvent(arrEventID)
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Collects the numeric scan ids and removes all of them in one deleteScans call.
     */
    private fun deleteScans(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arrScanId = ArrayList<Long>()
            while (reader.hasNext()) {
                val scanID = reader.nextLong()
                arrScanId.add(scanID)
            }

            dbHelper.deleteScans(arrScanId)
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Collects the numeric user notification ids and removes all of them in one call.
     */
    private fun deleteUserNotification(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arr = ArrayList<Long>()
            while (reader.hasNext()) {
                val scanID = reader.nextLong()
                arr.add(scanID)
            }

            dbHelper.deleteUserNotification(arr)
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Collects the numeric notification type ids and removes all of them in one call.
     */
    private fun deleteUserNotificationType(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arr = ArrayList<Long>()
            while (reader.hasNext()) {
                val scanID = reader.nextLong()
                arr.add(scanID)
            }

            dbHelper.deleteUserNotificationType(arr)
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Collects the numeric briefcase image ids and removes all of them through
     * deleteUserBriefcaseImages.
     */
    private fun deleteBriefcaseImages(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arrMediaId = ArrayList<Long>()
            while (reader.hasNext()) {
                val eventID = reader.nextLong()
                arrMediaId.add(eventID)
            }

            dbHelper.deleteUserBriefcaseImages(arrMediaId)
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Collects the numeric briefcase media ids and removes all of them through
     * deleteUserBriefcaseMedia.
     */
    private fun deleteBriefcaseMedia(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arrMediaId = ArrayList<Long>()
            while (reader.hasNext()) {
                val eventID = reader.nextLong()
                arrMediaId.add(eventID)
            }

            dbHelper.deleteUserBriefcaseMedia(arrMediaId)
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Collects the ids and removes all of them through deleteUserBusinessMatch. Unlike
     * createBusinessMatch, this loop has no token-type check.
     */
    private fun deleteBusinessMatch(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arrMediaId = ArrayList<Long>()
            while (reader.hasNext()) {
                val id = reader.nextLong()
                arrMediaId.add(id)
            }

            dbHelper.deleteUserBusinessMatch(arrMediaId)
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Collects the ids and removes all of them with one deleteVisitedStands call.
     */
    private fun deleteVisitedStands(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            val arrMediaId = ArrayList<Long>()
            while (reader.hasNext()) {
                val id = reader.nextLong()
                arrMediaId.add(id)
            }

            dbHelper.deleteVisitedStands(arrMediaId)
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())

            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Reads the top-level timestamp as a number and stores it in AppDelegate as userLastTimestamp.
     * There is no peek here, unlike the section handlers, so the value must be numeric for
     * nextLong to succeed.
     */
    @Throws(IOException::class)
    private fun readUserTimestamp(reader: JsonReader) {
        val timestamp = reader.nextLong()
        Log.d(TAG, "Last user time stamp is $timestamp")
        AppDelegate.getInstance().userLastTimestamp = timestamp
    }

    /**
     * Parses the account object into visitor values and stores them. The in-memory user, if there
     * is one, is then asked to reload its info from the database. The write must come first so the
     * reload sees the new data; the empty callback means nothing waits for that reload to finish.
     */
    private fun readUserAccount(reader: JsonReader) {
        val values = JsonParser.prepareVisitorContentValuesFromJsonReader(reader)
        dbHelper.createVisitors(values)
        AppDelegate.getInstance().user?.updateInfoFromDB {}
    }

    /**
     * These are the JSON keys of the user payload. The same data key means create, update or
     * delete depending on which section object it appears in.
     */
    companion object {
        private const val TAG = "JsonUserDataHandler"
        private const val JSON_CONNECTION = "connection"
        private const val JSON_CONNECTION_EXT = "connection_ext"
        private const val JSON_MESSAGE = "message"
        private const val JSON_MEETINGS = "meetings"
        private const val JSON_FAVORITE_PRODUCTS = "favorite_products"
        private const val JSON_FAVORITE_EVENT = "favorite_event"
        private const val JSON_FAVORITE_SPEAKER = "favorite_speaker"
        private const val JSON_SCANS = "scans"
        private const val JSON_NOTIFICATION = "notifications"
        private const val JSON_NOTIFICATION_TYPE = "notification_type"
        private const val JSON_USER_ACCOUNT = "account"
        private const val JSON_USER_TIME_STAMP = "timestamp"

        private const val JSON_BRIEFCASE_IMAGES = "briefcase_image"
        private const val JSON_BRIEFCASE_MEDIA = "briefcase_media"
        /**
         * Used as the key in both the created and deleted maps; it has no update entry.
         */
        private const val JSON_BUSINESS_MATCH = "bm"
        private const val JSON_VISITED_STANDS = "visited_stands"
    }
}
