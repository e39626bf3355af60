package com.teldelor.demo.tools.db;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.crashlytics.android.Crashlytics;
import com.teldelor.demo.models.Category;
import com.teldelor.demo.models.Contact;
import com.teldelor.demo.models.ContactCategory;
import com.teldelor.demo.models.Session;
import com.teldelor.demo.models.Speaker;
import com.teldelor.demo.tools.AppDelegate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DBHelperCommon extends SQLiteOpenHelper {
    private static final String BASE_NAME_PREFIX = "expo_";
    private static final String BASE_NAME_SUFFIX = "_db.db";
    public static final String COLLATE_NOCASE_SQL = " COLLATE LOCALIZED";
    private static final String DOT_SQL = ".";
    private static final String COMMA = ",";
    private static final String OR = " OR ";
    private static final String EQUAL = "=";
    private static final String GROUP_BY = " GROUP BY ";
    private static final String ORDER_BY = " ORDER BY ";
    private static final String DISTINCT = " DISTINCT ";

    private static final String SELECT = "SELECT ";
    private static final String FROM = " FROM ";
    private static final String WHERE = " WHERE ";
    private static final String ON = " ON ";
    private static final String LEFT_JOIN = " LEFT JOIN ";
    private static final String JOIN_SQL = " JOIN ";
    private static final int DbVersion = 75;
    private static final String TAG = "DBHelperCommon";
    protected final Context context;
    private Locale currentLocale;
    private int languageId = 1;
    public long exhibitionId = 0;
    private String floorInfo = null;
    private String hallsInfo = null;

    public interface OnDBChangeInterface {
        void didDeleteUser(long user_id);
    }

    public OnDBChangeInterface dbChangeListener;

    /**
     * Only the write lock is ever taken, so all guarded queries are fully serialized, reads
     * included.
     */
    final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    final Lock w = rwl.writeLock();

    public DBHelperCommon(Context context, long exhibitionId) {
        // Each exhibition gets its own file; for example, exhibition 42 uses "expo_42_db.db".
        super(context, BASE_NAME_PREFIX + exhibitionId + BASE_NAME_SUFFIX, null, DbVersion);
        this.exhibitionId = exhibitionId;
        this.context = context;

        // Opening the database here makes onCreate, onUpgrade or onDowngrade run at construction
        // time. A failure is only logged, and the helper is still built.
        try {
            SQLiteDatabase db = getReadableDatabase();
            if (db != null) {
                db.close();
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "copy database failed: ", e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate");
        checkOldDB();
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade");

        checkOldDB();
        copyTablesToTemp(db);
        dropAllTables(db);
        createTables(db);
    }

    /**
     * Renames the existing tables to tmp_*, recreates the schema and copies over
     * the columns that the old and the new tables have in common.
     */
    private void copyTablesToTemp(SQLiteDatabase db) {
        List<String> tables = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        for (boolean is = cursor.moveToFirst(); is; is = cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();

        Map<String, List<String>> oldColumns = new HashMap<>();

        db.beginTransaction();
        try {
            for (String table : tables) {
                Log.d(TAG, "temp table: " + table);

                // Renaming the old table first frees its name, so the create script can build the
                // new table under the same name.
                db.execSQL("ALTER TABLE " + table + " RENAME TO tmp_" + table);

                // LIMIT 1 is enough here because only the column names are read; they come back
                // even when the table is empty.
                Cursor cursorNew = db.rawQuery("SELECT * FROM " + "tmp_" + table + " LIMIT 1", null);
                oldColumns.put(table, Arrays.asList(cursorNew.getColumnNames()));
                cursorNew.close();
            }

            createTables(db);

            List<String> tablesNew = new ArrayList<>();
            // The tmp_ filter keeps only the freshly created tables, which are matched by name
            // against the old column lists.
            Cursor cursor1 = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'tmp_%'", null);
            for (boolean is = cursor1.moveToFirst(); is; is = cursor1.moveToNext()) {
                tablesNew.add(cursor1.getString(0));
            }
            cursor1.close();

            Map<String, List<String>> intersectColumns = new HashMap<>();
            for (String table : tablesNew) {
                Log.d(TAG, "new table: " + table);
                // A table that exists only in the new schema gets no copy. A table that exists
                // only in the old schema is dropped further down without its data being kept.
                List<String> old = oldColumns.get(table);
                if (old != null) {
                    Cursor tableCursor = db.rawQuery("SELECT * FROM " + table, null);
                    List<String> intersectList = new ArrayList<>();
                    for (String columnName : tableCursor.getColumnNames()) {
                        int index = old.indexOf(columnName);
                        if (index > -1) {
                            intersectList.add(columnName);
                        }
                    }
                    intersectColumns.put(table, intersectList);

                    tableCursor.close();
                }
            }

            for (Map.Entry<String, List<String>> entry : intersectColumns.entrySet()) {
                // A table with no columns in common is skipped, because "INSERT INTO t() SELECT
                // FROM ..." is not valid SQL.
                if (entry.getValue().size() > 0) {
                    String intersectColumnsString = TextUtils.join(",", entry.getValue());
                    // INSERT OR REPLACE lets an old row overwrite a row that the create script
                    // already inserted with the same unique key, so old data wins on a clash.
                    String sql = "INSERT OR REPLACE INTO " + entry.getKey() + "(" + intersectColumnsString + ") SELECT " + intersectColumnsString + " FROM " + "tmp_" + entry.getKey();
                    db.execSQL(sql);
                }
            }

            // Every tmp_ table is dropped here, including those that had no counterpart in the new
            // schema.
            for (String tableName : oldColumns.keySet()) {
                db.execSQL("DROP TABLE tmp_" + tableName);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Unlike an upgrade, a downgrade keeps no data. Every table is dropped and the schema is
     * rebuilt.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onDowngrade");
        checkOldDB();
        dropAllTables(db);
        createTables(db);
    }

    /**
     * The common script runs before the user script. createUserTables runs only the user script.
     */
    protected void createTables(SQLiteDatabase db) {
        execSqlFromAssetsFile(context, "createCommonDB.sql", db);
        execSqlFromAssetsFile(context, "createUserDB.sql", db);
    }

    /**
     * Deletes the single-file "database.db" from the app's database directory when it exists. A
     * failed delete is only logged.
     */
    protected void checkOldDB() {
        File oldDB = new File(context.getDatabasePath("database.db").getPath());
        if (oldDB.exists()) {
            if (oldDB.delete())
                Log.d(TAG, "file Deleted :" + oldDB.getPath());
            else
                Log.d(TAG, "file not Deleted :" + oldDB.getPath());
        }
        Log.d(TAG, oldDB.getPath());
    }

    protected void dropAllTables(SQLiteDatabase db) {

        // The stored last timestamps are cleared before any table is dropped, so they are gone
        // even if the drops below fail.
        AppDelegate.instance.clearAllLastTimestamps();

        List<String> tables = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    tables.add(cursor.getString(cursor.getColumnIndex("name")));
                    cursor.moveToNext();
                }
            }
            for (String table : tables) {
                String dropQuery = "DROP TABLE IF EXISTS " + table;
                db.execSQL(dropQuery);
            }

            List<String> indexes = new ArrayList<>();
            cursor.close();
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type == 'index'", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    indexes.add(cursor.getString(cursor.getColumnIndex("name")));
                    cursor.moveToNext();
                }
            }
            // Dropping a table also drops its indexes, so this pass only finds the indexes that
            // remain.
            for (String index : indexes) {
                String dropIndex = "DROP INDEX IF EXISTS " + index;
                db.execSQL(dropIndex);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
        }
    }

    public static void execSqlFromAssetsFile(Context context, String sqlName, SQLiteDatabase db) {
        Log.d(TAG, "sql name = " + sqlName);
        InputStream sqliteScripInputStream = null;
        try {
            sqliteScripInputStream = context.getAssets().open(sqlName);
            // available() is taken as the full asset length, and the whole script is read in a
            // single call.
            int size = sqliteScripInputStream.available();
            byte[] buffer = new byte[size];
            sqliteScripInputStream.read(buffer);
            sqliteScripInputStream.close();
            // The bytes are decoded with the platform default charset.
            String text = new String(buffer);
            // Statements must be separated by a semicolon followed by a line feed. With a
            // semicolon and CRLF, the statements stay in one piece.
            String[] commands = text.split(";\n");
            try {
                for (String sql : commands) {
                    db.execSQL(sql);
                }
            } catch (SQLiteException ex) {
                Crashlytics.logException(ex);
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
            throw new RuntimeException(e);
        }
    }

    public void cleanUserDB() {
        Log.d(TAG, "clean user db");
        List<String> tables = new ArrayList<>();

        SQLiteDatabase db1 = getReadableDatabase();
        // In LIKE, the underscore matches any single character, so any name that starts with
        // "user" plus one more character matches.
        Cursor cursor = db1.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'user_%'", null);
        for (boolean is = cursor.moveToFirst(); is; is = cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String where = null;
            int count;
            for (String table : tables) {
                Log.d(TAG, "sql: " + table);
                // A null where clause deletes every row while keeping the table definitions.
                count = db.delete(table, where, null);
                Log.d(TAG, "delete result " + count);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public void createUserTables() {
        w.lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            execSqlFromAssetsFile(context, "createUserDB.sql", db);
        } finally {
            w.unlock();
        }
    }

    /**
     * Returns 0 when no category matches. If several rows match, the last row's parent_id wins.
     */
    public Long getCategoryParentIDWithId(long id) {
        String select = "SELECT * FROM category WHERE category_id=" + id + ";";
        Cursor cursor = null;
        w.lock();
        long id_parent = 0;

        try {
            cursor = getReadableDatabase().rawQuery(select, null);
            if (cursor != null) {
                for (boolean is = cursor.moveToFirst(); is; is = cursor.moveToNext()) {
                    id_parent = cursor.getLong(cursor.getColumnIndex("parent_id"));
                }
                cursor.close();
            }
        } finally{
            if (cursor!=null){
                cursor.close();
            }
            w.unlock();
        }
        return id_parent;
    }

    /**
     * Returns null when no category has this id.
     */
    public Category findCategoryWithId(long id) {
        Category category = null;
        String select = "SELECT * FROM category WHERE category_id=" + id;
        Cursor cursor = null;
        w.lock();
        try {
            cursor = getReadableDatabase().rawQuery(select, null);
            if (cursor.moveToFirst()) {
                category = new Category(cursor.getLong(cursor.getColumnIndex("category_id")), cursor.getString(cursor.getColumnIndex("title")), 0);
            }
        } finally {
            if (cursor!=null){
                cursor.close();
            }
            w.unlock();
        }
        return category;
    }

    public ArrayList<ContactCategory> getAllContactCategories() {
        ArrayList<ContactCategory> categories = new ArrayList<ContactCategory>();
        Cursor cursor = null;
        w.lock();
        try {
            // The inner JOIN together with HAVING COUNT > 0 lists only categories that have at
            // least one contact.
            String select = "SELECT contacts_category.category_id,title FROM contacts_category JOIN contact ON contact.category_id=contacts_category.category_id "
                    + "GROUP BY contacts_category.category_id HAVING COUNT(contact_id) > 0";
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(select, null);
            ContactCategory contactCategory;

            for (boolean is = cursor.moveToFirst(); is; is = cursor.moveToNext()) {
                contactCategory = new ContactCategory(cursor.getLong(0), cursor.getString(1));
                categories.add(contactCategory);
            }
        } finally{
         if (cursor!=null) {
             cursor.close();
         }
        w.unlock();
        }
        return categories;
    }

    public ArrayList<Contact> obtainContactsByCategoryTitle(String title) {
        ArrayList<Contact> contacts = new ArrayList<Contact>();

        Cursor cursor = null;
        w.lock();
        try {
            String select = "SELECT contact.* FROM contact JOIN contacts_category ON contact.category_id=contacts_category.category_id WHERE title=?";
            SQLiteDatabase db = this.getReadableDatabase();
            // The title is bound as a parameter. A null title becomes the string "null" through
            // String.valueOf.
            cursor = db.rawQuery(select, new String[]{String.valueOf(title)});
            Contact contact;

            for (boolean is = cursor.moveToFirst(); is; is = cursor.moveToNext()) {
                contact = new Contact(cursor.getLong(cursor.getColumnIndex("contact_id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("last_name")),
                        cursor.getString(cursor.getColumnIndex("company_position")),
                        cursor.getString(cursor.getColumnIndex("address")),
                        cursor.getString(cursor.getColumnIndex("phone")),
                        cursor.getString(cursor.getColumnIndex("fax")),
                        cursor.getString(cursor.getColumnIndex("email")),
                        cursor.getString(cursor.getColumnIndex("signature"))
                );
                contacts.add(contact);
            }
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
            w.unlock();
        }
        return contacts;
    }

    @NonNull
    public ArrayList<Session> getAllEvent() {
        ArrayList<Session> events = new ArrayList<>();
        LongSparseArray<Session> alreadyCreatedSessions = new LongSparseArray<>();
        LongSparseArray<Speaker> alreadyCreatedSpeakers = new LongSparseArray<>();

        String select = SELECT +
                DISTINCT + Session.Columns + COMMA + Speaker.Columns_2 +
                " FROM event JOIN event_category ON event.category_id=event_category.event_category_id" +
                " LEFT JOIN user_favorite_event ON event.event_id=user_favorite_event.event_id" +
                " LEFT JOIN relation_event_speaker ON relation_event_speaker.event_id=event.event_id" +
                " LEFT JOIN speaker ON relation_event_speaker.speaker_id=speaker.speaker_id" +
                " LEFT JOIN user_connection ON speaker.speaker_id=user_connection.user_id" +
                " GROUP BY event.event_id" +
                " ORDER BY event.start";

        Log.d(TAG, ".getAllEvent: " + select);

        Session session;
        Speaker speaker;
        Cursor cursor = null;
        w.lock();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(select, null);
            Long column;
            for (boolean is = cursor.moveToFirst(); is; is = cursor.moveToNext()) {
                column = cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("event", "event_id")));
                // The sparse arrays reuse an existing object when an id repeats, so one Speaker
                // instance can be shared by several sessions.
                session = alreadyCreatedSessions.get(column);
                if (session == null) {
                    session = new Session(cursor);
                    events.add(session);
                    alreadyCreatedSessions.put(column, session);
                }
                int speakerIdIndex = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("speaker", "speaker_id"));

                // The LEFT JOIN keeps events that have no speaker. For those events speaker_id is
                // NULL, and no speaker is added.
                if (!cursor.isNull(speakerIdIndex)) {
                    column = cursor.getLong(speakerIdIndex);
                    speaker = alreadyCreatedSpeakers.get(column);
                    if (speaker == null) {
                        speaker = new Speaker(cursor);
                        alreadyCreatedSpeakers.put(column, speaker);
                    }

                    session.getSpeakers().add(speaker);
                }

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return events;
    }

    public ArrayList<Session> getAllFavoriteEvent() {
        ArrayList<Session> events = new ArrayList<Session>();

        String select = SELECT +
                DISTINCT + Session.Columns +
                " FROM event JOIN event_category ON event.category_id=event_category.event_category_id" +
                " JOIN user_favorite_event ON event.event_id=user_favorite_event.event_id" +
                " ORDER BY event.start";
        Session session;
        Cursor cursor = null;
        w.lock();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(select, null);
            for (boolean is = cursor.moveToFirst(); is; is = cursor.moveToNext()) {
                session = new Session(cursor);
                events.add(session);
            }
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
            w.unlock();
        }
        return events;
    }

    public Session obtainEventById(long id) {
        Session event = null;
        String findEvent = SELECT +
                DISTINCT + Session.Columns +
                " FROM event JOIN event_category ON event.category_id=event_category.event_category_id" +
                " LEFT JOIN user_favorite_event ON event.event_id=user_favorite_event.event_id" +
                " WHERE event.event_id=" + id;

        Cursor cursor = null;
        w.lock();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(findEvent, null);
            // Returns null when the id is not found, and only the first row is used.
            if (cursor.moveToFirst()) {
                event = new Session(cursor);
            }
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
            w.unlock();
        }
        return event;
    }

    @NonNull
    public ArrayList<Session> getAllEventBySpeakerId(long id) {
        ArrayList<Session> events = new ArrayList<>();

        String select = SELECT +
                DISTINCT + Session.Columns +
                " FROM event JOIN event_category ON event.category_id=event_category.event_category_id" +
                " JOIN relation_event_speaker ON event.event_id=relation_event_speaker.event_id" +
                " LEFT JOIN user_favorite_event ON event.event_id=user_favorite_event.event_id" +
                " WHERE speaker_id=" + id;

        Session session;
        Cursor cursor = null;
        w.lock();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(select, null);
            for (boolean is = cursor.moveToFirst(); is; is = cursor.moveToNext()) {
                session = new Session(cursor);
                events.add(session);
            }
        } finally{
            if (cursor!=null) {
                cursor.close();
            }
            w.unlock();
        }
        return events;
    }

    public ArrayList<Session> getEventsByCategoryId(long objectId) {
        ArrayList<Session> events = new ArrayList<Session>();

        String select = SELECT +
                DISTINCT + Session.Columns +
                " FROM event JOIN event_category ON event.category_id=event_category.event_category_id" +
                " LEFT JOIN user_favorite_event ON event.event_id=user_favorite_event.event_id" +
                " WHERE event_category.event_category_id=" + objectId;

        Session session;
        Cursor cursor = null;
        w.lock();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(select, null);
            for (boolean is = cursor.moveToFirst(); is; is = cursor.moveToNext()) {
                session = new Session(cursor);
                events.add(session);
            }
        } finally{
            if (cursor!=null) {
                cursor.close();
            }
            w.unlock();
        }
        return events;
    }

    @NonNull
    public ArrayList<Session> getEventsByCategoriesId(List<Long> objectIds) {
        // The ids are joined straight into the SQL; for example [3, 5] becomes "IN (3,5)". An
        // empty list gives "IN ()", which SQLite accepts and which matches no rows.
        String where = DBCommonConstants.tableColumnCustomName("event_category", "event_category_id") + " IN (" + TextUtils.join(COMMA, objectIds) + ")";

        String select = SELECT +
                DISTINCT + Session.Columns +
                " FROM event JOIN event_category ON event.category_id=event_category.event_category_id" +
                " LEFT JOIN user_favorite_event ON event.event_id=user_favorite_event.event_id" +
                " WHERE " + where;

        Log.d(TAG, ".getEventsByCategoriesId: " + select);

        ArrayList<Session> sessions = new ArrayList<>();
        Session session;
        Cursor cursor = null;
        w.lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(select, null);
            for (boolean is = cursor.moveToFirst(); is; is = cursor.moveToNext()) {
                session = new Session(cursor);
                sessions.add(session);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return sessions;
    }

    public ArrayList<Session> getEventsByCategoriesId(ArrayList<Integer> objectIds, long speakerId) {
        // An empty list throws IndexOutOfBoundsException on get(0). For example [3, 5] builds
        // "...id=3 OR ...id=5", and the parentheses in the query keep that OR inside the speaker
        // filter.
        String where = "event_category.event_category_id" + EQUAL + objectIds.get(0).toString();
        ArrayList<Session> events = new ArrayList<Session>();
        final int size = objectIds.size();
        for (int i = 1; i < size; i++) {
            where += OR + "event_category.event_category_id" + EQUAL + objectIds.get(i).toString();
        }

        String select = SELECT +
                DISTINCT + Session.Columns +
                " FROM event JOIN event_category ON event.category_id=event_category.event_category_id" +
                " JOIN relation_event_speaker ON event.event_id=relation_event_speaker.event_id" +
                " LEFT JOIN user_favorite_event ON event.event_id=user_favorite_event.event_id" +
                " WHERE speaker_id=" + speakerId + " AND (" + where + ")";

        Log.d(TAG, select);

        Session session;
        Cursor cursor = null;
        w.lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(select, null);
            for (boolean is = cursor.moveToFirst(); is; is = cursor.moveToNext()) {
                session = new Session(cursor);
                events.add(session);
            }
        }finally {
            if (cursor!=null) {
                cursor.close();
            }
            w.unlock();
        }
        return events;
    }
}
