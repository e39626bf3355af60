package com.teldelor.demo.tools.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.util.Log;
import android.util.LongSparseArray;
import com.teldelor.demo.models.Category;
import com.teldelor.demo.models.Exhibitor;
import com.teldelor.demo.models.Session;
import com.teldelor.demo.models.SessionTrack;
import com.teldelor.demo.models.Visitor;
import com.teldelor.demo.models.floorplan.Hall;
import com.teldelor.demo.models.floorplan.Sector;
import com.teldelor.demo.models.floorplan.Stand;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DBHelperCommon extends SQLiteOpenHelper {

	/**
	 * Every query in this class takes this exclusive lock before opening a cursor and releases it
	 * in finally, so reads here also wait on each other.
	 */
	final Lock w = rwl.writeLock();

	public List<DateTime> getEventsDays() {
		// DISTINCT start removes only equal timestamps; events at different times on one day
		// collapse after truncation, and the linked set keeps the ascending order of ORDER BY
		// start.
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
					// start is in seconds, hence the factor 1000. Example: 90000 becomes
					// 90,000,000 ms, 1970-01-02T01:00Z, truncated to 1970-01-02T00:00Z. Days are
					// cut in UTC, not the device zone.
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
		Set<DateTime> list = new LinkedHashSet<DateTime>();
		// UNION also removes duplicates across both tables, and ORDER BY sorts the combined
		// result.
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
	 * Like getStartAndEndDayEvents, limited to events linked to this speaker; an unknown speaker
	 * gives NULL aggregates.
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

	@NonNull
	public ArrayList<SessionTrack> getAllEventCategories() {
		ArrayList<SessionTrack> list = new ArrayList<>();
		Cursor c = null;
		// The inner JOIN leaves out categories with no events, so every returned track has
		// event_count of at least 1.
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
	 * The title is used as a LIKE pattern, so % and _ in it act as wildcards, and ASCII letters
	 * match regardless of case. Only the first match is read; with none the result is "".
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

	@NonNull
	public ArrayList<SessionTrack> obtainEventCategoriesBySpeakerId(long id) {
		ArrayList<SessionTrack> list = new ArrayList<>();
		Cursor c = null;
		w.lock();
		try {
			// Inner joins drop categories with no events by this speaker; event_count counts only
			// that speaker's events.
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

	public ArrayList<Category> getExhibitorCategoriesWithParentId(long parent_id) {
		ArrayList<Category> list = new ArrayList<Category>();
		// LEFT JOINs keep categories with no exhibitors, counted as 0. COUNT DISTINCT counts an
		// exhibitor linked to the category more than once only once.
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
	 * Depth-first: each child is filled in before it is tested, and a child is kept only if it has
	 * its own items or kept children. The parent's childItemsCount grows by each kept child's own
	 * itemsCount only, so a child with 3 items and a grandchild with 5 adds 3. The parent_id links
	 * must form a tree, or the recursion does not end.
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
				category.setChildItemsCount(category.getChildItemsCount() + sub.getItemsCount());
			}
		}

		category.setChilds(validSubs);
		return category;
	}

	/**
	 * Same walk as getExhibitorCategoriesList, over product counts: one query per category, a
	 * child is kept only if it has items or kept children, and the parent adds each kept child's
	 * own itemsCount.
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

	public ArrayList<Category> getProductCategoriesWithParentId(long parent_id) {

		ArrayList<Category> list = new ArrayList<Category>();
		// No ORDER BY here, so the order of subcategories is not fixed. parent_id is bound as a
		// string argument.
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

	public ArrayList<Category> getCategoriesForExhibitor(Exhibitor exhibitor) {
		ArrayList<Category> list = new ArrayList<Category>();
		// Only top-level categories, those with parent_id 0. The count is read by position as
		// column 2.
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

	public ArrayList<String> getExhibitorsCountries() {
		ArrayList<String> list = new ArrayList<>();
		// DISTINCT keeps a single NULL country, which the loop skips.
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

	public ArrayList<Hall> getAllHalls() {
		ArrayList<Hall> list = new ArrayList<Hall>();
		// One row per hall, sector, stand and exhibitor combination, regrouped below into a tree.
		// The LEFT JOINs keep halls with no sectors and sectors with no stands, so those columns
		// come back NULL. isFavorite is a count of matching user_connection rows.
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

			// Halls and exhibitors are keyed by id so a repeated row reuses the object built from
			// its first row. An exhibitor with several stands becomes one shared instance.
			LongSparseArray<Hall> halls = new LongSparseArray<>();
			LongSparseArray<Exhibitor> exhibitors = new LongSparseArray<>();
			for (boolean i = c.moveToFirst(); i; i = c.moveToNext()) {
				long hallId = c.getLong(hallIdIndex);
				Hall hall = halls.get(hallId);
				if (hall == null) {
					hall = new Hall(c);
					halls.put(hallId, hall);
					// Halls enter the list in first-seen order, which follows ORDER BY hall.title.
					list.add(hall);
				}

				// getColumnIndex gives -1 for an absent column, and a NULL id means the LEFT JOIN
				// found no match, so both are checked before reading.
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
				" WHERE sector.sector_id=" + id;

		w.lock();
		try{
			cursor = getReadableDatabase().rawQuery(selectSector, null);
			// The first row builds the sector; each row then adds one stand with its own exhibitor
			// instance. With no rows the result is null.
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

	public void standsForExhibitor(Exhibitor exhibitor) {
		ArrayList<Exhibitor> list = new ArrayList<Exhibitor>();

		// The WHERE clause fixes every row to this exhibitor; grouping by stand gives one row per
		// stand, or a single row with NULL stand columns when it has none.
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
			// The given exhibitor's stands are replaced in place by those read here; with no rows
			// it is left unchanged.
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


}
