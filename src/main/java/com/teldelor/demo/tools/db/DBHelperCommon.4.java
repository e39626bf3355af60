package com.teldelor.demo.tools.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import com.teldelor.demo.models.Exhibitor;
import com.teldelor.demo.models.ExhibitorBadge;
import com.teldelor.demo.models.Meeting;
import com.teldelor.demo.models.Person;
import com.teldelor.demo.models.Speaker;
import com.teldelor.demo.models.Visitor;
import com.teldelor.demo.models.floorplan.Hall;
import com.teldelor.demo.models.floorplan.Sector;
import com.teldelor.demo.models.floorplan.Stand;
import com.teldelor.demo.tools.AppDelegate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

public class DBHelperCommon extends SQLiteOpenHelper {
    /**
     * Every query in this class takes this exclusive write lock, even for reads. Two queries here
     * never overlap, and none overlaps another holder of the same lock.
     */
    final Lock w = rwl.writeLock();

    /**
     * The inner JOIN on user_connection keeps only exhibitors whose account has a connection, so
     * isFavorite is the constant 1. Grouping by exhibitor and stand gives one entry per stand. If
     * nothing matches, the list is empty.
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

        // The lock is taken before the try, and the finally block releases it even if opening the
        // database or reading rows throws.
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
     * count(user_connection.user_id) is nonzero only when the exhibitor's visitor row has a
     * connection, and it is 0 when there is no visitor row. Filtering on sector.sector_id drops
     * exhibitors without a stand in that sector.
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
     * The stand name is matched as a substring, and any % or _ in id also acts as a wildcard. An
     * empty id matches every non-null stand_name. This query lists its columns in a different
     * order from the long overload.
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
     * The inner JOIN on user_scan keeps only scanned exhibitors. Grouping by scan_id gives one
     * badge per scan, so an exhibitor scanned twice appears twice, newest scan first.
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
                // exhibitorsFromCursor reads this cursor, so moveToFirst below rewinds it to walk
                // the same rows again for the badges.
                List<Exhibitor> exhibitors = exhibitorsFromCursor(cursor);
                int exhibitorIdIndex = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor","exhibitor_id"));
                boolean hasItem = cursor.moveToFirst();
                while(hasItem){
                    ExhibitorBadge exhibitorBadge = getBadgeFromCursor(cursor);
                    long exId = cursor.getLong(exhibitorIdIndex);
                    // This is a linear search that takes the first exhibitor with a matching id.
                    // An exhibitor with several stands yields several entries with the same id,
                    // and the first one wins. With no match, the badge keeps whatever exhibitor
                    // getBadgeFromCursor gave it.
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

    @NonNull
    public ArrayList<Meeting> getMeetingsByStatus(Meeting.MeetingStatus meetingStatus) {
        // Rows are keyed by meeting id, so a repeated id keeps the last row read. Because this is
        // a HashMap, the ORDER BY start is lost and the returned list has no set order.
        Map<Long, Meeting> result = new HashMap<>();

        String status;
        String query = "";

        // "incoming" is mapped to pending meetings hosted by someone other than the current user.
        // Any other status code is lower-cased and compared to user_meeting.status as is.
        if (meetingStatus.getCode().toLowerCase().equals("incoming")) {
            status = "pending";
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
        // The loop walks a copy of the values, so removing from result inside it does not break
        // the iteration. Meetings whose guest or host cannot be resolved are dropped from the
        // result.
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
                " LEFT JOIN user_connection ON visitor.visitor_id=user_connection.user_id" + query;
        Log.d("DBHelperCommon", "getMeetingsByStatus: 2 sql " + sql);

        // The same cursor variable is reused. The first cursor was already closed in the finally
        // block above.
        w.lock();
        try {
            cursor = this.getReadableDatabase().rawQuery(sql, null);
            if (cursor != null) {
                boolean hasItem = cursor.moveToFirst();
                while (hasItem) {
                    // Relation rows whose meeting was dropped above, or never loaded, find no
                    // entry here and are skipped.
                    long meetingId = cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_meeting_relation", "meeting_id")));
                    Log.d("DBHelperCommon", "meeting id: " + meetingId);
                    Meeting m = result.get(meetingId);
                    if (m != null) {
                        Person p;
                        int idxSpeakerId = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("speaker", "speaker_id"));
                        int idxExhibitorId = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id"));
                        // The speaker test comes first, so a person who is both a speaker and an
                        // exhibitor is built as a Speaker. An exhibitor also gets a Visitor built
                        // from the same row.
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
                            // Any relation type other than 0 or 1 leaves the person unattached.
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

        sql = "SELECT  DISTINCT " + DBCommonConstants.TABLE_RELATION_MEETING_COLUMNS + "," +
                Visitor.Columns_2 + "," +
                Speaker.Columns_2 + "," +
                Exhibitor.Columns_2+", COUNT(user_connection.user_id) AS isFavorite" +
                " FROM user_meeting_relation" +
                " LEFT JOIN visitor ON visitor.visitor_id=user_meeting_relation.visitor_id" +
                " LEFT JOIN exhibitor ON exhibitor.account=visitor.visitor_id" +
                " LEFT JOIN speaker ON speaker.account_id=visitor.visitor_id" +
                " LEFT JOIN user_connection ON visitor.visitor_id=user_connection.user_id";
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
                " WHERE user_meeting_relation.meeting_id=?";
        Log.d("DBHelperCommon", "getAllMeetings: 2 sql " + sql);

        w.lock();
        try {
            // args is reused because this query takes the same single meeting id parameter.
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
     * No lock is taken here. The caller owns the returned cursor and must close it. A null or
     * empty filter adds no name condition and leaves args null.
     */
    public Cursor getVisitorsIdsCursor(String filter) {
        String filterClause = " WHERE account IS NULL";
        String[] args = null;
        if(!TextUtils.isEmpty(filter)){
            filterClause += " AND (visitor.first_name like ? OR visitor.last_name like ?)";
            // The filter is matched as a substring of either the first or the last name, and any %
            // or _ in it acts as a wildcard.
            args = new String[]{"%" + filter + "%", "%" + filter + "%"};
        }
        String sql = "SELECT visitor_id FROM visitor LEFT JOIN exhibitor ON exhibitor.account=visitor.visitor_id"+filterClause+
                " ORDER BY visitor.last_name COLLATE LOCALIZED,visitor.first_name COLLATE LOCALIZED";
        Log.d("DBHelperCommon", sql);
        return this.getReadableDatabase().rawQuery(sql, args);
    }

    /**
     * The IS NULL tests after the LEFT JOINs drop exhibitors, speakers, and anyone with a
     * user_connection_ext row. GROUP BY merges several connections of one visitor into a single
     * entry.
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
                    // The inner JOIN on user_connection means every row here has a connection, so
                    // each visitor is marked favorite.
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
}
