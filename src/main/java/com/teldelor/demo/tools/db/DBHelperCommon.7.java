package com.teldelor.demo.tools.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.teldelor.demo.models.ExhibitorBadge;
import com.teldelor.demo.models.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

public class DBHelperCommon extends SQLiteOpenHelper {
	/**
	 * Every method in this class takes this write-side lock, reads included, so calls through this
	 * helper run one at a time.
	 */
	final Lock w = rwl.writeLock();

    /**
     * Both caches are filled lazily by their getters and hold until set back to null.
     */
    private String floorInfo = null;
    private String hallsInfo = null;

    /**
     * Counts visitors whose first or last name contains keyword. The count is never negative.
     */
    public int getVisitorsCount(String keyword) {
        String SQL = "SELECT  COUNT(visitor_id) FROM visitor WHERE first_name LIKE ? OR last_name LIKE ?";
        // Wrapping gives a substring match: "ann" becomes "%ann%" and matches "Joanna". A % or _
        // inside keyword also acts as a wildcard.
        String pattern = "%" + keyword + "%";
        int count = 0;
        w.lock();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // The pattern is bound as an argument, so keyword never becomes part of the SQL text.
            cursor = db.rawQuery(SQL, new String[]{pattern, pattern});
            // COUNT always yields one row, so this move succeeds even when nothing matches, and
            // the result is 0.
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        finally {
            if(cursor != null) cursor.close();
            w.unlock();
        }
        return count;
    }

    public int getConnectionsCount() {
        int count = 0;
        w.lock();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // COUNT(user_id) skips rows whose user_id is null.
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
	 * Returns true when the floor table is empty or when its first row's column 1 differs from
	 * newInfo. newInfo must not be null once a row exists.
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
     * Caches column 1 of the first floor row. While the table is empty the field stays null, so
     * every call queries again.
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

    /**
     * Builds a map-like string from hall columns 0 and 3. For rows (1, …, …, A) and (2, …, …, B)
     * it gives "{1:'A',2:'B'}". Column 3 goes in unescaped between single quotes.
     */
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
                        arr.add(cursor.getString(0) + ":'" + cursor.getString(3) + "'");
                        go = cursor.moveToNext();
                    }
                }
                // An empty table gives "{}". That value is non-null, so it is cached and not
                // queried again.
                hallsInfo = "{" + TextUtils.join(",", arr) + "}";
            } finally {
                if (cursor != null) cursor.close();
                w.unlock();
            }
        }
        return hallsInfo;
    }

    public void createVisitors(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // CONFLICT_REPLACE makes this an upsert. A row with the same key is removed and the
            // new row inserted, so columns absent from cValues take their defaults rather than
            // keeping old values.
            db.insertWithOnConflict("visitor", "visitor_id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

    /**
     * Deletes visitors with a negative visitor_id whose ext_barcode is shared by more than one
     * row. Rows with a non-negative id and rows with a null barcode are always kept.
     */
    public void deleteDoubleVisitorsByExtCode() {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // With code X on ids -5 and 12, only -5 is deleted. With code X on -5 and -7, both are
            // deleted, since both are negative and the count is 2. A lone -5 with a unique code
            // stays.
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

    public void createExhibitors(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Same upsert as createVisitors: a clashing row is replaced whole.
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

    public void createHalls(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.insertWithOnConflict("hall", "hall_id", cValues, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            w.unlock();
        }
    }

	public void createFloorInfo(ContentValues cValues) {
		// The cleared cache makes the next getFloorInfo read the new row.
		floorInfo = null;
		w.lock();
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// Replacing the floor row is what checkFloorUrlNeedUpdate and getFloorInfo later read.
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

    public void createRelationEventSponsors(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // No nullColumnHack is given, so cValues must hold at least one column.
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
            // The logged result is the new row id, or -1 if the insert failed.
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

    public void deleteVisitor(Long id) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // A null id gives "visitor_id=null", which matches no row in SQL, so nothing is
            // deleted.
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

    public void deleteHall(Long id) {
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
	 * All columns read here must be in the cursor except admin, because a missing column gives
	 * index -1 and the read then throws.
	 */
	protected Message getMessageFromCursor(Cursor cursor) {
		long visitorId = cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "visitor_id")));
		String firstName = cursor.getString(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "first_name")));
		String lastName = cursor.getString(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "last_name")));
		long exhibitorId = cursor.getInt(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "exhibitor_id")));
		// A null name part becomes empty. First "Ann" with a null last name gives "Ann ", and two
		// null parts give " ".
		final String name = (firstName==null? "" : firstName) + " " + (lastName==null? "" : lastName);
		// Flag columns count as true for any value above 0.
		boolean isFavorite = cursor.getInt(cursor.getColumnIndex("favorite")) > 0;
		// the admin column is not present in every query
		int adminIndex = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "admin"));
		// getColumnIndex returns -1 when the query did not select admin, and that case reads as
		// false.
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
	 * Only the scan id and time are read, both as int.
	 */
	protected ExhibitorBadge getBadgeFromCursor(Cursor cursor) {
		ExhibitorBadge badge = new ExhibitorBadge();
		badge.setId(cursor.getInt(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_scan", "scan_id"))));
		badge.setTime(cursor.getInt(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_scan", "time"))));
		return badge;
	}

	/**
	 * Returns visitor_id when at least one row matched, else 0. A missing visitor_id key throws
	 * when the Long is unboxed.
	 */
	public long updateVisitor(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
			long id = cValues.getAsLong("visitor_id");
			// With CONFLICT_REPLACE, rows that clash on a unique constraint with the new values
			// are removed so this update can go through.
			int result = db.updateWithOnConflict("visitor", cValues, "visitor_id="+id, null, SQLiteDatabase.CONFLICT_REPLACE);
	        return result > 0? id : 0;
        } finally {
            w.unlock();
        }
    }

	/**
	 * Returns exhibitor_id when at least one row matched, else 0.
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

    public void updateStands(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // If cValues has no stand_id the clause reads "stand_id=null", matches nothing, and
            // the call updates no row without error.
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

    public void updateHalls(ContentValues cValues) {
        // The cleared cache makes the next getHallsInfo rebuild the string from the table.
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
	 * Returns product_id when at least one row matched, else 0. A missing product_id key throws on
	 * unboxing.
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
     * Removes every sponsor link of one event. Used before re-inserting, because the insert alone
     * only replaces rows that clash on a unique key and leaves other old pairs in place.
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
     * This is an insert, not an update. It adds the pair, or replaces a row that clashes with it.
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
	 * Returns speaker_id when at least one row matched, else 0. A missing speaker_id key throws on
	 * unboxing.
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

    public void updateAboutPage(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // A null where clause updates every row in the table.
            db.update("about_page", cValues, null, null);
        } finally {
            w.unlock();
        }
    }

    public void updateWhyExhibitPage(ContentValues cValues) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Applies to every row, as with the about page.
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

    /**
     * Inserts the badge when absent and replaces it when present, as an upsert.
     */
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
	 * The table must take exactly one column, because each row is written as VALUES(?) with a
	 * single bound value.
	 */
	protected void insertArray(List<Long> data, String tableName) {
        // tableName is spliced into the SQL, so it must be a table name, never outside input.
        String SQL = "INSERT OR REPLACE INTO " + tableName + " VALUES(?)";
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Each value runs as its own statement. If one throws, the rows written before it stay
            // in the table. An empty list writes nothing.
            for (Long datum : data) db.execSQL(SQL, new Long[]{datum});
        } finally {
            w.unlock();
        }
    }
}
