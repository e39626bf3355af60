package com.teldelor.demo.tools.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import com.teldelor.demo.interfaces.db.OnFinishQueryCollectionListener;
import com.teldelor.demo.models.AppNotification;
import com.teldelor.demo.models.Badge;
import com.teldelor.demo.models.Exhibitor;
import com.teldelor.demo.models.Person;
import com.teldelor.demo.models.Product;
import com.teldelor.demo.models.Session;
import com.teldelor.demo.models.Speaker;
import com.teldelor.demo.models.Visitor;
import com.teldelor.demo.models.contents.Content;
import com.teldelor.demo.tools.Crypt;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;

/**
 * Every method here locks rwl's write lock around database access, plain reads included, so
 * queries are serialized with writers and with each other.
 */
public class DBHelperCommon extends SQLiteOpenHelper {
    private Locale currentLocale;
    /**
     * Fallback language id, used when no language row matches the device language.
     */
    private int languageId = 1;
    final Lock w = rwl.writeLock();

    //meeting methods

    public void createRelationMeeting(ContentValues values) {
        w.lock();
        try {
            getWritableDatabase().insertWithOnConflict("user_meeting_relation", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    public void flushRelationMeeting(Long meeting_id) {
        w.lock();
        try {
            // The id is concatenated into the clause. A null id yields "meeting_id=null", which
            // matches no rows.
            getWritableDatabase().delete("user_meeting_relation", "meeting_id=" + meeting_id, null);
        } finally {
            w.unlock();
        }
    }

    public void addScannedVisitor(Badge badge) {
        // The write lock covers both the id lookup and the insert, so another caller taking this
        // lock cannot draw the same negative id in between.
        final Lock w = rwl.writeLock();
        w.lock();
        Cursor c = null;
        try {
            // locally created scans get the next free negative id
            c = getReadableDatabase().rawQuery("SELECT min(ifnull(min(scan_id), 0),0)-1 from user_scan", null);
            if (c.moveToFirst()) {
                // Worked numbers for the query above: an empty table gives min(0,0)-1 = -1, a
                // smallest id of 5 also gives -1, and a smallest id of -3 gives -4. The result is
                // always below zero and below every existing id.
                long id = c.getLong(0);
                // The cursor is closed here and nulled so the finally block does not close it a
                // second time.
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
                // The badge keeps the negative id. getBadgesToSend selects rows by scan_id<0, and
                // updateScannedVisitor swaps the negative id for a new one.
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
            getWritableDatabase().execSQL("UPDATE user_scan SET scan_id=? WHERE scan_id=?", new Long[]{newId, oldId});
        } catch (SQLiteException e) {
            Log.e("DBHelperCommon", "updateScannedVisitor", e);
        } finally {
            w.unlock();
        }
    }

    public List<Badge> getBadgesToSend() {
        List<Badge> list = new ArrayList<>();
        // Only locally created scans (negative scan_id) are returned, newest first. isFavorite
        // counts matching user_connection rows for the visitor.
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
                "GROUP BY user_scan.scan_id " +
                "ORDER BY user_scan.time DESC,user_scan.scan_id DESC";
        Log.d("DBHelperCommon", "sql: " + sql);
        Cursor c = null;
        w.lock();
        try {
            c = getReadableDatabase().rawQuery(sql, null);
            if (c != null) {
                LongSparseArray<Badge> badgeLongSparseArray = new LongSparseArray<>();
                // Rows are keyed on the first column. A repeated id adds its product to the Badge
                // already built instead of creating a second one.
                for (boolean next = c.moveToFirst(); next; next = c.moveToNext()) {
                    long badgeId = c.getLong(0);
                    Badge badge = badgeLongSparseArray.get(badgeId);
                    if (badge == null) {
                        badge = new Badge(c);
                        list.add(badge);
                        badgeLongSparseArray.put(badgeId, badge);
                    }
                    // A LEFT JOIN gives null product columns for a scan without products, so a
                    // Product is built only when product_id is present.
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
        // The language is re-read from the device locale even when values is null.
        updateLanguage();
    }

    public void updateLanguage() {
        Log.d("DBHelperCommon", "updateLanguage");
        String language = Locale.getDefault().getLanguage();
        final Lock w = rwl.writeLock();
        Cursor c = null;
        w.lock();
        try {
            // LIKE without wildcards compares the whole ISO name, ignoring ASCII case.
            c = getReadableDatabase().rawQuery("SELECT * FROM language WHERE ISO_name LIKE ?;", new String[]{language});
            // If no row matches, languageId resets to 1, the same value as its initial default.
            languageId = c != null && c.moveToNext() ? c.getInt(c.getColumnIndex("lang_id")) : 1;
            currentLocale = null;
            getCurrentLocale();
        } finally {
            if (c != null)
                c.close();
            w.unlock();
        }
    }

    public Person updatePerson(Person person) {
        long principal = person.getId();
        if (principal < 0) {
            final Lock w = rwl.writeLock();
            w.lock();
            Cursor c = null;
            try {
                // locally created visitors get a negative id
                c = getReadableDatabase().rawQuery("SELECT ifnull(min(min(visitor_id,0),-1),count(1)-1) FROM visitor;", null);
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
        // Contact fields are stored encrypted through Crypt, and updateVisitorEmail encrypts the
        // same way. Readers of these columns get the encrypted form.
        values.put("email", Crypt.Companion.encrypt(person.getEmail()));
        values.put("phone", Crypt.Companion.encrypt(person.getPhone()));
        values.put("website", Crypt.Companion.encrypt(person.getWeb()));
        values.put("address", Crypt.Companion.encrypt(person.getAddress()));
        w.lock();
        try {
            // insertWithOnConflict returns -1 when the insert is ignored because the row exists,
            // or when it fails.
            long updatedRows = getWritableDatabase().insertWithOnConflict("visitor", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            if ((int) updatedRows == -1) {
                // visitor_id is dropped from the values so the update leaves the key column as it
                // is.
                values.remove("visitor_id");
                updatedRows = getWritableDatabase().update("visitor", values,
                        "visitor_id=? OR bar_code=? OR ext_barcode=?", new String[]{Long.toString(principal)});
            }
            return getPersonById(principal);
        } finally {
            w.unlock();
        }
    }

    @NonNull
    public ArrayList<Speaker> getSpeakersByCategories(List<Long> categories) {
        ArrayList<Speaker> speakers = new ArrayList<>();
        // A null or empty category list returns an empty list without running a query, so the
        // result is never null.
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

    @SuppressLint("StaticFieldLeak")
    public AsyncTask getEventsByCategoriesAsync(final List<Long> categories, OnFinishQueryCollectionListener<Session> result) {
        QueryCollectionTask<Session, Long> task = new QueryCollectionTask<Session, Long>(result) {
            @Override
            protected ArrayList<Session> queryCollection(Long param) {
                return getEventsByCategoriesId(categories);
            }
        };
        // The parameter is not used by queryCollection. The categories come from the enclosing
        // call.
        task.execute(0L);
        return task;
    }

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

    @SuppressLint("StaticFieldLeak")
    public AsyncTask getAllSpeakersAsync(long idEvent, OnFinishQueryCollectionListener<Speaker> result) {
        QueryCollectionTask<Speaker, Long> task = new QueryCollectionTask<Speaker, Long>(result) {
            @Override
            protected ArrayList<Speaker> queryCollection(Long param) {
                // An idEvent of 0 or below loads every speaker. Otherwise param carries idEvent.
                return idEvent > 0 ? obtainSpeakersByEventId(param) : getAllSpeaker();
            }
        };
        task.execute(idEvent);
        return task;
    }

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

    private ArrayList<AppNotification> obtainUnreadedNotifications() {
        ArrayList<AppNotification> list = new ArrayList();
        // Rows whose isRead is NULL are left out as well, because NULL!=1 is not true in SQL.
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

    public void updateVisitorEmail(Long visitorId, String email) {
        w.lock();
        try {
            ContentValues cv = new ContentValues();
            cv.put("email", Crypt.Companion.encrypt(email));
            // res is the number of rows changed. It is 0 when no visitor has this id.
            int res = getWritableDatabase().update("visitor", cv, "visitor_id=?", new String[]{String.valueOf(visitorId)});
            Log.d("DBHelperCommon", "res = " + res);
        } catch (Exception e) {
            Log.e("DBHelperCommon", "", e);
        } finally {
            w.unlock();
        }
    }

    public long createContentMedia(ContentValues values) {
        long result;
        w.lock();
        try {
            // CONFLICT_REPLACE replaces a row with the same key. The return value is the row id,
            // or -1 on failure.
            result = getWritableDatabase().insertWithOnConflict("content_media", "id", values, SQLiteDatabase.CONFLICT_REPLACE);
            Log.d("DBHelperCommon", "result: " + result);
        } finally {
            w.unlock();
        }
        return result;
    }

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
            // As with the meeting relation, a null id matches and deletes nothing.
            getWritableDatabase().delete("relation_session_media", "session_id=" + id_event, null);
        } finally {
            w.unlock();
        }
    }

    public void flushRelationExhibitorMedia(Long exhibitor_id) {

        w.lock();
        try {
            // exhibitor_id must be non-null, since toString() is called on it.
            getWritableDatabase().delete("relation_exhibitor_media", "exhibitor_id=?", new String[]{exhibitor_id.toString()});
        } finally {
            w.unlock();
        }
    }

    public void flushRelationExhibitorImages(Long exhibitor_id) {

        w.lock();
        try {
            getWritableDatabase().delete("relation_exhibitor_images", "exhibitor_id=?", new String[]{exhibitor_id.toString()});
        } finally {
            w.unlock();
        }
    }

    public void updateRelationEventDocuments(ContentValues values) {
        w.lock();
        try {
            getWritableDatabase().insertWithOnConflict("relation_session_media", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public AsyncTask getContentsList(long exhibitor_id, OnFinishQueryCollectionListener<Content> result) {
        return new QueryCollectionTask<Content, Long>(result) {
            @Override
            protected ArrayList<Content> queryCollection(Long param) {
                return getContentsFromDb(param);
            }
        }.execute(exhibitor_id);
    }

    @NonNull
    public ArrayList<Content> getContentsFromDb(@NonNull Long exhibitor_id) {
        ArrayList<Content> list = new ArrayList<>();
        // Images come first (type 0) in table order, then media (type 1) ordered by title.
        // isFavorite is null when the item is not in user_image or user_media.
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

        // The lock is released between the two queries, so a writer may change the tables between
        // the image read and the media read.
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

        // This sorts the merged list by String.compareTo, which is case-sensitive. It overrides
        // the media query's ORDER BY. The sort is stable, so equal titles keep images before
        // media. A null title would throw here.
        Collections.sort(list, (content, t1) -> content.getTitle().compareTo(t1.getTitle()));

        return list;
    }
}
