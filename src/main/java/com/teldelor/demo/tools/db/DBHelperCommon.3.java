package com.teldelor.demo.tools.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import com.teldelor.demo.models.Category;
import com.teldelor.demo.models.Exhibitor;
import com.teldelor.demo.models.Product;
import com.teldelor.demo.models.Speaker;
import com.teldelor.demo.models.Visitor;
import com.teldelor.demo.models.floorplan.Hall;
import com.teldelor.demo.models.floorplan.Sector;
import com.teldelor.demo.models.floorplan.Stand;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

public class DBHelperCommon extends SQLiteOpenHelper {
    final Lock w = rwl.writeLock();

    /**
     * Counts distinct sectors and distinct halls that hold at least one stand whose exhibitor
     * meets every non-null filter, returned as (sectors, halls). An empty map, or one whose values
     * are all null, runs no query and returns (0, 0).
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
                    // Each placeholder and its value are added in the same pass, and null values
                    // are skipped in both lists, so the i-th "?" always binds the i-th argument.
                    list.add(key_to_value.get(entry.getKey()) + "=?");
                    listParam.add(entry.getValue());
                }
            }

            if(listParam.size()>0) {

                // With {country: "X", category: "5"} this becomes " WHERE exhibitor.country=? AND
                // relation_exhibitor_category.category_id=?" with args {"X", "5"}, in the map's
                // iteration order.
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
                // Grouping leaves one row per sector, so the cursor's row count is the number of
                // distinct matching sectors, however many stands or category rows each has.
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
                // The same WHERE text and args are reused. This works because both queries join
                // the same filter tables and bind placeholders in the same order.
                hallSql+=where;
                hallSql+=" GROUP BY hall.hall_id";

                Log.d("DBHelperCommon","sql: "+hallSql);

                // Both counts are taken under one hold of w, so no write that also takes w can
                // land between them.
                w.lock();
                Cursor cursor = null;

                try {
                    cursor = getReadableDatabase().rawQuery(sql, whereArgs);
                    sectorsCount = cursor.getCount();
                    // The first cursor is closed here because the variable is then reused. The
                    // finally block only sees the second cursor.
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
     * Ids of sectors containing at least one stand whose exhibitor meets every non-null filter.
     * With no usable filter the list is empty and no query runs.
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
                    // The column is looked up by the aliased name from DBCommonConstants. It has
                    // to match the alias that Sector.Columns_2 gives sector_id, or getColumnIndex
                    // returns -1.
                    int sectorId = cursor
                            .getColumnIndex(DBCommonConstants.tableColumnCustomName("sector", "sector_id"));
                    for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor
                            .moveToNext()) {
                        // Null sector ids are left out of the result.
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

    @NonNull
    public ArrayList<Category> getCategoriesForProduct(Product product){
        ArrayList<Category> categories=new ArrayList<>();

        // Since only one product_id passes the WHERE, COUNT(DISTINCT product_id) is 1 on every
        // row. The count has no alias, so it is read by position 2.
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
     * Distinct exhibitor countries for which at least one product exists, in localized order. Null
     * countries are dropped.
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
                // The product and its exhibitor are both read from the same joined row.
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
     * Each call inserts a new row. Readers treat any joined row as a favorite, and the favorites
     * list groups by product_id, so a repeated id lists the product once.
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
     * First exhibitor built from the rows of the product's exhibitor, one row per stand. Returns
     * null when the cursor has no rows or nothing is built.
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
                // The cursor is already on its first row when it is passed on.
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
     * Returns null when no row is found.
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
     * Every exhibitor, sorted by company. Grouping by exhibitor and stand gives one row per stand.
     * An exhibitor without a stand keeps a single row with null stand, sector and hall columns.
     */
    public ArrayList<Exhibitor> getAllExhibitors(){
        ArrayList<Exhibitor> exhibitors=new ArrayList<>();
        // Each group's COUNT covers only the user_connection rows joined within that
        // exhibitor/stand group.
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
     * Exhibitors in the given category, one row per stand. Matching in WHERE on the joined
     * category means exhibitors without that category relation are dropped despite the LEFT JOIN.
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
     * Exhibitors whose country contains the argument, one row per stand. A "%" or "_" inside the
     * argument also acts as a LIKE wildcard.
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
            // Wrapping in "%" gives a substring match, so "Ger" matches "Germany". SQLite's LIKE
            // ignores case for ASCII letters.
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
     * First exhibitor built from the rows for this id, one row per stand. Returns null when
     * nothing is built.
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

}
