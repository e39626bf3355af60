package com.teldelor.demo.tools.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.teldelor.demo.models.Badge;
import com.teldelor.demo.models.Exhibitor;
import com.teldelor.demo.models.MessageContact;
import com.teldelor.demo.models.Person;
import com.teldelor.demo.models.Speaker;
import com.teldelor.demo.models.Visitor;
import com.teldelor.demo.models.VisitorBadge;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * Class that manages common SQLite operations.
 */

@SuppressWarnings("ALL")
public class DBHelperCommon extends SQLiteOpenHelper {

    /**
     * Even the read-only queries below take this exclusive lock, so they never overlap each other.
     * Every method releases it in finally, even when the query throws.
     */
    final Lock w = rwl.writeLock();

    /**
     * Returns moderators list from database for certain event
     *
     * @param event_id event id whose moderators are returned
     * @return {@link java.util.List} of {@link Visitor}
     */
    public List<Visitor> moderatorsForEventId(long event_id) {
        final List<Visitor> result = new ArrayList<>();

        // GROUP BY visitor_id gives one row per moderator even if the relation table or the
        // exhibitor join yields several. COLLATE LOCALIZED sorts names by the device locale.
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
                // An empty result leaves the list empty; the method never returns null. Exceptions
                // are not caught here and reach the caller after the cursor is closed and the lock
                // released.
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


    public ArrayList<MessageContact> getMessageContactsForExhibitor(long exhibitorId, long visitorId) {
        ArrayList<MessageContact> result = new ArrayList<>();
        // The caller's own visitorId is excluded, and the exhibitor filter applies only when
        // exhibitorId > 0. IFNULL sorts visitors without a last name by their first name. GROUP BY
        // visitor_id keeps one row per visitor even when several connection rows match.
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

            // The bind array must match the placeholders in order. visitorId goes to "!=?" first,
            // and exhibitorId follows only when the exhibitor filter was appended (exhibitorId >
            // 0).
            c = db.rawQuery(sqlSb.toString(), exhibitorId > 0 ? new String[]{Long.toString(visitorId), Long.toString(exhibitorId)} : new String[]{Long.toString(visitorId)});

            ArrayList<MessageContact> favoritesContacts = new ArrayList();
            ArrayList<MessageContact> others = new ArrayList();

            if (c != null) {
                boolean neof = c.moveToFirst();
                while (neof) {
                    MessageContact messageContact = new MessageContact(c);
                    // Within each group, rows keep the SQL order. Connected contacts are listed
                    // before the rest.
                    if (messageContact.contact.isFavorite()) {
                        favoritesContacts.add(messageContact);
                    } else{
                        others.add(messageContact);
                    }

                    neof = c.moveToNext();
                }
            }
            Log.d("DBHelperCommon",String.valueOf(others.size()));
            // A section gets its header row only when it has entries, so an empty query yields an
            // empty list with no headers.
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

    public ArrayList<Speaker> obtainFavoriteSpeakersFromDb() {
        ArrayList<Speaker> result = new ArrayList<>();

        // The inner join keeps only speakers whose account appears in user_connection. GROUP BY
        // speaker_id removes duplicates caused by several connection rows.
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

    public ArrayList<VisitorBadge> obtainScannedVisitorsFromDb() {
        ArrayList<VisitorBadge> result = new ArrayList<>();

        // The LEFT JOIN with "exhibitor.account IS NULL" keeps only visitors that are not
        // exhibitor accounts. Every scan row stays separate, newest first.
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
            // Errors are logged and not rethrown. The caller gets the rows read before the
            // failure, possibly none.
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

        // The query starts from user_scan with LEFT JOINs, so scans of accounts with no visitor
        // row are still returned and resolved below. isFavorite is a count of connection rows, 0
        // when there are none. Scans with the same time, visitor and barcode collapse into one
        // badge.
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

            String extUserSql = "SELECT  DISTINCT " + Visitor.ColumnsUser + ",COUNT(user_connection.user_id) AS isFavorite FROM user_visitor LEFT JOIN user_connection ON user_visitor.visitor_id=user_connection.user_id WHERE user_visitor.visitor_id=?;";

            // badges without a known person are looked up among user visitors
            for (Badge b : result) {
                // Badges for which the row gave no person are looked up by account id in
                // user_visitor, with one query per badge.
                if (b.getPerson() == null) {
                    c = db.rawQuery(extUserSql, new String[]{Long.toString(b.getAccountId())});
                    // This lookup uses COUNT without GROUP BY, so it always returns exactly one
                    // row. When no user_visitor matches, the visitor columns are NULL and COUNT is
                    // 0. That is why column 0 is tested for NULL instead of relying on
                    // moveToFirst.
                    if (c.moveToFirst()) {
                        if (c.getType(0) != Cursor.FIELD_TYPE_NULL) {
                            Visitor v = new Visitor(c, "user_visitor");
                            v.setCurrent(false);
                            b.setPerson(v);
                        }
                    }
                    c.close();
                }
            }


        } catch (Exception e) {
            // Errors are logged and not rethrown. Badges read before the failure are returned,
            // some perhaps without a person.
            Log.e("DBHelperCommon", "obtainScannedPersons", e);
        } finally {
            if (c != null)
                c.close();

            w.unlock();
        }

        return result;
    }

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


            // If no visitor matches, the cursor is empty and the result stays null. Errors are
            // logged and also give null.
            if (c.moveToFirst()) {

                // Despite the name, this holds the column's field type, not its index. getLong
                // returns 0 for NULL, so Exhibitor or Speaker is chosen only when the type is
                // non-NULL and the id is positive.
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

            // Several visitors may share one exhibitor_id, but only the first row is used, and
            // without ORDER BY which one comes first is not fixed. Errors are not caught here and
            // reach the caller.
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

            // The barcode is used as a LIKE pattern, so '%' and '_' inside it act as wildcards,
            // and SQLite's LIKE ignores ASCII case by default. Only the first matching visitor row
            // is used.
            c = db.rawQuery(sql, new String[]{barcode, barcode});


            if (c.moveToFirst()) {

                int visitorIdIndex = c.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "visitor_id"));
                int exhibitorIdIndex = c.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id"));
                int speakerIdIndex = c.getColumnIndex(DBCommonConstants.tableColumnCustomName("speaker", "speaker_id"));


                long exhibitorId = c.getLong(c.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id")));
                long speakerId = c.getLong(c.getColumnIndex(DBCommonConstants.tableColumnCustomName("speaker", "speaker_id")));

                // Speaker takes precedence over Exhibitor here. The lookups by id and by exhibitor
                // id check Exhibitor first, so a person who is both comes back as a different type
                // depending on the lookup.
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

                // The visitor cursor is closed before c is reused, because finally closes only the
                // last cursor assigned.
                c.close();
                c = db.rawQuery(extUserSql, new String[]{barcode, barcode});
                // This aggregate always returns one row, so the visitor_id NULL check, not
                // moveToFirst, decides whether a user visitor was found.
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

    public int getVisitorsCount() {

        w.lock();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // COUNT always yields one row, so the result of moveToFirst is not checked. Only
            // non-NULL visitor_id values are counted.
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


}
