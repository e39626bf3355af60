package com.teldelor.demo.tools.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import com.teldelor.demo.interfaces.db.OnFinishQueryCollectionListener;
import com.teldelor.demo.matching.model.BMObject;
import com.teldelor.demo.models.Exhibitor;
import com.teldelor.demo.models.Person;
import com.teldelor.demo.models.Product;
import com.teldelor.demo.models.Session;
import com.teldelor.demo.models.Speaker;
import com.teldelor.demo.models.Sponsor;
import com.teldelor.demo.models.Visitor;
import com.teldelor.demo.models.contents.Content;
import com.teldelor.demo.models.contents.EventContentModel;
import com.teldelor.demo.models.contents.ExhibitorContentModel;
import com.teldelor.demo.models.floorplan.Hall;
import com.teldelor.demo.models.floorplan.Sector;
import com.teldelor.demo.models.floorplan.Stand;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.jetbrains.annotations.NotNull;

public class DBHelperCommon extends SQLiteOpenHelper {
    // write lock guarding all database access, also for reads
    final Lock w = rwl.writeLock();

    protected ArrayList<Content> getBreifcaseContentsForExhibitorId(long exhibitorId) {
        ArrayList<Content> contents = new ArrayList<>();
        // Images are tagged with type 0 and media with type 1. isFavorite is non-null only when
        // the item's id is present in user_image or user_media respectively.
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

        // A single lock is held across both queries, so no write can run between them.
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
            // If the first query throws, cursor is still null here, which is why both cursors are
            // null-checked before closing.
            if (cursor != null) cursor.close();
            w.unlock();
        }
        return contents;
    }

    /**
     * The anonymous task keeps a reference to this helper until it finishes. The running task is
     * returned so the caller can cancel it.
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

    private ArrayList<ExhibitorContentModel> exhibitorsContentInfo(Exhibitor exhibitor){
        ArrayList<ExhibitorContentModel> contentModels = new ArrayList<>();
        // Each section is a header model followed by its items. A section is left out entirely
        // when it has nothing to show. The info section appears if either the description or the
        // web value is non-empty.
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

    @NonNull
    public ArrayList<Person> obtainTeammembers(@NonNull Person exhibitor) {
        ArrayList<Person> items = new ArrayList<>();
        // The LEFT JOIN on exhibitor combined with "exhibitor.account IS NULL" drops any visitor
        // that is an exhibitor's own account. Only the other team members remain. Results are
        // sorted by last name, then first name, using the LOCALIZED collation.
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
            // Any query failure is logged and swallowed. The caller then gets whatever rows were
            // read before the failure, possibly an empty list.
            Log.e("DBHelperCommon", "obtainTeammembers", e);
        } finally {
            if (cursor != null) cursor.close();
            w.unlock();
        }
        return items;
    }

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
     * Sections are built in the order info, speakers, moderators, sponsors. Speakers and
     * moderators get one model per person, while sponsors are added as a single model holding the
     * whole list.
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
        // sponsorsForEventId is checked for null here, unlike the speaker and moderator lists.
        if (sponsors != null && sponsors.size() > 0) {
            contentModels.add(new EventContentModel(EventContentModel.ContentType.HeaderSponsors));
            contentModels.add(new EventContentModel(sponsors));
        }

        return contentModels;
    }

    public interface OnDBChangeInterface {
        void didDeleteUser(long id);
    }


    public void deleteContentMedia(Long media_id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // media_id must be non-null, because toString is called on the boxed Long. The row is
            // matched by id as a bound argument.
            db.delete("content_media", "id=?", new String[]{media_id.toString()});
        } finally {
            w.unlock();
        }
    }

    public void deleteContentImages(Long image_id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // image_id must be non-null for the same reason as media_id above.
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
        insertArray(ids, "user_media");
    }

    public void createBriefcaseImages(List<Long> ids) {
        insertArray(ids, "user_image");
    }

    public void deleteUserBriefcaseImages(List<Long> ids) {
        // The id column name differs per briefcase table, so it is passed explicitly to
        // deleteRows.
        deleteRows(ids, "user_image", "user_image_id");
    }

    public void deleteUserBriefcaseMedia(List<Long> ids) {
        deleteRows(ids, "user_media", "user_media_id");
    }


    public void createBusinessMatch(List<Long> ids) {
        insertArray(ids, "user_bm");
    }

    public void deleteUserBusinessMatch(List<Long> ids) {
        deleteRows(ids, "user_bm", "id");
    }


    public void createVisitedStands(List<Long> ids) {
        insertArray(ids, "user_visited_stands");
    }

    public void deleteVisitedStands(List<Long> ids) {
        deleteRows(ids, "user_visited_stands", "id");
    }

    public void updateVisited(@NonNull Stand stand) {
        w.lock();
        try {
            if (stand.getVisited()) {
                // OR REPLACE lets a stand be marked visited again without failing on a conflicting
                // row.
                this.getWritableDatabase().execSQL("INSERT OR REPLACE INTO user_visited_stands VALUES(?)", new Long[]{stand.getId()});
            } else {
                // The id is a long concatenated into the where clause, so it needs no quoting.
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
        // Turns a joined cursor into exhibitors. One exhibitor can span several rows, one per
        // stand, sector and hall combination. Exhibitors are deduplicated by id and kept in
        // first-seen order.
        ArrayList<Exhibitor> items = new ArrayList<>();

        // Sectors and halls are shared through these maps, so every stand in the same sector
        // points at the same Sector instance, even across exhibitors.
        LongSparseArray<Exhibitor> exhibitorMap = new LongSparseArray<>();
        LongSparseArray<Sector> sectorMap = new LongSparseArray<>();
        LongSparseArray<Hall> hallMap = new LongSparseArray<>();

        // getColumnIndex returns -1 when the query did not select a column. That is why the stand,
        // sector and hall indexes are checked for >= 0 before use.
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

                if (standId >= 0 && !cursor.isNull(standId)) {
                    // An existing stand on the exhibitor is looked up first. A Stand is only
                    // created and added when none is returned, so a repeated stand id does not add
                    // it twice.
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

                        // A sector's hall is only set once, from the first row that supplies a
                        // non-null hall id. Later rows for the same sector never replace it.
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

    @NotNull
    public ArrayList<Person> obtainFavoritePersons() {
        ArrayList<Person> items = new ArrayList<>();
        // The char '1' is appended as the text 1, so every row gets isFavorite = 1. The inner JOIN
        // on user_connection already limits the rows to connected users.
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
                    // Role precedence is speaker, then exhibitor, then plain visitor. An account
                    // that is both a speaker and an exhibitor comes back as a Speaker. The column
                    // indexes are looked up again on every row.
                    if (cursor.getType(speakerId) != Cursor.FIELD_TYPE_NULL) {
                        p = new Speaker(cursor);
                    } else {
                        if (cursor.getType(exhibitorId) != Cursor.FIELD_TYPE_NULL) {
                            Exhibitor exhibitor = new Exhibitor(cursor);
                            p = exhibitor;
                            // An exhibitor row also carries its visitor columns, so the linked
                            // Visitor is built from the same row.
                            exhibitor.setVisitor(new Visitor(cursor));
                        } else {
                            p = new Visitor(cursor);
                        }
                    }
                    // The badge id always comes from the visitor column, whichever subclass was
                    // built.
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

    public ArrayList<BMObject> getMatchingList() {
        ArrayList<BMObject> list = new ArrayList<>();

        // The inner JOIN on user_bm keeps only matched visitors. isFavorite comes from a LEFT
        // JOIN, so it is NULL for visitors who are not connected.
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
                    // Each person is wrapped in a BMObject keyed by its account id.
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


    public void storeExternalPerson(@NotNull Person visitor) {
        w.lock();
        try {
            // CONFLICT_REPLACE overwrites any existing row that conflicts with these values.
            // visitor_id is the nullColumnHack column, used if the ContentValues are empty.
            // Failures are logged and not rethrown.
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
