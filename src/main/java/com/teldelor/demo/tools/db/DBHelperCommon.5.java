package com.teldelor.demo.tools.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import com.teldelor.demo.models.Exhibitor;
import com.teldelor.demo.models.Message;
import com.teldelor.demo.models.Person;
import com.teldelor.demo.models.Speaker;
import com.teldelor.demo.models.Sponsor;
import com.teldelor.demo.models.Visitor;
import com.teldelor.demo.models.floorplan.Hall;
import com.teldelor.demo.models.floorplan.Sector;
import com.teldelor.demo.models.floorplan.Stand;
import com.teldelor.demo.tools.AppDelegate;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;

/**
 * Query helpers over the app database. Methods that return lists hold the write lock of rwl for
 * the whole read and close their cursor. Methods that return a Cursor take no lock, and the caller
 * must close the cursor.
 */
public class DBHelperCommon extends SQLiteOpenHelper {
    /**
     * The write lock is exclusive, so even pure reads here exclude every other holder of either
     * rwl lock until they finish.
     */
    final Lock w = rwl.writeLock();

    public ArrayList<Visitor> obtainExtFavoriteVisitorsFromDb() {
        final String sql = "SELECT  DISTINCT " + Visitor.Columns_2 +
                " FROM visitor JOIN user_connection_ext ON visitor.visitor_id=user_connection.user_id LEFT JOIN speaker ON visitor.visitor_id=speaker.account_id LEFT JOIN exhibitor ON exhibitor.account=visitor.visitor_id WHERE exhibitor.account IS NULL AND speaker_id IS NULL  GROUP BY visitor.visitor_id ORDER BY visitor.last_name COLLATE LOCALIZED,visitor.first_name COLLATE LOCALIZED";
        final ArrayList<Visitor> visitors = new ArrayList<>();
        Log.d("DBHelperCommon", sql);
        // The lock is taken before the query and released in finally after the cursor is closed.
        // The cursor is never open without the lock.
        w.lock();
        Cursor cur = null;
        try {
            cur = getReadableDatabase().rawQuery(sql, null);
            if (cur != null) {

                // Rows come from an inner join with the connection table, so every visitor
                // returned is flagged favorite without reading a column.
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

    public ArrayList<Visitor> obtainVisitorsFromDb() {

        // The LEFT JOINs plus IS NULL drop visitors who are speakers or exhibitor accounts. GROUP
        // BY collapses the joined duplicates to one row per visitor, and isFavorite counts their
        // connection rows.
        final String sql = "SELECT  DISTINCT " + Visitor.Columns_2 + ", COUNT(user_connection.user_id) AS isFavorite FROM visitor LEFT JOIN speaker ON speaker.account_id=visitor.visitor_id LEFT JOIN user_connection ON visitor.visitor_id=user_connection.user_id LEFT JOIN exhibitor ON visitor.visitor_id=exhibitor.account WHERE speaker.speaker_id IS NULL AND exhibitor.exhibitor_id IS NULL GROUP BY visitor.visitor_id";
        final VisitorsOrderMode visitorsOrderMode = AppDelegate.instance.getConfig().getVisitorsOrder();
        // A missing order setting falls back to FirstLastName. ORDER BY is appended last, after
        // GROUP BY.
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
                    // Any count above zero marks the visitor a favorite, so 2 connection rows
                    // still just mean true.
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
     * search must not be null. Empty means no title filter, and an exhId of 0 means every
     * exhibitor.
     */
    public Cursor getProductsIdsCursor(final String search, long exhId) {
        String sql = "SELECT product_id FROM product";
        String[] args = null;
        if (search.length() > 0) {
            sql = "SELECT product_id FROM product WHERE title like ?";
            // The % wrappers turn LIKE into a substring match.
            args = new String[]{"%" + search + "%"};
        }
        // The exhibitor clause starts with WHERE or "and" depending on whether the title clause
        // exists. For example, "pen" with exhId 5 gives "WHERE title like ? and exhibitor_id=5".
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

    public Cursor getProductsIdsCursorByCategory(final String search, long categoryID, long exhId) {
        String sql = "SELECT product.product_id FROM product JOIN relation_product_category ON product.product_id=relation_product_category.product_id WHERE relation_product_category.category_id=?";
        // Arguments must follow placeholder order, with category first and title second.
        String[] args = new String[]{"" + categoryID};

        // This replaces the whole base statement, so it must run before the title clause is
        // appended.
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
     * A null or empty search or country, or an exhId of 0 or less, adds no filter. At least one
     * filter must be present, or the statement ends in a bare WHERE.
     */
    public Cursor getProductsIdsCursorByCountry(final String search, final String country, long exhId) {
        ArrayList<String> conditions = new ArrayList<>();
        // Only the country and title conditions add arguments, and in the same order as their
        // placeholders. The exhibitor condition is inlined.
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
        // The inner join with exhibitor is what makes the country column available. It also drops
        // products with no exhibitor row.
        String sql = "SELECT product.product_id FROM product JOIN exhibitor ON product.exhibitor_id=exhibitor.exhibitor_id WHERE " + TextUtils.join(" AND ", conditions);
        sql += " GROUP BY product.product_id ORDER BY product.title COLLATE LOCALIZED";
        Log.d("DBHelperCommon", sql);
        return getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
    }

    /**
     * search must not be null. An empty one returns every exhibitor.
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

    public Cursor getExhibitorsIdsCursorByCategory(final String search, long categoryID) {

        String sql = "SELECT exhibitor.exhibitor_id FROM exhibitor JOIN relation_exhibitor_category ON exhibitor.exhibitor_id=relation_exhibitor_category.exhibitor_id WHERE relation_exhibitor_category.category_id=?";
        String[] args = new String[]{String.valueOf(categoryID)};
        // search must not be null. Empty skips the company filter.
        if (search.length() > 0) {
            sql += " and exhibitor.company like ?";
            args = new String[]{String.valueOf(categoryID), "%" + search + "%"};
        }
        sql += " GROUP BY exhibitor.exhibitor_id ORDER BY exhibitor.company COLLATE LOCALIZED";
        return getReadableDatabase().rawQuery(sql, args);
    }

    public Cursor getExhibitorsIdsCursorByCountry(final String search, final String country) {
        String sql = "SELECT exhibitor.exhibitor_id FROM exhibitor WHERE exhibitor.country like ?";
        // country is concatenated as is, so a null becomes the text "null" inside the pattern.
        String[] args = new String[]{"%" + country + "%"};
        // Unlike the other search parameters, a null search is accepted here and treated as empty.
        if (!TextUtils.isEmpty(search)) {
            sql += " AND exhibitor.company like ?";
            args = new String[]{"%" + country + "%", "%" + search + "%"};
        }
        sql += " GROUP BY exhibitor.exhibitor_id ORDER BY exhibitor.company COLLATE LOCALIZED";
        return getReadableDatabase().rawQuery(sql, args);

    }

    public Cursor getVisitorCursorById(long id) {
        // An aggregate with no GROUP BY returns exactly one row even when the id matches nothing,
        // with NULL visitor columns and isFavorite 0.
        final String sql = "SELECT visitor.*, COUNT(user_connection.user_id) AS isFavorite FROM visitor LEFT JOIN user_connection ON visitor.visitor_id=user_connection.user_id WHERE visitor_id = ?";
        return getReadableDatabase().rawQuery(sql, new String[]{Long.toString(id)});
    }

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
            cursor = getReadableDatabase().rawQuery(sql, new String[]{Long.toString(id)});
            if (cursor != null && cursor.moveToFirst()) {
                // A joined speaker row makes a speaker, a joined exhibitor row an exhibitor, else a plain visitor
                if (cursor.getType(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "visitor_id"))) != Cursor.FIELD_TYPE_NULL) {
                    // Speaker is tested before exhibitor, so an account with both a speaker and an
                    // exhibitor row becomes a Speaker.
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

    public Cursor getExhibitorCursorById(long id) {
        // GROUP BY leaves one row per exhibitor. With several stands, the stand, sector and hall
        // columns come from any one of them, and the joins multiply the count. For example, 2
        // connections and 3 stands give 6, so only test isFavorite for zero versus non-zero.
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

    public Cursor getProductCursorById(long id) {
        // The count column has no alias and is read by position. With GROUP BY, an unknown id
        // yields no row at all.
        final String sql =
                "SELECT product.product_id,product.title,product.description, COUNT(user_favorite_product.product_id),company FROM product LEFT JOIN user_favorite_product ON product.product_id=user_favorite_product.product_id JOIN exhibitor ON product.exhibitor_id=exhibitor.exhibitor_id WHERE product.product_id = ? GROUP BY product.product_id";
        return getReadableDatabase().rawQuery(sql, new String[]{Long.toString(id)});
    }

    public ArrayList<Message> getAllSentMessages(long userId) {
        ArrayList<Message> messages = new ArrayList<>();
        // userId is a long, so only its digits and sign reach the SQL text. The LEFT JOIN keeps
        // messages whose receiver has no visitor row, with NULL visitor columns.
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
     * Matches by message id only, without checking the sender. Returns null when no row matches.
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

    public ArrayList<Message> getAllInboxMessages(long userId) {
        ArrayList<Message> messages = new ArrayList<>();
        // Also reads the sender's admin column, which the sent-message queries do not select.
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
                    // favorite comes from user_message.*, not from the visitor join.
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
     * Matches by message id only. Returns null when no row matches.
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

    public ArrayList<Message> getAllImportantMessages(long userId) {
        // Received favorites carry income 1 and sent ones income 0. UNION needs both halves to
        // list the same columns in the same order. The final ORDER BY sorts the combined result.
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
            // The same userId fills both placeholders, receiver first and then sender.
            cur = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(userId), String.valueOf(userId)});
            if (cur != null) {
                boolean next = cur.moveToFirst();
                while (next) {
                    String firstName = cur.getString(cur.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "first_name")));
                    String lastName = cur.getString(cur.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "last_name")));
                    long exId = cur.getInt(cur.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "exhibitor_id")));
                    // With first "Ann" and last "Lee" the name is "Ann Lee". An empty first name
                    // gives "Lee", and an empty or null last name leaves the first name unchanged.
                    if (lastName != null && !lastName.isEmpty()) {
                        if (firstName.isEmpty()) {
                            firstName = lastName;
                        } else {
                            firstName += " " + lastName;
                        }
                    }
                    boolean admin = (cur.getInt(cur.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "admin"))) > 0);
                    final Message msg = new Message(cur.getLong(cur.getColumnIndex("id")), firstName, cur.getLong(cur.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "visitor_id"))),
                            cur.getString(cur.getColumnIndex("subject")),
                            cur.getString(cur.getColumnIndex("body")), cur.getLong(cur.getColumnIndex("time")), exId, true, admin, (cur.getInt(cur.getColumnIndex("readed")) > 0)
                    );
                    // Only the constant set by each UNION half tells incoming from sent.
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
     * Unlike getSponsors, the enabled flag is not checked here.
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

    public ArrayList<Sponsor> getSponsors() {
        ArrayList<Sponsor> sponsors = new ArrayList<>();
        // There is no ORDER BY, so row order is whatever SQLite returns.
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

}
