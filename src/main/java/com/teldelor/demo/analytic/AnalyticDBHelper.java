/*
 * Stores analytic events in a local SQLite table and hands them out in batches. saveInfo inserts
 * one row per event. getInfoForSend groups every row whose prepared value is 0 by account, then
 * stamps those rows with the current time in seconds. That stamp identifies the batch:
 * cleanForTimeStamp deletes its rows, and retryPreparedRows sets them back to 0 so the next
 * getInfoForSend picks them up again. All methods use the database handle opened in the
 * constructor.
 */
package com.teldelor.demo.analytic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.teldelor.demo.tools.db.DBHelperCommon;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AnalyticDBHelper extends SQLiteOpenHelper {

    private static final String TAG = "AnalyticDBHelper";

    private static final int DB_VERSION = 1;
    private static final String SQL_FILE = "analytic.sql";

    private static final String ACCOUNT_ID_COLUMN = "account_id";
    private static final String ELEMENT_COLUMN = "element_id";
    private static final String PAGE_COLUMN = "page";
    private static final String TIME_COLUMN = "time";
    private static final String PREPARED_COLUMN = "prepared";

    private static final String ANALYTICS_TABLE = "analytics";

    protected Context context;
    public SQLiteDatabase database;

    public AnalyticDBHelper(Context context) {
        super(context, "analytics.db", null, DB_VERSION);

        this.context = context;

        // Opens the database for reading first and closes it, then keeps a writable handle for all
        // later calls. If opening throws, the error is logged and reported, and database stays
        // null.
        try {
            SQLiteDatabase db = null;
            db = getReadableDatabase();
            if (db != null)
                db.close();
            db = getWritableDatabase();

            this.database = db;
        } catch (SQLiteException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The schema comes from the analytic.sql asset, run once when the database file is
        // created.
        DBHelperCommon.execSqlFromAssetsFile(context, SQL_FILE, db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
    }

    public void saveInfo(AnalyticData data) {
        ContentValues cv = new ContentValues();
        cv.put(ACCOUNT_ID_COLUMN, data.getAccountId());
        cv.put(PAGE_COLUMN, data.getPage());
        long elementId = data.getElementId();
        // Element ids of 0 or less are left out of the row, and a positive id is stored as text.
        if (elementId > 0)
            cv.put(ELEMENT_COLUMN, String.valueOf(elementId));

        database.beginTransaction();
        try {
            long insertedRowsNumber = database.insert(ANALYTICS_TABLE, null, cv);
            Log.d(TAG, "inserted " + insertedRowsNumber + " rows");

            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Log.e(TAG, e.getLocalizedMessage());
        } finally {
            database.endTransaction();
        }
    }

    public AnalyticApplicationData getInfoForSend() {
        // Seconds since the epoch. It serves both as the batch timestamp in the result and as the
        // prepared stamp written below.
        long timeStamp = new Date().getTime() / 1000;

        AnalyticApplicationData finalInfo = null;

        Cursor analyticRowsCursor = database.rawQuery("SELECT * FROM analytics WHERE prepared=0;", null);

        // With no unprepared rows, finalInfo stays null and the method returns null.
        if (analyticRowsCursor.getCount() > 0) {
            Map<Long, AnalyticAccountData> accounts = new HashMap<Long, AnalyticAccountData>();

            for (boolean hasItem = analyticRowsCursor.moveToFirst(); hasItem; hasItem = analyticRowsCursor.moveToNext()) {
                // Columns are read by position: 1 is the account id, 2 the page, 3 the element id
                // and 4 the time.
                Long accountId = analyticRowsCursor.getLong(1);
                AnalyticAccountData accountData = accounts.get(accountId);
                if (accountData == null) {
                    accountData = new AnalyticAccountData(accountId);
                    accounts.put(accountId, accountData);
                }
                AnalyticSendInfo sendInfo = new AnalyticSendInfo(
                        analyticRowsCursor.getString(2),
                        analyticRowsCursor.getLong(3),
                        analyticRowsCursor.getLong(4));
                accountData.list.add(sendInfo);
            }

            finalInfo = new AnalyticApplicationData(timeStamp);
            finalInfo.getList().addAll(accounts.values());
        }
        analyticRowsCursor.close();

        // Marks every row still at prepared 0 with this batch's stamp, so a second call before
        // cleaning or retrying does not return them again.
        ContentValues cv = new ContentValues();
        cv.put(PREPARED_COLUMN, timeStamp);
        database.update(ANALYTICS_TABLE, cv, "prepared=?", new String[]{
                String.valueOf(0)
        });

        return finalInfo;
    }

    public void cleanForTimeStamp(long timeStamp) {
        Log.d(TAG, "clean for time: " + timeStamp);
        // Deletes only the rows stamped with exactly this value.
        database.delete(ANALYTICS_TABLE, PREPARED_COLUMN + "=?", new String[]{
                Long.toString(timeStamp)
        });
    }

    public void retryPreparedRows(long timeStamp) {
        Log.d(TAG, "retryPreparedRows " + timeStamp);
        ContentValues cv = new ContentValues();
        cv.put(PREPARED_COLUMN, 0);
        database.update(ANALYTICS_TABLE, cv, "prepared=?", new String[]{
                Long.toString(timeStamp)
        });
    }
}
