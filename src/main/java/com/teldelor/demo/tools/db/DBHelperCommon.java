/*
 * Keeps one SQLite database per exhibition, with the file name built from the exhibition id, and
 * is the single place where the app reads and writes its catalogue, schedule, floor plan, people,
 * messages, meetings, scans and user-side favourites. The schema comes from two SQL asset scripts.
 * An upgrade renames the tables, rebuilds the schema and copies shared columns back, while a
 * downgrade drops everything and rebuilds. Most queries and writes take the write half of one
 * ReentrantReadWriteLock, so database work through those methods runs one call at a time, and a
 * locked method can call another locked method on the same thread. Flat joined rows are folded
 * into model objects, usually deduplicated by id with LongSparseArray maps, and the many
 * task-returning wrappers pass those same methods to background query tasks that report to a
 * listener.
 */
package com.teldelor.demo.tools.db;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.crashlytics.android.Crashlytics;
import com.teldelor.demo.interfaces.db.OnFinishQueryCollectionListener;
import com.teldelor.demo.interfaces.db.OnFinishQueryListener;
import com.teldelor.demo.matching.model.BMObject;
import com.teldelor.demo.models.AppNotification;
import com.teldelor.demo.models.Badge;
import com.teldelor.demo.models.Category;
import com.teldelor.demo.models.Contact;
import com.teldelor.demo.models.ContactCategory;
import com.teldelor.demo.models.Exhibitor;
import com.teldelor.demo.models.ExhibitorBadge;
import com.teldelor.demo.models.Meeting;
import com.teldelor.demo.models.Message;
import com.teldelor.demo.models.MessageContact;
import com.teldelor.demo.models.MessageInfo;
import com.teldelor.demo.models.Person;
import com.teldelor.demo.models.Product;
import com.teldelor.demo.models.Session;
import com.teldelor.demo.models.SessionTrack;
import com.teldelor.demo.models.Speaker;
import com.teldelor.demo.models.Sponsor;
import com.teldelor.demo.models.Visitor;
import com.teldelor.demo.models.VisitorBadge;
import com.teldelor.demo.models.badge.UserBadgeDescription;
import com.teldelor.demo.models.contents.Content;
import com.teldelor.demo.models.contents.EventContentModel;
import com.teldelor.demo.models.contents.ExhibitorContentModel;
import com.teldelor.demo.models.floorplan.Hall;
import com.teldelor.demo.models.floorplan.Sector;
import com.teldelor.demo.models.floorplan.Stand;
import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.tools.Crypt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Extends SQLiteOpenHelper, so the framework calls onCreate, onUpgrade or onDowngrade whenever the
 * version stored in the file differs from DbVersion. Apart from the two cached strings and the
 * language fields, all state lives in the database file chosen by the exhibition id.
 */
public class DBHelperCommon extends SQLiteOpenHelper {
    /**
     * The file name is prefix, exhibition id, suffix: exhibition 42 opens expo_42_db.db. Each
     * exhibition therefore has its own database, and switching exhibitions means building another
     * helper.
     */
    private static final String BASE_NAME_PREFIX = "expo_";
    private static final String BASE_NAME_SUFFIX = "_db.db";
    /**
     * LOCALIZED is the Android SQLite collation that orders text by the device locale. The queries
     * in this class write the same clause out inline rather than concatenating this constant.
     */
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
    /**
     * Raising this number makes the framework call onUpgrade, which migrates data through
     * copyTablesToTemp. Lowering it calls onDowngrade, which wipes every table and recreates an
     * empty schema.
     */
    private static final int DbVersion = 75;
    private static final String TAG = "DBHelperCommon";
    protected final Context context;
    private Locale currentLocale;
    /**
     * lang_id of the language row that getCurrentLocale resolves. It starts at 1, and
     * updateLanguage replaces it with the row matching the device language, falling back to 1 when
     * none matches.
     */
    private int languageId = 1;
    /**
     * Set once from the constructor argument. The same value is also part of the database file
     * name passed to the superclass, so changing this field later does not switch files.
     */
    public long exhibitionId = 0;
    /**
     * Lazily cached second column of the first floor row. Null means not loaded yet, or cleared by
     * createFloorInfo, and getFloorInfo then queries again.
     */
    private String floorInfo = null;
    /**
     * Lazily cached halls map string built by getHallsInfo. createHalls, updateHalls and
     * deleteHall reset it to null so the next read rebuilds it from the table.
     */
    private String hallsInfo = null;

    /**
     * Callback type for the public dbChangeListener field; its single method receives the id of
     * the deleted user.
     */
    public interface OnDBChangeInterface {
        void didDeleteUser(long user_id);
    }

    public OnDBChangeInterface dbChangeListener;

    /**
     * One lock for the whole helper. Reads and writes alike take the write lock w, so only one
     * thread at a time runs a locked query here. Because the lock is reentrant, a locked method
     * such as updatePerson or updateLanguage can call getPersonById or getCurrentLocale while
     * still holding it, without deadlocking.
     */
    final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    final Lock w = rwl.writeLock();

    /**
     * Opens and immediately closes a readable database, so that file creation and onCreate,
     * onUpgrade or onDowngrade run now, during construction, instead of on the first real query.
     * An SQLiteException from that step is only logged, and the helper is still returned to the
     * caller.
     */
    public DBHelperCommon(Context context, long exhibitionId) {
        super(context, BASE_NAME_PREFIX + exhibitionId + BASE_NAME_SUFFIX, null, DbVersion);
        this.exhibitionId = exhibitionId;
        this.context = context;

        try {
            SQLiteDatabase db = getReadableDatabase();
            if (db != null) {
                db.close();
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "copy database failed: ", e);
        }
    }

    /**
     * Runs once for a new file. It removes the standalone database.db file first and then builds
     * both the common and the user schema from the asset scripts.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate");
        checkOldDB();
        createTables(db);
    }

    /**
     * Version numbers are not consulted here. Every upgrade does the same generic migration, which
     * keeps the data of each column whose name still exists in the new schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade");

        checkOldDB();
        copyTablesToTemp(db);
    }

    /**
     * Renames the existing tables to tmp_*, recreates the schema and copies over
     * the columns that the old and the new tables have in common.
     */
    private void copyTablesToTemp(SQLiteDatabase db) {
        // Table names are read before the transaction starts, so the list holds every table
        // recorded in sqlite_master at that moment, whatever its origin.
        List<String> tables = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        for (boolean is = cursor.moveToFirst(); is; is = cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();

        Map<String, List<String>> oldColumns = new HashMap<>();

        // The renames, the rebuild, the copies and the drops all share one transaction. If any
        // statement throws, the exception is only printed, setTransactionSuccessful is never
        // reached, and endTransaction rolls everything back to the old schema.
        db.beginTransaction();
        try {
            for (String table : tables) {
                Log.d(TAG, "temp table: " + table);

                // Renaming frees the original name, so createTables can create the new definition
                // under it while the old rows wait in tmp_<name>.
                db.execSQL("ALTER TABLE " + table + " RENAME TO tmp_" + table);

                // LIMIT 1 is enough because only the column names of the renamed table are needed,
                // not its rows, and getColumnNames still works when the table is empty.
                Cursor cursorNew = db.rawQuery("SELECT * FROM " + "tmp_" + table + " LIMIT 1", null);
                oldColumns.put(table, Arrays.asList(cursorNew.getColumnNames()));
                cursorNew.close();
            }

            // Builds the current schema from the asset scripts inside the same transaction, so a
            // failing script also rolls back the renames above.
            createTables(db);

            List<String> tablesNew = new ArrayList<>();
            // Excludes the renamed copies, so only the freshly created tables are compared against
            // the old column lists.
            Cursor cursor1 = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'tmp_%'", null);
            for (boolean is = cursor1.moveToFirst(); is; is = cursor1.moveToNext()) {
                tablesNew.add(cursor1.getString(0));
            }
            cursor1.close();

            Map<String, List<String>> intersectColumns = new HashMap<>();
            for (String table : tablesNew) {
                Log.d(TAG, "new table: " + table);
                List<String> old = oldColumns.get(table);
                // Tables that are new in this version have no old column list and stay empty.
                // Tables removed from the schema never appear in this loop, so their data goes
                // when their tmp_ copy is dropped.
                if (old != null) {
                    Cursor tableCursor = db.rawQuery("SELECT * FROM " + table, null);
                    List<String> intersectList = new ArrayList<>();
                    for (String columnName : tableCursor.getColumnNames()) {
                        // Worked example: an old visitor(a,b,c) and a new visitor(a,c,d) give the
                        // intersection [a,c]. Column b is discarded, and d takes its default value
                        // in every copied row.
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
                if (entry.getValue().size() > 0) {
                    String intersectColumnsString = TextUtils.join(",", entry.getValue());
                    // For the example above this builds INSERT OR REPLACE INTO visitor(a,c) SELECT
                    // a,c FROM tmp_visitor. OR REPLACE means a copied row replaces any row already
                    // holding the same key in the new table instead of aborting the migration.
                    String sql = "INSERT OR REPLACE INTO " + entry.getKey() + "(" + intersectColumnsString + ") SELECT " + intersectColumnsString + " FROM " + "tmp_" + entry.getKey();
                    db.execSQL(sql);
                }
            }

            // Drops every renamed table, including those that had no counterpart in the new
            // schema, so no tmp_ table survives a successful upgrade.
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

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onDowngrade");
        checkOldDB();
        dropAllTables(db);
        createTables(db);
    }

    /**
     * Runs the common script first and the user script second against the given database, which is
     * inside the upgrade transaction when called from copyTablesToTemp.
     */
    protected void createTables(SQLiteDatabase db) {
        execSqlFromAssetsFile(context, "createCommonDB.sql", db);
        execSqlFromAssetsFile(context, "createUserDB.sql", db);
    }

    /**
     * Deletes a file named database.db from the app's database directory when it exists. The
     * outcome is only logged, and the exhibition file itself is never touched, because its name
     * always starts with expo_.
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

    /**
     * Clears all last timestamps held by AppDelegate before dropping anything, then drops every
     * table and every remaining index. Any exception is reported to Crashlytics and skips the
     * drops not yet done.
     */
    protected void dropAllTables(SQLiteDatabase db) {

        AppDelegate.instance.clearAllLastTimestamps();

        List<String> tables = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            // Names are collected into a list first and dropped afterwards, so the cursor over
            // sqlite_master is not being read while the schema changes.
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

            // Index names are read only after the tables are gone. Indexes that belonged to
            // dropped tables vanish with them, so this second pass finds only what is left.
            List<String> indexes = new ArrayList<>();
            cursor.close();
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type == 'index'", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    indexes.add(cursor.getString(cursor.getColumnIndex("name")));
                    cursor.moveToNext();
                }
            }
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

    /**
     * Reads a whole SQL script from the app assets and runs it against db statement by statement.
     */
    public static void execSqlFromAssetsFile(Context context, String sqlName, SQLiteDatabase db) {
        Log.d(TAG, "sql name = " + sqlName);
        InputStream sqliteScripInputStream = null;
        try {
            sqliteScripInputStream = context.getAssets().open(sqlName);
            // available() is taken as the full script length, and a single read fills the buffer.
            // The script is then decoded with the platform default charset.
            int size = sqliteScripInputStream.available();
            byte[] buffer = new byte[size];
            sqliteScripInputStream.read(buffer);
            sqliteScripInputStream.close();
            String text = new String(buffer);
            // Statements must be separated by a semicolon followed directly by a newline. A script
            // with CRLF line endings never contains that pair, so it would reach execSQL as one
            // long string.
            String[] commands = text.split(";\n");
            // The loop sits inside one try, so the first failing statement stops the rest of the
            // script. That SQLiteException is reported to Crashlytics and not rethrown, while a
            // failure to read the asset is rethrown as a RuntimeException.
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

    /**
     * Empties every table whose name matches user_%, but keeps the tables themselves, so the
     * shared catalogue data stays while the per-user rows go. It runs without the helper lock. In
     * LIKE the underscore matches any single character, so the pattern accepts any name starting
     * with user followed by at least one more character.
     */
    public void cleanUserDB() {
        Log.d(TAG, "clean user db");
        List<String> tables = new ArrayList<>();

        SQLiteDatabase db1 = getReadableDatabase();
        Cursor cursor = db1.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'user_%'", null);
        for (boolean is = cursor.moveToFirst(); is; is = cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // A null where clause makes delete remove every row of the table; the returned count
            // is only logged.
            String where = null;
            int count;
            for (String table : tables) {
                Log.d(TAG, "sql: " + table);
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

    /**
     * Runs the user schema script again on the writable database while holding the lock. A
     * statement that fails, for example against an existing table, is only logged by
     * execSqlFromAssetsFile and stops the rest of that script.
     */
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
     * Returns 0 when no category has this id. If several rows matched, the loop would keep the
     * parent_id of the last one.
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
     * Builds a Category with only its id, its title and an item count of 0, or returns null when
     * the id is unknown.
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

    /**
     * The inner JOIN together with HAVING COUNT(contact_id) > 0 keeps only categories that own at
     * least one contact. Columns are read by position: id first, title second.
     */
    public ArrayList<ContactCategory> getAllContactCategories() {
        ArrayList<ContactCategory> categories = new ArrayList<ContactCategory>();
        Cursor cursor = null;
        w.lock();
        try {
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

    /**
     * The title is bound as a parameter and compared with =, so every category carrying exactly
     * that title contributes its contacts, in database order.
     */
    public ArrayList<Contact> obtainContactsByCategoryTitle(String title) {
        ArrayList<Contact> contacts = new ArrayList<Contact>();

        Cursor cursor = null;
        w.lock();
        try {
            String select = "SELECT contact.* FROM contact JOIN contacts_category ON contact.category_id=contacts_category.category_id WHERE title=?";
            SQLiteDatabase db = this.getReadableDatabase();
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

    /**
     * Returns every event ordered by start, each with its speakers attached. The query yields one
     * row per event-speaker pair, so the rows are folded: the first row of an event builds the
     * Session, and later rows of the same event only add speakers.
     */
    @NonNull
    public ArrayList<Session> getAllEvent() {
        ArrayList<Session> events = new ArrayList<>();
        // Id maps for folding: each event id creates one Session, and a speaker who talks at
        // several events becomes one shared Speaker instance in all of their speaker lists.
        LongSparseArray<Session> alreadyCreatedSessions = new LongSparseArray<>();
        LongSparseArray<Speaker> alreadyCreatedSpeakers = new LongSparseArray<>();

        String select = SELECT +
                DISTINCT + Session.Columns + COMMA + Speaker.Columns_2 +
                " FROM event JOIN event_category ON event.category_id=event_category.event_category_id" +
                " LEFT JOIN user_favorite_event ON event.event_id=user_favorite_event.event_id" +
                " LEFT JOIN relation_event_speaker ON relation_event_speaker.event_id=event.event_id" +
                " LEFT JOIN speaker ON relation_event_speaker.speaker_id=speaker.speaker_id" +
                " LEFT JOIN user_connection ON speaker.speaker_id=user_connection.user_id" +
                " GROUP BY event.event_id, speaker.speaker_id" +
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
                // Columns come back under names built by DBCommonConstants.tableColumnCustomName,
                // so every lookup must use the same helper with the table and the column.
                column = cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("event", "event_id")));
                session = alreadyCreatedSessions.get(column);
                if (session == null) {
                    session = new Session(cursor);
                    events.add(session);
                    alreadyCreatedSessions.put(column, session);
                }
                int speakerIdIndex = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("speaker", "speaker_id"));

                // An event without speakers still produces one row through the LEFT JOINs, with a
                // NULL speaker id. That row creates the Session and adds nothing to its speakers.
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

    /**
     * The inner JOIN on user_favorite_event keeps only starred events. Each row becomes a new
     * Session in start order, and no speakers are loaded.
     */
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

    /**
     * Returns null when no event has this id. Because event_category is joined with an inner JOIN,
     * an event whose category row is missing is not found either.
     */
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

    /**
     * Speakers are not attached here; the list only holds Sessions for events linked to the
     * speaker through relation_event_speaker. There is no ORDER BY, so the row order is whatever
     * SQLite returns.
     */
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

    /**
     * Events of one category with their favourite state taken from the LEFT JOIN. There is no
     * ORDER BY and no speaker data.
     */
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

    /**
     * The ids are joined inline into an IN list: for example [3, 7] gives IN (3,7). Because they
     * are Longs, the list text holds only digits, separators and possibly minus signs.
     */
    @NonNull
    public ArrayList<Session> getEventsByCategoriesId(List<Long> objectIds) {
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

    /**
     * Builds an OR chain instead of an IN list: ids [3, 7] with speaker 9 give WHERE speaker_id=9
     * AND (event_category.event_category_id=3 OR event_category.event_category_id=7). The list
     * must hold at least one id, because the first element is read before the loop.
     */
    public ArrayList<Session> getEventsByCategoriesId(ArrayList<Integer> objectIds, long speakerId) {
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

	/**
	 * Distinct calendar days, taken in UTC, on which at least one event starts, in ascending
	 * order.
	 */
	public List<DateTime> getEventsDays() {
		Set<DateTime> list = new LinkedHashSet<DateTime>();
		String selectEvents = "SELECT DISTINCT start FROM event ORDER BY start";

		Log.d("DBHelperCommon", selectEvents);

		w.lock();
		Cursor c = null;
		try {
			c = getReadableDatabase().rawQuery(selectEvents, null);
			if (c != null) {
				for (boolean i = c.moveToFirst(); i; i = c.moveToNext()) {
					long l = c.getLong(0);
					Log.d("DBHelperCommon", "" + l);
					// start holds seconds, so it is scaled to milliseconds, read as a UTC DateTime
					// and truncated to midnight. For example 90000 is 1970-01-02T01:00Z and
					// becomes 1970-01-02T00:00Z. Several events on one day collapse in the
					// LinkedHashSet, which keeps the first-seen, ascending order.
					DateTime dt = new DateTime(l * 1000, DateTimeZone.UTC).withTimeAtStartOfDay();
					Log.d("DBHelperCommon", "" + dt);
					list.add(dt);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
			w.unlock();
		}
		Log.d("DBHelperCommon", "list: " + list);
		return new ArrayList<DateTime>(list);
	}

	//для дат из таблицы meetings
	@NonNull
	public List<DateTime> getAllEventsDays() {
		// UNION merges event and meeting start times without duplicates, and the trailing ORDER BY
		// sorts the combined set, so days that only have meetings appear alongside event days.
		// Each value goes through the same seconds-to-UTC-midnight conversion as in getEventsDays.
		Set<DateTime> list = new LinkedHashSet<DateTime>();
		String selectEvents = "SELECT  DISTINCT start FROM event UNION SELECT  DISTINCT start FROM user_meeting ORDER BY start";

		Log.d("DBHelperCommon", selectEvents);
		w.lock();
		Cursor c = null;
		try {
			c = getReadableDatabase().rawQuery(selectEvents, null);
			if (c != null) {
				for (boolean i = c.moveToFirst(); i; i = c.moveToNext()) {
					long l = c.getLong(0);
					Log.d("DBHelperCommon", "" + l);
					DateTime dt = new DateTime(l * 1000, DateTimeZone.UTC).withTimeAtStartOfDay();
					Log.d("DBHelperCommon", "" + dt);
					list.add(dt);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
			w.unlock();
		}
		Log.d("DBHelperCommon", "list: " + list);
		return new ArrayList<DateTime>(list);
	}

	//определение первой и последней дат событий
	public Pair<Long, Long> getStartAndEndDayEvents() {
		// Returns raw start values, not days: first is the earliest start and second the latest,
		// in the units stored in the column. An aggregate without GROUP BY always yields exactly
		// one row, so moveToFirst succeeds even on an empty table, where both aggregates are NULL.
		String selectEvents = "SELECT MIN(start), MAX(start) FROM event";

		Log.d("DBHelperCommon", selectEvents);
		w.lock();
		Cursor c = null;
		long eventStart=0, eventEnd = 0;
		try {
			c = getReadableDatabase().rawQuery(selectEvents, null);
			if (c != null) {
				c.moveToFirst();
				eventStart = c.getLong(0);
				eventEnd = c.getLong(1);
			}
		} finally {
			if (c != null) {
				c.close();
			}
			w.unlock();
		}

		return new Pair<Long, Long>(eventStart, eventEnd);
	}

	/**
	 * Same earliest and latest start as above, limited to events linked to one speaker through
	 * relation_event_speaker.
	 */
	public Pair<Long, Long> getStartAndEndDayEventsBySpeaker(long id) {
		String selectEvents = "SELECT MIN(start), MAX(start) FROM event JOIN relation_event_speaker ON event.event_id=relation_event_speaker.event_id WHERE speaker_id=" + id;

		Log.d("DBHelperCommon", selectEvents);
		w.lock();
		Cursor c = null;
		long eventStart=0, eventEnd = 0;
		try {
			c = getReadableDatabase().rawQuery(selectEvents, null);
			if (c != null) {
				c.moveToFirst();
				eventStart = c.getLong(0);
				eventEnd = c.getLong(1);
			}
		} finally {
			if (c != null) {
				c.close();
			}
			w.unlock();
		}

		return new Pair<Long, Long>(eventStart, eventEnd);
	}

	/**
	 * Days, in UTC, of the events linked to one speaker, built the same way as getEventsDays and
	 * deduplicated in ascending order.
	 */
	public List<DateTime> getEventsDaysBySpeaker(long id) {
		Set<DateTime> list = new LinkedHashSet<DateTime>();
		String selectEvents = "SELECT DISTINCT start FROM event JOIN relation_event_speaker " +
				"ON event.event_id=relation_event_speaker.event_id " +
				"WHERE speaker_id=" + id + " ORDER BY start";

		Log.d("DBHelperCommon", selectEvents);

		w.lock();
		Cursor c = null;
		try {
			c = getReadableDatabase().rawQuery(selectEvents, null);
			if (c != null) {
				for (boolean i = c.moveToFirst(); i; i = c.moveToNext()) {
					long l = c.getLong(0);
					DateTime dateTime = new DateTime(l * 1000, DateTimeZone.UTC).withTimeAtStartOfDay();
					list.add(dateTime);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
			w.unlock();
		}
		return new ArrayList<DateTime>(list);
	}

	/**
	 * The inner JOIN with event drops categories that have no events at all. event_count holds the
	 * number of events of each remaining category, and rows follow the category order_num.
	 */
	@NonNull
	public ArrayList<SessionTrack> getAllEventCategories() {
		ArrayList<SessionTrack> list = new ArrayList<>();
		Cursor c = null;
		String selectCategories = "SELECT " + SessionTrack.Columns_2 + ", COUNT(event.event_id) AS event_count FROM "
				+ "event_category JOIN event"
				+ " ON event_category.event_category_id=event.category_id"
				+ " GROUP BY event_category.event_category_id ORDER BY "
				+ "event_category.order_num";

		Log.d("DBHelperCommon", "getAllEventCategories: " + selectCategories);
		w.lock();
		try {
			c = getReadableDatabase().rawQuery(selectCategories, null);

			for (boolean i = c.moveToFirst(); i; i = c.moveToNext()) {
				SessionTrack eventCategory = new SessionTrack(c);
				list.add(eventCategory);
			}
		} finally {
			if (c != null){
				c.close();
			}
			w.unlock();
		}
		return list;
	}

	/**
	 * LIKE without added wildcards works as an equality that ignores ASCII case, and any % or _ in
	 * the title acts as a wildcard. Returns an empty string when nothing matches, and the color of
	 * the first row when several do.
	 */
	public String getEventCategoryColorByCategoryTitle(String category_title) {
		Log.d("DBHelperCommon", category_title);
		String color = "";

		w.lock();
		Cursor c = null;
		try {
			c = getReadableDatabase().rawQuery("SELECT color FROM event_category WHERE title" +
							" LIKE ?", new String[] {category_title});

			if (c.moveToFirst()) {
				color = c.getString(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
			w.unlock();
		}
		return color;
	}

	/**
	 * Returns an empty string when no category has this id; otherwise the color text of that
	 * category.
	 */
	public String getEventCategoryColorByCategoryId(long event_category_id) {
		String color = "";

		w.lock();
		Cursor c = null;
		try {
			c = getReadableDatabase().rawQuery("SELECT color FROM event_category WHERE "
					+ "event_category_id=" + event_category_id, null);

			if (c.moveToFirst()) {
				color = c.getString(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
			w.unlock();
		}
		return color;
	}

	/**
	 * Same shape as getAllEventCategories, but event_count counts only this speaker's events in
	 * each category, and categories without such events are left out.
	 */
	@NonNull
	public ArrayList<SessionTrack> obtainEventCategoriesBySpeakerId(long id) {
		ArrayList<SessionTrack> list = new ArrayList<>();
		Cursor c = null;
		w.lock();
		try {
			String selectCategories = "SELECT " + SessionTrack.Columns_2 + ", COUNT(event.event_id) AS event_count FROM "
					+ "event_category JOIN event ON "
					+ "event_category.event_category_id=event.category_id JOIN "
					+ "relation_event_speaker ON event.event_id=relation_event_speaker.event_id"
					+ " WHERE speaker_id=" + id + " GROUP BY event_category.event_category_id ORDER BY event_category"
					+ ".order_num";

			c = getReadableDatabase().rawQuery(selectCategories, null);

			for (boolean i = c.moveToFirst(); i; i = c.moveToNext()) {
				list.add(new SessionTrack(c));
			}
		} finally {
			if (c != null){
				c.close();
			}
			w.unlock();
		}

		return list;
	}

	/**
	 * Direct children of parent_id, each with the number of distinct exhibitors linked to it. The
	 * LEFT JOINs keep categories with no exhibitors, which report a count of 0, and results are
	 * sorted by title with the locale collation.
	 */
	public ArrayList<Category> getExhibitorCategoriesWithParentId(long parent_id) {
		ArrayList<Category> list = new ArrayList<Category>();
		String select = "SELECT category.category_id,category.title, COUNT(DISTINCT exhibitor.exhibitor_id) FROM category " +
				"LEFT JOIN relation_exhibitor_category ON category.category_id=relation_exhibitor_category.category_id " +
				"LEFT JOIN exhibitor ON relation_exhibitor_category.exhibitor_id=exhibitor.exhibitor_id " +
				"WHERE category.parent_id=" + parent_id + " GROUP BY category.category_id "+
				"ORDER BY category.title COLLATE LOCALIZED";

		Log.d("DBHelperCommon", ".getExhibitorCategoriesWithParentId: " + select);


		w.lock();
		Cursor c = null;
		try {
			c = getReadableDatabase().rawQuery(select, null);
			if (c != null) {
				for (boolean i = c.moveToFirst(); i; i = c.moveToNext()) {
					c.getLong(c.getColumnIndex("category_id"));
					Category category = new Category(c);
					list.add(category);
				}
				c.close();
			}
		} finally {
			if (c != null) {
				c.close();
			}
			w.unlock();
		}
		return list;
	}

	/**
	 * Builds the category tree below category recursively and prunes empty branches. Each child is
	 * expanded first; it is kept only if it has exhibitors itself or kept descendants, and the
	 * parent's child count grows by the child's own item count. Example: children A (3 exhibitors)
	 * and B (0, nothing kept below) leave only A and add 3. Each level runs its own locked query,
	 * and a parent_id cycle would recurse without end.
	 */
	@NonNull
	public Category getExhibitorCategoriesList(@NonNull Category category) {

		List<Category> subCategories = getExhibitorCategoriesWithParentId(category.getId());
		ArrayList<Category> validSubs = new ArrayList<>();

		for (Category sub : subCategories) {
			getExhibitorCategoriesList(sub);

			if (sub.getChildItemsCount() > 0 || sub.getItemsCount() > 0) {
				sub.setParent(category);
				validSubs.add(sub);
				// Only sub.getItemsCount is added here, not the child's own childItemsCount, so
				// items found two levels down do not add to this category's total.
				category.setChildItemsCount(category.getChildItemsCount() + sub.getItemsCount());
			}
		}

		category.setChilds(validSubs);
		return category;
	}

	/**
	 * Same recursion and pruning as the exhibitor tree, but the counts come from
	 * getProductCategoriesWithParentId, which counts distinct products per category.
	 */
	@NonNull
	public Category getProductCategoriesList(@NonNull Category category) {

		List<Category> subCategories = getProductCategoriesWithParentId(category.getId());

		ArrayList<Category> validSubs = new ArrayList<>();

		for (Category sub : subCategories) {
			getProductCategoriesList(sub);
			if (sub.getChildItemsCount() > 0 || sub.getItemsCount() > 0) {
				sub.setParent(category);
				validSubs.add(sub);
				category.setChildItemsCount(category.getChildItemsCount() + sub.getItemsCount());
			}
		}

		category.setChilds(validSubs);
		return category;
	}

	/**
	 * Children of parent_id with their distinct product count. parent_id is bound as text, and
	 * SQLite converts it for the comparison with the numeric column. There is no ORDER BY here,
	 * unlike the exhibitor variant.
	 */
	public ArrayList<Category> getProductCategoriesWithParentId(long parent_id) {

		ArrayList<Category> list = new ArrayList<Category>();
		String select = "SELECT category.category_id,category.title," +
				"COUNT(DISTINCT product.product_id) FROM category " +
				"LEFT JOIN relation_product_category ON category.category_id=relation_product_category.category_id " +
				"LEFT JOIN product ON product.product_id=relation_product_category.product_id " +
				"LEFT JOIN exhibitor ON exhibitor.exhibitor_id=product.exhibitor_id " +
				"WHERE parent_id=? GROUP BY category.category_id";

		Log.d("DBHelperCommon", select);
		Log.d("DBHelperCommon", "id=" + parent_id);

		Cursor c = null;

		w.lock();
		try{

			c = getReadableDatabase().rawQuery(select, new String[]{String.valueOf(parent_id)});

			if (c != null) {
				for (boolean i = c.moveToFirst(); i; i = c.moveToNext()) {
					Category category = new Category(c);
					list.add(category);
				}
				c.close();
			}
		}finally {
			if (c != null){
				c.close();
			}
			w.unlock();
		}

		return list;
	}

	/**
	 * Top-level categories (parent_id=0) that the exhibitor is directly linked to. With one
	 * exhibitor fixed by the WHERE, the third column, COUNT(DISTINCT exhibitor_id), is 1 for each
	 * row.
	 */
	public ArrayList<Category> getCategoriesForExhibitor(Exhibitor exhibitor) {
		ArrayList<Category> list = new ArrayList<Category>();
		String select = "SELECT  DISTINCT category.category_id,title,COUNT(DISTINCT exhibitor_id) FROM category " +
				"JOIN relation_exhibitor_category ON category.category_id=relation_exhibitor_category.category_id " +
				"WHERE exhibitor_id=" + exhibitor.getId() + " "+
				"AND parent_id=0 " +
				"GROUP BY category.category_id";
		Log.d("DBHelperCommon", select);

		w.lock();
		Cursor c = null;
		try{
			c = getReadableDatabase().rawQuery(select, null);
			if (c != null) {
				// Column indexes are looked up once before the loop, which works because
				// getColumnIndex does not need a positioned cursor.
				int category_idIndex = c.getColumnIndex("category_id");
				int titleIndex = c.getColumnIndex("title");

				for (boolean i = c.moveToFirst(); i; i = c.moveToNext()) {
					long id = c.getLong(category_idIndex);
					String title = c.getString(titleIndex);
					Category category = new Category(id, title, c.getInt(2));
					list.add(category);
				}
			}
		}finally {
			if (c != null){
				c.close();
			}
			w.unlock();
		}

		return list;
	}

	/**
	 * DISTINCT can return one NULL country. It is skipped, so the list only holds real names, in
	 * locale order.
	 */
	public ArrayList<String> getExhibitorsCountries() {
		ArrayList<String> list = new ArrayList<>();
		String select = "SELECT  DISTINCT country FROM exhibitor"
				+ " ORDER BY country COLLATE LOCALIZED";

		w.lock();
		Cursor c = null;
		try{
			c = getReadableDatabase().rawQuery(select, null);

			if (c != null) {
				for (boolean i = c.moveToFirst(); i; i = c.moveToNext()) {
					String country = c.getString(c.getColumnIndex("country"));
					if (country != null)
						list.add(country);
				}
			}
		}finally {
			if (c != null){
				c.close();
			}
			w.unlock();
		}

		return list;
	}

	/**
	 * Folds a flat hall-sector-stand-exhibitor join into a tree: each Hall holds its sectors, each
	 * Sector its stands, and each Stand its exhibitor. Halls without sectors and sectors without
	 * stands still appear, because every join is a LEFT JOIN.
	 */
	public ArrayList<Hall> getAllHalls() {
		ArrayList<Hall> list = new ArrayList<Hall>();
		String select = "SELECT  DISTINCT " + Hall.Columns + "," + Sector.Columns_2 + "," + Stand.Columns + "," +
				Exhibitor.Columns_2 + ", COUNT(user_connection.user_id) AS isFavorite" +
				" FROM hall" +
				" LEFT JOIN sector ON hall.hall_id=sector.hall_id" +
				" LEFT JOIN stand ON sector.sector_id=stand.sector_id" +
				" LEFT JOIN user_visited_stands ON stand.stand_id=user_visited_stands.id" +
				" LEFT JOIN exhibitor ON exhibitor.exhibitor_id=stand.exhibitor_id" +
				" LEFT JOIN user_connection ON exhibitor.account" +
				"=user_connection.user_id" +
				" GROUP BY hall.hall_id,sector.sector_id" +
				",stand.stand_id" +
				",exhibitor.exhibitor_id" +
				" ORDER BY hall.title";

		w.lock();
		Cursor c = null;
		try{
		c = getReadableDatabase().rawQuery(select, null);

		int hallIdIndex =
				c.getColumnIndex(DBCommonConstants.tableColumnCustomName("hall", "hall_id"));
		int sectorIdIndex =
				c.getColumnIndex(DBCommonConstants.tableColumnCustomName("sector", "sector_id"));
		int standIdIndex = c.getColumnIndex(DBCommonConstants.tableColumnCustomName("stand", "stand_id"));
		int exhibitorIdIndex = c.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id"));

			// Halls are kept by id so later rows reuse them. Exhibitors are kept by id across the
			// whole result, so an exhibitor with two stands becomes one object referenced by both.
			LongSparseArray<Hall> halls = new LongSparseArray<>();
			LongSparseArray<Exhibitor> exhibitors = new LongSparseArray<>();
			for (boolean i = c.moveToFirst(); i; i = c.moveToNext()) {
				long hallId = c.getLong(hallIdIndex);
				Hall hall = halls.get(hallId);
				if (hall == null) {
					hall = new Hall(c);
					halls.put(hallId, hall);
					list.add(hall);
				}

				// The index check allows a projection without sector columns. A NULL sector id
				// means the hall has no sectors, and nothing more is read from this row.
				if (sectorIdIndex >= 0 && !c.isNull(sectorIdIndex)) {
					Sector sector = hall.sectorFor(c.getLong(sectorIdIndex));
					if (sector == null) {
						sector = new Sector(c);
						HashSet<Sector> hallSectors = hall.getSectors();
						if (hallSectors == null) {
							hallSectors = new HashSet<>();
							hall.setSectors(hallSectors);
						}
						hallSectors.add(sector);
					}


					// A NULL stand id means the sector has no stands, so the row only contributes
					// the sector.
					if (standIdIndex >= 0 && !c.isNull(standIdIndex)) {
						Exhibitor exhibitor = null;
						if (exhibitorIdIndex >= 0 && !c.isNull(exhibitorIdIndex)) {
							long exhibitorId = c.getLong(exhibitorIdIndex);
							exhibitor = exhibitors.get(exhibitorId);
							if (exhibitor == null) {
								exhibitor = new Exhibitor(c);
								exhibitors.put(exhibitorId, exhibitor);
							}
						}

						// A stand repeated across rows is added once, and the row that creates it
						// decides which exhibitor it carries.
						if (sector.standFor(c.getLong(standIdIndex)) == null) {
							Stand stand = new Stand(c);
							HashSet<Stand> stands = sector.getStands();
							if (stands == null) {
								stands = new HashSet<>();
								sector.setStands(stands);
							}
							stands.add(stand);
							if (exhibitor != null)
								stand.setExhibitor(exhibitor);
						}
					}
				}
			}
			c.close();
		}finally {
			if (c != null){
				c.close();
			}
			w.unlock();
		}

		return list;
	}

	//получает хол по переданному event
	public Hall obtainHallByEvent(Session event) {
		// Returns null when the event's hall id matches no hall; only the hall columns are read,
		// without sectors.
		Hall hall = null;
		Cursor cursor = null;
		String selectSector = "SELECT DISTINCT " + Hall.Columns + " FROM "
				+ "hall WHERE hall_id=" + event.getHallId();

		w.lock();
		try{
			cursor = getReadableDatabase().rawQuery(selectSector, null);
			if (cursor.moveToFirst()) {
				hall = new Hall(cursor);
				cursor.close();
			}
		}finally {
			if (cursor != null){
				cursor.close();
			}
			w.unlock();
		}

		return hall;
	}

	/**
	 * Returns the sector with its stands. Each stand carries a new Exhibitor built from the same
	 * row and a link back to the sector. The Sector is built from the first row only, and the
	 * result is null when no row comes back.
	 */
	public Sector obtainSectorById(long id) {
		Sector hallSector = null;
		Cursor cursor = null;
		String selectSector = "SELECT  DISTINCT " + Sector.Columns_2 + "," + Stand.Columns + "," +
				Exhibitor.Columns_2 + ", COUNT(user_connection.user_id) AS isFavorite" +
				" FROM sector" +
				" JOIN exhibitor ON exhibitor.exhibitor_id=stand.exhibitor_id" +
				" JOIN stand ON stand.sector_id=sector.sector_id" +
				" LEFT JOIN user_visited_stands ON stand.stand_id=user_visited_stands.id" +
				" LEFT JOIN user_connection ON exhibitor.account" +
				"=user_connection.user_id" +
				" WHERE sector.sector_id=" + id +
				" GROUP BY stand.stand_id";

		w.lock();
		try{
			cursor = getReadableDatabase().rawQuery(selectSector, null);
			for (boolean i = cursor.moveToFirst(); i; i = cursor.moveToNext()) {
				if (hallSector == null) {
					hallSector = new Sector(cursor);
				}

				Stand stand = new Stand(cursor);
				hallSector.getStands().add(stand);

				Exhibitor exhibitor = new Exhibitor(cursor);
				stand.setExhibitor(exhibitor);

				stand.setSector(hallSector);
			}
		}finally {
			if (cursor != null){
				cursor.close();
			}
			w.unlock();
		}

		return hallSector;
	}

	/**
	 * Refreshes the stands of the given exhibitor in place. It reloads the exhibitor through the
	 * same projection as getAllExhibitors, clears standsTitles, and replaces the stand list with
	 * the loaded stands. If no row matches, the exhibitor is left as it was.
	 */
	public void standsForExhibitor(Exhibitor exhibitor) {
		ArrayList<Exhibitor> list = new ArrayList<Exhibitor>();

		String select = "SELECT  DISTINCT " + Exhibitor.Columns_2 + ",COUNT(user_connection.user_id) AS isFavorite," + Visitor.Columns_2 + ","+ Stand.Columns + "," + Sector.Columns_2 + "," + Hall.Columns +
				" FROM exhibitor" +
				" LEFT JOIN user_connection ON exhibitor.account" +
				"=user_connection.user_id" +
				" LEFT JOIN visitor ON visitor.visitor_id" +
				"=exhibitor.account" +
				" LEFT JOIN stand ON stand"
						+ ".exhibitor_id=exhibitor.exhibitor_id" +
				" LEFT JOIN sector ON stand"
						+ ".sector_id=sector.sector_id" +
				" LEFT JOIN hall ON sector"
						+ ".hall_id=hall.hall_id" +
				" LEFT JOIN user_visited_stands ON stand"
				+ ".stand_id=user_visited_stands.id" +
				" WHERE exhibitor.exhibitor_id=?" +
				" GROUP BY exhibitor.exhibitor_id,stand.stand_id" +
				" ORDER BY exhibitor.company COLLATE LOCALIZED";

		Log.d("DBHelperCommon", select);

		w.lock();
		Cursor c = null;
		try{
		c = getReadableDatabase().rawQuery(select, new String[] {Long.toString(exhibitor.getId())});
		if (c != null) {
			list = exhibitorsFromCursor(c);
			if (list.size() > 0){
				exhibitor.setStandsTitles(null);
				exhibitor.getStands().clear();
				exhibitor.getStands().addAll(list.get(0).getStands());
			}
		}
		}finally {
			if (c != null){
				c.close();
			}
			w.unlock();
		}
	}

    /**
     * Counts the distinct sectors and halls that hold at least one stand matching every filter.
     * Each non-null entry becomes one equality, joined with AND, and its value is bound in the
     * same order. Example: {country=X, category=5} gives WHERE exhibitor.country=? AND
     * relation_exhibitor_category.category_id=? with args [X, 5], in map iteration order. Empty
     * params, or only null values, return (0, 0) without a query.
     */
    public Pair<Integer,Integer> obtainStandsAndHallCountByFilterParams(Map<String, String> params){
        int sectorsCount = 0;
        int hallsCount = 0;

        // filter keys mapped to the columns they constrain
        Map<String,String> key_to_value=new HashMap<>();
        key_to_value.put("country","exhibitor.country");
        key_to_value.put("category","relation_exhibitor_category.category_id");
        key_to_value.put("exhibitor","exhibitor.exhibitor_id");

        if(params.size()>0) {

            List<String> list=new ArrayList<>();
            List<String> listParam=new ArrayList<>();

            for (Map.Entry<String,String> entry : params.entrySet()) {
                if(entry.getValue()!=null) {
                    list.add(key_to_value.get(entry.getKey()) + "=?");
                    listParam.add(entry.getValue());
                }
            }

            if(listParam.size()>0) {

                String where=" WHERE " + TextUtils.join(" AND ", list);
                String[] whereArgs=new String[listParam.size()];
                listParam.toArray(whereArgs);

                String sql = "SELECT sector.sector_id"
                        + " FROM sector"
                        + " JOIN stand"
                        + " ON stand.sector_id=sector.sector_id"
                        + " JOIN exhibitor"
                        + " ON exhibitor.exhibitor_id=stand.exhibitor_id"
                        +" LEFT JOIN relation_exhibitor_category"
                        + " ON exhibitor.exhibitor_id=relation_exhibitor_category.exhibitor_id";
                sql+=where;
                sql+=" GROUP BY sector.sector_id";

                Log.d("DBHelperCommon","sql: "+sql);

                String hallSql = "SELECT hall.hall_id"
                        + " FROM hall"
                        + " JOIN sector"
                        + " ON sector.hall_id=hall.hall_id"
                        + " JOIN stand"
                        + " ON stand.sector_id=sector.sector_id"
                        + " JOIN exhibitor"
                        + " ON exhibitor.exhibitor_id=stand.exhibitor_id"
                        +" LEFT JOIN relation_exhibitor_category"
                        + " ON exhibitor.exhibitor_id=relation_exhibitor_category.exhibitor_id";
                hallSql+=where;
                hallSql+=" GROUP BY hall.hall_id";

                Log.d("DBHelperCommon","sql: "+hallSql);

                w.lock();
                Cursor cursor = null;

                try {
                    cursor = getReadableDatabase().rawQuery(sql, whereArgs);
                    // GROUP BY leaves one row per sector, so the row count is the number of
                    // distinct sectors. The same where text and args then serve the hall query.
                    sectorsCount = cursor.getCount();
                    cursor.close();

                    cursor = getReadableDatabase().rawQuery(hallSql, whereArgs);
                    hallsCount = cursor.getCount();
                } finally {
                    if(cursor!=null){
                        cursor.close();
                    }
                    w.unlock();
                }

            }
        }

        return new Pair<>(sectorsCount,hallsCount);
    }

    /**
     * Same filter building as the count method, but returns the ids of the matching sectors. The
     * list is empty when no filter has a value.
     */
    public ArrayList<Long> obtainSectorsIdByFilterParams(Map<String, String> params){
        ArrayList<Long> sectors=new ArrayList<>();
        Map<String,String> key_to_value=new HashMap<>();
        key_to_value.put("country","exhibitor.country");
        key_to_value.put("category","relation_exhibitor_category.category_id");
        key_to_value.put("exhibitor","exhibitor.exhibitor_id");

        if(params.size()>0){
            List<String> list=new ArrayList<>();
            List<String> listParam=new ArrayList<>();

            for (Map.Entry<String,String> entry : params.entrySet()) {
                if(entry.getValue()!=null) {
                    list.add(key_to_value.get(entry.getKey()) + "=?");
                    listParam.add(entry.getValue());
                }
            }

            if(listParam.size()>0) {
                String where=" WHERE " + TextUtils.join(" AND ", list);
                String[] whereArgs=new String[listParam.size()];
                listParam.toArray(whereArgs);
                String sql = "SELECT "
                        + Stand.Columns
                        +","+Sector.Columns_2
                        + " FROM stand"
                        + " JOIN exhibitor"
                        + " ON stand.exhibitor_id=exhibitor.exhibitor_id"
                        + " LEFT JOIN user_visited_stands"
                        + " ON stand.stand_id=user_visited_stands.id"
                        + " JOIN sector"
                        + " ON stand.sector_id=sector.sector_id"
                        +" LEFT JOIN relation_exhibitor_category"
                        + " ON exhibitor.exhibitor_id=relation_exhibitor_category.exhibitor_id";
                sql+=where;
                sql+=" GROUP BY sector.sector_id";

                Log.d("DBHelperCommon","sql: "+sql);

                w.lock();
                Cursor cursor = null;

                try {
                    cursor = getReadableDatabase().rawQuery(sql, whereArgs);
                    int sectorId = cursor
                            .getColumnIndex(DBCommonConstants.tableColumnCustomName("sector", "sector_id"));
                    for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor
                            .moveToNext()) {
                        // Rows with a NULL sector id are skipped.
                        if(!cursor.isNull(sectorId)){
                            sectors.add(cursor.getLong(sectorId));
                        }
                    }

                } finally {
                    if(cursor!=null){
                        cursor.close();
                    }
                    w.unlock();
                }
            }
        }
        return sectors;
    }

    /**
     * Categories linked to the product, sorted by title. With one product fixed by the WHERE, the
     * count column is 1 for each row.
     */
    @NonNull
    public ArrayList<Category> getCategoriesForProduct(Product product){
        ArrayList<Category> categories=new ArrayList<>();

        String sql="SELECT category.category_id"
                +",title"
                +",COUNT(DISTINCT product_id)"
                + " FROM category"
                + " JOIN relation_product_category"
                + " ON category.category_id=relation_product_category.category_id"
                + " WHERE product_id="+product.getId()
                + " GROUP BY category.category_id"
                + " ORDER BY category.title COLLATE LOCALIZED";

        Log.d("DBHelperCommon",sql);
        w.lock();

        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(sql, null);
            if (cursor != null) {
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex("category_id"));
                    categories.add(new Category(id, cursor.getString(cursor.getColumnIndex("title")), cursor.getInt(2)));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }

        return categories;
    }

    /**
     * Countries of exhibitors that have at least one product, in locale order, with the NULL
     * country skipped.
     */
    public ArrayList<String> getProductCountries(){
        ArrayList<String> productsCountries=new ArrayList<>();

        String sql="SELECT  DISTINCT country"
                +" FROM product"
                +" JOIN exhibitor"
                +" ON exhibitor.exhibitor_id=product.exhibitor_id"
                + " ORDER BY country COLLATE LOCALIZED";
        w.lock();

        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(sql, null);
            if (cursor != null) {
                for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                    String country=cursor.getString(cursor.getColumnIndex("country"));
                    if(country!=null) {
                        productsCountries.add(country);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }

        return productsCountries;
    }

    /**
     * The inner join with user_favorite_product keeps only starred products, so each one is marked
     * favourite directly. Every product gets its own Exhibitor built from its row, even when
     * several share one exhibitor.
     */
    @NonNull
    public ArrayList<Product> getAllFavoriteProducts(){
        ArrayList<Product> products=new ArrayList<>();

        String sql="SELECT  DISTINCT "+Product.Columns_2
                + ","+Exhibitor.Columns_2
                +", COUNT(user_connection.user_id) AS isFavorite"
                +" FROM product"
                +" JOIN exhibitor"
                +" ON exhibitor.exhibitor_id=product.exhibitor_id"
                +" JOIN user_favorite_product"
                +" ON product.product_id=user_favorite_product.product_id"
                +" LEFT JOIN user_connection"
                +" ON exhibitor.account=user_connection.user_id"
                +" GROUP BY product.product_id"
                + " ORDER BY title COLLATE LOCALIZED";

        Log.d("DBHelperCommon",sql);

        w.lock();
        Cursor cursor = null;

        try {
            cursor = getReadableDatabase().rawQuery(sql, null);

            for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                Product product= new Product(cursor);
                Exhibitor exhibitor=new Exhibitor(cursor);
                product.setExhibitor(exhibitor);
                product.setFavorite(true);
                products.add(product);
            }

        } finally {
            if(cursor!=null){
                cursor.close();
            }
            w.unlock();
        }

        return products;
    }

    /**
     * Plain insert, with the id stored as a string value. insert returns -1 instead of throwing
     * when a constraint rejects the row, and that result is not checked.
     */
    public void addProductToFavorite(long productId){
        ContentValues cv = new ContentValues();
        cv.put("product_id", Long.toString(productId));

        w.lock();
        try {
            getWritableDatabase().insert("user_favorite_product", null, cv);
        } finally {
            w.unlock();
        }
    }

    /**
     * COUNT without GROUP BY folds all matched rows into exactly one result row. The favourite
     * flag comes from the aliased user_favorite_product column rather than from the connection
     * count.
     */
    public Product obtainProductById(long productId){

        String sql="SELECT "+Product.Columns_2
                + ","+Exhibitor.Columns_2
                +",user_favorite_product.product_id"
                + " AS user_favorite_product_isFavorite"
                +", COUNT(user_connection.user_id) AS isFavorite"
                +" FROM product"
                +" LEFT JOIN exhibitor"
                +" ON exhibitor.exhibitor_id=product.exhibitor_id"
                +" LEFT JOIN user_favorite_product"
                +" ON product.product_id=user_favorite_product.product_id"
                +" LEFT JOIN user_connection"
                +" ON exhibitor.account=user_connection.user_id"
                +" WHERE product.product_id="+productId
                + " ORDER BY title COLLATE LOCALIZED";

        w.lock();

        Product product=null;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(sql, null);

            if(cursor.moveToFirst()) {
                product= new Product(cursor);
                Exhibitor exhibitor=new Exhibitor(cursor);
                product.setExhibitor(exhibitor);
                // a joined favorite row means the product is marked as favorite
                boolean isFavorite=cursor.getType(cursor.getColumnIndex("user_favorite_product_isFavorite"))!= Cursor.FIELD_TYPE_NULL;
                product.setFavorite(isFavorite);
            }

        } finally {
            if(cursor!=null){
                cursor.close();
            }
            w.unlock();
        }

        return product;
    }

    /**
     * Loads the product's exhibitor with all its stands, sectors and halls through
     * exhibitorsFromCursor, which rewinds the cursor itself. Returns null when no row comes back.
     */
    private Exhibitor obtainExhibitorByProduct(@NonNull Product product){
        w.lock();
        Exhibitor exhibitor=null;
        Cursor cursor = null;

        try {
            String sql="SELECT "+ Exhibitor.Columns_2
                    +", COUNT(user_connection.user_id) AS isFavorite"
                    +","+Stand.Columns
                    +","+Sector.Columns_2
                    +","+Hall.Columns
                    + " FROM exhibitor"
                    +" LEFT JOIN user_connection"
                    +" ON exhibitor.account=user_connection.user_id"
                    +" JOIN product"
                    +" ON exhibitor.exhibitor_id=product.exhibitor_id"
                    +" LEFT JOIN stand"
                    +" ON stand.exhibitor_id=exhibitor.exhibitor_id"
                    +" LEFT JOIN sector"
                    +" ON stand.sector_id=sector.sector_id"
                    +" LEFT JOIN hall"
                    +" ON sector.hall_id=hall.hall_id"
                    +" LEFT JOIN user_visited_stands"
                    +" ON stand.stand_id=user_visited_stands.id"
                    +" WHERE product.product_id=?"
                    +" GROUP BY exhibitor.exhibitor_id,stand.stand_id";

            cursor=getReadableDatabase().rawQuery(sql,new String[]{String.valueOf(product.getId())});
            if(cursor.moveToFirst()){
                ArrayList<Exhibitor> exhibitors=exhibitorsFromCursor(cursor);
                if(exhibitors.size()>0){
                    exhibitor=exhibitors.get(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return exhibitor;
    }

    /**
     * One row per speaker after GROUP BY, sorted by last name and then first name with the locale
     * collation.
     */
    @NonNull
    public ArrayList<Speaker> getAllSpeaker(){
        ArrayList<Speaker> speakers=new ArrayList<>();

        String sql="SELECT "+ Speaker.Columns_2
                +" FROM speaker"
                +" LEFT JOIN user_connection"
                +" ON speaker.account_id=user_connection.user_id"
                + " GROUP BY speaker.speaker_id"
                + " ORDER BY speaker.last_name COLLATE LOCALIZED,speaker.first_name COLLATE LOCALIZED";

        w.lock();

        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(sql, null);

            for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                speakers.add(new Speaker(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return speakers;
    }

    /**
     * Speakers linked to one event through relation_event_speaker, in the same name order as
     * getAllSpeaker.
     */
    @NonNull
    public ArrayList<Speaker> obtainSpeakersByEventId(long eventId){
        ArrayList<Speaker> speakers=new ArrayList<>();

        String sql="SELECT "+ Speaker.Columns_2
                +" FROM speaker"
                +" JOIN relation_event_speaker"
                +" ON speaker.speaker_id=relation_event_speaker.speaker_id"
                +" LEFT JOIN user_connection"
                +" ON speaker.account_id=user_connection.user_id"
                +" WHERE relation_event_speaker.event_id="+eventId
                + " GROUP BY speaker.speaker_id"
                + " ORDER BY speaker.last_name COLLATE LOCALIZED,speaker.first_name COLLATE LOCALIZED";

        w.lock();

        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(sql, null);

            for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
                speakers.add(new Speaker(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        Log.d("DBHelperCommon","speakers: "+speakers.size());

        return speakers;
    }

    /**
     * Returns null when no speaker has this id, because GROUP BY yields no row when nothing
     * matches.
     */
    public Speaker obtainSpeakerById(long speakerId){
        String sql="SELECT "+ Speaker.Columns_2
                +" FROM speaker"
                +" LEFT JOIN user_connection"
                +" ON speaker.account_id=user_connection.user_id"
                +" WHERE speaker_id="+speakerId
                + " GROUP BY speaker.speaker_id"
                + " ORDER BY speaker.last_name COLLATE LOCALIZED,speaker.first_name COLLATE LOCALIZED";

        w.lock();
        Speaker speaker=null;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(sql, null);

            if(cursor.moveToFirst()) {
                speaker = new Speaker(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return speaker;
    }

    /**
     * One row per exhibitor-stand pair. exhibitorsFromCursor folds them, so each exhibitor appears
     * once, in company order, with its stands, sectors and halls.
     */
    public ArrayList<Exhibitor> getAllExhibitors(){
        ArrayList<Exhibitor> exhibitors=new ArrayList<>();
        String sql="SELECT  DISTINCT "+Exhibitor.Columns_2
                +",COUNT(user_connection.user_id) AS isFavorite,"
                +Visitor.Columns_2
                +","+Stand.Columns
                +","+Sector.Columns_2
                +","+Hall.Columns
                + " FROM exhibitor"
                +" LEFT JOIN user_connection"
                +" ON exhibitor.account=user_connection.user_id"
                +" LEFT JOIN visitor"
                +" ON visitor.visitor_id=exhibitor.account"
                +" LEFT JOIN stand"
                +" ON stand.exhibitor_id=exhibitor.exhibitor_id"
                +" LEFT JOIN sector"
                +" ON stand.sector_id=sector.sector_id"
                +" LEFT JOIN hall"
                +" ON sector.hall_id=hall.hall_id"
                +" LEFT JOIN user_visited_stands"
                +" ON stand.stand_id=user_visited_stands.id"
                +" GROUP BY exhibitor.exhibitor_id,stand.stand_id"
                + " ORDER BY exhibitor.company COLLATE LOCALIZED";

        Log.d("DBHelperCommon",sql);
        w.lock();

        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(sql, null);
            if (cursor != null) {
                exhibitors=exhibitorsFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return exhibitors;
    }

    /**
     * Restricts the result to exhibitors linked to the category. The visitor join here goes
     * through the exhibitor's admin visitor, not through exhibitor.account as in getAllExhibitors.
     * SQLite accepts the result alias rel_category_id inside WHERE.
     */
    public ArrayList<Exhibitor> obtainExhibitorsWithCategoryId(long category_id){
        ArrayList<Exhibitor> exhibitors=new ArrayList<>();
        String sql="SELECT "+Exhibitor.Columns_2
                +","+Visitor.Columns_2
                +", count(user_connection.user_id) AS isFavorite"
                +","+Stand.Columns
                +","+Sector.Columns_2
                +","+Hall.Columns
                +",relation_exhibitor_category.category_id"
                +" AS rel_category_id"
                + " FROM exhibitor"
                +" LEFT JOIN visitor"
                +" ON (exhibitor.exhibitor_id=visitor.exhibitor_id"
                +" AND visitor.admin=1)"
                +" LEFT JOIN user_connection"
                +" ON visitor.visitor_id=user_connection.user_id"
                +" LEFT JOIN relation_exhibitor_category"
                +" ON exhibitor.exhibitor_id=relation_exhibitor_category.exhibitor_id"
                +" LEFT JOIN stand"
                +" ON stand.exhibitor_id=exhibitor.exhibitor_id"
                +" LEFT JOIN sector"
                +" ON stand.sector_id=sector.sector_id"
                +" LEFT JOIN hall"
                +" ON sector.hall_id=hall.hall_id"
                +" LEFT JOIN user_visited_stands"
                +" ON stand.stand_id=user_visited_stands.id"
                +" WHERE rel_category_id="+String.valueOf(category_id)
                + " GROUP BY exhibitor.exhibitor_id,stand.stand_id"
                + " ORDER BY exhibitor.company COLLATE LOCALIZED";

        Log.d("DBHelperCommon","sql: "+sql);

        w.lock();

        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(sql, null);
            if (cursor != null) {
                exhibitors=exhibitorsFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return exhibitors;
    }

    /**
     * Substring match on country: "land" matches both Finland and Poland. The category relation
     * join can repeat rows, and GROUP BY collapses them to one per exhibitor and stand.
     */
    public ArrayList<Exhibitor> obtainExhibitorsWithCountry(String country){
        ArrayList<Exhibitor> exhibitors=new ArrayList<>();
        String sql="SELECT  DISTINCT "+Exhibitor.Columns_2
                +", COUNT(user_connection.user_id) AS isFavorite,"
                +Visitor.Columns_2
                +","+Stand.Columns
                +","+Sector.Columns_2
                +","+Hall.Columns
                +",relation_exhibitor_category.category_id"
                + " FROM exhibitor"
                +" LEFT JOIN user_connection"
                +" ON exhibitor.account=user_connection.user_id"
                +" LEFT JOIN relation_exhibitor_category"
                +" ON exhibitor.exhibitor_id=relation_exhibitor_category.exhibitor_id"
                +" LEFT JOIN visitor"
                +" ON visitor.visitor_id=exhibitor.account"
                +" LEFT JOIN stand"
                +" ON stand.exhibitor_id=exhibitor.exhibitor_id"
                +" LEFT JOIN sector"
                +" ON stand.sector_id=sector.sector_id"
                +" LEFT JOIN hall"
                +" ON sector.hall_id=hall.hall_id"
                +" LEFT JOIN user_visited_stands"
                +" ON stand.stand_id=user_visited_stands.id"
                +" WHERE exhibitor.country like ?"
                + " GROUP BY exhibitor.exhibitor_id,stand.stand_id"
                + " ORDER BY exhibitor.company COLLATE LOCALIZED";

        w.lock();

        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(sql, new String[]{"%" + country + "%"});
            if (cursor != null) {
                exhibitors=exhibitorsFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return exhibitors;
    }

    /**
     * Returns null when no row comes back; otherwise the single folded exhibitor with all its
     * stands.
     */
    public Exhibitor obtainExhibitorById(long exhibitorId){
        String sql="SELECT "+ Exhibitor.Columns_2
                +","+Visitor.Columns_2+", COUNT(user_connection.user_id) AS isFavorite"
                +","+DBCommonConstants.tableColumnASCustomName("hall", "title")
                +","+Stand.Columns
                +","+Sector.Columns_2
                +","+Hall.Columns
                + " FROM exhibitor"
                +" LEFT JOIN visitor"
                +" ON exhibitor.account=visitor.visitor_id"
                +" LEFT JOIN relation_exhibitor_category"
                +" ON exhibitor.exhibitor_id=relation_exhibitor_category.exhibitor_id"
                +" LEFT JOIN user_connection"
                +" ON visitor_id=user_connection.user_id"
                +" LEFT JOIN stand"
                +" ON stand.exhibitor_id=exhibitor.exhibitor_id"
                +" LEFT JOIN sector"
                +" ON stand.sector_id=sector.sector_id"
                +" LEFT JOIN hall"
                +" ON sector.hall_id=hall.hall_id"
                +" LEFT JOIN user_visited_stands"
                +" ON stand.stand_id=user_visited_stands.id"
                +" WHERE exhibitor.exhibitor_id="+String.valueOf(exhibitorId)
                + " GROUP BY exhibitor.exhibitor_id,stand.stand_id"
                + " ORDER BY exhibitor.company COLLATE LOCALIZED";

        Log.d("DBHelperCommon",".obtainExhibitorById: "+sql);

        w.lock();
        Exhibitor exhibitor=null;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(sql, null);
            if (cursor != null) {
                ArrayList<Exhibitor> exhibitors=exhibitorsFromCursor(cursor);
                if(exhibitors.size()>0){
                    exhibitor=exhibitors.get(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return exhibitor;
    }

    /**
     * The inner join with user_connection keeps only exhibitors whose account is a connection, so
     * isFavorite is the constant 1 rather than a count.
     */
    public ArrayList<Exhibitor> getAllFavoriteExhibitors() {
        ArrayList<Exhibitor> list = new ArrayList<>();

        String sql = "SELECT  DISTINCT " +
                Exhibitor.Columns_2 + "," +
                Visitor.Columns_2 + ", 1 AS isFavorite," +
                DBCommonConstants.tableColumnASCustomName("hall", "title") + "," +
                Stand.Columns + "," +
                Sector.Columns_2 +","+
                Hall.Columns+
                " FROM exhibitor" +
                " JOIN user_connection ON exhibitor.account=user_connection.user_id" +
                " LEFT JOIN visitor ON visitor.visitor_id=exhibitor.account"+
                " LEFT JOIN stand ON stand.exhibitor_id=exhibitor.exhibitor_id"+
                " LEFT JOIN sector ON stand.sector_id=sector.sector_id"+
                " LEFT JOIN hall ON sector.hall_id=hall.hall_id"+
                " LEFT JOIN user_visited_stands ON stand.stand_id=user_visited_stands.id"+
                " GROUP BY exhibitor.exhibitor_id,stand.stand_id"+
                " ORDER BY exhibitor.company COLLATE LOCALIZED";

        w.lock();
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(sql, null);
            if (cursor != null) {
                list = exhibitorsFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }

        return list;
    }

    /**
     * Exhibitors with a stand in the given sector. An exhibitor with stands in other sectors only
     * brings its stands in this one, because the WHERE filters rows before they are folded.
     */
    ArrayList<Exhibitor> obtainExhibitorsOnSector(long id) {
        ArrayList<Exhibitor> exhibitorList = new ArrayList<>();

        String sql = "SELECT "+
                Exhibitor.Columns_2 + "," +
                Visitor.Columns_2 + ", count(user_connection.user_id) AS isFavorite," +
                DBCommonConstants.tableColumnASCustomName("hall", "title") + "," +
                Stand.Columns + "," +
                Sector.Columns_2 +","+
                Hall.Columns+
                " FROM exhibitor" +
                " LEFT JOIN visitor ON visitor.visitor_id=exhibitor.account"+
                " LEFT JOIN user_connection ON visitor.visitor_id=user_connection.user_id" +
                " LEFT JOIN stand ON stand.exhibitor_id=exhibitor.exhibitor_id"+
                " LEFT JOIN sector ON stand.sector_id=sector.sector_id"+
                " LEFT JOIN hall ON sector.hall_id=hall.hall_id"+
                " LEFT JOIN user_visited_stands ON stand.stand_id=user_visited_stands.id"+
                " WHERE sector.sector_id=?" +" GROUP BY exhibitor.exhibitor_id,stand.stand_id"+
                " ORDER BY exhibitor.company" +" COLLATE LOCALIZED";
        Log.d("DBHelperCommon", ".obtainExhibitorsOnSector: "+sql);
        w.lock();
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(sql, new String[]{Long.toString(id)});
            if (cursor != null) {
                exhibitorList = exhibitorsFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }

        return exhibitorList;
    }

    /**
     * Despite the shared name, this matches exhibitors whose stand_name contains the text: "A1"
     * matches both "A12" and "HA1".
     */
    ArrayList<Exhibitor> obtainExhibitorsOnSector(String id) {
        ArrayList<Exhibitor> exhibitorList = new ArrayList<>();

        String sql = "SELECT  DISTINCT " +
                Exhibitor.Columns_2 + "," +
                Stand.Columns + "," +
                Sector.Columns_2 + "," +
                Hall.Columns +","+
                Visitor.Columns_2+
                ", count(user_connection.user_id) AS isFavorite"+
                " FROM exhibitor"+
                " LEFT JOIN visitor ON visitor.visitor_id=exhibitor.account"+
                " LEFT JOIN user_connection ON exhibitor.account=user_connection.user_id"+
                " LEFT JOIN stand ON stand.exhibitor_id=exhibitor.exhibitor_id"+
                " LEFT JOIN sector ON stand.sector_id=sector.sector_id"+
                " LEFT JOIN hall ON sector.hall_id=hall.hall_id"+
                " LEFT JOIN user_visited_stands ON stand.stand_id=user_visited_stands.id"+
                " WHERE exhibitor.stand_name LIKE ?"+
                " GROUP BY exhibitor.exhibitor_id,stand.stand_id"+
                " ORDER BY exhibitor.company" +" COLLATE LOCALIZED";
        Log.d("DBHelperCommon", ".obtainExhibitorsOnSector: "+sql);

        w.lock();
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(sql, new String[]{"%" + id + "%"});
            if (cursor != null) {
                exhibitorList = exhibitorsFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }

        return exhibitorList;
    }

    /**
     * Pairs each scan of an exhibitor's account with the folded Exhibitor, newest scan first.
     * exhibitorsFromCursor walks the cursor first, so the badge loop rewinds with moveToFirst and
     * reads the same rows again, building one ExhibitorBadge per row.
     */
    public ArrayList<ExhibitorBadge> getAllScannedExhibitors() {
        ArrayList<ExhibitorBadge> list = new ArrayList<>();

        String sql = "SELECT " + Exhibitor.Columns_2 + "," +
                Visitor.Columns_2+", COUNT(user_scan.visitor_id) AS isFavorite,"+
                Stand.Columns+","+Sector.Columns_2+","+Hall.Columns+","+
                DBCommonConstants.tableColumnASCustomName("hall", "title") + ","+
                DBCommonConstants.TABLE_SCAN_COLUMNS+
                " FROM exhibitor"+
                " LEFT JOIN user_connection ON exhibitor.account=user_connection.user_id"+
                " JOIN user_scan ON exhibitor.account=user_scan.visitor_id"+
                " LEFT JOIN visitor ON visitor.visitor_id=exhibitor.account"+
                " LEFT JOIN stand ON stand.exhibitor_id=exhibitor.exhibitor_id"+
                " LEFT JOIN sector ON stand.sector_id=sector.sector_id"+
                " LEFT JOIN hall ON sector.hall_id=hall.hall_id"+
                " LEFT JOIN user_visited_stands ON stand.stand_id=user_visited_stands.id"+
                " GROUP BY user_scan.scan_id,exhibitor.exhibitor_id,stand.stand_id"+
                " ORDER BY user_scan.time DESC";

        w.lock();
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(sql, null);
            if (cursor != null) {
                List<Exhibitor> exhibitors = exhibitorsFromCursor(cursor);
                int exhibitorIdIndex = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor","exhibitor_id"));
                boolean hasItem = cursor.moveToFirst();
                while(hasItem){
                    ExhibitorBadge exhibitorBadge = getBadgeFromCursor(cursor);
                    long exId = cursor.getLong(exhibitorIdIndex);
                    // Linear search over the folded list. Every id found in this pass is also in
                    // the list, because both passes read the same rows.
                    for (Exhibitor exhibitor:exhibitors) {
                        if(exhibitor.getId()==exId){
                            exhibitorBadge.exhibitor = exhibitor;
                            break;
                        }
                    }
                    list.add(exhibitorBadge);
                    hasItem = cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }

        return list;
    }

    /**
     * Loads the meetings of one status, with their host and guest persons and participant lists.
     * "incoming" is a special case: it means pending meetings whose host is not the current user.
     * Any other status code is compared lower-cased. Meetings whose guest or host cannot be
     * resolved are dropped.
     */
    @NonNull
    public ArrayList<Meeting> getMeetingsByStatus(Meeting.MeetingStatus meetingStatus) {
        Map<Long, Meeting> result = new HashMap<>();

        String status;
        String query = "";

        if (meetingStatus.getCode().toLowerCase().equals("incoming")) {
            status = "pending";
            // The status and the user id are written straight into the SQL. The same WHERE text is
            // reused by the participant query below, which joins user_meeting so the condition
            // still applies there.
            query = " WHERE user_meeting.status = '" + status + "' AND user_meeting.host != " + AppDelegate.instance.getUserId();
        } else  {
            query = " WHERE user_meeting.status = '" + meetingStatus.getCode().toLowerCase() + "'";
        }

        String sql = "SELECT  DISTINCT  *  FROM user_meeting" + query + " ORDER BY start";
        Log.d("DBHelperCommon", "getMeetingsByStatus: sql " + sql);

        w.lock();
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(sql, null);
            if (cursor != null) {
                boolean hasItem = cursor.moveToFirst();
                while (hasItem) {
                    Meeting m = new Meeting(cursor);
                    // Keyed by meeting id so that the participant pass can find each meeting. The
                    // final list follows HashMap order, not the ORDER BY start of this query.
                    result.put(m.getId(), m);
                    hasItem = cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }

        // add persons of host / guest
        List<Meeting> meetings = new ArrayList<>(result.values());
        // Iterates a copy of the values so entries can be removed from result inside the loop.
        // getPersonById takes the lock itself, and this loop runs after the first lock has been
        // released.
        for (Meeting meeting : meetings) {
            Person guest = getPersonById(meeting.getGuest());
            Person host = getPersonById(meeting.getHost());
            if (guest != null && host != null) {
                meeting.setGuestPerson(guest);
                meeting.setHostPerson(host);
            } else {
                result.remove(meeting.getId());
            }
        }

        sql = "SELECT  DISTINCT " + DBCommonConstants.TABLE_RELATION_MEETING_COLUMNS + "," +
                Visitor.Columns_2 + "," +
                Speaker.Columns_2 + "," +
                Exhibitor.Columns_2+", COUNT(user_connection.user_id) AS isFavorite" +
                " FROM user_meeting_relation"+
                " LEFT JOIN user_meeting ON user_meeting.meeting_id=user_meeting_relation.meeting_id" +
                " LEFT JOIN visitor ON visitor.visitor_id=user_meeting_relation.visitor_id" +
                " LEFT JOIN exhibitor ON exhibitor.account=visitor.visitor_id" +
                " LEFT JOIN speaker ON speaker.account_id=visitor.visitor_id" +
                " LEFT JOIN user_connection ON visitor.visitor_id=user_connection.user_id" + query + " GROUP BY user_meeting_relation.meeting_id, user_meeting_relation.visitor_id, user_meeting_relation.type";
        Log.d("DBHelperCommon", "getMeetingsByStatus: 2 sql " + sql);

        w.lock();
        try {
            cursor = this.getReadableDatabase().rawQuery(sql, null);
            if (cursor != null) {
                boolean hasItem = cursor.moveToFirst();
                while (hasItem) {
                    long meetingId = cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_meeting_relation", "meeting_id")));
                    Log.d("DBHelperCommon", "meeting id: " + meetingId);
                    // Relation rows of meetings that were dropped above find no entry and are only
                    // logged.
                    Meeting m = result.get(meetingId);
                    if (m != null) {
                        Person p;
                        int idxSpeakerId = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("speaker", "speaker_id"));
                        int idxExhibitorId = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id"));
                        // Kind of participant: a speaker row wins, then an exhibitor (which also
                        // gets its visitor), and otherwise a plain visitor. The badge id always
                        // comes from the visitor columns.
                        if (cursor.getType(idxSpeakerId) != Cursor.FIELD_TYPE_NULL) {
                            p = new Speaker(cursor);
                        } else if (cursor.getType(idxExhibitorId) != Cursor.FIELD_TYPE_NULL) {
                            Exhibitor ex = new Exhibitor(cursor);
                            ex.setVisitor(new Visitor(cursor));
                            p = ex;
                        } else {
                            p = new Visitor(cursor);
                        }
                        p.setBadgeId(cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "badge_id"))));
                        // relation type: 0 = guest, 1 = host
                        switch (cursor.getInt(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_meeting_relation", "type")))) {
                            case 0:
                                m.getGuests().add(p);
                                break;
                            case 1:
                                m.getHosts().add(p);
                                break;
                            default:
                                break;
                        }
                    } else {
                        Log.d("DBHelperCommon", "meeting for guests list not found");
                    }
                    hasItem = cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }

        return new ArrayList<>(result.values());
    }

    /**
     * Same two-pass assembly as getMeetingsByStatus without a status filter: every meeting first,
     * then the relation rows of all meetings.
     */
    @NonNull
    public ArrayList<Meeting> getAllMeetings() {
        Map<Long, Meeting> result = new HashMap<>();

        String sql = "SELECT  DISTINCT  *  FROM user_meeting ORDER BY start";
        Log.d("DBHelperCommon", "getAllMeetings: sql " + sql);

        w.lock();
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(sql, null);
            if (cursor != null) {
                boolean hasItem = cursor.moveToFirst();
                while (hasItem) {
                    Meeting m = new Meeting(cursor);
                    result.put(m.getId(), m);
                    hasItem = cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }

        // add persons of host / guest
        List<Meeting> meetings = new ArrayList<>(result.values());
        for (Meeting meeting : meetings) {
            Person guest = getPersonById(meeting.getGuest());
            Person host = getPersonById(meeting.getHost());
            if (guest != null && host != null) {
                meeting.setGuestPerson(guest);
                meeting.setHostPerson(host);
            } else {
                result.remove(meeting.getId());
            }
        }

        // Without a WHERE the participant query reads every relation row. Rows whose meeting was
        // dropped for a missing host or guest find no entry in result and are skipped.
        sql = "SELECT  DISTINCT " + DBCommonConstants.TABLE_RELATION_MEETING_COLUMNS + "," +
                Visitor.Columns_2 + "," +
                Speaker.Columns_2 + "," +
                Exhibitor.Columns_2+", COUNT(user_connection.user_id) AS isFavorite" +
                " FROM user_meeting_relation" +
                " LEFT JOIN visitor ON visitor.visitor_id=user_meeting_relation.visitor_id" +
                " LEFT JOIN exhibitor ON exhibitor.account=visitor.visitor_id" +
                " LEFT JOIN speaker ON speaker.account_id=visitor.visitor_id" +
                " LEFT JOIN user_connection ON visitor.visitor_id=user_connection.user_id" +
                " GROUP BY user_meeting_relation.meeting_id, user_meeting_relation.visitor_id, user_meeting_relation.type";
        Log.d("DBHelperCommon", "getAllMeetings: 2 sql " + sql);

        w.lock();
        try {
            cursor = this.getReadableDatabase().rawQuery(sql, null);
            if (cursor != null) {
                boolean hasItem = cursor.moveToFirst();
                while (hasItem) {
                    long meetingId = cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_meeting_relation", "meeting_id")));
                    Log.d("DBHelperCommon", "meeting id: " + meetingId);
                    Meeting m = result.get(meetingId);
                    if (m != null) {
                        Person p;
                        int idxSpeakerId = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("speaker", "speaker_id"));
                        int idxExhibitorId = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id"));
                        if (cursor.getType(idxSpeakerId) != Cursor.FIELD_TYPE_NULL) {
                            p = new Speaker(cursor);
                        } else if (cursor.getType(idxExhibitorId) != Cursor.FIELD_TYPE_NULL) {
                            Exhibitor ex = new Exhibitor(cursor);
                            ex.setVisitor(new Visitor(cursor));
                            p = ex;
                        } else {
                            p = new Visitor(cursor);
                        }
                        p.setBadgeId(cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor","badge_id"))));
                        // relation type: 0 = guest, 1 = host
                        switch (cursor.getInt(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_meeting_relation", "type")))) {
                            case 0:
                                m.getGuests().add(p);
                                break;
                            case 1:
                                m.getHosts().add(p);
                                break;
                            default:
                                break;
                        }
                    } else {
                        Log.d("DBHelperCommon", "meeting for guests list not found");
                    }
                    hasItem = cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }

        return new ArrayList<>(result.values());
    }

    /**
     * Returns null when the meeting is unknown or when its host or guest cannot be resolved.
     * Otherwise the participants are loaded with the same args array, which still holds the
     * meeting id.
     */
    @Nullable
    public Meeting getMeetingById(long meetingId) {
        Meeting m = null;

        String sql = "SELECT  DISTINCT  *  FROM user_meeting WHERE meeting_id=? LIMIT 1";
        Log.d("DBHelperCommon", sql);
        String[] args = new String[]{String.valueOf(meetingId)};

        w.lock();
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(sql, args);
            if (cursor != null && cursor.moveToFirst()) {
                m = new Meeting(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }

        if (m == null) {
            return null;
        } else {
            Person guest = getPersonById(m.getGuest());
            Person host = getPersonById(m.getHost());
            if (guest != null && host != null) {
                m.setGuestPerson(guest);
                m.setHostPerson(host);
            } else {
                return null;
            }
        }

        sql = "SELECT  DISTINCT " + DBCommonConstants.TABLE_RELATION_MEETING_COLUMNS + "," +
                Visitor.Columns_2 + "," +
                Speaker.Columns_2 + "," +
                Exhibitor.Columns_2+", COUNT(user_connection.user_id) AS isFavorite" +
                " FROM user_meeting_relation" +
                " LEFT JOIN visitor ON visitor.visitor_id=user_meeting_relation.visitor_id" +
                " LEFT JOIN exhibitor ON exhibitor.account=visitor.visitor_id" +
                " LEFT JOIN speaker ON speaker.account_id=visitor.visitor_id" +
                " LEFT JOIN user_connection ON visitor.visitor_id=user_connection.user_id" +
                " WHERE user_meeting_relation.meeting_id=?" +
                " GROUP BY user_meeting_relation.meeting_id, user_meeting_relation.visitor_id, user_meeting_relation.type";
        Log.d("DBHelperCommon", "getAllMeetings: 2 sql " + sql);

        w.lock();
        try {
            cursor = this.getReadableDatabase().rawQuery(sql, args);
            if (cursor != null) {
                boolean hasItem = cursor.moveToFirst();
                while (hasItem) {
                    Person p;
                    int idxSpeakerId = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("speaker", "speaker_id"));
                    int idxExhibitorId = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id"));
                    if (cursor.getType(idxSpeakerId) != Cursor.FIELD_TYPE_NULL) {
                        p = new Speaker(cursor);
                    } else if (cursor.getType(idxExhibitorId) != Cursor.FIELD_TYPE_NULL) {
                        Exhibitor ex = new Exhibitor(cursor);
                        ex.setVisitor(new Visitor(cursor));
                        p = ex;
                    } else {
                        p = new Visitor(cursor);
                    }
                    p.setBadgeId(cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor","badge_id"))));
                    // relation type: 0 = guest, 1 = host
                    switch (cursor.getInt(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_meeting_relation", "type")))) {
                        case 0:
                            m.getGuests().add(p);
                            break;
                        case 1:
                            m.getHosts().add(p);
                            break;
                        default:
                            break;
                    }
                    hasItem = cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }

        return m;
    }

    /**
     * Returns an open cursor of visitor ids without taking the lock; the caller owns it and must
     * close it. account IS NULL keeps visitors that are not an exhibitor account. A non-empty
     * filter such as "an" adds (first_name like %an% OR last_name like %an%).
     */
    public Cursor getVisitorsIdsCursor(String filter) {
        String filterClause = " WHERE account IS NULL";
        String[] args = null;
        if(!TextUtils.isEmpty(filter)){
            filterClause += " AND (visitor.first_name like ? OR visitor.last_name like ?)";
            args = new String[]{"%" + filter + "%", "%" + filter + "%"};
        }
        String sql = "SELECT visitor_id FROM visitor LEFT JOIN exhibitor ON exhibitor.account=visitor.visitor_id"+filterClause+
                " ORDER BY visitor.last_name COLLATE LOCALIZED,visitor.first_name COLLATE LOCALIZED";
        Log.d("DBHelperCommon", sql);
        return this.getReadableDatabase().rawQuery(sql, args);
    }

    /**
     * Connected plain visitors only: exhibitor accounts, speakers and anyone also listed in
     * user_connection_ext are left out. Every result is marked favourite.
     */
    public ArrayList<Visitor> obtainFavoriteVisitorsFromDb() {
        ArrayList<Visitor> visitorList = new ArrayList<>();

        String sql = "SELECT  DISTINCT " + Visitor.Columns_2 +
                " FROM visitor JOIN user_connection ON visitor.visitor_id=user_connection.user_id " +
                "LEFT JOIN user_connection_ext ON visitor_id=user_connection_ext.user_id "+
                "LEFT JOIN speaker ON visitor.visitor_id=speaker.account_id " +
                "LEFT JOIN exhibitor ON exhibitor.account=visitor.visitor_id" +
                " WHERE exhibitor.account IS NULL AND speaker_id IS NULL " +
                " AND user_connection_ext.user_id IS NULL"+
                " GROUP BY visitor.visitor_id " +
                "ORDER BY visitor.last_name COLLATE LOCALIZED,visitor.first_name COLLATE LOCALIZED";
        Log.d("DBHelperCommon", sql);

        w.lock();
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(sql, null);
            if (cursor != null) {
                boolean hasItem = cursor.moveToFirst();
                while (hasItem) {
                    Visitor v = new Visitor(cursor);
                    v.setFavorite(true);
                    visitorList.add(v);
                    hasItem = cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }

        return visitorList;
    }

    /**
     * Visitors listed in user_connection_ext, again without exhibitor accounts and speakers, each
     * marked favourite.
     */
    public ArrayList<Visitor> obtainExtFavoriteVisitorsFromDb() {
        final String sql = "SELECT  DISTINCT " + Visitor.Columns_2 +
                " FROM visitor JOIN user_connection_ext ON visitor.visitor_id=user_connection_ext.user_id LEFT JOIN speaker ON visitor.visitor_id=speaker.account_id LEFT JOIN exhibitor ON exhibitor.account=visitor.visitor_id WHERE exhibitor.account IS NULL AND speaker_id IS NULL  GROUP BY visitor.visitor_id ORDER BY visitor.last_name COLLATE LOCALIZED,visitor.first_name COLLATE LOCALIZED";
        final ArrayList<Visitor> visitors = new ArrayList<>();
        Log.d("DBHelperCommon", sql);
        w.lock();
        Cursor cur = null;
        try {
            cur = getReadableDatabase().rawQuery(sql, null);
            if (cur != null) {

                boolean next = cur.moveToFirst();
                while (next) {
                    Visitor v = new Visitor(cur);
                    v.setFavorite(true);
                    visitors.add(v);
                    next = cur.moveToNext();
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            w.unlock();
        }
        return visitors;
    }

    /**
     * All plain visitors, meaning neither speakers nor exhibitor accounts. The order comes from
     * the app config and falls back to FirstLastName when none is set. A visitor is favourite when
     * at least one connection row exists.
     */
    public ArrayList<Visitor> obtainVisitorsFromDb() {

        final String sql = "SELECT  DISTINCT " + Visitor.Columns_2 + ", COUNT(user_connection.user_id) AS isFavorite FROM visitor LEFT JOIN speaker ON speaker.account_id=visitor.visitor_id LEFT JOIN user_connection ON visitor.visitor_id=user_connection.user_id LEFT JOIN exhibitor ON visitor.visitor_id=exhibitor.account WHERE speaker.speaker_id IS NULL AND exhibitor.exhibitor_id IS NULL GROUP BY visitor.visitor_id";
        final VisitorsOrderMode visitorsOrderMode = AppDelegate.instance.getConfig().getVisitorsOrder();
        final String order = " ORDER BY " + ((visitorsOrderMode == null) ? VisitorsOrderMode.FirstLastName : visitorsOrderMode).getOrderString();

        Cursor cur = null;
        final ArrayList<Visitor> visitors = new ArrayList<>();
        Log.d("DBHelperCommon", sql + order);
        w.lock();
        try {
            cur = getReadableDatabase().rawQuery(sql + order, null);
            if (cur != null) {
                boolean next = cur.moveToFirst();
                while (next) {
                    Visitor v = new Visitor(cur);
                    int favInt = cur.getInt(cur.getColumnIndex("isFavorite"));
                    v.setFavorite(favInt > 0);
                    visitors.add(v);
                    next = cur.moveToNext();
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            w.unlock();
        }
        return visitors;
    }

    /**
     * Unlocked cursor of product ids; the caller closes it, and search must not be null. Example:
     * search "pen" with exhId 7 gives ... WHERE title like ? and exhibitor_id=7 ORDER BY title
     * with args [%pen%]. exhId 0 means no exhibitor filter.
     */
    public Cursor getProductsIdsCursor(final String search, long exhId) {
        String sql = "SELECT product_id FROM product";
        String[] args = null;
        if (search.length() > 0) {
            sql = "SELECT product_id FROM product WHERE title like ?";
            args = new String[]{"%" + search + "%"};
        }
        if (exhId != 0) {
            if (search.length() > 0) {
                sql += " and exhibitor_id=" + exhId;
            } else {
                sql += " WHERE exhibitor_id=" + exhId;
            }
        }
        sql += " ORDER BY title COLLATE LOCALIZED";
        Log.d("DBHelperCommon", sql);
        return getReadableDatabase().rawQuery(sql, args);
    }

    /**
     * categoryID is always the first argument, and a non-empty search adds the second one. exhId 0
     * means any exhibitor, and GROUP BY removes duplicate product rows.
     */
    public Cursor getProductsIdsCursorByCategory(final String search, long categoryID, long exhId) {
        String sql = "SELECT product.product_id FROM product JOIN relation_product_category ON product.product_id=relation_product_category.product_id WHERE relation_product_category.category_id=?";
        String[] args = new String[]{"" + categoryID};

        if (exhId != 0) {
            sql = "SELECT product.product_id FROM product JOIN relation_product_category ON product.product_id=relation_product_category.product_id WHERE relation_product_category.category_id=? and exhibitor_id=" + exhId;
        }
        if (search.length() > 0) {
            sql += " and title like ?";
            args = new String[]{"" + categoryID, "%" + search + "%"};
        }
        sql += " GROUP BY product.product_id ORDER BY title COLLATE LOCALIZED";

        Log.d("DBHelperCommon", sql);
        return getReadableDatabase().rawQuery(sql, args);
    }

    /**
     * Conditions are joined with AND in the order country, exhibitor, title, and the args are
     * added in the same order so the placeholders line up. exhId filters only when it is positive.
     */
    public Cursor getProductsIdsCursorByCountry(final String search, final String country, long exhId) {
        ArrayList<String> conditions = new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();
        if (country != null && country.length() > 0) {
            conditions.add("country like ?");
            args.add("%" + country + "%");
        }
        if (exhId > 0) {
            conditions.add("product.exhibitor_id=" + exhId);
        }
        if (search != null && search.length() > 0) {
            conditions.add("product.title like ?");
            args.add("%" + search + "%");
        }
        String sql = "SELECT product.product_id FROM product JOIN exhibitor ON product.exhibitor_id=exhibitor.exhibitor_id WHERE " + TextUtils.join(" AND ", conditions);
        sql += " GROUP BY product.product_id ORDER BY product.title COLLATE LOCALIZED";
        Log.d("DBHelperCommon", sql);
        return getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
    }

    /**
     * Unlocked cursor of exhibitor ids, filtered by a company substring when search is not empty;
     * the caller closes it.
     */
    public Cursor getExhibitorsIdsCursor(final String search) {
        String sql = "SELECT  DISTINCT exhibitor.exhibitor_id FROM exhibitor";
        String[] args = null;
        if (search.length() > 0) {
            sql += " WHERE exhibitor.company like ?";
            args = new String[]{"%" + search + "%"};
        }
        sql += " ORDER BY exhibitor.company COLLATE LOCALIZED";
        Log.d("DBHelperCommon", "getExhibitorsIdsCursor query: " + sql);
        return getReadableDatabase().rawQuery(sql, args);
    }

    /**
     * Exhibitor ids in one category, optionally narrowed by company substring; the category id is
     * always the first argument.
     */
    public Cursor getExhibitorsIdsCursorByCategory(final String search, long categoryID) {

        String sql = "SELECT exhibitor.exhibitor_id FROM exhibitor JOIN relation_exhibitor_category ON exhibitor.exhibitor_id=relation_exhibitor_category.exhibitor_id WHERE relation_exhibitor_category.category_id=?";
        String[] args = new String[]{String.valueOf(categoryID)};
        if (search.length() > 0) {
            sql += " and exhibitor.company like ?";
            args = new String[]{String.valueOf(categoryID), "%" + search + "%"};
        }
        sql += " GROUP BY exhibitor.exhibitor_id ORDER BY exhibitor.company COLLATE LOCALIZED";
        return getReadableDatabase().rawQuery(sql, args);
    }

    /**
     * Exhibitor ids whose country contains the given text, optionally narrowed by company; a null
     * country becomes the pattern %null%.
     */
    public Cursor getExhibitorsIdsCursorByCountry(final String search, final String country) {
        String sql = "SELECT exhibitor.exhibitor_id FROM exhibitor WHERE exhibitor.country like ?";
        String[] args = new String[]{"%" + country + "%"};
        if (!TextUtils.isEmpty(search)) {
            sql += " AND exhibitor.company like ?";
            args = new String[]{"%" + country + "%", "%" + search + "%"};
        }
        sql += " GROUP BY exhibitor.exhibitor_id ORDER BY exhibitor.company COLLATE LOCALIZED";
        return getReadableDatabase().rawQuery(sql, args);

    }

    /**
     * Open cursor for the caller to close. COUNT without GROUP BY always gives one row, even for
     * an unknown id.
     */
    public Cursor getVisitorCursorById(long id) {
        final String sql = "SELECT visitor.*, COUNT(user_connection.user_id) AS isFavorite FROM visitor LEFT JOIN user_connection ON visitor.visitor_id=user_connection.user_id WHERE visitor_id = ?";
        return getReadableDatabase().rawQuery(sql, new String[]{Long.toString(id)});
    }

    /**
     * Resolves an id to the most specific Person: speaker first, then exhibitor, then plain
     * visitor. Returns null when no visitor row has the id.
     */
    public Person getPersonById(long id) {
        final String sql = "SELECT " + Visitor.Columns_2 + "," + Exhibitor.Columns_2 + "," + Speaker.Columns_2 + ", COUNT(user_connection.user_id) AS isFavorite " +
                "FROM visitor " +
                "LEFT JOIN user_connection ON visitor.visitor_id=user_connection.user_id " +
                "LEFT JOIN exhibitor ON exhibitor.account=visitor.visitor_id " +
                "LEFT JOIN speaker ON speaker.account_id=visitor.visitor_id " +
                "LEFT JOIN exhibitor exh2 ON visitor.exhibitor_id=exh2.exhibitor_id " +
                "LEFT JOIN visitor vis2 ON exh2.account=vis2.visitor_id " +
                "WHERE visitor.visitor_id=? LIMIT 1";
        Person p = null;
        Cursor cursor = null;
        Log.d("DBHelperCommon", "sql: " + sql + "\nid: " + id);
        w.lock();

        try {
            // COUNT makes the query an aggregate, so there is always one row. An unknown id shows
            // up as a NULL visitor id, which the outer check turns into null.
            cursor = getReadableDatabase().rawQuery(sql, new String[]{Long.toString(id)});
            if (cursor != null && cursor.moveToFirst()) {
                // A joined speaker row makes a speaker, a joined exhibitor row an exhibitor, else a plain visitor
                if (cursor.getType(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "visitor_id"))) != Cursor.FIELD_TYPE_NULL) {
                    if (cursor.getType(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("speaker", "speaker_id"))) != Cursor.FIELD_TYPE_NULL) {
                        p = Speaker.Companion.fromCursor(cursor);
                    } else if (cursor.getType(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id"))) != Cursor.FIELD_TYPE_NULL) {
                        p = new Exhibitor(cursor);
                    } else {
                        p = new Visitor(cursor);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();

            }

            w.unlock();
        }
        return p;
    }

    /**
     * Open cursor for the caller to close. Grouping by exhibitor alone keeps one row, so only one
     * stand's location columns come through when the exhibitor has several.
     */
    public Cursor getExhibitorCursorById(long id) {
        final String sql = "SELECT exhibitor.exhibitor_id,exhibitor.company,exhibitor.country,exhibitor.city," + Stand.Columns + "," + Sector.Columns_2 + "," + Hall.Columns + ", COUNT(user_connection.user_id) AS isFavorite FROM exhibitor " +
                "LEFT JOIN visitor ON visitor.exhibitor_id=exhibitor.exhibitor_id " +
                "LEFT JOIN user_connection ON visitor.visitor_id=user_connection.user_id " +
                "LEFT JOIN stand ON stand.exhibitor_id=exhibitor.exhibitor_id " +
                "LEFT JOIN sector ON stand.sector_id=sector.sector_id " +
                "LEFT JOIN hall ON sector.hall_id=hall.hall_id " +
                "LEFT JOIN user_visited_stands ON stand.stand_id=user_visited_stands.id " +
                "WHERE exhibitor.exhibitor_id = ? " +
                "GROUP BY exhibitor.exhibitor_id;";
        Log.d("DBHelperCommon", "getExhibitorCursorById: " + sql + " id=" + id);
        return getReadableDatabase().rawQuery(sql, new String[]{Long.toString(id)});
    }

    /**
     * Open cursor for the caller to close; the fourth column counts favourite rows, so it is 0 or
     * 1 for the one product.
     */
    public Cursor getProductCursorById(long id) {
        final String sql =
                "SELECT product.product_id,product.title,product.description, COUNT(user_favorite_product.product_id),company FROM product LEFT JOIN user_favorite_product ON product.product_id=user_favorite_product.product_id JOIN exhibitor ON product.exhibitor_id=exhibitor.exhibitor_id WHERE product.product_id = ? GROUP BY product.product_id";
        return getReadableDatabase().rawQuery(sql, new String[]{Long.toString(id)});
    }

    /**
     * Messages sent by userId, newest first, with the receiver's name columns under the visitor
     * aliases that getMessageFromCursor reads.
     */
    public ArrayList<Message> getAllSentMessages(long userId) {
        ArrayList<Message> messages = new ArrayList<>();
        final String sql = "SELECT  DISTINCT user_message.*, "
                + DBCommonConstants.tableColumnASCustomName("visitor", "visitor_id") + ","
                + DBCommonConstants.tableColumnASCustomName("visitor", "first_name") + ","
                + DBCommonConstants.tableColumnASCustomName("visitor", "last_name") + ","
                + DBCommonConstants.tableColumnASCustomName("visitor", "exhibitor_id")
                + " FROM user_message LEFT JOIN visitor ON receiver_id=visitor.visitor_id WHERE sender_id=" + userId + " ORDER BY time DESC";
        w.lock();
        Cursor cur = null;
        try {
            cur = getReadableDatabase().rawQuery(sql, null);
            if (cur != null) {
                boolean next = cur.moveToFirst();
                while (next) {
                    messages.add(getMessageFromCursor(cur));
                    next = cur.moveToNext();
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            w.unlock();
        }
        return messages;
    }

    /**
     * Returns null when no message has this id; the other party is the receiver.
     */
    public Message obtainSentMessageById(long id) {
        Message msg = null;
        final String sql = "SELECT  DISTINCT user_message.*, "
                + DBCommonConstants.tableColumnASCustomName("visitor", "visitor_id") + ","
                + DBCommonConstants.tableColumnASCustomName("visitor", "first_name") + ","
                + DBCommonConstants.tableColumnASCustomName("visitor", "last_name") + ","
                + DBCommonConstants.tableColumnASCustomName("visitor", "exhibitor_id")
                + " FROM user_message LEFT JOIN visitor ON receiver_id=visitor.visitor_id WHERE message_id=" + id;
        w.lock();
        Cursor cur = null;
        try {
            cur = getReadableDatabase().rawQuery(sql, null);
            if (cur.moveToFirst()) {
                msg = getMessageFromCursor(cur);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            w.unlock();
        }
        return msg;
    }

    /**
     * Messages received by userId, newest first. The sender's admin flag is selected, so
     * getMessageFromCursor reads it, and the favourite state is set again from the favorite
     * column.
     */
    public ArrayList<Message> getAllInboxMessages(long userId) {
        ArrayList<Message> messages = new ArrayList<>();
        final String sql = "SELECT DISTINCT user_message.*, "
                + DBCommonConstants.tableColumnASCustomName("visitor", "visitor_id") + ","
                + DBCommonConstants.tableColumnASCustomName("visitor", "first_name") + ","
                + DBCommonConstants.tableColumnASCustomName("visitor", "last_name") + ","
                + DBCommonConstants.tableColumnASCustomName("visitor", "exhibitor_id") + ","
                + DBCommonConstants.tableColumnASCustomName("visitor", "admin")
                + " FROM user_message LEFT JOIN visitor ON sender_id=visitor.visitor_id WHERE receiver_id=" + userId + " ORDER BY time DESC";
        Log.d("DBHelperCommon", sql);
        w.lock();
        Cursor cur = null;
        try {
            cur = getReadableDatabase().rawQuery(sql, null);
            if (cur != null) {
                boolean next = cur.moveToFirst();
                while (next) {
                    Message msg = getMessageFromCursor(cur);
                    msg.setFavorite(cur.getInt(cur.getColumnIndex("favorite")) > 0);
                    messages.add(msg);
                    next = cur.moveToNext();
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            w.unlock();
        }
        return messages;
    }

    /**
     * Returns null when no message has this id; the other party is the sender.
     */
    public Message obtainInboxMessageById(long id) {
        Message msg = null;
        final String sql = "SELECT  DISTINCT user_message.*, "
                + DBCommonConstants.tableColumnASCustomName("visitor", "visitor_id") + ","
                + DBCommonConstants.tableColumnASCustomName("visitor", "first_name") + ","
                + DBCommonConstants.tableColumnASCustomName("visitor", "last_name") + ","
                + DBCommonConstants.tableColumnASCustomName("visitor", "exhibitor_id")
                + " FROM user_message LEFT JOIN visitor ON sender_id=visitor.visitor_id WHERE message_id=" + id;
        w.lock();
        Cursor cur = null;
        try {
            cur = getReadableDatabase().rawQuery(sql, null);
            if (cur.moveToFirst()) {
                msg = getMessageFromCursor(cur);
                msg.setFavorite(cur.getInt(cur.getColumnIndex("favorite")) > 0);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            w.unlock();
        }
        return msg;
    }

    /**
     * Union of starred messages the user received (income 1, other party is the sender) and
     * starred messages the user sent (income 0, other party is the receiver), newest first. Both
     * halves bind the same user id.
     */
    public ArrayList<Message> getAllImportantMessages(long userId) {
        final String sql = "SELECT DISTINCT user_message.message_id AS id, user_message.subject AS subject, user_message.body AS body, user_message.time AS time, "
                + DBCommonConstants.tableColumnASCustomName("visitor", "visitor_id") + ","
                + DBCommonConstants.tableColumnASCustomName("visitor", "first_name") + ","
                + DBCommonConstants.tableColumnASCustomName("visitor", "last_name") + ","
                + DBCommonConstants.tableColumnASCustomName("visitor", "exhibitor_id") + ","
                + DBCommonConstants.tableColumnASCustomName("visitor", "admin") + ",readed"
                + ",1 AS income FROM user_message LEFT JOIN visitor ON user_message.sender_id=visitor.visitor_id WHERE favorite=1 AND user_message.receiver_id=? UNION "
                + "SELECT DISTINCT user_message.message_id AS id, user_message.subject AS subject, user_message.body AS body, user_message.time AS time, "
                + DBCommonConstants.tableColumnASCustomName("visitor", "visitor_id") + ","
                + DBCommonConstants.tableColumnASCustomName("visitor", "first_name") + ","
                + DBCommonConstants.tableColumnASCustomName("visitor", "last_name") + ","
                + DBCommonConstants.tableColumnASCustomName("visitor", "exhibitor_id") + ","
                + DBCommonConstants.tableColumnASCustomName("visitor", "admin") + ",readed"
                + ",0 AS income FROM user_message LEFT JOIN visitor ON user_message.receiver_id=visitor.visitor_id WHERE favorite=1 AND user_message.sender_id=? ORDER BY time DESC";

        ArrayList<Message> messages = new ArrayList<>();
        w.lock();
        Cursor cur = null;
        try {
            cur = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(userId), String.valueOf(userId)});
            if (cur != null) {
                boolean next = cur.moveToFirst();
                while (next) {
                    String firstName = cur.getString(cur.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "first_name")));
                    String lastName = cur.getString(cur.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "last_name")));
                    long exId = cur.getInt(cur.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "exhibitor_id")));
                    // Display name rule: "Ann" and "Lee" give "Ann Lee"; an empty first name with
                    // "Lee" gives "Lee"; a null or empty last name leaves the first name as it is.
                    if (lastName != null && !lastName.isEmpty()) {
                        if (firstName.isEmpty()) {
                            firstName = lastName;
                        } else {
                            firstName += " " + lastName;
                        }
                    }
                    boolean admin = (cur.getInt(cur.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "admin"))) > 0);
                    // The favourite argument is the constant true, since both halves select
                    // favorite=1.
                    final Message msg = new Message(cur.getLong(cur.getColumnIndex("id")), firstName, cur.getLong(cur.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "visitor_id"))),
                            cur.getString(cur.getColumnIndex("subject")),
                            cur.getString(cur.getColumnIndex("body")), cur.getLong(cur.getColumnIndex("time")), exId, true, admin, (cur.getInt(cur.getColumnIndex("readed")) > 0)
                    );
                    msg.setIncoming(cur.getInt(cur.getColumnIndex("income")) == 1);
                    messages.add(msg);


                    next = cur.moveToNext();
                }
            }

        } finally {
            if (cur != null) {
                cur.close();
            }
            w.unlock();
        }

        return messages;
    }

    /**
     * Sponsors linked to one event, sorted by title with the locale collation.
     */
    public ArrayList<Sponsor> sponsorsForEventId(long eventId) {
        ArrayList<Sponsor> results = new ArrayList<>();
        String sql = "SELECT " + Sponsor.Columns_2 + " FROM sponsors " +
                "JOIN relation_event_sponsors ON sponsors.sponsor_id=relation_event_sponsors.sponsor_id " +
                "WHERE relation_event_sponsors.event_id = ? ORDER BY sponsors.title COLLATE LOCALIZED";
        Cursor cursor = null;
        w.lock();
        try {
            cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(eventId)});
            if (cursor != null) {
                boolean next = cursor.moveToFirst();
                while (next) {
                    Sponsor s = new Sponsor(cursor);
                    results.add(s);
                    next = cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return results;
    }

    /**
     * Only sponsors with enabled=1, in database order.
     */
    public ArrayList<Sponsor> getSponsors() {
        ArrayList<Sponsor> sponsors = new ArrayList<>();
        String sql = "SELECT " + Sponsor.Columns_2 + " FROM sponsors WHERE enabled=1";

        Cursor cur = null;
        w.lock();
        try {
            cur = getReadableDatabase().rawQuery(sql, null);
            if (cur != null) {
                boolean next = cur.moveToFirst();
                while (next) {
                    Sponsor s = new Sponsor(cur);
                    sponsors.add(s);
                    next = cur.moveToNext();
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            w.unlock();

        }
        return sponsors;
    }

    /**
     * Returns moderators list from database for certain event
     *
     * @param event_id event id whose moderators are returned
     * @return {@link java.util.List} of {@link Visitor}
     */
    public List<Visitor> moderatorsForEventId(long event_id) {
        final List<Visitor> result = new ArrayList<>();

        // Moderators are visitors linked through relation_event_moderators. GROUP BY collapses the
        // duplicates that the exhibitor join can add, and results are sorted by last and then
        // first name.
        String sql = "SELECT  DISTINCT " + Visitor.Columns_2 +
                " FROM visitor" +
                " JOIN relation_event_moderators" +
                " ON visitor.visitor_id" +
                "=relation_event_moderators.moderator_id" +
                " LEFT JOIN exhibitor ON exhibitor.account=visitor.visitor_id" +
                " WHERE relation_event_moderators.event_id=" + String.valueOf(event_id) +
                " GROUP BY visitor.visitor_id" +

                " ORDER BY visitor.last_name COLLATE LOCALIZED,"
                + "visitor.first_name COLLATE LOCALIZED";

        Log.d("DBHelperCommon", "sql: " + sql);


        w.lock();

        Cursor c = null;

        try {
            SQLiteDatabase db = getReadableDatabase();

            c = db.rawQuery(sql, null);

            if (c != null) {
                boolean neof = c.moveToFirst();
                while (neof) {
                    Visitor visitor = new Visitor(c);

                    result.add(visitor);

                    neof = c.moveToNext();
                }
            }

        } finally {

            if (c != null)
                c.close();

            w.unlock();
        }

        return result;
    }


    /**
     * Builds the address list for composing a message: every visitor except visitorId, limited to
     * one exhibitor's team when exhibitorId is positive. Names sort by last name, or by first name
     * when last is NULL, then by first name. Connected contacts come first under a "Connected
     * contacts:" header item, then the rest under "other:"; a group with no members gets no
     * header.
     */
    public ArrayList<MessageContact> getMessageContactsForExhibitor(long exhibitorId, long visitorId) {
        ArrayList<MessageContact> result = new ArrayList<>();
        StringBuilder sqlSb = new StringBuilder("SELECT ")
                .append(Visitor.Columns_2)
                .append(",")
                .append(Exhibitor.Columns_2)
                .append(",")
                .append(Speaker.Columns_2)
                .append(",")
                .append("user_connection")
                .append(".")
                .append("user_id")
                .append(" AS ")
                .append("isFavorite")
                .append(" FROM ")
                .append("visitor")
                .append(" LEFT JOIN ")
                .append("user_connection")
                .append(" ON ")
                .append("visitor")
                .append(".")
                .append("visitor_id")
                .append("=")
                .append("user_connection")
                .append(".")
                .append("user_id")
                .append(" LEFT JOIN ")
                .append("exhibitor")
                .append(" ON ")
                .append("exhibitor")
                .append(".")
                .append("account")
                .append("=")
                .append("visitor")
                .append(".")
                .append("visitor_id")
                .append(" LEFT JOIN ")
                .append("speaker")
                .append(" ON ")
                .append("visitor_id")
                .append("=")
                .append("speaker")
                .append(".")
                .append("account_id")
                .append(" WHERE ")
                .append("visitor")
                .append(".")
                .append("visitor_id")
                .append("!=?")
                .append(exhibitorId > 0 ? " AND visitor.exhibitor_id=?" : "")
                .append(" GROUP BY ")
                .append("visitor")
                .append(".")
                .append("visitor_id")
                .append(" ORDER BY ")
                .append("IFNULL(").append("visitor").append(".").append("last_name").append(",").append("visitor").append(".").append("first_name").append(")").append(" COLLATE LOCALIZED")
                .append(",")
                .append("visitor")
                .append(".")
                .append("first_name")
                .append(" COLLATE LOCALIZED");

        Log.d("DBHelperCommon", sqlSb.toString());

        w.lock();

        Cursor c = null;

        try {
            SQLiteDatabase db = getReadableDatabase();

            // Args follow the placeholders: visitorId for !=?, then exhibitorId only when the team
            // filter was appended.
            c = db.rawQuery(sqlSb.toString(), exhibitorId > 0 ? new String[]{Long.toString(visitorId), Long.toString(exhibitorId)} : new String[]{Long.toString(visitorId)});

            ArrayList<MessageContact> favoritesContacts = new ArrayList();
            ArrayList<MessageContact> others = new ArrayList();

            if (c != null) {
                boolean neof = c.moveToFirst();
                while (neof) {
                    MessageContact messageContact = new MessageContact(c);
                    if (messageContact.contact.isFavorite()) {
                        favoritesContacts.add(messageContact);
                    } else{
                        others.add(messageContact);
                    }

                    neof = c.moveToNext();
                }
            }
            Log.d("DBHelperCommon",String.valueOf(others.size()));
            if (favoritesContacts.size() > 0){
                result.add(new MessageContact("Connected contacts:"));
                result.addAll(favoritesContacts);
            }
            Log.d("DBHelperCommon",String.valueOf(others.size()));
            if (others.size() > 0){
                result.add(new MessageContact("other:"));
                result.addAll(others);
            }

        } finally {

            if (c != null)
                c.close();

            w.unlock();
        }

        return result;
    }

    /**
     * Speakers whose account is a connection, sorted by last and then first name.
     */
    public ArrayList<Speaker> obtainFavoriteSpeakersFromDb() {
        ArrayList<Speaker> result = new ArrayList<>();

        String sql = "SELECT " + Speaker.Columns_2 +
                " FROM speaker" +
                " JOIN user_connection" +
                " ON speaker.account_id=user_connection.user_id" +
                " GROUP BY speaker.speaker_id" +
                " ORDER BY speaker.last_name COLLATE LOCALIZED,speaker.first_name COLLATE LOCALIZED";


        w.lock();

        Cursor c = null;

        try {
            SQLiteDatabase db = getReadableDatabase();

            c = db.rawQuery(sql, null);

            if (c != null) {
                boolean neof = c.moveToFirst();
                while (neof) {
                    result.add(new Speaker(c));

                    neof = c.moveToNext();
                }
            }

        } finally {

            if (c != null) c.close();

            w.unlock();
        }

        return result;
    }

    /**
     * Scans of plain visitors, newest first, with exhibitor accounts excluded. Any exception is
     * logged, and the rows read so far are returned.
     */
    public ArrayList<VisitorBadge> obtainScannedVisitorsFromDb() {
        ArrayList<VisitorBadge> result = new ArrayList<>();

        String sql = "SELECT  DISTINCT " + Visitor.Columns_2 + ",scan_id,time FROM visitor JOIN user_scan"
                + " ON visitor.visitor_id=user_scan.visitor_id"
                + " LEFT JOIN exhibitor ON visitor.visitor_id=exhibitor.account"
                + " WHERE exhibitor.account IS NULL"+
                " ORDER BY user_scan.time DESC";

        Log.d("DBHelperCommon", sql);

        w.lock();

        Cursor c = null;

        try {
            SQLiteDatabase db = getReadableDatabase();

            c = db.rawQuery(sql, null);

            if (c != null) {
                boolean neof = c.moveToFirst();
                while (neof) {

                    VisitorBadge visitorBadge = new VisitorBadge();
                    visitorBadge.visitor = new Visitor(c);
                    visitorBadge.setId(c.getInt(c.getColumnIndex("scan_id")));
                    visitorBadge.setTime(c.getInt(c.getColumnIndex("time")));
                    result.add(visitorBadge);

                    neof = c.moveToNext();
                }
            }

        } catch (Exception e) {
            Log.e("DBHelperCommon", "obtainScannedPersons", e);
        } finally {

            if (c != null)
                c.close();

            w.unlock();
        }

        return result;
    }



    /**
     * obtain list of scanned persons from database
     * (user_scan) table
     *
     * @return ArrayList<Badge> list of scanned badges
     */

    public ArrayList<Badge> obtainScannedPersons() {
        ArrayList<Badge> result = new ArrayList<>();

        // Grouping by time, visitor and barcode merges joined rows of the same scan. Results are
        // newest first, with the scan id as tie-breaker.
        String sql = "SELECT  DISTINCT " + Badge.Columns_2 + "," + Visitor.Columns_2 + "," + Exhibitor.Columns_2 + "," + Speaker.Columns_2 + ",COUNT(user_connection.user_id) AS isFavorite" +
                " FROM user_scan" +

                " LEFT JOIN visitor" +
                " ON visitor.visitor_id" +
                "=user_scan.visitor_id" +

                " LEFT JOIN speaker" +
                " ON speaker.account_id" +
                "=visitor.visitor_id" +

                " LEFT JOIN exhibitor" +
                " ON exhibitor.account" +
                "=user_scan.visitor_id"

                + " LEFT JOIN user_connection"
                + " ON visitor.visitor_id"
                + "=user_connection.user_id"
                + " GROUP BY user_scan.time,user_scan.visitor_id,user_scan.barcode"
                + " ORDER BY user_scan.time DESC,user_scan.scan_id DESC";

        Log.d("DBHelperCommon", "obtainScannedPersons sql:\n" + sql);

        w.lock();
        Cursor c = null;

        try {


            SQLiteDatabase db = getReadableDatabase();

            c = db.rawQuery(sql, null);

            if (c != null) {
                boolean neof = c.moveToFirst();
                while (neof) {
                    result.add(new Badge(c));
                    neof = c.moveToNext();
                }
                c.close();
            }

            // Lookup for badges whose scanned account is unknown to the visitor table. The
            // aggregate gives one row even with no match, hence the NULL test on the first column.
            String extUserSql = "SELECT  DISTINCT " + Visitor.ColumnsUser + ",COUNT(user_connection.user_id) AS isFavorite FROM user_visitor LEFT JOIN user_connection ON user_visitor.visitor_id=user_connection.user_id WHERE user_visitor.visitor_id=?;";

            // badges without a known person are looked up among user visitors
            for (Badge b : result) {
                if (b.getPerson() == null) {
                    c = db.rawQuery(extUserSql, new String[]{Long.toString(b.getAccountId())});
                    if (c.moveToFirst()) {
                        if (c.getType(0) != Cursor.FIELD_TYPE_NULL) {
                            Visitor v = new Visitor(c, "user_visitor");
                            v.setCurrent(false);
                            b.setPerson(v);
                        }
                    }
                    // Each fallback cursor is closed inside the loop, so only the last one can
                    // still be open when finally runs.
                    c.close();
                }
            }


        } catch (Exception e) {
            Log.e("DBHelperCommon", "obtainScannedPersons", e);
        } finally {
            if (c != null)
                c.close();

            w.unlock();
        }

        return result;
    }

    /**
     * Picks exhibitor first, then speaker, then plain visitor; a kind is chosen only when its id
     * is non-NULL and positive. getPersonById and obtainVisitorWithBarCodeFromDb check speaker
     * first, so a person who is both gets a different type here. Errors are logged and give null.
     */
    public Person obtainVisitorWithIdFromDb(long idPerson) {
        Person result = null;
        String sql = "SELECT "
                + Visitor.Columns_2
                + ", COUNT(user_connection.user_id) AS isFavorite,"
                + Speaker.Columns_2 + ","
                + Exhibitor.Columns_2
                + " FROM visitor"
                + " LEFT JOIN user_connection"
                + " ON visitor.visitor_id=user_connection.user_id"
                + " LEFT JOIN exhibitor"
                + " ON visitor.visitor_id=exhibitor.account"
                + " LEFT JOIN speaker"
                + " ON visitor.visitor_id=speaker.account_id"
                + " WHERE visitor_id=" + idPerson
                + " GROUP BY visitor_id";

        Log.d("DBHelperCommon", "obtainVisitorWithIdFromDb sql:" + sql);

        w.lock();
        Cursor c = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();

            c = db.rawQuery(sql, null);


            // With GROUP BY there is no row for an unknown id, so the result stays null.
            if (c.moveToFirst()) {

                int exhibitorIdIndex = c.getType(c.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id")));
                int speakerIdIndex = c.getType(c.getColumnIndex(DBCommonConstants.tableColumnCustomName("speaker", "speaker_id")));

                long exhibitorId = c.getLong(c.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id")));
                long speakerId = c.getLong(c.getColumnIndex(DBCommonConstants.tableColumnCustomName("speaker", "speaker_id")));

                if (exhibitorIdIndex != Cursor.FIELD_TYPE_NULL && exhibitorId > 0L) {
                    result = new Exhibitor(c);
                } else if (speakerIdIndex != Cursor.FIELD_TYPE_NULL && speakerId > 0L) {
                    result = new Speaker(c);
                } else
                    result = new Visitor(c);

            }
        } catch (Exception e) {
            Log.e("DBHelperCommon", "obtainScannedPersons", e);
        } finally {
            if (c != null)
                c.close();

            w.unlock();
        }

        return result;
    }


    /**
     * Person whose visitor.exhibitor_id matches. GROUP BY per visitor gives one row per team
     * member, and only the first row is used. Unlike the id lookup, exceptions here propagate to
     * the caller.
     */
    public Person obtainVisitorWithExhibitorId(long exhibitorId) {
        Person result = null;
        String sql = "SELECT "
                + Visitor.Columns_2
                + ", COUNT(user_connection.user_id) AS isFavorite,"
                + Speaker.Columns_2 + ","
                + Exhibitor.Columns_2
                + " FROM visitor"
                + " LEFT JOIN user_connection"
                + " ON visitor.visitor_id=user_connection.user_id"
                + " LEFT JOIN exhibitor"
                + " ON visitor.visitor_id=exhibitor.account"
                + " LEFT JOIN speaker"
                + " ON visitor.visitor_id=speaker.account_id"
                + " WHERE visitor.exhibitor_id= ? "
                + " GROUP BY visitor.visitor_id";

        Log.d("DBHelperCommon", "obtainVisitorWithExhibitorId sql:" + sql);

        w.lock();
        Cursor c = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();

            c = db.rawQuery(sql, new String[]{Long.toString(exhibitorId)});

            if (c.moveToFirst()) {
                int exhibitorIdIndex = c.getType(c.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id")));
                int speakerIdIndex = c.getType(c.getColumnIndex(DBCommonConstants.tableColumnCustomName("speaker", "speaker_id")));


                long exhibitorIdD = c.getLong(c.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id")));
                long speakerId = c.getLong(c.getColumnIndex(DBCommonConstants.tableColumnCustomName("speaker", "speaker_id")));


                if (exhibitorIdIndex != Cursor.FIELD_TYPE_NULL && exhibitorIdD > 0L) {
                    result = new Exhibitor(c);
                } else if (speakerIdIndex != Cursor.FIELD_TYPE_NULL && speakerId > 0L) {
                    result = new Speaker(c);
                } else
                    result = new Visitor(c);

            }
        } finally {
            if (c != null)
                c.close();

            w.unlock();
        }

        return result;
    }

    /**
     * Searches bar_code and ext_barcode with LIKE and no added wildcards, so the match ignores
     * ASCII case and any % or _ in the barcode acts as a wildcard. A speaker wins over an
     * exhibitor here. When nothing is found in visitor, user_visitor is searched the same way and
     * its match is marked not current.
     */
    public Person obtainVisitorWithBarCodeFromDb(String barcode) {
        Person result = null;
        String sql = "SELECT " + Visitor.Columns_2 + ", COUNT(user_connection.user_id) AS isFavorite,"
                + Speaker.Columns_2 + ","
                + Exhibitor.Columns_2
                + " FROM visitor"
                + " LEFT JOIN user_connection"
                + " ON visitor.visitor_id=user_connection.user_id"
                + " LEFT JOIN exhibitor"
                + " ON visitor.visitor_id=exhibitor.account"
                + " LEFT JOIN speaker"
                + " ON visitor.visitor_id=speaker.account_id"
                + " WHERE visitor.bar_code LIKE ? OR visitor.ext_barcode LIKE ? GROUP BY visitor.visitor_id";

        Log.d("DBHelperCommon", "obtainVisitorWithIdFromDb sql:" + sql);

        w.lock();
        Cursor c = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();

            c = db.rawQuery(sql, new String[]{barcode, barcode});


            if (c.moveToFirst()) {

                int visitorIdIndex = c.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "visitor_id"));
                int exhibitorIdIndex = c.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id"));
                int speakerIdIndex = c.getColumnIndex(DBCommonConstants.tableColumnCustomName("speaker", "speaker_id"));


                long exhibitorId = c.getLong(c.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id")));
                long speakerId = c.getLong(c.getColumnIndex(DBCommonConstants.tableColumnCustomName("speaker", "speaker_id")));

                if (c.getType(speakerIdIndex) != Cursor.FIELD_TYPE_NULL && speakerId > 0L) {
                    result = new Speaker(c);
                } else if (c.getType(exhibitorIdIndex) != Cursor.FIELD_TYPE_NULL && exhibitorId > 0L) {
                    result = new Exhibitor(c);
                } else if (c.getType(visitorIdIndex) != Cursor.FIELD_TYPE_NULL) {
                    result = new Visitor(c);
                }

            }
            // not found among visitors: fall back to user visitors
            if (result == null) {
                String extUserSql = "SELECT "
                        + Visitor.ColumnsUser
                        + ", COUNT(user_connection.user_id) AS isFavorite"
                        + " FROM user_visitor"
                        + " LEFT JOIN user_connection"
                        + " ON user_visitor.visitor_id=user_connection.user_id"
                        + " WHERE user_visitor.bar_code LIKE ? OR user_visitor.ext_barcode LIKE ?";

                // The first cursor is closed before reuse. The aggregate over user_visitor always
                // yields one row, so its visitor id is tested for NULL.
                c.close();
                c = db.rawQuery(extUserSql, new String[]{barcode, barcode});
                if (c.moveToFirst()) {
                    if (c.getType(c.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_visitor", "visitor_id"))) != Cursor.FIELD_TYPE_NULL) {
                        result = new Visitor(c, "user_visitor");
                        ((Visitor) result).setCurrent(false);
                    }
                }
            }

        } catch (Exception e) {
            Log.e("DBHelperCommon", "obtainVisitorWithBarCodeFromDb", e);
        } finally {
            if (c != null)
                c.close();

            w.unlock();
        }

        return result;
    }

    /**
     * COUNT always returns one row, so reading column 0 after moveToFirst is valid even for an
     * empty table, which gives 0.
     */
    public int getVisitorsCount() {

        w.lock();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery("SELECT COUNT(visitor_id) FROM visitor", null);
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
    }

    /**
     * Counts visitors whose first or last name contains the keyword; a null keyword becomes the
     * pattern %null%.
     */
    public int getVisitorsCount(String keyword) {
        String SQL = "SELECT  COUNT(visitor_id) FROM visitor WHERE first_name LIKE ? OR last_name LIKE ?";
        String pattern = "%" + keyword + "%";
        int count = 0;
        w.lock();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(SQL, new String[]{pattern, pattern});
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        finally {
            if(cursor != null) cursor.close();
            w.unlock();
        }
        return count;
    }

    /**
     * Number of rows in user_connection; the aggregate always returns one row.
     */
    public int getConnectionsCount() {
        int count = 0;
        w.lock();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT COUNT(user_id) FROM user_connection", null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        finally {
            if(cursor != null) cursor.close();
            w.unlock();
        }
        return count;
    }

	/**
	 * Compares newInfo with the second column of the first floor row and returns true when they
	 * differ or the table is empty. newInfo must not be null.
	 */
	public boolean checkFloorUrlNeedUpdate(String newInfo) {
		boolean result = true;
		w.lock();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM floor", null);
			if(cursor != null && cursor.moveToFirst())
				result = !newInfo.equals(cursor.getString(1));
		} finally {
			if(cursor != null) cursor.close();
			w.unlock();
		}
		return result;
	}

    /**
     * Lazily loads and caches the second column of the first floor row. If the table is empty the
     * cache stays null, so the query runs again on the next call.
     */
    public String getFloorInfo() {
        if(floorInfo == null) {
            w.lock();
            Cursor cursor = null;
            try {
                SQLiteDatabase db = this.getReadableDatabase();
                cursor = db.rawQuery("SELECT * FROM floor", null);
                if (cursor != null && cursor.moveToFirst())
                    floorInfo = cursor.getString(1);
            } finally {
                if (cursor != null) cursor.close();
                w.unlock();
            }
        }
        return floorInfo;
    }

    public String getHallsInfo() {
        if(hallsInfo == null) {
            w.lock();
            Cursor cursor = null;
            try {
                SQLiteDatabase db = this.getReadableDatabase();
                cursor = db.rawQuery("SELECT * FROM hall", null);
                List<String> arr = new ArrayList<>();
                if (cursor != null) {
                    boolean go = cursor.moveToFirst();
                    while (go) {
                        // Each hall becomes id:'value' from its first and fourth columns, so rows
                        // holding 1/A and 2/B give {1:'A',2:'B'}.
                        arr.add(cursor.getString(0) + ":'" + cursor.getString(3) + "'");
                        go = cursor.moveToNext();
                    }
                }
                // An empty table gives "{}". That value is non-null, so it is cached and not
                // queried again until the halls change.
                hallsInfo = "{" + TextUtils.join(",", arr) + "}";
            } finally {
                if (cursor != null) cursor.close();
                w.unlock();
            }
        }
        return hallsInfo;
    }

    /**
     * Insert-or-replace: an existing row with the same visitor_id is deleted and replaced whole,
     * so columns missing from cValues fall back to their defaults instead of keeping old values.
     */
    public void createVisitors(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("visitor", "visitor_id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    /**
     * Deletes visitors with a negative id whose ext_barcode is shared by more than one visitor.
     * Example: visitors 12 and -3 both holding ext code X give a count of 2, so -3 is deleted and
     * 12 stays. Two negative rows sharing a code are both deleted.
     */
    public void deleteDoubleVisitorsByExtCode() {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM visitor " +
                    " WHERE visitor_id IN ( SELECT visitor.visitor_id from visitor" +
                    " join (SELECT ext_barcode as code, " +
                    "count(visitor_id) as c" +
                    " from visitor where ext_barcode is not null group by ext_barcode) v on " +
                    "visitor.ext_barcode=v.code and visitor.visitor_id<0 and v.c > 1);");
        } finally {
            w.unlock();
        }
    }

    /**
     * Same replace semantics as createVisitors: a row with the same exhibitor_id is replaced
     * whole.
     */
    public void createExhibitors(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("exhibitor", "exhibitor_id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    public void createStands(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("stand", "stand_id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    public void createSectors(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("sector", "sector_id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    /**
     * Resets the cached halls string before writing, so the next getHallsInfo rebuilds it. The
     * reset happens outside the lock.
     */
    public void createHalls(ContentValues cValues) {
        hallsInfo = null;
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("hall", "hall_id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

	/**
	 * Resets the cached floor string, so getFloorInfo reads the new row on its next call.
	 */
	public void createFloorInfo(ContentValues cValues) {
		floorInfo = null;
		w.lock();
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.insertWithOnConflict("floor", "floor_id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
		} finally {
			w.unlock();
		}
	}

    public void createProducts(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("product", "product_id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    public void createCategories(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("category", "category_id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    public void createExhibitorCategoryRelations(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("relation_exhibitor_category", "relation_id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    public void createProductCategoryRelations(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("relation_product_category", "relation_id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    public void createContactCategories(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("contacts_category", "category_id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    public void createContacts(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("contact", "contact_id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    public void createEventCategories(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("event_category", "event_category_id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    public void createEventType(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("event_type", "type_id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    public void createEvents(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("event", "event_id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    /**
     * Relation rows have no id column named here; with REPLACE, a row clashing on a unique key of
     * the table is replaced rather than rejected.
     */
    public void createRelationEventSponsors(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("relation_event_sponsors", null, cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    public void createRelationEventModerators(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("relation_event_moderators", null, cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    public void createSponsors(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("sponsors", "sponsor_id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    public void createSpeakers(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("speaker", "speaker_id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    public void createEventSpeakerRelation(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("relation_event_speaker", "relation_id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    /**
     * Content pages are stored with replace semantics, so a row with the same key is overwritten
     * as a whole.
     */
    public void createAboutPage(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("about_page", null, cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    public void createWhyExhibitPage(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            long result = db.insertWithOnConflict("why_exhibit_page", "id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
	        Log.d("DBHelperCommon", "result: "+ result);
        } finally {
            w.unlock();
        }
    }

	public void createWhyVisitPage(ContentValues cValues) {
		w.lock();
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			long result = db.insertWithOnConflict("why_visit_page", "id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
			Log.d("DBHelperCommon", "result: "+ result);
		} finally {
			w.unlock();
		}
	}

	public void createTravelInfoPage(ContentValues cValues){
		w.lock();
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			long result = db.insertWithOnConflict("travel_info", "id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
			Log.d("DBHelperCommon", "result: "+ result);
		} finally {
			w.unlock();
		}
	}

    public void createContentPage(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            long result = db.insertWithOnConflict("info_page", "id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
	        Log.d("DBHelperCommon", "result: "+ result);
        } finally {
            w.unlock();
        }
    }

    /**
     * The id is concatenated into the where clause. A null Long gives visitor_id=null, which
     * matches no row, so nothing is deleted.
     */
    public void deleteVisitor(Long id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("visitor", "visitor_id=" + id, null);
        } finally {
            w.unlock();
        }
    }

    public void deleteExhibitor(Long id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("exhibitor", "exhibitor_id=" + id, null);
        } finally {
            w.unlock();
        }
    }

    public void deleteStand(Long id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("stand", "stand_id=" + id, null);
        } finally {
            w.unlock();
        }
    }

    public void deleteSector(Long id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("sector", "sector_id=" + id, null);
        } finally {
            w.unlock();
        }
    }

    /**
     * Resets the cached halls string before deleting, so a later getHallsInfo does not return the
     * removed hall.
     */
    public void deleteHall(Long id) {
        hallsInfo = null;
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("hall", "hall_id=" + id, null);
        } finally {
            w.unlock();
        }
    }

    public void deleteProduct(Long id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("product", "product_id=" + id, null);
        } finally {
            w.unlock();
        }
    }

    public void deleteCategory(Long id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("category", "category_id=" + id, null);
        } finally {
            w.unlock();
        }
    }

    public void deleteExhibitorCategoryRelation(Long id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("relation_exhibitor_category", "relation_id=" + id, null);
        } finally {
            w.unlock();
        }
    }

    public void deleteProductCategoryRelation(Long id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("relation_product_category", "relation_id=" + id, null);
        } finally {
            w.unlock();
        }
    }

    public void deleteContactCategory(Long id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("contacts_category", "category_id=" + id, null);
        } finally {
            w.unlock();
        }
    }

    public void deleteContact(Long id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("contact", "contact_id=" + id, null);
        } finally {
            w.unlock();
        }
    }

    public void deleteEventCategory(Long id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("event_category", "event_category_id=" + id, null);
        } finally {
            w.unlock();
        }
    }

    public void deleteEventType(Long id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("event_type", "type_id=" + id, null);
        } finally {
            w.unlock();
        }
    }

    public void deleteEvent(Long id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("event", "event_id=" + id, null);
        } finally {
            w.unlock();
        }
    }

    public void deleteSponsor(Long id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("sponsors", "sponsor_id=" + id, null);
        } finally {
            w.unlock();
        }
    }

    public void deleteSpeaker(Long id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("speaker", "speaker_id=" + id, null);
        } finally {
            w.unlock();
        }
    }

    public void deleteEventSpeakerRelation(Long id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("relation_event_speaker", "relation_id=" + id, null);
        } finally {
            w.unlock();
        }
    }

    public void deleteAboutPage(Long id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("about_page", "id=" + id, null);
        } finally {
            w.unlock();
        }
    }

    public void deleteWhyExhibitPage(Long id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("why_exhibit_page", "id=" + id, null);
        } finally {
            w.unlock();
        }
    }

    public void deleteWhyVisitPage(Long id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("why_visit_page", "id=" + id, null);
        } finally {
            w.unlock();
        }
    }

    public void deleteContentPage(Long id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("info_page", "id=" + id, null);
        } finally {
            w.unlock();
        }
    }

	/**
	 * Maps one user_message row, joined with the other party's visitor columns, into a Message.
	 * The name is first and last joined by a space with null parts as empty, so a missing first
	 * name with "Lee" gives " Lee". exhibitor_id is read as an int and widened to long.
	 */
	protected Message getMessageFromCursor(Cursor cursor) {
		long visitorId = cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "visitor_id")));
		String firstName = cursor.getString(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "first_name")));
		String lastName = cursor.getString(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "last_name")));
		long exhibitorId = cursor.getInt(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "exhibitor_id")));
		final String name = (firstName==null? "" : firstName) + " " + (lastName==null? "" : lastName);
		boolean isFavorite = cursor.getInt(cursor.getColumnIndex("favorite")) > 0;
		// the admin column is not present in every query
		int adminIndex = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "admin"));
		boolean admin = adminIndex != -1 ? cursor.getInt(adminIndex) > 0 : false;
		Message message = new Message(
				cursor.getLong(cursor.getColumnIndex("message_id")),
				name,
				visitorId,
				cursor.getString(cursor.getColumnIndex("subject")),
				cursor.getString(cursor.getColumnIndex("body")),
				cursor.getLong(cursor.getColumnIndex("time")),
				exhibitorId,
				isFavorite,
				admin,
				cursor.getInt(cursor.getColumnIndex("readed")) > 0
		);
		return message;
	}

	/**
	 * Only the scan id and time are set; the caller attaches the exhibitor.
	 */
	protected ExhibitorBadge getBadgeFromCursor(Cursor cursor) {
		ExhibitorBadge badge = new ExhibitorBadge();
		badge.setId(cursor.getInt(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_scan", "scan_id"))));
		badge.setTime(cursor.getInt(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_scan", "time"))));
		return badge;
	}

	/**
	 * cValues must contain visitor_id. Returns that id when at least one row was updated and 0
	 * otherwise, so an id with no row returns 0 and writes nothing.
	 */
	public long updateVisitor(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
			long id = cValues.getAsLong("visitor_id");
			int result = db.updateWithOnConflict("visitor", cValues, "visitor_id="+id, null, SQLiteDatabase.CONFLICT_REPLACE);
	        return result > 0? id : 0;
        } finally {
            w.unlock();
        }
    }

	/**
	 * Same contract as updateVisitor: returns the exhibitor id when a row changed, 0 otherwise.
	 */
	public long updateExhibitor(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
			long id = cValues.getAsLong("exhibitor_id");
			int result = db.updateWithOnConflict("exhibitor", cValues, "exhibitor_id = "+id, null, SQLiteDatabase.CONFLICT_REPLACE);
	        return result > 0? id : 0;
        } finally {
            w.unlock();
        }
    }

    /**
     * Uses stand_id from cValues itself as the key. The row count is ignored, so an unknown id
     * changes nothing without any signal.
     */
    public void updateStands(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.update("stand", cValues, "stand_id="+cValues.get("stand_id"), null);
        } finally {
            w.unlock();
        }
    }

    public void updateSectors(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.update("sector", cValues, "sector_id="+cValues.get("sector_id"), null);
        } finally {
            w.unlock();
        }
    }

    /**
     * Clears the halls cache before the update, so getHallsInfo reflects the new values next time.
     */
    public void updateHalls(ContentValues cValues) {
        hallsInfo = null;
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.update("hall", cValues, "hall_id="+cValues.get("hall_id"), null);
        } finally {
            w.unlock();
        }
    }

	/**
	 * Returns the product id when a row changed, 0 otherwise; cValues must carry product_id.
	 */
	public long updateProduct(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
			long id = cValues.getAsLong("product_id");
            int result = db.update("product", cValues, "product_id="+id, null);
	        return result > 0? id : 0;
        } finally {
            w.unlock();
        }
    }

    public void updateCategories(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.update("category", cValues, "category_id="+cValues.get("category_id"), null);
        } finally {
            w.unlock();
        }
    }

    public void updateExhibitorCategoryRelations(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.update("relation_exhibitor_category", cValues, "relation_id="+cValues.get("relation_id"), null);
        } finally {
            w.unlock();
        }
    }

    public void updateProductCategoryRelations(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.update("relation_product_category", cValues, "relation_id="+cValues.get("relation_id"), null);
        } finally {
            w.unlock();
        }
    }

    public void updateContactCategories(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.update("contacts_category", cValues, "category_id="+cValues.get("category_id"), null);
        } finally {
            w.unlock();
        }
    }

    public void updateContacts(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.update("contact", cValues, "contact_id="+cValues.get("contact_id"), null);
        } finally {
            w.unlock();
        }
    }

    public void updateEventCategories(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.update("event_category", cValues, "event_category_id="+cValues.get("event_category_id"), null);
        } finally {
            w.unlock();
        }
    }

    public void updateEvents(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.update("event", cValues, "event_id="+cValues.get("event_id"), null);
        } finally {
            w.unlock();
        }
    }

    /**
     * Removes all sponsor links of one event, so that a following series of
     * updateRelationEventSponsors calls can rebuild the set from scratch.
     */
    public void flushRelationEventSponsors(Long event_id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("relation_event_sponsors", "event_id="+event_id, null);
        } finally {
            w.unlock();
        }
    }

    public void flushRelationEventModerators(Long event_id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("relation_event_moderators", "event_id="+event_id, null);
        } finally {
            w.unlock();
        }
    }

    /**
     * Despite the name this inserts a link row, with replace semantics on conflict.
     */
    public void updateRelationEventSponsors(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
	        db.insertWithOnConflict("relation_event_sponsors", null, cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    public void updateRelationEventModerators(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
	        db.insertWithOnConflict("relation_event_moderators", null, cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

	/**
	 * Returns the speaker id when a row changed, 0 otherwise; cValues must carry speaker_id.
	 */
	public long updateSpeaker(ContentValues cValues) {
        w.lock();
	    long id;
		try {
            SQLiteDatabase db = this.getWritableDatabase();
			id = cValues.getAsLong("speaker_id");
            int result = db.update("speaker", cValues, "speaker_id="+id, null);
	        return result > 0? id : 0;
        } finally {
            w.unlock();
        }
    }

    public void updateEventSpeakerRelations(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.update("relation_event_speaker", cValues, "relation_id="+cValues.get("relation_id"), null);
        } finally {
            w.unlock();
        }
    }

    /**
     * No where clause: every row of about_page receives the same values.
     */
    public void updateAboutPage(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.update("about_page", cValues, null, null);
        } finally {
            w.unlock();
        }
    }

    public void updateWhyExhibitPage(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.update("why_exhibit_page", cValues, null, null);
        } finally {
            w.unlock();
        }
    }

    public void updateWhyVisitPage(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.update("why_visit_page", cValues, null, null);
        } finally {
            w.unlock();
        }
    }

	public void updateTravelInfoPages(ContentValues cValues) {
		w.lock();
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.update("travel_info", cValues, null, null);
		} finally {
			w.unlock();
		}
	}

    public void updateContentPage(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.update("info_page", cValues, null, null);
        } finally {
            w.unlock();
        }
    }

    public void updateSponsor(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.update("sponsors", cValues, "sponsor_id="+cValues.get("sponsor_id"), null);
        } finally {
            w.unlock();
        }
    }

    public void updateBadge(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("badge", "id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

	/**
	 * Each id is inserted as the single value of one row, so the target table must have exactly
	 * one column. OR REPLACE makes a repeated id overwrite the existing row instead of failing. No
	 * transaction is opened, so each insert commits on its own, and an empty list does nothing.
	 */
	protected void insertArray(List<Long> data, String tableName) {
        String SQL = "INSERT OR REPLACE INTO " + tableName + " VALUES(?)";
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            for (Long datum : data) db.execSQL(SQL, new Long[]{datum});
        } finally {
            w.unlock();
        }
    }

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

    /**
     * Removes the listed ids from user_connection through deleteRows.
     */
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
     * selected true stores the event id in user_favorite_event, a one-column table as the
     * VALUES(?) form requires; false deletes it. Setting an already starred event is harmless
     * because of OR REPLACE.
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

    /**
     * Same pattern for products; the id is bound as text.
     */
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
     * Clearing a connection removes it from both user_connection and user_connection_ext, while
     * setting one writes only user_connection. Failures are logged, not thrown.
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
     * Writes 1 or 0 into favorite for one message; an unknown id updates nothing.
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
     * The key is message_id taken from the values themselves. String.valueOf turns a missing key
     * into the text null, which matches no row.
     */
    public void updateMessage(ContentValues messageValues) {
        w.lock();
        try {
            final SQLiteDatabase database = getWritableDatabase();
            final String where = "message_id=?";
            final String[] whereArgs = new String[] { String.valueOf(messageValues.get("message_id")) };
            final long result = database.updateWithOnConflict("user_message", messageValues, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
            Log.d(DBHelperCommon.class.getSimpleName(), "updateMessage result: " + result);
        } finally {
            w.unlock();
        }
    }

    /**
     * Same keyed update for meetings; a missing meeting_id becomes the text null and updates
     * nothing.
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


    /**
     * Messages exchanged with one correspondent whose subject ends with the title: title "Hello"
     * matches both "Hello" and "Re: Hello". income is 0 for messages sent to the correspondent and
     * 1 for messages received from them, newest first.
     */
    public ArrayList<Message> getMessagesFromInfo(MessageInfo messageInfo){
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
        // The correspondent id and the title are bound twice, once for each half of the UNION, in
        // placeholder order.
        String queryBind = String.valueOf(messageInfo.message.getCorrespondentId());
        String queryBind2 = messageInfo.title;

        Cursor cursor = null;
        ArrayList<Message> answer = new ArrayList<>();
        w.lock();
        try {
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

    /**
     * One summary row per correspondent. Thread starters are messages between the user and someone
     * whose subject does not begin with "Re:"; every message with that correspondent whose subject
     * ends with a starter subject joins in, and COUNT(start.subject) counts those matches. In
     * LIKE, %% matches the same as a single %.
     */
    private ArrayList<MessageInfo> messagesInfoForUserId(long id) {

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

    /**
     * Every event with its category, without speakers and without ORDER BY.
     */
    public List<Session> getAllEvents() {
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

    /**
     * Badge row whose type matches the raw value through LIKE, so ASCII case is ignored, and whose
     * category_id is 0; null when none.
     */
    public UserBadgeDescription getUserBadgeDescription(String userBadgeTypeRawValue) {
        w.lock();
        UserBadgeDescription userBadgeDescription = null;
        Cursor cursor = null;
        try {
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
     * Runs messagesInfoForUserId through a QueryCollectionTask started with execute. The anonymous
     * task keeps a reference to this helper, which is what the StaticFieldLeak lint warning is
     * about, and the task is not returned.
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

    /**
     * Hands getAllInboxMessages to a QueryCollectionTask built with the listener and returns the
     * started task, so the caller can keep it.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getInboxMessagesList(long id, OnFinishQueryCollectionListener<Message> onFinishListener) {
        return new QueryCollectionTask<Message, Long>(onFinishListener) {
            @Override
            protected ArrayList<Message> queryCollection(Long param) {
                return DBHelperCommon.this.getAllInboxMessages(param);
            }
        }.execute(id);
    }

    /**
     * Background wrapper around getAllImportantMessages; the id reaches the override as its
     * parameter.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getImportantMessagesList(long id, OnFinishQueryCollectionListener<Message> onFinishListener) {
        return new QueryCollectionTask<Message, Long>(onFinishListener) {
            @Override
            protected ArrayList<Message> queryCollection(Long param) {
                return DBHelperCommon.this.getAllImportantMessages(param);
            }
        }.execute(id);
    }

    /**
     * Background wrapper around getAllSentMessages; returns the started task.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getSentMessagesList(long id, OnFinishQueryCollectionListener<Message> onFinishListener) {
        return new QueryCollectionTask<Message, Long>(onFinishListener) {
            @Override
            protected ArrayList<Message> queryCollection(Long param) {
                return DBHelperCommon.this.getAllSentMessages(param);
            }
        }.execute(id);
    }

    /**
     * Background wrapper around getAllFavoriteProducts; execute gets an empty array and the
     * override ignores its parameter.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getFavoriteProductsList(OnFinishQueryCollectionListener<Product> onFinishListener) {
        return new QueryCollectionTask<Product, Long>(onFinishListener) {
            @Override
            protected ArrayList<Product> queryCollection(Long param) {
                return DBHelperCommon.this.getAllFavoriteProducts();
            }
        }.execute(new Long[0]);
    }

    /**
     * Background wrapper around getAllProducts, which treats the id as an exhibitor filter when
     * positive.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getProductsList(long exhibitorId, OnFinishQueryCollectionListener<Product> onFinishListener) {
        return new QueryCollectionTask<Product, Long>(onFinishListener) {
            @Override
            protected ArrayList<Product> queryCollection(Long param) {
                return DBHelperCommon.this.getAllProducts(param);
            }
        }.execute(exhibitorId);
    }

    /**
     * Background wrapper around getExhibitorProducts for one exhibitor.
     */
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
     * Products of one exhibitor, or of all when exhibitorId is 0 or less, sorted by title. One
     * Exhibitor is built from the first row, and that same instance is attached to every product.
     * A product is favourite when the joined user_favorite_product id is not NULL.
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

        if(exhibitorId > 0) {
            query += " WHERE exhibitor.exhibitor_id=" + exhibitorId;
        }
        query += " GROUP BY product.product_id";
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

    /**
     * The two longs are forwarded, in order, to getProductsByCategory(long categoryId, long
     * exhibitorId); the task is not returned.
     */
    @SuppressLint("StaticFieldLeak")
    public void getProductsListCategoryFiltered(long eventId, long categoryId, OnFinishQueryCollectionListener<Product> onFinishListener) {
        new QueryCollectionTaskLongLong<Product>(onFinishListener) {
            @Override
            protected ArrayList<Product> queryCollection(Long expId, Long categoryId) {
                return DBHelperCommon.this.getProductsByCategory(expId, categoryId);
            }
        }.execute(eventId, categoryId);
    }

    /**
     * Forwards the string and the long to getProductsByCountry in its (country, exhibitorId)
     * order.
     */
    @SuppressLint("StaticFieldLeak")
    public void getProductsListCountryFiltered(String country, long eventId, OnFinishQueryCollectionListener<Product> onFinishListener) {
        new QueryCollectionTaskLongString<Product>(onFinishListener) {
            @Override
            protected ArrayList<Product> queryCollection(Long aLong, String s) {
                return DBHelperCommon.this.getProductsByCountry(s, aLong);
            }
        }.execute(Long.valueOf(eventId), country);
    }

    /**
     * Background wrapper around getAllFavoriteExhibitors; the parameter is ignored.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getFavoriteExhibitorsList(OnFinishQueryCollectionListener<Exhibitor> onFinishListener) {
        return new QueryCollectionTask<Exhibitor, Long>(onFinishListener) {
            @Override
            protected ArrayList<Exhibitor> queryCollection(Long aLong) {
                return DBHelperCommon.this.getAllFavoriteExhibitors();
            }
        }.execute(new Long[0]);
    }

    /**
     * Background wrapper around obtainFavoriteSpeakersFromDb.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getFavoriteSpeakersList(OnFinishQueryCollectionListener<Speaker> onFinishListener) {
        return new QueryCollectionTask<Speaker, Long>(onFinishListener) {
            @Override
            protected ArrayList<Speaker> queryCollection(Long aLong) {
                return DBHelperCommon.this.obtainFavoriteSpeakersFromDb();
            }
        }.execute(new Long[0]);
    }

    /**
     * Background wrapper around obtainExtFavoriteVisitorsFromDb.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getExtFavoriteVisitorsList(OnFinishQueryCollectionListener<Visitor> onFinishListener) {
        return new QueryCollectionTask<Visitor, Long>(onFinishListener) {
            @Override
            protected ArrayList<Visitor> queryCollection(Long aLong) {
                return DBHelperCommon.this.obtainExtFavoriteVisitorsFromDb();
            }
        }.execute(new Long[0]);
    }

    /**
     * Background wrapper around obtainVisitorsFromDb, which reads its order from the app config.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getVisitorsList(OnFinishQueryCollectionListener<Visitor> onFinishListener) {
        return new QueryCollectionTask<Visitor, Long>(onFinishListener) {
            @Override
            protected ArrayList<Visitor> queryCollection(Long aLong) {
                return DBHelperCommon.this.obtainVisitorsFromDb();
            }
        }.execute(new Long[0]);
    }

    /**
     * Background wrapper around getAllScannedExhibitors; the task is not returned.
     */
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
     * Returns a new empty list on every call, so the listener of getAllScannedTeamMembers always
     * receives an empty list.
     */
    public ArrayList<VisitorBadge> obtainScannedTeamMembers() {
        return new ArrayList<>();
    }

    /**
     * Background wrapper around obtainScannedVisitorsFromDb; returns the started task.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getAllScannedVisitors(OnFinishQueryCollectionListener<VisitorBadge> onFinishListener) {
        return new QueryCollectionTask<VisitorBadge, Long>(onFinishListener) {
            @Override
            protected ArrayList<VisitorBadge> queryCollection(Long id) {
                return DBHelperCommon.this.obtainScannedVisitorsFromDb();
            }
        }.execute(new Long[0]);
    }

    /**
     * Replace semantics keyed by message_id; the result row id, or -1, is only logged.
     */
    public void createMessage(ContentValues values){
        w.lock();
        try {
            final SQLiteDatabase database = getWritableDatabase();
            final long result = database.insertWithOnConflict("user_message", "message_id", values, SQLiteDatabase.CONFLICT_REPLACE);
            Log.d(DBHelperCommon.class.getSimpleName(), "createMessage result: " + result);
        } finally {
            w.unlock();
        }
    }

    /**
     * Stores one meeting row, replacing a row with the same key.
     */
    public void createMeeting(ContentValues meetingValues){
        w.lock();
        try {
            getWritableDatabase().insertWithOnConflict("user_meeting", "meeting_id", meetingValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }

    }

    /**
     * Stores one scan row, replacing a row with the same key; the result is only logged.
     */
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
     * Stores each id as one row of user_connection through insertArray.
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

    /**
     * execute() gets no arguments, and the override ignores its parameter.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getAllExhibitorsList(OnFinishQueryCollectionListener<Exhibitor> listener) {
        QueryCollectionTask<Exhibitor, Long> task = new QueryCollectionTask<Exhibitor, Long>(listener) {
            @Override
            protected ArrayList<Exhibitor> queryCollection(Long aLong) {
                return getAllExhibitors();
            }
        };
        task.execute();
        return task;
    }

    /**
     * The category id travels as the task parameter into obtainExhibitorsWithCategoryId.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getExhibitorsListOnCategory(long categoryId, OnFinishQueryCollectionListener<Exhibitor> listener) {
        QueryCollectionTask<Exhibitor, Long> task = new QueryCollectionTask<Exhibitor, Long>(listener) {
            @Override
            protected ArrayList<Exhibitor> queryCollection(Long aLong) {
                return obtainExhibitorsWithCategoryId(aLong);
            }
        };
        task.execute(categoryId);
        return task;
    }

    /**
     * The country name travels as the task parameter and is matched as a substring.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getExhibitorsListOnCountry(String countryName, OnFinishQueryCollectionListener<Exhibitor> listener) {
        QueryCollectionTask<Exhibitor, String> task = new QueryCollectionTask<Exhibitor, String>(listener) {
            @Override
            protected ArrayList<Exhibitor> queryCollection(String name) {
                return obtainExhibitorsWithCountry(name);
            }
        };
        task.execute(countryName);
        return task;
    }

    /**
     * Uses the sector-id overload of obtainExhibitorsOnSector; the task is not returned.
     */
    @SuppressLint("StaticFieldLeak")
    public void getExhibitorsListOnStand(long standId, OnFinishQueryCollectionListener<Exhibitor> listener) {
        QueryCollectionTask<Exhibitor, Long> task = new QueryCollectionTask<Exhibitor, Long>(listener) {
            @Override
            protected ArrayList<Exhibitor> queryCollection(Long standId) {
                return obtainExhibitorsOnSector(standId);
            }
        };
        task.execute(standId);
    }

    /**
     * Uses the string overload, which matches stand_name substrings.
     */
    @SuppressLint("StaticFieldLeak")
    public void getExhibitorsListOnStand(String standName, OnFinishQueryCollectionListener<Exhibitor> listener) {
        QueryCollectionTask<Exhibitor, String> task = new QueryCollectionTask<Exhibitor, String>(listener) {
            @Override
            protected ArrayList<Exhibitor> queryCollection(String s) {
                return obtainExhibitorsOnSector(s);
            }
        };
        task.execute(standName);
    }

    /**
     * Raw start values from meetings and events, merged without duplicates by UNION and sorted
     * ascending.
     */
    @NonNull
    public ArrayList<Long> getAllEventsTimeList() {
        String query = "SELECT  DISTINCT start FROM user_meeting " +
                "UNION " +
                "SELECT DISTINCT start FROM event ORDER BY start";

        Log.d("DBHelperCommon", query);

        ArrayList<Long> eventsList = new ArrayList<>();

        w.lock();
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(query, null);
            if (cursor != null) {
                boolean tableStarted = cursor.moveToFirst();
                while (tableStarted) {

                    eventsList.add(cursor.getLong(0));
                    tableStarted = cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return eventsList;
    }

    /**
     * position acts as an exhibitor id filter when positive, and 0 lists every product. Exhibitors
     * are cached by id, so products of the same exhibitor share one Exhibitor object.
     */
    public ArrayList<Product> getAllProducts(long position) {

        ArrayList<Product> productList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  DISTINCT " + Product.Columns_2 + "," + Exhibitor.Columns_2
                + ",user_favorite_product.product_id AS product_isFavorite, COUNT(user_connection.user_id) AS isFavorite "
                + "FROM product JOIN exhibitor ON exhibitor.exhibitor_id=product.exhibitor_id "
                + "LEFT JOIN user_favorite_product ON product.product_id=user_favorite_product.product_id "
                + "LEFT JOIN user_connection ON exhibitor.account=user_connection.user_id";

        if (position > 0) {
            selectQuery += " WHERE exhibitor.exhibitor_id=" + position;
        }
        selectQuery += " GROUP BY product.product_id"
                + " ORDER BY title COLLATE LOCALIZED";

        Log.d("DBHelperCommon", selectQuery);
        w.lock();
        Cursor cursor = null;
        try {
            LongSparseArray<Exhibitor> exhibitorMap = new LongSparseArray<Exhibitor>();
            cursor = getReadableDatabase().rawQuery(selectQuery, null);
            boolean tableStarted = cursor.moveToFirst();
            while (tableStarted) {
                Product product = new Product(cursor);
                Long exhibitorId = cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id")));
                Exhibitor exhibitor = exhibitorMap.get(exhibitorId);

                if (exhibitor == null) {
                    exhibitor = new Exhibitor(cursor);
                    exhibitorMap.put(exhibitorId, exhibitor);
                }
                product.setExhibitor(exhibitor);
                product.setFavorite(cursor.getType(cursor.getColumnIndex("product_isFavorite")) != Cursor.FIELD_TYPE_NULL);
                productList.add(product);
                tableStarted = cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return productList;
    }

    /**
     * Products in one category, optionally limited to one exhibitor when exhibitorId is positive,
     * with the same shared-exhibitor folding as getAllProducts.
     */
    public ArrayList<Product> getProductsByCategory(long categoryId, long exhibitorId) {

        ArrayList<Product> productList = new ArrayList<>();
        String selectQuery = "SELECT " + Product.Columns_2 + "," + Exhibitor.Columns_2
                + ",user_favorite_product.product_id AS product_isFavorite, COUNT(user_connection.user_id) AS isFavorite "
                + "FROM product JOIN exhibitor ON exhibitor.exhibitor_id=product.exhibitor_id "
                + "LEFT JOIN user_favorite_product ON product.product_id=user_favorite_product.product_id "
                + "JOIN relation_product_category ON product.product_id=relation_product_category.product_id "
                + "LEFT JOIN user_connection ON exhibitor.account=user_connection.user_id "
                + "WHERE relation_product_category.category_id=?";

        if (exhibitorId > 0) {
            selectQuery += " AND product.exhibitor_id=" + exhibitorId;
        }
        selectQuery += " GROUP BY product.product_id"
                + " ORDER BY title COLLATE LOCALIZED";

        Log.d("DBHelperCommon", selectQuery);
        w.lock();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(selectQuery, new String[]{String.valueOf(categoryId)});
            LongSparseArray<Exhibitor> exhibitorMap = new LongSparseArray<Exhibitor>();
            boolean tableStarted = cursor.moveToFirst();
            while (tableStarted) {
                Product product = new Product(cursor);
                Long productExhibitorId = cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id")));
                Exhibitor exhibitor = exhibitorMap.get(productExhibitorId);

                if (exhibitor == null) {
                    exhibitor = new Exhibitor(cursor);
                    exhibitorMap.put(productExhibitorId, exhibitor);
                }
                product.setExhibitor(exhibitor);
                product.setFavorite(cursor.getType(cursor.getColumnIndex("product_isFavorite")) != Cursor.FIELD_TYPE_NULL);
                productList.add(product);
                tableStarted = cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return productList;
    }

    /**
     * With no country and no positive exhibitor id the WHERE is left out and every product is
     * listed. Args only hold the country pattern, because the exhibitor id is written inline.
     */
    public ArrayList<Product> getProductsByCountry(String country, long exhibitorId) {

        ArrayList<Product> productList = new ArrayList<>();
        String selectQuery = "SELECT " + Product.Columns_2 + "," + Exhibitor.Columns_2
                + ",user_favorite_product.product_id AS product_isFavorite, COUNT(user_connection.user_id) AS isFavorite "
                + "FROM product LEFT JOIN user_favorite_product ON product.product_id=user_favorite_product.product_id "
                + "JOIN exhibitor ON exhibitor.exhibitor_id=product.exhibitor_id "
                + "LEFT JOIN user_connection ON exhibitor.account=user_connection.user_id";

        ArrayList<String> conditions = new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();
        if (country != null && country.length() > 0) {
            conditions.add("exhibitor.country like ?");
            args.add("%" + country + "%");
        }
        if (exhibitorId > 0) {
            conditions.add("product.exhibitor_id=" + exhibitorId);
        }
        if (!conditions.isEmpty()) {
            selectQuery += " WHERE " + TextUtils.join(" AND ", conditions);
        }
        selectQuery += " GROUP BY product.product_id"
                + " ORDER BY product.title COLLATE LOCALIZED";

        Log.d("DBHelperCommon", selectQuery);
        w.lock();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(selectQuery, args.toArray(new String[0]));
            LongSparseArray<Exhibitor> exhibitorMap = new LongSparseArray<Exhibitor>();
            boolean tableStarted = cursor.moveToFirst();
            while (tableStarted) {
                Product product = new Product(cursor);
                Long productExhibitorId = cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id")));
                Exhibitor exhibitor = exhibitorMap.get(productExhibitorId);

                if (exhibitor == null) {
                    exhibitor = new Exhibitor(cursor);
                    exhibitorMap.put(productExhibitorId, exhibitor);
                }
                product.setExhibitor(exhibitor);
                product.setFavorite(cursor.getType(cursor.getColumnIndex("product_isFavorite")) != Cursor.FIELD_TYPE_NULL);
                productList.add(product);
                tableStarted = cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return productList;
    }

    /**
     * Starts getMessageContactsForExhibitor with the two longs in their given order; the task is
     * not returned.
     */
    @SuppressLint("StaticFieldLeak")
    public void getMessagesList(long userId, long exhibitorId, OnFinishQueryCollectionListener<MessageContact> listener) {
        QueryCollectionTaskLongLong<MessageContact> task = new QueryCollectionTaskLongLong<MessageContact>(listener) {
            @Override
            protected ArrayList<MessageContact> queryCollection(Long p1, Long p2) {
                return getMessageContactsForExhibitor(p1, p2);
            }
        };
        task.execute(userId, exhibitorId);

    }

    /**
     * One row per other visitor who sent or received a message, with the latest time, the message
     * count and the unread count. A message counts as unread when readed=0 and the user is not its
     * sender. Contacts with unread messages come first, then by latest message.
     */
    public ArrayList<MessageContact> readMessagesContacts(long userId) {
        ArrayList<MessageContact> chatsList = new ArrayList<>();
        String selectQuery = "SELECT " + Visitor.Columns_2 + "," + Speaker.Columns_2 + "," + Exhibitor.Columns_2 + ",user_connection.user_id AS isFavorite, MAX(time) AS message_max_time,"
                + " COUNT(message_id) AS message_count,"
                + " COUNT(CASE WHEN readed=0 AND sender_id!=" + userId + " THEN 1 ELSE null END) AS count_unread,"
                + "sender_id=" + userId + " AS message_income,"
                + DBCommonConstants.tableColumnASCustomName("user_message", "body")
                + " FROM user_message"
                + " LEFT JOIN visitor ON user_message.sender_id=visitor.visitor_id OR user_message.receiver_id=visitor.visitor_id"
                + " LEFT JOIN speaker ON visitor.visitor_id=speaker.account_id"
                + " LEFT JOIN user_connection ON visitor.visitor_id=user_connection.user_id"
                + " LEFT JOIN exhibitor ON exhibitor.account=visitor.visitor_id"
                + " WHERE visitor.visitor_id!=" + userId
                + " GROUP BY visitor.visitor_id"
                + " ORDER BY count_unread>0 DESC,message_max_time DESC";

        Log.d("DBHelperCommon", selectQuery);
        w.lock();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(selectQuery, null);
            if (cursor != null) {
                boolean tableStarted = cursor.moveToFirst();
                while (tableStarted) {
                    MessageContact messageContact = new MessageContact(cursor);
                    chatsList.add(messageContact);
                    tableStarted = cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return chatsList;
    }

    /**
     * Background wrapper around readMessagesContacts for one user id.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getMessagesContacts(long userId, OnFinishQueryCollectionListener<MessageContact> listener) {
        QueryCollectionTask<MessageContact, Long> task = new QueryCollectionTask<MessageContact, Long>(listener) {
            @Override
            protected ArrayList<MessageContact> queryCollection(Long p) {
                return readMessagesContacts(p);
            }
        };
        task.execute(userId);
        return task;
    }

    /**
     * Groups all messages to or from the current user by the other visitor id. The first message
     * of a contact decides whether they are a speaker, an exhibitor or a visitor, and every
     * message whose isReaded() is false adds one to that contact's unread count. Messages come in
     * ascending time, so each list runs oldest to newest, and without a current user the id 0 is
     * bound.
     */
    @NonNull
    public LongSparseArray<Message.ContactMessages> readAllChats() {
        LongSparseArray<Message.ContactMessages> map = new LongSparseArray<>();
        String contactDetails = Visitor.Columns_2 + "," + Speaker.Columns_2 + "," + Exhibitor.Columns_2 + "," + Message.Columns + ",user_connection.user_id AS isFavorite";
        String sqlQuery = "SELECT  DISTINCT " + contactDetails + ",1 AS message_income FROM user_message JOIN visitor ON user_message.sender_id=visitor.visitor_id "
                + "LEFT JOIN user_connection ON user_connection.user_id=visitor.visitor_id "
                + "LEFT JOIN speaker ON speaker.account_id=visitor.visitor_id "
                + "LEFT JOIN exhibitor ON exhibitor.account=visitor.visitor_id "
                + "WHERE user_message.receiver_id=? "
                + "UNION "
                + "SELECT  DISTINCT " + contactDetails + ",0 AS message_income FROM user_message JOIN visitor ON user_message.receiver_id=visitor.visitor_id "
                + "LEFT JOIN user_connection ON user_connection.user_id=visitor.visitor_id "
                + "LEFT JOIN speaker ON speaker.account_id=visitor.visitor_id "
                + "LEFT JOIN exhibitor ON exhibitor.account=visitor.visitor_id "
                + "WHERE user_message.sender_id=? "
                + "GROUP BY " + DBCommonConstants.tableColumnCustomName("user_message", "message_id") + " "
                + "ORDER BY " + DBCommonConstants.tableColumnCustomName("user_message", "time") + " ASC";

        Log.d("DBHelperCommon", ".readAllChats: " + sqlQuery);
        w.lock();
        Cursor cursor = null;
        try {
            String userId = "0";
            if (AppDelegate.instance.getUser() != null) {
                userId = String.valueOf(AppDelegate.instance.getUser().getAccount());
            }
            cursor = getReadableDatabase().rawQuery(sqlQuery, new String[]{userId, userId});
            if (cursor != null) {
                boolean tableStarted = cursor.moveToFirst();
                while (tableStarted) {
                    long visitorId = cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "visitor_id")));
                    Message.ContactMessages contactMessages = map.get(visitorId);
                    if (contactMessages == null) {
                        Person person;
                        int speakerFind = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("speaker", "speaker_id"));
                        int exhibitorFind = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id"));
                        if (cursor.getType(speakerFind) != Cursor.FIELD_TYPE_NULL) {
                            person = new Speaker(cursor);
                        } else if (cursor.getType(exhibitorFind) != Cursor.FIELD_TYPE_NULL) {
                            person = new Exhibitor(cursor);
                            ((Exhibitor) person).setVisitor(new Visitor(cursor));
                        } else {
                            person = new Visitor(cursor);
                        }

                        contactMessages = new Message.ContactMessages(person, 0, new ArrayList<Message>());
                        map.put(visitorId, contactMessages);
                    }
                    Message msg = new Message(cursor);
                    contactMessages.getMessages().add(msg);
                    if (!msg.isReaded()) {
                        contactMessages.addUnreaded(1);
                    }
                    tableStarted = cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return map;
    }

    /**
     * Background wrapper that reports the count from queryUnreadedMessagesCount to the listener.
     */
    @SuppressLint("StaticFieldLeak")
    public void getUnreadedContactsMessagesCount(final long userId, OnFinishQueryListener<Integer> listener) {
        QueryTask<Long, Integer> task = new QueryTask<Long, Integer>(listener) {
            @Override
            protected Integer queryCollection(Long p) {
                return queryUnreadedMessagesCount(p);
            }
        };
        task.execute(userId);
    }

    /**
     * Counts distinct senders, not messages: 3 unread messages from A and 1 from B give 2.
     */
    protected Integer queryUnreadedMessagesCount(long userId) {
        String query = "SELECT DISTINCT sender_id FROM user_message WHERE readed=0 AND receiver_id=" + userId;
        Log.d("DBHelperCommon", ".queryUnreadedMessagesCount: " + query);
        w.lock();
        Cursor cursor = null;
        int contactsCount = 0;
        try {
            cursor = getReadableDatabase().rawQuery(query, null);
            contactsCount = cursor != null ? cursor.getCount() : 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return contactsCount;
    }

    /**
     * The 0L argument is ignored by the override, which lists enabled sponsors.
     */
    @SuppressLint("StaticFieldLeak")
    public void sponsors(OnFinishQueryCollectionListener<Sponsor> listener) {
        QueryCollectionTask<Sponsor, Long> task = new QueryCollectionTask<Sponsor, Long>(listener) {
            @Override
            protected ArrayList<Sponsor> queryCollection(Long p) {
                return getSponsors();
            }
        };
        task.execute(0L);
    }


    /**
     * Background wrapper around obtainProductById; the listener gets one product.
     */
    @SuppressLint("StaticFieldLeak")
    public void getProductById(long productId, OnFinishQueryListener<Product> listener) {
        QueryTask<Long, Product> task = new QueryTask<Long, Product>(listener) {
            @Override
            protected Product queryCollection(Long p) {
                return obtainProductById(p);
            }
        };
        task.execute(productId);
    }

    /**
     * speakerId 0 lists every event with speakers through getAllEvent; any other value lists that
     * speaker's events.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getAllEventsAsync(long speakerId, OnFinishQueryCollectionListener<Session> listener) {
        QueryCollectionTask<Session, Long> task = new QueryCollectionTask<Session, Long>(listener) {

            @Override
            protected ArrayList<Session> queryCollection(Long value) {
                if (value == 0) {
                    return getAllEvent();
                } else {
                    return getAllEventBySpeakerId(value);
                }
            }
        };
        task.execute(speakerId);
        return task;
    }

    /**
     * The long becomes a root Category(value), which getExhibitorCategoriesList expands and
     * prunes; the listener gets that root.
     */
    @SuppressLint("StaticFieldLeak")
    public void getAllExhibitorCategoriesList(long exhibitorId, OnFinishQueryListener<Category> listener) {
        QueryTask<Long, Category> task = new QueryTask<Long, Category>(listener) {

            @Override
            protected Category queryCollection(Long value) {
                Category category = new Category(value);
                return getExhibitorCategoriesList(category);
            }


        };
        task.execute(exhibitorId);
    }


    /**
     * Background wrapper around getCategoriesForProduct; the listener is logged before and inside
     * the task.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getAllProductCategoriesList(Product product, @NonNull OnFinishQueryCollectionListener<Category> listener) {
        Log.d("DBHelperCommon", "listener: " + listener);
        QueryCollectionTask<Category, Product> task = new QueryCollectionTask<Category, Product>(listener) {
            @Override
            protected ArrayList<Category> queryCollection(Product product) {

                ArrayList<Category> categories = getCategoriesForProduct(product);

                Log.d("DBHelperCommon", "listener: " + listener);


                return categories;
            }
        };
        task.execute(product);
        return task;
    }

    /**
     * The id becomes a root Category that getProductCategoriesList expands into the pruned product
     * category tree.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getAllProductCategoriesList(Long id, OnFinishQueryListener<Category> listener) {
        QueryTask<Long, Category> task = new QueryTask<Long, Category>(listener) {
            @Override
            protected Category queryCollection(Long id) {
                Category category = new Category(id);
                return getProductCategoriesList(category);

            }
        };
        task.execute(id);
        return task;
    }

    /**
     * The override ignores the task parameter and uses the captured product, which is the same
     * object passed to execute.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask exhibitorForProduct(@NonNull final Product product, OnFinishQueryListener<Exhibitor> listener) {
        QueryTask<Product, Exhibitor> task = new QueryTask<Product, Exhibitor>(listener) {
            @Override
            protected Exhibitor queryCollection(@Nullable Product taskProduct) {
                return obtainExhibitorByProduct(product);
            }
        };
        task.execute(product);
        return task;
    }

    /**
     * Lazily resolves languageId to a Locale through the ISO_name column and caches it. When no
     * row matches it stays null and is looked up again on the next call.
     */
    public Locale getCurrentLocale() {
        if (currentLocale == null) {
            Cursor cursor = null;
            w.lock();
            try {
                cursor = getReadableDatabase().rawQuery("SELECT ISO_name FROM language WHERE lang_id=?;", new String[]{String.valueOf(languageId)});
                if (cursor.moveToFirst()) {
                    currentLocale = new Locale(cursor.getString(0));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                w.unlock();
            }
        }
        return currentLocale;
    }

    //meeting methods

    public void createRelationMeeting(ContentValues values) {
        // Inserts one participant row; flushRelationMeeting removes all rows of a meeting at once.
        w.lock();
        try {
            getWritableDatabase().insertWithOnConflict("user_meeting_relation", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    /**
     * Deletes every participant row of one meeting; a null id matches nothing.
     */
    public void flushRelationMeeting(Long meeting_id) {
        w.lock();
        try {
            getWritableDatabase().delete("user_meeting_relation", "meeting_id=" + meeting_id, null);
        } finally {
            w.unlock();
        }
    }

    /**
     * Stores a locally made scan under a new negative id, links its products, and writes that id
     * back into the badge. The local w shadows the field but is the same write lock.
     */
    public void addScannedVisitor(Badge badge) {
        final Lock w = rwl.writeLock();
        w.lock();
        Cursor c = null;
        try {
            // locally created scans get the next free negative id
            c = getReadableDatabase().rawQuery("SELECT min(ifnull(min(scan_id), 0),0)-1 from user_scan", null);
            if (c.moveToFirst()) {
                // Worked example: ids {5, -2} give min -2, then min(-2,0) = -2, minus 1 = -3. An
                // empty table gives ifnull 0 and then -1, and only positive ids {4, 9} give
                // min(4,0) = 0 and then -1.
                long id = c.getLong(0);
                // The cursor is closed and set to null before the writes, so the finally block
                // does not close it a second time.
                c.close();
                c = null;
                ContentValues values = new ContentValues();
                values.put("scan_id", id);
                values.put("visitor_id", badge.getAccountId());
                values.put("time", badge.getTime());
                values.put("notes", badge.getNotes());
                values.put("hot", badge.getHot());
                values.put("statusNew", badge.getStatusNew() ? 1 : 0);
                values.put("contacted", badge.getContacted() ? 1 : 0);
                values.put("category", badge.getCategoryId());
                values.put("barcode", badge.getBarcode());
                getWritableDatabase().insertWithOnConflict("user_scan", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                for (Product product : badge.getProducts()) {
                    ContentValues scanProduct = new ContentValues();
                    scanProduct.put("scan", id);
                    scanProduct.put("product", product.getId());
                    // CONFLICT_IGNORE skips a product already linked to this scan instead of
                    // failing.
                    getWritableDatabase().insertWithOnConflict(DBCommonConstants.TABLE_PRODUCT4SCAN, null, scanProduct, SQLiteDatabase.CONFLICT_IGNORE);
                }
                // The badge keeps the negative id, and its products are stored under it. getBadgesToSend
                // selects rows by scan_id<0, and updateScannedVisitor swaps the negative id for a new one.
                badge.setId(id);
            }
        } catch (SQLiteException e) {
            Log.e("DBHelperCommon", "addScannedVisitor", e);
        } finally {
            if (c != null)
                c.close();
            w.unlock();
        }
    }

    public void updateScannedVisitor(long newId, long oldId) {
        w.lock();
        try {
            // A sync may have brought the server's copy of the scan before the answer: the local row takes its place
            getWritableDatabase().delete("user_scan", "scan_id=?", new String[]{String.valueOf(newId)});
            // Order matters: the delete frees newId so the update cannot clash on the key, and the
            // product links are moved after the scan row so they follow it.
            getWritableDatabase().execSQL("UPDATE user_scan SET scan_id=? WHERE scan_id=?", new Long[]{newId, oldId});
            getWritableDatabase().execSQL("UPDATE user_product4scan SET scan=? WHERE scan=?", new Long[]{newId, oldId});
        } catch (SQLiteException e) {
            Log.e("DBHelperCommon", "updateScannedVisitor", e);
        } finally {
            w.unlock();
        }
    }

    /**
     * Local scans still waiting for upload, marked by negative scan ids, newest first, each with
     * its recorded products. The query yields one row per scan-product pair; the first column keys
     * a map, so each scan becomes one Badge and later rows only add products. Scans whose visitor
     * is missing from visitor are excluded by the inner JOIN.
     */
    public List<Badge> getBadgesToSend() {
        List<Badge> list = new ArrayList<>();
        final String sql = "SELECT " + Badge.Columns_2 + "," + Product.Columns_2 + "," + Visitor.Columns_2 + "," + Exhibitor.Columns_2 + "," + Speaker.Columns_2 +
                ",COUNT(user_connection.user_id) AS isFavorite " +
                "FROM user_scan " +
                "JOIN visitor ON visitor.visitor_id=user_scan.visitor_id " +
                "LEFT JOIN speaker ON speaker.account_id=visitor.visitor_id " +
                "LEFT JOIN exhibitor ON exhibitor.account=user_scan.visitor_id " +
                "LEFT JOIN user_connection ON visitor.visitor_id=user_connection.user_id " +
                "LEFT JOIN user_product4scan ON user_scan.scan_id=user_product4scan.scan " +
                "LEFT JOIN product ON user_product4scan.product=product.product_id " +
                "LEFT JOIN exhibitor ep  ON ep.exhibitor_id=product.exhibitor_id " +
                "WHERE user_scan.scan_id<0 " +
                "GROUP BY user_scan.scan_id, product.product_id " +
                "ORDER BY user_scan.time DESC,user_scan.scan_id DESC";
        Log.d("DBHelperCommon", "sql: " + sql);
        Cursor c = null;
        w.lock();
        try {
            c = getReadableDatabase().rawQuery(sql, null);
            if (c != null) {
                LongSparseArray<Badge> badgeLongSparseArray = new LongSparseArray<>();
                for (boolean next = c.moveToFirst(); next; next = c.moveToNext()) {
                    long badgeId = c.getLong(0);
                    Badge badge = badgeLongSparseArray.get(badgeId);
                    if (badge == null) {
                        badge = new Badge(c);
                        list.add(badge);
                        badgeLongSparseArray.put(badgeId, badge);
                    }
                    if (!c.isNull(c.getColumnIndex(DBCommonConstants.tableColumnCustomName("product", "product_id")))) {
                        badge.getProducts().add(new Product(c));
                    }
                }
            }
        } catch (SQLiteException e) {
            Log.e("DBHelperCommon", "getBadgesToSend", e);
        } finally {
            if (c != null)
                c.close();
            w.unlock();
        }
        return list;
    }

    /**
     * Stores a language row when one is given, then always re-resolves the active language from
     * the device locale.
     */
    public void updateLanguageFromCV(ContentValues values) {
        if (values != null) {
            final Lock w = rwl.writeLock();
            w.lock();
            try {
                getWritableDatabase().insertWithOnConflict("language", "lang_id", values, SQLiteDatabase.CONFLICT_REPLACE);
            } finally {
                w.unlock();
            }
        }
        updateLanguage();
    }

    /**
     * Matches the device language code, such as de, against ISO_name and stores its lang_id, or 1
     * when none matches. The locale cache is cleared and reloaded while the lock is still held,
     * which the reentrant lock allows.
     */
    public void updateLanguage() {
        Log.d("DBHelperCommon", "updateLanguage");
        String language = Locale.getDefault().getLanguage();
        final Lock w = rwl.writeLock();
        Cursor c = null;
        w.lock();
        try {
            c = getReadableDatabase().rawQuery("SELECT * FROM language WHERE ISO_name LIKE ?;", new String[]{language});
            languageId = c != null && c.moveToNext() ? c.getInt(c.getColumnIndex("lang_id")) : 1;
            currentLocale = null;
            getCurrentLocale();
        } finally {
            if (c != null)
                c.close();
            w.unlock();
        }
    }

    /**
     * Writes a person into visitor and returns it re-read through getPersonById. A negative id
     * marks a local person and is replaced by the next free negative visitor id: existing ids {-4,
     * 10} give -5. Email, phone, website and address are stored encrypted through Crypt.
     */
    public Person updatePerson(Person person) {
        long principal = person.getId();
        if (principal < 0) {
            final Lock w = rwl.writeLock();
            w.lock();
            Cursor c = null;
            try {
                // locally created visitors get a negative id
                c = getReadableDatabase().rawQuery("SELECT min(ifnull(min(visitor_id), 0),0)-1 FROM visitor;", null);
                if (c.moveToFirst()) {
                    principal = c.getLong(0);
                }
            } finally {
                w.unlock();
                if (c != null)
                    c.close();
            }
        }

        ContentValues values = new ContentValues();
        values.put("visitor_id", principal);
        values.put("bar_code", person.getBarCode());
        values.put("ext_barcode", person.getExtBarCode());
        values.put("gender", person.getGender());
        values.put("first_name", person.getFirstName());
        values.put("last_name", person.getLastName());
        values.put("position", person.getPosition());
        values.put("company", person.getCompanyname());
        values.put("country", person.getCountryname());
        values.put("city", person.getCity());
        values.put("exhibitor_id", person.getExhibitorId());
        values.put("email", Crypt.Companion.encrypt(person.getEmail()));
        values.put("phone", Crypt.Companion.encrypt(person.getPhone()));
        values.put("website", Crypt.Companion.encrypt(person.getWeb()));
        values.put("address", Crypt.Companion.encrypt(person.getAddress()));
        w.lock();
        try {
            // CONFLICT_IGNORE returns -1 when the row already exists. The values are then applied
            // as an update instead, with visitor_id removed so the key itself is not rewritten.
            long updatedRows = getWritableDatabase().insertWithOnConflict("visitor", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            if ((int) updatedRows == -1) {
                values.remove("visitor_id");
                updatedRows = getWritableDatabase().update("visitor", values,
                        "visitor_id=? OR bar_code=? OR ext_barcode=?", new String[]{Long.toString(principal)});
            }
            return getPersonById(principal);
        } finally {
            w.unlock();
        }
    }

    /**
     * Speakers with at least one event in any of the given event categories. A null or empty list
     * returns an empty list without a query.
     */
    @NonNull
    public ArrayList<Speaker> getSpeakersByCategories(List<Long> categories) {
        ArrayList<Speaker> speakers = new ArrayList<>();
        if (categories != null && categories.size() > 0) {
            final String sql = "SELECT " + Speaker.Columns_2 + " FROM speaker " +
                    "LEFT JOIN user_connection ON speaker.account_id=user_connection.user_id " +
                    "JOIN relation_event_speaker ON relation_event_speaker.speaker_id=speaker.speaker_id " +
                    "JOIN event ON event.event_id=relation_event_speaker.event_id " +
                    "WHERE event.category_id IN (" + TextUtils.join(",", categories) + ") " +
                    "GROUP BY speaker.speaker_id " +
                    "ORDER BY speaker.last_name COLLATE LOCALIZED,speaker.first_name COLLATE LOCALIZED";
            w.lock();
            Cursor c = null;
            try {
                c = getReadableDatabase().rawQuery(sql, null);
                for (boolean next = c.moveToFirst(); next; next = c.moveToNext()) {
                    speakers.add(new Speaker(c));
                }
            } finally {
                if (c != null)
                    c.close();
                w.unlock();
            }
        }
        return speakers;
    }

    /**
     * The categories list is captured by the task; the 0L argument only satisfies execute.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getEventsByCategoriesAsync(final List<Long> categories, OnFinishQueryCollectionListener<Session> result) {
        QueryCollectionTask<Session, Long> task = new QueryCollectionTask<Session, Long>(result) {
            @Override
            protected ArrayList<Session> queryCollection(Long param) {
                return getEventsByCategoriesId(categories);
            }
        };
        task.execute(0L);
        return task;
    }

    /**
     * Same capture pattern for getSpeakersByCategories.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getSpeakersByCategoriesAsync(final List<Long> categories, OnFinishQueryCollectionListener<Speaker> result) {
        QueryCollectionTask<Speaker, Long> task = new QueryCollectionTask<Speaker, Long>(result) {
            @Override
            protected ArrayList<Speaker> queryCollection(Long param) {
                return getSpeakersByCategories(categories);
            }
        };
        task.execute(0L);
        return task;
    }

    /**
     * idEvent is captured and also passed as the task parameter. A positive value lists that
     * event's speakers, otherwise every speaker.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getAllSpeakersAsync(long idEvent, OnFinishQueryCollectionListener<Speaker> result) {
        QueryCollectionTask<Speaker, Long> task = new QueryCollectionTask<Speaker, Long>(result) {
            @Override
            protected ArrayList<Speaker> queryCollection(Long param) {
                return idEvent > 0 ? obtainSpeakersByEventId(param) : getAllSpeaker();
            }
        };
        task.execute(idEvent);
        return task;
    }

    /**
     * Background wrapper around obtainUnreadedNotifications.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask unreadedNotifications(OnFinishQueryCollectionListener<AppNotification> result) {
        QueryCollectionTask<AppNotification, Long> task = new QueryCollectionTask<AppNotification, Long>(result) {
            @Override
            protected ArrayList<AppNotification> queryCollection(Long param) {
                return obtainUnreadedNotifications();
            }
        };
        task.execute(0L);
        return task;
    }

    /**
     * isRead!=1 is NULL, not true, for rows whose isRead is NULL, so those rows are left out.
     * Results come oldest first.
     */
    private ArrayList<AppNotification> obtainUnreadedNotifications() {
        ArrayList<AppNotification> list = new ArrayList();
        final String sql = "SELECT id,owner_id,creator_id,text,type_id,isRead,time " +
                "FROM user_notification " +
                "WHERE user_notification.isRead!=1 " +
                "ORDER BY user_notification.time";
        final Lock w = rwl.writeLock();
        w.lock();
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(sql, null);
            for (boolean next = c.moveToFirst(); next; next = c.moveToNext()) {
                AppNotification notification = new AppNotification(c);
                list.add(notification);
            }
        } finally {
            if (c != null)
                c.close();
            w.unlock();
        }
        return list;
    }

    /**
     * Stores the email encrypted through Crypt; the updated row count is only logged and errors
     * are logged, not thrown.
     */
    public void updateVisitorEmail(Long visitorId, String email) {
        w.lock();
        try {
            ContentValues cv = new ContentValues();
            cv.put("email", Crypt.Companion.encrypt(email));
            int res = getWritableDatabase().update("visitor", cv, "visitor_id=?", new String[]{String.valueOf(visitorId)});
            Log.d("DBHelperCommon", "res = " + res);
        } catch (Exception e) {
            Log.e("DBHelperCommon", "", e);
        } finally {
            w.unlock();
        }
    }

    /**
     * Returns the row id of the inserted or replacing row, or -1 when the insert fails.
     */
    public long createContentMedia(ContentValues values) {
        long result;
        w.lock();
        try {
            result = getWritableDatabase().insertWithOnConflict("content_media", "id", values, SQLiteDatabase.CONFLICT_REPLACE);
            Log.d("DBHelperCommon", "result: " + result);
        } finally {
            w.unlock();
        }
        return result;
    }

    /**
     * Same contract as createContentMedia for the content_images table.
     */
    public long createContentImages(ContentValues values) {
        long result;
        w.lock();
        try {
            result = getWritableDatabase().insertWithOnConflict("content_images", "id", values, SQLiteDatabase.CONFLICT_REPLACE);
            Log.d("DBHelperCommon", "result: " + result);
        } finally {
            w.unlock();
        }
        return result;
    }

    //Exhibitors methods

    public long createRelationExhibitorMedia(ContentValues values) {
        // Links a media item to an exhibitor; the result row id, or -1, is returned to the caller.
        long result;
        w.lock();
        try {
            result = getWritableDatabase().insertWithOnConflict("relation_exhibitor_media", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            Log.d("DBHelperCommon", "result: " + result);
        } finally {
            w.unlock();
        }
        return result;
    }

    /**
     * Links an image to an exhibitor with replace semantics; returns the row id or -1.
     */
    public long createRelationExhibitorImages(ContentValues values) {
        long result;
        w.lock();
        try {
            result = getWritableDatabase().insertWithOnConflict("relation_exhibitor_images", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            Log.d("DBHelperCommon", "result: " + result);
        } finally {
            w.unlock();
        }
        return result;
    }

    //Event

    public void flushRelationEventDocuments(Long id_event) {

        w.lock();
        try {
            // The session id is concatenated into the clause, so a null id gives session_id=null,
            // which removes nothing.
            getWritableDatabase().delete("relation_session_media", "session_id=" + id_event, null);
        } finally {
            w.unlock();
        }
    }

    /**
     * Removes every media link of one exhibitor before new links are written.
     */
    public void flushRelationExhibitorMedia(Long exhibitor_id) {

        w.lock();
        try {
            getWritableDatabase().delete("relation_exhibitor_media", "exhibitor_id=?", new String[]{exhibitor_id.toString()});
        } finally {
            w.unlock();
        }
    }

    /**
     * Removes every image link of one exhibitor.
     */
    public void flushRelationExhibitorImages(Long exhibitor_id) {

        w.lock();
        try {
            getWritableDatabase().delete("relation_exhibitor_images", "exhibitor_id=?", new String[]{exhibitor_id.toString()});
        } finally {
            w.unlock();
        }
    }

    /**
     * Inserts one session-media link with replace semantics.
     */
    public void updateRelationEventDocuments(ContentValues values) {
        w.lock();
        try {
            getWritableDatabase().insertWithOnConflict("relation_session_media", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    /**
     * Background wrapper around getContentsFromDb for one exhibitor.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getContentsList(long exhibitor_id, OnFinishQueryCollectionListener<Content> result) {
        return new QueryCollectionTask<Content, Long>(result) {
            @Override
            protected ArrayList<Content> queryCollection(Long param) {
                return getContentsFromDb(param);
            }
        }.execute(exhibitor_id);
    }

    /**
     * Images first, in database order, then media sorted by title. type is 0 for images and 1 for
     * media, and isFavorite is the joined briefcase row id, NULL when the item is not in the
     * briefcase.
     */
    @NonNull
    public ArrayList<Content> getContentsFromDb(@NonNull Long exhibitor_id) {
        ArrayList<Content> list = new ArrayList<>();
        String searchImagesSql = "SELECT " + Content.ColumnsImages + ",0 AS type,user_image_id AS isFavorite " +
                "FROM content_images " +
                "JOIN relation_exhibitor_images ON id=content_id " +
                "LEFT JOIN user_image ON id=user_image_id " +
                "WHERE relation_exhibitor_images.exhibitor_id=?";
        String searchMediaSql = "SELECT " + Content.ColumnsMedia + ",1 AS type,user_media_id AS isFavorite " +
                "FROM content_media " +
                "JOIN relation_exhibitor_media ON id=content_id " +
                "LEFT JOIN user_media ON id=user_media_id " +
                "WHERE relation_exhibitor_media.exhibitor_id=? " +
                "ORDER BY title";
        Cursor cimages = null, cmedia = null;
        w.lock();
        try {
            cimages = getReadableDatabase().rawQuery(searchImagesSql, new String[]{exhibitor_id.toString()});
            for (boolean next = cimages.moveToFirst(); next; next = cimages.moveToNext()) {
                list.add(new Content("content_images", cimages));
            }

            cmedia = getReadableDatabase().rawQuery(searchMediaSql, new String[]{exhibitor_id.toString()});
            for (boolean next = cmedia.moveToFirst(); next; next = cmedia.moveToNext()) {
                list.add(new Content("content_media", cmedia));
            }
        } finally {
            if (cimages != null)
                cimages.close();
            if (cmedia != null)
                cmedia.close();

            w.unlock();
        }
        return list;
    }

    /**
     * Two separately locked queries, with the lock released between them. The final sort uses
     * String.compareTo, which is case-sensitive, so "Zebra" sorts before "apple".
     */
    public ArrayList<Content> getBreifcaseContentsFromDb() {

        ArrayList<Content> list = new ArrayList<>();

        String searchImagesSql = "SELECT  DISTINCT " + Content.ColumnsImages + ",0 AS type, 1 as isFavorite " +
                "FROM content_images " +
                "JOIN user_image ON content_images.id=user_image.user_image_id";

        Log.d("DBHelperCommon", "image sql: " + searchImagesSql);

        Cursor cimages = null;
        w.lock();
        try {
            cimages = getReadableDatabase().rawQuery(searchImagesSql, null);
            for (boolean next = cimages.moveToFirst(); next; next = cimages.moveToNext()) {
                list.add(new Content("content_images", cimages));
            }

        } finally {
            if (cimages != null)
                cimages.close();
            w.unlock();
        }

        String searchMediaSql = "SELECT  DISTINCT " + Content.ColumnsMedia + ",1 AS type, 1 as isFavorite " +
                "FROM content_media " +
                "JOIN user_media ON content_media.id=user_media.user_media_id " +
                "ORDER BY title";

        Log.d("DBHelperCommon", "media sql: " + searchMediaSql);

        Cursor cmedia = null;
        w.lock();
        try {
            cmedia = getReadableDatabase().rawQuery(searchMediaSql, null);

            for (boolean next = cmedia.moveToFirst(); next; next = cmedia.moveToNext()) {
                list.add(new Content("content_media", cmedia));
            }
        } finally {
            if (cmedia != null)
                cmedia.close();
            w.unlock();
        }

        Collections.sort(list, (content, t1) -> content.getTitle().compareTo(t1.getTitle()));

        return list;
    }

    /**
     * Same content as getContentsFromDb, with DISTINCT applied to both halves, images first and
     * media by title.
     */
    protected ArrayList<Content> getBreifcaseContentsForExhibitorId(long exhibitorId) {
        ArrayList<Content> contents = new ArrayList<>();
        String sql1 = "SELECT  DISTINCT " +
                Content.ColumnsImages +
                ",0 AS type," +
                "user_image.user_image_id AS isFavorite " +
                "FROM content_images " +
                "JOIN relation_exhibitor_images ON content_images.id=relation_exhibitor_images.content_id " +
                "LEFT JOIN user_image ON user_image.user_image_id=content_images.id " +
                "WHERE relation_exhibitor_images.exhibitor_id=?";

        String sql2 = "SELECT  DISTINCT " +
                Content.ColumnsMedia +
                ",1 AS type," +
                "user_media.user_media_id AS isFavorite " +
                "FROM content_media " +
                "JOIN relation_exhibitor_media ON content_media.id=relation_exhibitor_media.content_id " +
                "LEFT JOIN user_media ON user_media.user_media_id=content_media.id " +
                "WHERE relation_exhibitor_media.exhibitor_id=? " +
                "ORDER BY title";

        w.lock();
        Cursor cursor = null;
        Cursor cursor2 = null;
        try {
            cursor2 = this.getReadableDatabase().rawQuery(sql1, new String[]{Long.toString(exhibitorId)});
            if (cursor2.moveToFirst()) {
                do {
                    contents.add(new Content("content_images", cursor2));
                } while (cursor2.moveToNext());
            }

            cursor = this.getReadableDatabase().rawQuery(sql2, new String[]{Long.toString(exhibitorId)});
            if (cursor.moveToFirst()) {
                do {
                    contents.add(new Content("content_media", cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor2 != null) cursor2.close();
            if (cursor != null) cursor.close();
            w.unlock();
        }
        return contents;
    }

    /**
     * Background wrapper around exhibitorsContentInfo; returns the started task.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask prepareExhibitorContentsInfo(Exhibitor exhibitor, OnFinishQueryCollectionListener<ExhibitorContentModel> listener) {
        QueryCollectionTask<ExhibitorContentModel, Exhibitor> task = new QueryCollectionTask<ExhibitorContentModel, Exhibitor>(listener) {
            @Override
            protected ArrayList<ExhibitorContentModel> queryCollection(Exhibitor item) {
                return exhibitorsContentInfo(item);
            }
        };
        return task.execute(exhibitor);
    }

    /**
     * Builds a sectioned list: an info header and the exhibitor when it has a description or
     * website, a products header with each product, then a content header with each image and
     * media item. Empty sections are left out entirely, headers included.
     */
    private ArrayList<ExhibitorContentModel> exhibitorsContentInfo(Exhibitor exhibitor){
        ArrayList<ExhibitorContentModel> contentModels = new ArrayList<>();
        if (!TextUtils.isEmpty(exhibitor.getDescription()) || !TextUtils.isEmpty(exhibitor.getWeb())) {
            contentModels.add(new ExhibitorContentModel(ExhibitorContentModel.ContentType.HeaderInfo));
            contentModels.add(new ExhibitorContentModel(exhibitor));
        }

        ArrayList<Product> products = getExhibitorProducts(exhibitor.getId());
        if (products.size() > 0) {
            contentModels.add(new ExhibitorContentModel(ExhibitorContentModel.ContentType.HeaderProducts));
            for (Product product : products) {
                contentModels.add(new ExhibitorContentModel(product));
            }
        }

        ArrayList<Content> contents = getBreifcaseContentsForExhibitorId(exhibitor.getId());
        if (contents.size() > 0) {
            contentModels.add(new ExhibitorContentModel(ExhibitorContentModel.ContentType.HeaderContent));
            for (Content content : contents) {
                contentModels.add(new ExhibitorContentModel(content));
            }
        }
        return contentModels;
    }

    /**
     * Background wrapper around obtainTeammembers for the given exhibitor.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask teamMembersForExhibitor(@NonNull Person exhibitor, @NonNull OnFinishQueryCollectionListener<Person> listener) {
        QueryCollectionTask<Person, Person> task = new QueryCollectionTask<Person, Person>(listener) {
            @Override
            protected ArrayList<Person> queryCollection(Person person) {
                return obtainTeammembers(person);
            }
        };
        return task.execute(exhibitor);
    }

    /**
     * Visitors belonging to the exhibitor's company, without the visitor that is the exhibitor
     * account itself, sorted by name. Errors are logged and give the list read so far.
     */
    @NonNull
    public ArrayList<Person> obtainTeammembers(@NonNull Person exhibitor) {
        ArrayList<Person> items = new ArrayList<>();
        String sql = "SELECT " +
                Visitor.Columns_2 +
                ",user_connection.user_id AS isFavorite " +
                "FROM visitor " +
                "LEFT JOIN user_connection ON visitor.visitor_id=user_connection.user_id " +
                "LEFT JOIN exhibitor ON exhibitor.account=visitor.visitor_id " +
                "WHERE visitor.exhibitor_id=? " +
                "AND exhibitor.account IS NULL " +
                " " +
                "ORDER BY visitor.last_name COLLATE LOCALIZED,visitor.first_name COLLATE LOCALIZED";
        Log.d("DBHelperCommon", "sql: " + sql);
        w.lock();
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(sql, new String[]{Long.toString(exhibitor.getId())});
            if (cursor.moveToFirst()) {
                do {
                    items.add(new Visitor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("DBHelperCommon", "obtainTeammembers", e);
        } finally {
            if (cursor != null) cursor.close();
            w.unlock();
        }
        return items;
    }

    /**
     * Background wrapper around eventsContentsInfo for one session.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask prepareEventContentsInfo(Session session, OnFinishQueryCollectionListener<EventContentModel> listener) {
        QueryCollectionTask<EventContentModel, Session> task = new QueryCollectionTask<EventContentModel, Session>(listener) {
            @Override
            protected ArrayList<EventContentModel> queryCollection(Session item) {
                return eventsContentsInfo(item);
            }
        };
        return task.execute(session);
    }

    /**
     * Sectioned list for one event: description, speakers, moderators, then sponsors. Sponsors go
     * in as one model holding the whole list, unlike speakers and moderators, which get one model
     * each.
     */
    private ArrayList<EventContentModel> eventsContentsInfo(Session session) {
        ArrayList<EventContentModel> contentModels = new ArrayList<>();
        if (!TextUtils.isEmpty(session.getDescription())) {
            contentModels.add(new EventContentModel(EventContentModel.ContentType.HeaderInfo));
            contentModels.add(new EventContentModel(session));
        }

        List<Speaker> speakers = obtainSpeakersByEventId(session.getId());
        if (speakers.size() > 0) {
            contentModels.add(new EventContentModel(EventContentModel.ContentType.HeaderSpeakers));
            for (Speaker speaker : speakers)
                contentModels.add(new EventContentModel(speaker));
        }

        List<Visitor> moderators = moderatorsForEventId(session.getId());
        if (moderators.size() > 0) {
            contentModels.add(new EventContentModel(EventContentModel.ContentType.HeaderModerators));
            for (Visitor moderator : moderators)
                contentModels.add(new EventContentModel(moderator));
        }

        ArrayList<Sponsor> sponsors = sponsorsForEventId(session.getId());
        if (sponsors != null && sponsors.size() > 0) {
            contentModels.add(new EventContentModel(EventContentModel.ContentType.HeaderSponsors));
            contentModels.add(new EventContentModel(sponsors));
        }

        return contentModels;
    }


    /**
     * Deletes one media item by id through a bound argument.
     */
    public void deleteContentMedia(Long media_id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("content_media", "id=?", new String[]{media_id.toString()});
        } finally {
            w.unlock();
        }
    }

    /**
     * Deletes one image by id through a bound argument.
     */
    public void deleteContentImages(Long image_id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("content_images", "id=?", new String[]{image_id.toString()});
        } finally {
            w.unlock();
        }
    }

    public void updateEventTracks(ContentValues contentValues) {
    }

    public void updateEventTypes(ContentValues contentValues) {
    }

    public void deleteTravelInfoPages(Long page_id) {
    }

    //----------------------------------------------
    // user Briefcase section
    //-------------------------------


    public void createBriefcaseMedia(List<Long> ids) {
        // Adds media ids to the user's briefcase table user_media.
        insertArray(ids, "user_media");
    }

    /**
     * Adds image ids to the user's briefcase table user_image.
     */
    public void createBriefcaseImages(List<Long> ids) {
        insertArray(ids, "user_image");
    }

    public void deleteUserBriefcaseImages(List<Long> ids) {
        deleteRows(ids, "user_image", "user_image_id");
    }

    public void deleteUserBriefcaseMedia(List<Long> ids) {
        deleteRows(ids, "user_media", "user_media_id");
    }


    /**
     * Stores matching ids in user_bm, the table that getMatchingList joins on.
     */
    public void createBusinessMatch(List<Long> ids) {
        insertArray(ids, "user_bm");
    }

    public void deleteUserBusinessMatch(List<Long> ids) {
        deleteRows(ids, "user_bm", "id");
    }


    /**
     * Marks stands as visited; the visited-stand joins in the exhibitor and hall queries read this
     * table.
     */
    public void createVisitedStands(List<Long> ids) {
        insertArray(ids, "user_visited_stands");
    }

    public void deleteVisitedStands(List<Long> ids) {
        deleteRows(ids, "user_visited_stands", "id");
    }

    /**
     * Mirrors the stand's visited flag: true inserts its id, false deletes it.
     */
    public void updateVisited(@NonNull Stand stand) {
        w.lock();
        try {
            if (stand.getVisited()) {
                this.getWritableDatabase().execSQL("INSERT OR REPLACE INTO user_visited_stands VALUES(?)", new Long[]{stand.getId()});
            } else {
                this.getWritableDatabase().delete("user_visited_stands", "id=" + stand.getId(), null);
            }
        } finally {
            w.unlock();
        }
    }


    //----------------------------------------------
    // Exhibitors section
    //-------------------------------
    private ArrayList<Exhibitor> exhibitorsFromCursor(Cursor cursor) {
        // Folds rows of exhibitor-stand joins into exhibitors. It rewinds the cursor with
        // moveToFirst and leaves it past the end, so a caller that walks the rows again must
        // rewind. Exhibitors keep first-seen order, and sectors and halls are shared by id across
        // every exhibitor in one call.
        ArrayList<Exhibitor> items = new ArrayList<>();

        LongSparseArray<Exhibitor> exhibitorMap = new LongSparseArray<>();
        LongSparseArray<Sector> sectorMap = new LongSparseArray<>();
        LongSparseArray<Hall> hallMap = new LongSparseArray<>();

        final int exhibitorId = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id"));
        final int standId = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("stand", "stand_id"));
        final int sectorId = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("sector", "sector_id"));
        final int hallId = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("hall", "hall_id"));

        if (cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(exhibitorId);
                Exhibitor exhibitor = exhibitorMap.get(id);
                if (exhibitor == null) {
                    exhibitor = new Exhibitor(cursor);
                    items.add(exhibitor);
                    exhibitorMap.put(id, exhibitor);
                }

                // A stand already on the exhibitor is reused, so rows repeating it add nothing,
                // although its sector link is set again.
                if (standId >= 0 && !cursor.isNull(standId)) {
                    Stand stand = exhibitor.standBy(cursor.getLong(standId));
                    if (stand == null) {
                        stand = new Stand(cursor);
                        exhibitor.getStands().add(stand);
                    }

                    if (sectorId >= 0 && !cursor.isNull(sectorId)) {
                        id = cursor.getLong(sectorId);
                        Sector sector = sectorMap.get(id);
                        if (sector == null) {
                            sector = new Sector(cursor);
                            sectorMap.put(id, sector);
                        }

                        stand.setSector(sector);

                        // A sector gets its hall once, from the first row that carries a non-NULL
                        // hall id.
                        if (sector.getHall() == null) {
                            if (hallId >= 0 && !cursor.isNull(hallId)) {
                                id = cursor.getLong(hallId);
                                Hall hall = hallMap.get(id);
                                if (hall == null) {
                                    hall = new Hall(cursor);
                                    hallMap.put(id, hall);
                                }

                                sector.setHall(hall);
                            }
                        }
                    }
                }

            } while (cursor.moveToNext());
        }
        return items;
    }

    /**
     * Every connected person, typed as speaker first, then exhibitor with its visitor, then
     * visitor. isFavorite is the constant 1.
     */
    @NotNull
    public ArrayList<Person> obtainFavoritePersons() {
        ArrayList<Person> items = new ArrayList<>();
        String sql = "SELECT  DISTINCT " +
                Visitor.Columns_2 +
                "," +
                Speaker.Columns_2 +
                "," +
                Exhibitor.Columns_2 +
                ", " +
                '1' +
                " AS isFavorite " +
                "FROM visitor " +
                "JOIN user_connection ON visitor.visitor_id=user_connection.user_id " +
                "LEFT JOIN exhibitor ON exhibitor.account=visitor.visitor_id " +
                "LEFT JOIN speaker ON speaker.account_id=visitor.visitor_id";
        Log.d("DBHelperCommon", "obtainFavoritePersons: sql "+sql);
        w.lock();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Person p;
                    final int speakerId = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("speaker", "speaker_id"));
                    final int exhibitorId = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id"));
                    if (cursor.getType(speakerId) != Cursor.FIELD_TYPE_NULL) {
                        p = new Speaker(cursor);
                    } else {
                        if (cursor.getType(exhibitorId) != Cursor.FIELD_TYPE_NULL) {
                            Exhibitor exhibitor = new Exhibitor(cursor);
                            p = exhibitor;
                            exhibitor.setVisitor(new Visitor(cursor));
                        } else {
                            p = new Visitor(cursor);
                        }
                    }
                    p.setBadgeId(cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "badge_id"))));
                    items.add(p);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
            w.unlock();
        }
        return items;
    }

    /**
     * People listed in user_bm, typed the same way. Each is wrapped in a BMObject built from the
     * account id with null and 0f as its other two arguments, and the person is attached to it.
     */
    public ArrayList<BMObject> getMatchingList() {
        ArrayList<BMObject> list = new ArrayList<>();

        String sql = "SELECT  DISTINCT " +
                Visitor.Columns_2 +
                "," +
                Speaker.Columns_2 +
                "," +
                Exhibitor.Columns_2 +
                "," +
                "user_connection.user_id AS isFavorite " +
                "FROM visitor " +
                "JOIN user_bm ON visitor.visitor_id=user_bm.id " +
                "LEFT JOIN user_connection ON visitor.visitor_id=user_connection.user_id " +
                "LEFT JOIN exhibitor ON exhibitor.account=visitor.visitor_id " +
                "LEFT JOIN speaker ON speaker.account_id=visitor.visitor_id";

        Log.d("DBHelperCommon", "getMatchingList: sql " + sql);
        w.lock();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Person p;
                    final int speakerId = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("speaker", "speaker_id"));
                    final int exhibitorId = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id"));
                    if (cursor.getType(speakerId) != Cursor.FIELD_TYPE_NULL) {
                        p = new Speaker(cursor);
                    } else {
                        if (cursor.getType(exhibitorId) != Cursor.FIELD_TYPE_NULL) {
                            Exhibitor exhibitor = new Exhibitor(cursor);
                            p = exhibitor;
                            exhibitor.setVisitor(new Visitor(cursor));
                        } else {
                            p = new Visitor(cursor);
                        }
                    }
                    p.setBadgeId(cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "badge_id"))));
                    BMObject bmObject = new BMObject(p.getAccountId(), null, 0f);
                    bmObject.setPerson(p);
                    list.add(bmObject);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
            w.unlock();
        }

        return list;
    }


    /**
     * Writes the person's content values into user_visitor, replacing a row with the same key. The
     * barcode and scan lookups fall back to these rows. Errors are logged.
     */
    public void storeExternalPerson(@NotNull Person visitor) {
        w.lock();
        try {
            getWritableDatabase().insertWithOnConflict("user_visitor",
                    "visitor_id",
                    visitor.getContentValues(),
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Log.e("DBHelperCommon", "", e);
        } finally {
            w.unlock();
        }
    }
}
