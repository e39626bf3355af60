package com.teldelor.demo.tools.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import com.teldelor.demo.interfaces.db.OnFinishQueryCollectionListener;
import com.teldelor.demo.models.Exhibitor;
import com.teldelor.demo.models.ExhibitorBadge;
import com.teldelor.demo.models.Message;
import com.teldelor.demo.models.MessageInfo;
import com.teldelor.demo.models.Product;
import com.teldelor.demo.models.Session;
import com.teldelor.demo.models.Speaker;
import com.teldelor.demo.models.Visitor;
import com.teldelor.demo.models.VisitorBadge;
import com.teldelor.demo.models.badge.UserBadgeDescription;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * Local store for user data: messages, meetings, scans, notifications, favorites and connections.
 * Every method, reads included, holds the same lock `w` while it touches the database, so no query
 * ever overlaps a write made through this class.
 */
public class DBHelperCommon extends SQLiteOpenHelper {

    /**
     * This is the write side of rwl, and the read paths below take it too, so all access is
     * serialized. Always release it in a finally block, because an exception that skips unlock
     * blocks every later call.
     */
    final Lock w = rwl.writeLock();

    /**
     * Deletes every row whose id column is in the list. An empty list gives "IN ()", which SQLite
     * accepts and which matches no rows, so nothing is deleted.
     */
    protected void deleteRows(List<Long> idsToDelete, String tableName, String idColumnName){
        w.lock();
        try {
            // ids are numeric, so they are listed inline instead of as a single bound text value
            String newIds = TextUtils.join(",", idsToDelete);
            getWritableDatabase().delete(tableName, idColumnName + " IN (" + newIds + ")", null);
        }
        finally {
            w.unlock();
        }
    }

    public void deleteConnections(List<Long> idsToDelete) {
        deleteRows(idsToDelete, "user_connection", "user_id");
    }

    public void deleteConnectionsExt(List<Long> idsToDelete) {
        deleteRows(idsToDelete, "user_connection_ext", "user_id");
    }

    public void deleteMessages(List<Long> idsToDelete) {
        deleteRows(idsToDelete, "user_message", "message_id");
    }

    public void deleteMeetings(List<Long> idsToDelete) {
        deleteRows(idsToDelete, "user_meeting", "meeting_id");
    }

    public void deleteFavoriteProducts(List<Long> idsToDelete){
        deleteRows(idsToDelete, "user_favorite_product", "product_id");
    }

    public void deleteFavoriteEvent(List<Long> idsToDelete){
        deleteRows(idsToDelete, "user_favorite_event", "event_id");
    }

    public void deleteScans(List<Long> idsToDelete){
        deleteRows(idsToDelete, "user_scan", "scan_id");
    }

    public void deleteUserNotification(List<Long> idsToDelete) {
        deleteRows(idsToDelete, "user_notification", "id");
    }

    public void deleteUserNotificationType(List<Long> idsToDelete) {
        deleteRows(idsToDelete, "user_notification_type", "id");
    }

    /**
     * Toggles a favorite. INSERT OR REPLACE makes marking an already-marked event a no-op, and
     * VALUES(?) with one value means the table holds only the id column.
     */
    public void updateEventFavoriteState(long eventId, boolean selected) {
        w.lock();
        try {
            if(selected){
                getWritableDatabase().execSQL(
                        "INSERT OR REPLACE INTO user_favorite_event VALUES(?)",
                        new Long[]{ eventId }
                );
            }
            else{
                getWritableDatabase().delete("user_favorite_event", "event_id=" + eventId, null);
            }
        }
        finally {
            w.unlock();
        }
    }

    public void updateProductFavoriteState(long productId, boolean setIsFavorite) {
        w.lock();
        try {
            if(setIsFavorite){
                getWritableDatabase().execSQL(
                        "INSERT OR REPLACE INTO user_favorite_product VALUES(?)",
                        new String[]{ Long.toString(productId) }
                );
            }
            else{
                getWritableDatabase().delete("user_favorite_product", "product_id=" + productId, null);
            }
        }
        finally {
            w.unlock();
        }
    }

    /**
     * Unlike the other toggles, this one catches and logs any exception instead of throwing, so
     * callers never learn that the change failed.
     */
    public void updateConnectionFavoriteState(long connectionId, boolean setIsFavorite) {
        w.lock();
        try {
            if(setIsFavorite){
                getWritableDatabase().execSQL(
                        "INSERT OR REPLACE INTO user_connection VALUES(?)",
                        new String[]{ Long.toString(connectionId) }
                );
            }
            else{
                // Un-favoriting removes the user from both connection tables, while favoriting
                // inserts into user_connection only.
                getWritableDatabase().delete("user_connection", "user_id=" + connectionId, null);
                getWritableDatabase().delete("user_connection_ext", "user_id=" + connectionId, null);
            }
        }
        catch (Exception e) {
            Log.e(DBHelperCommon.class.getSimpleName(), "", e);
        }
        finally {
            w.unlock();
        }
    }

    /**
     * The favorite flag is stored as 1 or 0. The SQL is built before taking the lock, so the lock
     * covers only the write.
     */
    public void updateMessageFavouriteState(long messageId, boolean selected) {
        String query = "UPDATE user_message"
                + " SET favorite="+(selected ? 1 : 0)
                +" WHERE message_id="+messageId;

        w.lock();
        try {
            getWritableDatabase().execSQL(query);
        } finally {
            w.unlock();
        }

    }

    /**
     * The row to update is found by the message_id inside the values, so the values must carry it.
     * The logged result is the number of rows changed, and 0 means no such message.
     */
    public void updateMessage(ContentValues messageValues) {
        w.lock();
        try {
            final SQLiteDatabase database = getWritableDatabase();
            final String where = "message_id=?";
            // get() turns whatever object is stored into text. If the key is missing, the argument
            // becomes "null" and no row matches.
            final String[] whereArgs = new String[] { String.valueOf(messageValues.get("message_id")) };
            final long result = database.updateWithOnConflict("user_message", messageValues, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
            Log.d(DBHelperCommon.class.getSimpleName(), "updateMessage result: " + result);
        } finally {
            w.unlock();
        }
    }

    /**
     * With no meeting_id in the values, getAsLong gives null and the bound text is "null", so
     * nothing is updated. The same rule holds for updateScan and both notification updaters.
     */
    public void updateMeeting(ContentValues meetingValues) {
        w.lock();
        try {
            final SQLiteDatabase database = getWritableDatabase();
            final String where = "meeting_id=?";
            final String[] whereArgs = new String[] { String.valueOf(meetingValues.getAsLong("meeting_id")) };
            database.updateWithOnConflict("user_meeting", meetingValues, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    public void updateScan(ContentValues scanValues){
        w.lock();
        try {
            final SQLiteDatabase database = getWritableDatabase();
            final String where = "scan_id=?";
            final String[] whereArgs = new String[] { String.valueOf(scanValues.getAsLong("scan_id")) };
            database.updateWithOnConflict("user_scan", scanValues, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    public void updateUserNotification(ContentValues userNotificationValue) {
        w.lock();
        try {
            final SQLiteDatabase database = getWritableDatabase();
            final String where = "id=?";
            final String[] whereArgs = new String[] { String.valueOf(userNotificationValue.getAsLong("id")) };
            database.updateWithOnConflict(
                    "user_notification",
                    userNotificationValue,
                    where,
                    whereArgs,
                    SQLiteDatabase.CONFLICT_REPLACE
            );
        } finally {
            w.unlock();
        }
    }

    public void updateUserNotificationType(ContentValues userNotificationValue) {
        w.lock();
        try {
            final SQLiteDatabase database = getWritableDatabase();
            final String where = "id=?";
            final String[] whereArgs = new String[] { String.valueOf(userNotificationValue.getAsLong("id")) };
            database.updateWithOnConflict(
                    "user_notification_type",
                    userNotificationValue,
                    where,
                    whereArgs,
                    SQLiteDatabase.CONFLICT_REPLACE
            );
        } finally {
            w.unlock();
        }
    }


    public ArrayList<Message> getMessagesFromInfo(MessageInfo messageInfo){
        // Merges outgoing messages (income 0, correspondent as receiver) and incoming ones (income
        // 1, correspondent as sender) into one list, newest first. LIKE '%' || title matches
        // subjects that end with the title, so title "Hi" also matches "Re: Hi". SQLite's LIKE
        // ignores ASCII case, and % or _ inside the title act as wildcards. GROUP BY message_id
        // leaves one row per message when the joins repeat rows.
        final String queryText =
                "SELECT message_id, subject, body, time, favorite, corr_id, visitor.first_name, visitor.last_name, exhibitor.company, income FROM (" +
                        "SELECT message_id, receiver_id as corr_id, subject, body, favorite, time, 0 as income FROM message"
                        + " WHERE receiver_id=?"
                        + " AND subject LIKE '%' || ?" +
                        " UNION " +
                        "SELECT message_id, sender_id, subject, body, favorite, time, 1 FROM message"
                        + " WHERE sender_id=?"
                        + " AND subject LIKE '%' || ?" +
                        ") LEFT JOIN visitor ON corr_id=visitor.visitor_id"
                        + " LEFT JOIN exhibitor ON visitor.exhibitor_id = exhibitor.exhibitor_id"
                        + " GROUP BY message_id"
                        + " ORDER BY time DESC;";
        String queryBind = String.valueOf(messageInfo.message.getCorrespondentId());
        String queryBind2 = messageInfo.title;

        Cursor cursor = null;
        ArrayList<Message> answer = new ArrayList<>();
        w.lock();
        try {
            // There are four placeholders, so the correspondent id and the title are each bound
            // twice, in the order receiver, title, sender, title.
            cursor = getReadableDatabase().rawQuery(queryText, new String[]{queryBind, queryBind2, queryBind, queryBind2});

            if (cursor != null) {
                if ( cursor.moveToFirst()) {
                    do {
                        Message msg = new Message(cursor, 0);
                        answer.add(msg);
                    }
                    while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return answer;
    }

    private ArrayList<MessageInfo> messagesInfoForUserId(long id) {

        // One row per correspondent. The subquery "start" collects thread openers, meaning
        // subjects that do not begin with "Re:" (any letter case), sent to or by the user. Every
        // message with that correspondent whose subject ends with the opener is then joined back,
        // and COUNT gives the thread size. Example: user 7 sends "Hi" to 9, and 9 answers "Re:
        // Hi". The start row is (9, "Hi", 0), both messages match, and the result is one row for 9
        // with count 2. Columns outside the aggregate come from whichever grouped row SQLite
        // picks.
        final String queryText =
                        "SELECT start.subject, message_id, message.subject, message.body, message.time, message.favorite"
                        + ", start.corr_id, visitor.first_name, visitor.last_name, "
                        + "exhibitor.company, start.income, COUNT(start.subject)"
                        + " FROM message"
                        + " JOIN (" +
                            "SELECT sender_id as corr_id, subject"
                                + ", 1 as income FROM message"
                                + " WHERE receiver_id=?"
                                + " AND subject NOT LIKE 'Re:%'" +
                                " UNION " +
                            "SELECT receiver_id, subject"
                                    + ", 0 FROM message"
                            + " WHERE sender_id=?"
                            + " AND subject NOT LIKE 'Re:%'" +
                        ") AS start"
                        +" ON ("
                         + "(start.corr_id=message.sender_id OR start.corr_id=receiver_id)"
                        +" AND message.subject like "
                                +"'%%' || start.subject"
                            +")"
                        + " LEFT JOIN visitor ON start.corr_id=visitor.visitor_id"
                        + " LEFT JOIN exhibitor ON visitor.exhibitor_id = exhibitor.exhibitor_id"
                        + " GROUP BY start.corr_id"
                        + " ORDER BY time DESC;";
        Log.d(DBHelperCommon.class.getSimpleName(),"Q:"+queryText);

        // The same user id fills both placeholders: receiver in the first branch, sender in the
        // second.
        String queryBind = String.valueOf(id);
        String queryBind2 = queryBind;

        Cursor cursor = null;
        ArrayList<MessageInfo> answer = new ArrayList<>();
        w.lock();
        try {
            cursor = getReadableDatabase().rawQuery(queryText, new String[]{queryBind, queryBind2});

            if (cursor != null) {
                if ( cursor.moveToFirst()) {
                    do {
                        MessageInfo msg = new MessageInfo(cursor, 0);
                        answer.add(msg);
                    }
                    while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return answer;
    }

    public List<Session> getAllEvents() {
        // The inner JOIN drops events with no matching category. The LEFT JOIN keeps events that
        // are not favorites, and DISTINCT removes rows repeated by the joins.
        final String queryText =
                "SELECT " + " DISTINCT " + Session.Columns +
                " FROM event"
                        + " JOIN event_category"
                            + " ON event.category_id=event_category.event_category_id"
                        + " LEFT JOIN user_favorite_event"
                            + " ON event.event_id=user_favorite_event.event_id";

        List<Session> answer = new ArrayList<>();

        Cursor cursor = null;
        w.lock();
        try {
            cursor = getReadableDatabase().rawQuery(queryText, null);
            for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                answer.add(new Session(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return answer;
    }

    public UserBadgeDescription getUserBadgeDescription(String userBadgeTypeRawValue) {
        w.lock();
        UserBadgeDescription userBadgeDescription = null;
        Cursor cursor = null;
        try {
            // LIKE without wildcards acts as an equality test that ignores ASCII case. Only the
            // first matching row is used, and null is returned when nothing matches.
            cursor = getReadableDatabase().rawQuery("SELECT * FROM badge WHERE type LIKE ? AND category_id=0;", new String[]{userBadgeTypeRawValue});
            if (cursor != null && cursor.moveToFirst()) {
                userBadgeDescription = new UserBadgeDescription(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return userBadgeDescription;
    }

    /**
     * Each wrapper runs its query off the main thread in an AsyncTask and hands the list to the
     * listener. The anonymous task holds a reference to this helper, which is why the lint warning
     * is suppressed. Wrappers that return the task let the caller cancel it.
     */
    @SuppressLint("StaticFieldLeak")
    public void getMessageInfoList(long id, OnFinishQueryCollectionListener<MessageInfo> onFinishListener) {
        new QueryCollectionTask<MessageInfo, Long>(onFinishListener) {
            @Override
            protected ArrayList<MessageInfo> queryCollection(Long id) {
                return DBHelperCommon.this.messagesInfoForUserId(id);
            }
        }.execute(id);
    }

    @SuppressLint("StaticFieldLeak")
    public AsyncTask getInboxMessagesList(long id, OnFinishQueryCollectionListener<Message> onFinishListener) {
        return new QueryCollectionTask<Message, Long>(onFinishListener) {
            @Override
            protected ArrayList<Message> queryCollection(Long param) {
                return DBHelperCommon.this.getAllInboxMessages(param);
            }
        }.execute(id);
    }

    @SuppressLint("StaticFieldLeak")
    public AsyncTask getImportantMessagesList(long id, OnFinishQueryCollectionListener<Message> onFinishListener) {
        return new QueryCollectionTask<Message, Long>(onFinishListener) {
            @Override
            protected ArrayList<Message> queryCollection(Long param) {
                return DBHelperCommon.this.getAllImportantMessages(param);
            }
        }.execute(id);
    }

    @SuppressLint("StaticFieldLeak")
    public AsyncTask getSentMessagesList(long id, OnFinishQueryCollectionListener<Message> onFinishListener) {
        return new QueryCollectionTask<Message, Long>(onFinishListener) {
            @Override
            protected ArrayList<Message> queryCollection(Long param) {
                return DBHelperCommon.this.getAllSentMessages(param);
            }
        }.execute(id);
    }

    @SuppressLint("StaticFieldLeak")
    public AsyncTask getFavoriteProductsList(OnFinishQueryCollectionListener<Product> onFinishListener) {
        // execute(new Long[0]) passes no arguments, so the Long parameter is unused here and in
        // the other wrappers that take no id.
        return new QueryCollectionTask<Product, Long>(onFinishListener) {
            @Override
            protected ArrayList<Product> queryCollection(Long param) {
                return DBHelperCommon.this.getAllFavoriteProducts();
            }
        }.execute(new Long[0]);
    }

    @SuppressLint("StaticFieldLeak")
    public AsyncTask getProductsList(long exhibitorId, OnFinishQueryCollectionListener<Product> onFinishListener) {
        return new QueryCollectionTask<Product, Long>(onFinishListener) {
            @Override
            protected ArrayList<Product> queryCollection(Long param) {
                return DBHelperCommon.this.getAllProducts(param);
            }
        }.execute(exhibitorId);
    }

    @SuppressLint("StaticFieldLeak")
    public AsyncTask getExhibitorProductsCatalogue(long exhibitorId, OnFinishQueryCollectionListener<Product> onFinishListener) {
        return new QueryCollectionTask<Product, Long>(onFinishListener) {
            @Override
            protected ArrayList<Product> queryCollection(Long param) {
                return DBHelperCommon.this.getExhibitorProducts(param);
            }
        }.execute(exhibitorId);
    }

    /**
     * Lists products with their exhibitor and two flags. product_isFavorite is non-null when the
     * product has a favorite row. isFavorite counts the connection rows for the exhibitor's
     * account, so a value above 0 means the exhibitor is connected. GROUP BY collapses the
     * duplicates that several connection rows would create.
     */
    protected ArrayList<Product> getExhibitorProducts(long exhibitorId) {
        String query = "SELECT " + " DISTINCT "
                + Product.Columns_2 + "," + Exhibitor.Columns_2
                + ",user_favorite_product.product_id"
                + " AS product_isFavorite, "
                + "COUNT(user_connection.user_id) AS "
                + "isFavorite FROM product"
                + " LEFT JOIN exhibitor ON "
                + "exhibitor.exhibitor_id=product.exhibitor_id"
                + " LEFT JOIN user_connection ON "
                + "exhibitor.account=user_connection.user_id"
                + " LEFT JOIN user_favorite_product ON "
                + "product.product_id=user_favorite_product.product_id";

        // An id of 0 or less applies no filter and returns every product.
        if(exhibitorId > 0) {
            query += " WHERE exhibitor.exhibitor_id=" + exhibitorId;
        }
        query += " GROUP BY product.product_id";
        // LOCALIZED sorts titles by the collation of the device locale.
        query += " ORDER BY title COLLATE LOCALIZED";
        Log.d(DBHelperCommon.class.getSimpleName(), query);
        ArrayList<Product> answer = new ArrayList<>();

        Cursor cursor = null;
        Exhibitor exhibitor = null;
        w.lock();
        try {
            cursor = getReadableDatabase().rawQuery(query, null);
            for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                Product product = new Product(cursor);

                // The exhibitor is read only from the first row, and that one instance is assigned
                // to every product in the result.
                if(exhibitor == null) {
                    exhibitor = new Exhibitor(cursor);
                }
                product.setExhibitor(exhibitor);

                int indexFavorite = cursor.getColumnIndex("product_isFavorite");
                product.setFavorite(cursor.getType(indexFavorite) != Cursor.FIELD_TYPE_NULL);

                answer.add(product);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return answer;
    }

    @SuppressLint("StaticFieldLeak")
    public void getProductsListCategoryFiltered(long eventId, long categoryId, OnFinishQueryCollectionListener<Product> onFinishListener) {
        new QueryCollectionTaskLongLong<Product>(onFinishListener) {
            @Override
            protected ArrayList<Product> queryCollection(Long expId, Long categoryId) {
                return DBHelperCommon.this.getProductsByCategory(expId, categoryId);
            }
        }.execute(eventId, categoryId);
    }

    @SuppressLint("StaticFieldLeak")
    public void getProductsListCountryFiltered(String country, long eventId, OnFinishQueryCollectionListener<Product> onFinishListener) {
        // execute passes (eventId, country) to match the Long, String order of the task, while
        // getProductsByCountry takes them the other way round.
        new QueryCollectionTaskLongString<Product>(onFinishListener) {
            @Override
            protected ArrayList<Product> queryCollection(Long aLong, String s) {
                return DBHelperCommon.this.getProductsByCountry(s, aLong);
            }
        }.execute(Long.valueOf(eventId), country);
    }

    @SuppressLint("StaticFieldLeak")
    public AsyncTask getFavoriteExhibitorsList(OnFinishQueryCollectionListener<Exhibitor> onFinishListener) {
        return new QueryCollectionTask<Exhibitor, Long>(onFinishListener) {
            @Override
            protected ArrayList<Exhibitor> queryCollection(Long aLong) {
                return DBHelperCommon.this.getAllFavoriteExhibitors();
            }
        }.execute(new Long[0]);
    }

    @SuppressLint("StaticFieldLeak")
    public AsyncTask getFavoriteSpeakersList(OnFinishQueryCollectionListener<Speaker> onFinishListener) {
        return new QueryCollectionTask<Speaker, Long>(onFinishListener) {
            @Override
            protected ArrayList<Speaker> queryCollection(Long aLong) {
                return DBHelperCommon.this.obtainFavoriteSpeakersFromDb();
            }
        }.execute(new Long[0]);
    }

    @SuppressLint("StaticFieldLeak")
    public AsyncTask getExtFavoriteVisitorsList(OnFinishQueryCollectionListener<Visitor> onFinishListener) {
        return new QueryCollectionTask<Visitor, Long>(onFinishListener) {
            @Override
            protected ArrayList<Visitor> queryCollection(Long aLong) {
                return DBHelperCommon.this.obtainExtFavoriteVisitorsFromDb();
            }
        }.execute(new Long[0]);
    }

    @SuppressLint("StaticFieldLeak")
    public AsyncTask getVisitorsList(OnFinishQueryCollectionListener<Visitor> onFinishListener) {
        return new QueryCollectionTask<Visitor, Long>(onFinishListener) {
            @Override
            protected ArrayList<Visitor> queryCollection(Long aLong) {
                return DBHelperCommon.this.obtainVisitorsFromDb();
            }
        }.execute(new Long[0]);
    }

    @SuppressLint("StaticFieldLeak")
    public void getAllScannedExhibitors(OnFinishQueryCollectionListener<ExhibitorBadge> onFinishListener){
        new QueryCollectionTask<ExhibitorBadge, Long>(onFinishListener) {
            @Override
            protected ArrayList<ExhibitorBadge> queryCollection(Long id) {
                return DBHelperCommon.this.getAllScannedExhibitors();
            }
        }.execute(new Long[0]);
    }

    @SuppressLint("StaticFieldLeak")
    public void getAllScannedTeamMembers(final OnFinishQueryCollectionListener<VisitorBadge> listener){
        new QueryCollectionTask<VisitorBadge, Long>(listener) {
            @Override
            protected ArrayList<VisitorBadge> queryCollection(Long id) {
                return DBHelperCommon.this.obtainScannedTeamMembers();
            }
        }.execute(new Long[0]);
    }

    /**
     * This class always yields an empty list, so the matching async wrapper always reports no team
     * members.
     */
    public ArrayList<VisitorBadge> obtainScannedTeamMembers() {
        return new ArrayList<>();
    }

    @SuppressLint("StaticFieldLeak")
    public AsyncTask getAllScannedVisitors(OnFinishQueryCollectionListener<VisitorBadge> onFinishListener) {
        return new QueryCollectionTask<VisitorBadge, Long>(onFinishListener) {
            @Override
            protected ArrayList<VisitorBadge> queryCollection(Long id) {
                return DBHelperCommon.this.obtainScannedVisitorsFromDb();
            }
        }.execute(new Long[0]);
    }

    public void createMessage(ContentValues values){
        w.lock();
        try {
            final SQLiteDatabase database = getWritableDatabase();
            // CONFLICT_REPLACE turns the insert into an upsert: a row with the same key is
            // replaced. The result is the new row id, or -1 on failure. message_id is the column
            // used to insert a null when the values are empty.
            final long result = database.insertWithOnConflict("user_message", "message_id", values, SQLiteDatabase.CONFLICT_REPLACE);
            Log.d(DBHelperCommon.class.getSimpleName(), "createMessage result: " + result);
        } finally {
            w.unlock();
        }
    }

    public void createMeeting(ContentValues meetingValues){
        w.lock();
        try {
            getWritableDatabase().insertWithOnConflict("user_meeting", "meeting_id", meetingValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }

    }

    public void createScans(ContentValues scanValue){
        w.lock();
        try {
            final SQLiteDatabase database = getWritableDatabase();
            final long result = database.insertWithOnConflict("user_scan", "scan_id", scanValue, SQLiteDatabase.CONFLICT_REPLACE);
            Log.d(DBHelperCommon.class.getSimpleName(), "createScans result: " + result);
        } finally {
            w.unlock();
        }
    }

    public void createUserNotification(ContentValues userNotificationValue){
        w.lock();
        try {
            final SQLiteDatabase database = getWritableDatabase();
            final long result = database.insertWithOnConflict("user_notification", "id", userNotificationValue, SQLiteDatabase.CONFLICT_REPLACE);
            Log.d(DBHelperCommon.class.getSimpleName(), "createUserNotification result: " + result);
        } finally {
            w.unlock();
        }
    }

    public void createUserNotificationType(ContentValues userNotificationTypeValue){
        w.lock();
        try {
            final SQLiteDatabase database = getWritableDatabase();
            final long result = database.insertWithOnConflict("user_notification_type", "id", userNotificationTypeValue, SQLiteDatabase.CONFLICT_REPLACE);
            Log.d(DBHelperCommon.class.getSimpleName(), "createUserNotificationType result: " + result);
        } finally {
            w.unlock();
        }
    }

    /**
     * The id lists below go through insertArray, one table per kind of favorite or connection.
     */
    public void createConnection(List<Long> users) {
        insertArray(users, "user_connection");
    }

    public void createConnectionExt(List<Long> users) {
        insertArray(users, "user_connection_ext");
    }

    public void createFavoriteProducts(List<Long> productIds) {
        insertArray(productIds, "user_favorite_product");
    }

    public void createFavoriteEvent(List<Long> eventIds) {
        insertArray(eventIds, "user_favorite_event");
    }

    public void createFavoriteSpeaker(List<Long> speakerIds){
        insertArray(speakerIds, "user_favorite_speaker");
    }

}
