/*
 * Parses a visitors sync response with a streaming JsonReader and writes it through the
 * exhibition's database helper. Four maps tie JSON field names to handlers: top-level created,
 * updated, deleted and the sync timestamp, and inside each of the first three a visitors array.
 * Created and updated entries become ContentValues, have phone, email and website encrypted, and
 * are written, and then duplicates by external code are removed. Deleted ids are removed, and if
 * one matches the id given to setLoggedVisitorId, an UnauthorizedException is thrown after that
 * array.
 */
package com.teldelor.demo.tools.json;

import android.content.ContentValues;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.teldelor.demo.models.Event;
import com.teldelor.demo.models.User;
import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.tools.Crypt;
import com.teldelor.demo.tools.UnauthorizedException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class JsonVisitorsHandler extends JsonHandler {
	
	private static final String TAG = "JsonVisitorsHandler";
	
	/**
	 * Field initializers build these maps once per instance, after the JsonHandler constructor has
	 * run. The overridden getters below return these same map objects.
	 */
	private Map<String, JsonHelper> jsonMapHelperVisitorTopLevel =  initVisitorTopHelper();
	private Map<String, JsonHelper> jsonMapHelperVisitorCreated =  initVisitorCreatedHelper();
	private Map<String, JsonHelper> jsonMapHelperVisitorUpdated =  initVisitorUpdatedHelper();
	private Map<String, JsonHelper> jsonMapHelperVisitorDeleted =  initVisitorDeletedHelper();
	
	
	/**
	 * Stays null until setLoggedVisitorId is called, and while it is null, deletions never raise
	 * UnauthorizedException.
	 */
	private Long loggedVisitorId;
	
	public JsonVisitorsHandler(Context context, Event event) {
		// Only the event id is passed on to JsonHandler, which provides the getDbHelper used by
		// every write here.
		super(context, event.getId());
	}

	@Override
	@NonNull
	public Map<String, JsonHelper> getJsonMapTopLevel() {
		return jsonMapHelperVisitorTopLevel;
	}

	@Override
	@NonNull
	public Map<String, JsonHelper> getJsonMapHelperCreated() {
		return jsonMapHelperVisitorCreated;
	}

	@Override
	@NonNull
	public Map<String, JsonHelper> getJsonMapHelperUpdated() {
		return jsonMapHelperVisitorUpdated;
	}

	@Override
	@NonNull
	public Map<String, JsonHelper> getJsonMapHelperDeleted() {
		return jsonMapHelperVisitorDeleted;
	}
	
	///////////////////////////// JSON Visitors init methods /////////////////////////////////
	
	private static final String JSON_VISITORS_CREATED 	= "created";
	private static final String JSON_VISITORS_UPDATED 	= "updated";
	private static final String JSON_VISITORS_DELETED 	= "deleted";
	private static final String JSON_VISITORS_TIMESTEMP = "synchronisation_time_stamp";
	
	private static final String JSON_VISITORS			= "visitors";
	
	// call only one time
	private Map<String, JsonHelper> initVisitorTopHelper(){
		Map<String, JsonHelper> mapHelper = new HashMap<>();
		
		mapHelper.put(JSON_VISITORS_CREATED, new JsonHelper() {
			@Override
			public void execute(@NonNull JsonReader jsonReader) throws IOException, UnauthorizedException {
				Log.d(TAG, "start "+JSON_VISITORS_CREATED);
				readCreate(jsonReader);
			}
		});
		
		mapHelper.put(JSON_VISITORS_UPDATED, new JsonHelper() {
			@Override
			public void execute(@NonNull JsonReader jsonReader) throws IOException, UnauthorizedException {
				Log.d(TAG, "start "+JSON_VISITORS_UPDATED);
				readUpdate(jsonReader);
			}
		});
		
		mapHelper.put(JSON_VISITORS_DELETED, new JsonHelper() {
			@Override
			public void execute(@NonNull JsonReader jsonReader) throws IOException, UnauthorizedException {
				Log.d(TAG, "start "+JSON_VISITORS_DELETED);
				readDelete(jsonReader);
			}
		});
		
		mapHelper.put(JSON_VISITORS_TIMESTEMP, new JsonHelper() {
			@Override
			public void execute(@NonNull JsonReader jsonReader) throws IOException {
				Log.d(TAG, "start "+JSON_VISITORS_TIMESTEMP);
				readVisitorTimestamp(jsonReader);
			}
		});

		return mapHelper;
	}
	
	private Map<String, JsonHelper> initVisitorCreatedHelper(){
		Map<String, JsonHelper> mapHelper = new HashMap<>();
		
		mapHelper.put(JSON_VISITORS, new JsonHelper() {
			@Override
			public void execute(@NonNull JsonReader jsonReader) throws IOException{
				Log.d(TAG, "start "+JSON_VISITORS);
				createVisitors(jsonReader);
			}
		});

		return mapHelper;
	}
	
	private Map<String, JsonHelper> initVisitorUpdatedHelper(){
		Map<String, JsonHelper> mapHelper = new HashMap<>();
		
		mapHelper.put(JSON_VISITORS, new JsonHelper() {
			@Override
			public void execute(@NonNull JsonReader jsonReader) throws IOException {
				updateVisitorsFromJsonReader(jsonReader);
			}
		});
		
		return mapHelper;
	}
	
	private Map<String, JsonHelper> initVisitorDeletedHelper(){
		Map<String, JsonHelper> mapHelper = new HashMap<>();
		
		mapHelper.put(JSON_VISITORS, new JsonHelper() {
			@Override
			public void execute(@NonNull JsonReader jsonReader) throws IOException, UnauthorizedException{
				deleteVisitorsFromJsonReader(jsonReader);
			}
		});

		return mapHelper;
	}

	///////////////////////////// JSON methods //////////////////////////////////
	
	private void readVisitorTimestamp(JsonReader jsonReader) throws IOException{
		// Reads a bare number and stores it app-wide in AppDelegate, replacing any earlier value.
		Long timestemp = jsonReader.nextLong();
		Log.d(TAG, "Last time stamp is "+timestemp);
		AppDelegate.instance.setVisitorLastTimestamp(timestemp);
	}
	
	private void updateVisitorsFromJsonReader(JsonReader jsonReader) throws IOException{
		
		// A visitors value that is not an array, for example null, is skipped whole so the reader
		// stays in step with the stream.
		if (jsonReader.peek() == JsonToken.BEGIN_ARRAY) {
			// Fetched once before the loop so that each updated row can be checked against the
			// logged-in account.
			User user = AppDelegate.instance.getUser();
			
			jsonReader.beginArray();
			while (jsonReader.hasNext()){	
				ContentValues cv = JsonParser.Companion.prepareVisitorContentValuesFromJsonReader(jsonReader);
				
				encryptVisitorInfo(cv);
				
				getDbHelper().updateVisitor(cv);

				// If the updated row belongs to the logged-in visitor, the in-memory user is
				// reloaded from the row just written.
				if(user != null && user.getAccount() == cv.getAsLong("visitor_id"))
					user.updateInfoFromDB(null);
			}
			jsonReader.endArray();
			// The duplicate cleanup runs once for the whole array, after all rows are written.
			getDbHelper().deleteDoubleVisitorsByExtCode();
		} else {
			jsonReader.skipValue();
		}
	}
	
	private void createVisitors(JsonReader jsonReader) throws IOException{
		if (jsonReader.peek() == JsonToken.BEGIN_ARRAY) {
			long countChecks  = 0;
			jsonReader.beginArray();
			while (jsonReader.hasNext()) {
				ContentValues cv = JsonParser.Companion.prepareVisitorContentValuesFromJsonReader(jsonReader);
				
				encryptVisitorInfo(cv);
				
				getDbHelper().createVisitors(cv);
				
				// The post-increment tests the old count, so progress is reported after the 1st,
				// 501st and 1001st row and so on. The reported value is the number of bytes read
				// so far, cast to int.
				if (countChecks++ % 500 == 0)
					getProgressListener().synchroProgress((int) getBufferedReader().getTotalReaded());
			}
			// Duplicates are removed once all created rows exist, before the array is closed.
			getDbHelper().deleteDoubleVisitorsByExtCode();
			jsonReader.endArray();
		} else {
			jsonReader.skipValue();
		}
	}

	/**
	 * Encrypts, in place, only those of the three contact fields that are present. Absent fields
	 * and all other columns are left as they are.
	 */
	private void encryptVisitorInfo(ContentValues cv){
		String value = cv.getAsString("phone");
		if(value != null)
			cv.put("phone", Crypt.Companion.encrypt(value));
		
		value = cv.getAsString("email");
		if(value != null)
			cv.put("email", Crypt.Companion.encrypt(value));

		value = cv.getAsString("website");
		if(value != null)
			cv.put("website", Crypt.Companion.encrypt(value));
	}
	
	private void deleteVisitorsFromJsonReader(JsonReader jsonReader) throws IOException, UnauthorizedException {
		if (jsonReader.peek() == JsonToken.BEGIN_ARRAY) {
			boolean isDeleted = false;
			jsonReader.beginArray();
			while (jsonReader.hasNext()){
				// Each element must be a numeric id, and every listed id is deleted even after the
				// logged-in visitor's id has been seen.
				long id = jsonReader.nextLong();
				getDbHelper().deleteVisitor(id);

				if (loggedVisitorId != null && loggedVisitorId == id) isDeleted = true;
			}
			jsonReader.endArray();
			
			// Thrown only after the array is closed, so every listed deletion has already been
			// applied.
			if(isDeleted) throw new UnauthorizedException("User did deleted on server");
		} else {
			jsonReader.skipValue();
		}
	}

	/**
	 * Must be set before parsing for a deleted account to be noticed.
	 */
	public void setLoggedVisitorId(Long loggedVisitorId) {
		this.loggedVisitorId = loggedVisitorId;
	}
}
