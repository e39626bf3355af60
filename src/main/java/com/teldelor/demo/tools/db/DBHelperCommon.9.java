package com.teldelor.demo.tools.db;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import com.teldelor.demo.interfaces.db.OnFinishQueryCollectionListener;
import com.teldelor.demo.interfaces.db.OnFinishQueryListener;
import com.teldelor.demo.models.Category;
import com.teldelor.demo.models.Exhibitor;
import com.teldelor.demo.models.Message;
import com.teldelor.demo.models.MessageContact;
import com.teldelor.demo.models.Person;
import com.teldelor.demo.models.Product;
import com.teldelor.demo.models.Session;
import com.teldelor.demo.models.Speaker;
import com.teldelor.demo.models.Sponsor;
import com.teldelor.demo.models.Visitor;
import com.teldelor.demo.tools.AppDelegate;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.locks.Lock;

/**
 * SQLite helper whose query methods each take the write lock "w" for the whole cursor lifetime.
 * The async wrappers start a task right away; some return it and some return nothing, leaving the
 * caller no handle.
 */
public class DBHelperCommon extends SQLiteOpenHelper {

    /**
     * Every query in this class takes this exclusive write lock, even read-only ones, so queries
     * here run one at a time and never overlap.
     */
    final Lock w = rwl.writeLock();

    /**
     * The lint rule is suppressed because the anonymous task keeps a reference to this helper
     * while it runs.
     */
    @SuppressLint("StaticFieldLeak")
    public AsyncTask getAllExhibitorsList(OnFinishQueryCollectionListener<Exhibitor> listener) {
        QueryCollectionTask<Exhibitor, Long> task = new QueryCollectionTask<Exhibitor, Long>(listener) {
            @Override
            protected ArrayList<Exhibitor> queryCollection(Long aLong) {
                // The task argument is ignored; execute() is called with no parameters.
                return getAllExhibitors();
            }
        };
        task.execute();
        return task;
    }

    @SuppressLint("StaticFieldLeak")
    public AsyncTask getExhibitorsListOnCategory(long categoryId, OnFinishQueryCollectionListener<Exhibitor> listener) {
        QueryCollectionTask<Exhibitor, Long> task = new QueryCollectionTask<Exhibitor, Long>(listener) {
            @Override
            protected ArrayList<Exhibitor> queryCollection(Long aLong) {
                return obtainExhibitorsWithCategoryId(aLong);
            }
        };
        task.execute(categoryId);
        return task;
    }

    @SuppressLint("StaticFieldLeak")
    public AsyncTask getExhibitorsListOnCountry(String countryName, OnFinishQueryCollectionListener<Exhibitor> listener) {
        QueryCollectionTask<Exhibitor, String> task = new QueryCollectionTask<Exhibitor, String>(listener) {
            @Override
            protected ArrayList<Exhibitor> queryCollection(String name) {
                return obtainExhibitorsWithCountry(name);
            }
        };
        task.execute(countryName);
        return task;
    }

    @SuppressLint("StaticFieldLeak")
    public void getExhibitorsListOnStand(long standId, OnFinishQueryCollectionListener<Exhibitor> listener) {
        QueryCollectionTask<Exhibitor, Long> task = new QueryCollectionTask<Exhibitor, Long>(listener) {
            @Override
            protected ArrayList<Exhibitor> queryCollection(Long standId) {
                return obtainExhibitorsOnSector(standId);
            }
        };
        task.execute(standId);
    }

    @SuppressLint("StaticFieldLeak")
    public void getExhibitorsListOnStand(String standName, OnFinishQueryCollectionListener<Exhibitor> listener) {
        QueryCollectionTask<Exhibitor, String> task = new QueryCollectionTask<Exhibitor, String>(listener) {
            @Override
            protected ArrayList<Exhibitor> queryCollection(String s) {
                return obtainExhibitorsOnSector(s);
            }
        };
        task.execute(standName);
    }

    /**
     * Returns each distinct start value across both tables in ascending order, and an empty list,
     * never null, when neither has rows.
     */
    @NonNull
    public ArrayList<Long> getAllEventsTimeList() {
        // UNION removes duplicates across the two tables, so a start present in both appears once;
        // the ORDER BY sorts the combined result.
        String query = "SELECT  DISTINCT start FROM user_meeting " +
                "UNION " +
                "SELECT DISTINCT start FROM event ORDER BY start";

        Log.d("DBHelperCommon", query);

        ArrayList<Long> eventsList = new ArrayList<>();

        // The cursor is closed before the lock is released, so no other query runs while this
        // cursor is open.
        w.lock();
        Cursor cursor = null;
        try {
            cursor = this.getReadableDatabase().rawQuery(query, null);
            if (cursor != null) {
                boolean tableStarted = cursor.moveToFirst();
                while (tableStarted) {

                    eventsList.add(cursor.getLong(0));
                    tableStarted = cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return eventsList;
    }

    /**
     * "position" is used as an exhibitor id: a value above 0 keeps only that exhibitor's products,
     * while 0 or less returns all products.
     */
    public ArrayList<Product> getAllProducts(long position) {

        ArrayList<Product> productList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  DISTINCT " + Product.Columns_2 + "," + Exhibitor.Columns_2
                + ",user_favorite_product.product_id AS product_isFavorite, COUNT(user_connection.user_id) AS isFavorite "
                + "FROM product JOIN exhibitor ON exhibitor.exhibitor_id=product.exhibitor_id "
                + "LEFT JOIN user_favorite_product ON product.product_id=user_favorite_product.product_id "
                + "LEFT JOIN user_connection ON exhibitor.account=user_connection.user_id";

        if (position > 0) {
            // The id is appended as a long, so only digits reach the SQL text.
            selectQuery += " WHERE exhibitor.exhibitor_id=" + position;
        }
        // GROUP BY collapses the extra rows the LEFT JOINs can produce, giving one row per
        // product. LOCALIZED collation sorts titles by the database locale.
        selectQuery += " GROUP BY product.product_id"
                + " ORDER BY title COLLATE LOCALIZED";

        Log.d("DBHelperCommon", selectQuery);
        w.lock();
        Cursor cursor = null;
        try {
            // Products of the same exhibitor share one Exhibitor instance, built from the first
            // row seen for that exhibitor.
            LongSparseArray<Exhibitor> exhibitorMap = new LongSparseArray<Exhibitor>();
            cursor = getReadableDatabase().rawQuery(selectQuery, null);
            boolean tableStarted = cursor.moveToFirst();
            while (tableStarted) {
                Product product = new Product(cursor);
                // getColumnIndex returns -1 when no column has this name, so the name must appear
                // in the select list.
                Long exhibitorId = cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id")));
                Exhibitor exhibitor = exhibitorMap.get(exhibitorId);

                if (exhibitor == null) {
                    exhibitor = new Exhibitor(cursor);
                    exhibitorMap.put(exhibitorId, exhibitor);
                }
                product.setExhibitor(exhibitor);
                // The favourite flag is set only when the LEFT JOIN matched a
                // user_favorite_product row; NULL means no match.
                product.setFavorite(cursor.getType(cursor.getColumnIndex("product_isFavorite")) != Cursor.FIELD_TYPE_NULL);
                productList.add(product);
                tableStarted = cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return productList;
    }

    /**
     * The inner JOIN on relation_product_category drops products that are not in the category. The
     * category id is bound as an argument, and an exhibitorId above 0 also limits the rows to that
     * exhibitor.
     */
    public ArrayList<Product> getProductsByCategory(long categoryId, long exhibitorId) {

        ArrayList<Product> productList = new ArrayList<>();
        String selectQuery = "SELECT " + Product.Columns_2 + "," + Exhibitor.Columns_2
                + ",user_favorite_product.product_id AS product_isFavorite, COUNT(user_connection.user_id) AS isFavorite "
                + "FROM product JOIN exhibitor ON exhibitor.exhibitor_id=product.exhibitor_id "
                + "LEFT JOIN user_favorite_product ON product.product_id=user_favorite_product.product_id "
                + "JOIN relation_product_category ON product.product_id=relation_product_category.product_id "
                + "LEFT JOIN user_connection ON exhibitor.account=user_connection.user_id "
                + "WHERE relation_product_category.category_id=?";

        if (exhibitorId > 0) {
            selectQuery += " AND product.exhibitor_id=" + exhibitorId;
        }
        selectQuery += " GROUP BY product.product_id"
                + " ORDER BY title COLLATE LOCALIZED";

        Log.d("DBHelperCommon", selectQuery);
        w.lock();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(selectQuery, new String[]{String.valueOf(categoryId)});
            LongSparseArray<Exhibitor> exhibitorMap = new LongSparseArray<Exhibitor>();
            boolean tableStarted = cursor.moveToFirst();
            while (tableStarted) {
                Product product = new Product(cursor);
                Long productExhibitorId = cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id")));
                Exhibitor exhibitor = exhibitorMap.get(productExhibitorId);

                if (exhibitor == null) {
                    exhibitor = new Exhibitor(cursor);
                    exhibitorMap.put(productExhibitorId, exhibitor);
                }
                product.setExhibitor(exhibitor);
                product.setFavorite(cursor.getType(cursor.getColumnIndex("product_isFavorite")) != Cursor.FIELD_TYPE_NULL);
                productList.add(product);
                tableStarted = cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return productList;
    }

    /**
     * A null or empty country skips the country filter, and an exhibitorId of 0 or less skips the
     * exhibitor filter. With neither filter, no WHERE is added and all products are returned.
     */
    public ArrayList<Product> getProductsByCountry(String country, long exhibitorId) {

        ArrayList<Product> productList = new ArrayList<>();
        String selectQuery = "SELECT " + Product.Columns_2 + "," + Exhibitor.Columns_2
                + ",user_favorite_product.product_id AS product_isFavorite, COUNT(user_connection.user_id) AS isFavorite "
                + "FROM product LEFT JOIN user_favorite_product ON product.product_id=user_favorite_product.product_id "
                + "JOIN exhibitor ON exhibitor.exhibitor_id=product.exhibitor_id "
                + "LEFT JOIN user_connection ON exhibitor.account=user_connection.user_id";

        ArrayList<String> conditions = new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();
        if (country != null && country.length() > 0) {
            conditions.add("exhibitor.country like ?");
            // Substring match: "land" matches both "Finland" and "Netherlands". Any % or _ inside
            // country also acts as a wildcard.
            args.add("%" + country + "%");
        }
        if (exhibitorId > 0) {
            // This condition has no placeholder, so args only grows for the country filter and
            // stays in step with the "?" count.
            conditions.add("product.exhibitor_id=" + exhibitorId);
        }
        if (!conditions.isEmpty()) {
            selectQuery += " WHERE " + TextUtils.join(" AND ", conditions);
        }
        selectQuery += " GROUP BY product.product_id"
                + " ORDER BY product.title COLLATE LOCALIZED";

        Log.d("DBHelperCommon", selectQuery);
        w.lock();
        Cursor cursor = null;
        try {
            // Example: with both filters set, the SQL has one "?" and args holds one value.
            cursor = getReadableDatabase().rawQuery(selectQuery, args.toArray(new String[0]));
            LongSparseArray<Exhibitor> exhibitorMap = new LongSparseArray<Exhibitor>();
            boolean tableStarted = cursor.moveToFirst();
            while (tableStarted) {
                Product product = new Product(cursor);
                Long productExhibitorId = cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id")));
                Exhibitor exhibitor = exhibitorMap.get(productExhibitorId);

                if (exhibitor == null) {
                    exhibitor = new Exhibitor(cursor);
                    exhibitorMap.put(productExhibitorId, exhibitor);
                }
                product.setExhibitor(exhibitor);
                product.setFavorite(cursor.getType(cursor.getColumnIndex("product_isFavorite")) != Cursor.FIELD_TYPE_NULL);
                productList.add(product);
                tableStarted = cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return productList;
    }

    @SuppressLint("StaticFieldLeak")
    public void getMessagesList(long userId, long exhibitorId, OnFinishQueryCollectionListener<MessageContact> listener) {
        QueryCollectionTaskLongLong<MessageContact> task = new QueryCollectionTaskLongLong<MessageContact>(listener) {
            @Override
            protected ArrayList<MessageContact> queryCollection(Long p1, Long p2) {
                return getMessageContactsForExhibitor(p1, p2);
            }
        };
        // Both ids are passed to the task in this order and arrive as p1 and p2.
        task.execute(userId, exhibitorId);

    }

    /**
     * Returns one row per other visitor who appears as sender or receiver of a message. The WHERE
     * clause excludes userId itself.
     */
    public ArrayList<MessageContact> readMessagesContacts(long userId) {
        ArrayList<MessageContact> chatsList = new ArrayList<>();
        // COUNT skips NULL, so count_unread counts only unread messages not sent by userId. In
        // SQLite, the bare columns body and message_income take their values from the row holding
        // MAX(time), so they describe the latest message. message_income is 1 when userId sent
        // that message.
        String selectQuery = "SELECT " + Visitor.Columns_2 + "," + Speaker.Columns_2 + "," + Exhibitor.Columns_2 + ",user_connection.user_id AS isFavorite, MAX(time) AS message_max_time,"
                + " COUNT(message_id) AS message_count,"
                + " COUNT(CASE WHEN readed=0 AND sender_id!=" + userId + " THEN 1 ELSE null END) AS count_unread,"
                + "sender_id=" + userId + " AS message_income,"
                + DBCommonConstants.tableColumnASCustomName("user_message", "body")
                + " FROM user_message"
                + " LEFT JOIN visitor ON user_message.sender_id=visitor.visitor_id OR user_message.receiver_id=visitor.visitor_id"
                + " LEFT JOIN speaker ON visitor.visitor_id=speaker.account_id"
                + " LEFT JOIN user_connection ON visitor.visitor_id=user_connection.user_id"
                + " LEFT JOIN exhibitor ON exhibitor.account=visitor.visitor_id"
                + " WHERE visitor.visitor_id!=" + userId
                + " GROUP BY visitor.visitor_id"
                + " ORDER BY count_unread>0 DESC,message_max_time DESC";

        Log.d("DBHelperCommon", selectQuery);
        w.lock();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(selectQuery, null);
            if (cursor != null) {
                boolean tableStarted = cursor.moveToFirst();
                while (tableStarted) {
                    MessageContact messageContact = new MessageContact(cursor);
                    chatsList.add(messageContact);
                    tableStarted = cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return chatsList;
    }

    @SuppressLint("StaticFieldLeak")
    public AsyncTask getMessagesContacts(long userId, OnFinishQueryCollectionListener<MessageContact> listener) {
        QueryCollectionTask<MessageContact, Long> task = new QueryCollectionTask<MessageContact, Long>(listener) {
            @Override
            protected ArrayList<MessageContact> queryCollection(Long p) {
                return readMessagesContacts(p);
            }
        };
        task.execute(userId);
        return task;
    }

    /**
     * Builds a map of contacts to their messages in ascending time order, keyed by visitor id; the
     * map is never null.
     */
    @NonNull
    public LongSparseArray<Message.ContactMessages> readAllChats() {
        LongSparseArray<Message.ContactMessages> map = new LongSparseArray<>();
        String contactDetails = Visitor.Columns_2 + "," + Speaker.Columns_2 + "," + Exhibitor.Columns_2 + "," + Message.Columns + ",user_connection.user_id AS isFavorite";
        // The first SELECT takes received messages with message_income 1, the second takes sent
        // ones with 0. In this compound SELECT, the GROUP BY belongs to the second SELECT only,
        // while ORDER BY sorts the combined rows.
        String sqlQuery = "SELECT  DISTINCT " + contactDetails + ",1 AS message_income FROM user_message JOIN visitor ON user_message.sender_id=visitor.visitor_id "
                + "LEFT JOIN user_connection ON user_connection.user_id=visitor.visitor_id "
                + "LEFT JOIN speaker ON speaker.account_id=visitor.visitor_id "
                + "LEFT JOIN exhibitor ON exhibitor.account=visitor.visitor_id "
                + "WHERE user_message.receiver_id=? "
                + "UNION "
                + "SELECT  DISTINCT " + contactDetails + ",0 AS message_income FROM user_message JOIN visitor ON user_message.receiver_id=visitor.visitor_id "
                + "LEFT JOIN user_connection ON user_connection.user_id=visitor.visitor_id "
                + "LEFT JOIN speaker ON speaker.account_id=visitor.visitor_id "
                + "LEFT JOIN exhibitor ON exhibitor.account=visitor.visitor_id "
                + "WHERE user_message.sender_id=? "
                + "GROUP BY " + DBCommonConstants.tableColumnCustomName("user_message", "message_id") + " "
                + "ORDER BY " + DBCommonConstants.tableColumnCustomName("user_message", "time") + " ASC";

        Log.d("DBHelperCommon", ".readAllChats: " + sqlQuery);
        w.lock();
        Cursor cursor = null;
        try {
            // With no logged-in user, "0" is bound instead.
            String userId = "0";
            if (AppDelegate.instance.getUser() != null) {
                userId = String.valueOf(AppDelegate.instance.getUser().getAccount());
            }
            // One value for each of the two placeholders, receiver and sender.
            cursor = getReadableDatabase().rawQuery(sqlQuery, new String[]{userId, userId});
            if (cursor != null) {
                boolean tableStarted = cursor.moveToFirst();
                while (tableStarted) {
                    long visitorId = cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "visitor_id")));
                    Message.ContactMessages contactMessages = map.get(visitorId);
                    if (contactMessages == null) {
                        Person person;
                        // A speaker row takes precedence over an exhibitor row, and a plain
                        // visitor is the fallback. The person is built only from the first row
                        // seen for each visitor.
                        int speakerFind = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("speaker", "speaker_id"));
                        int exhibitorFind = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id"));
                        if (cursor.getType(speakerFind) != Cursor.FIELD_TYPE_NULL) {
                            person = new Speaker(cursor);
                        } else if (cursor.getType(exhibitorFind) != Cursor.FIELD_TYPE_NULL) {
                            person = new Exhibitor(cursor);
                            ((Exhibitor) person).setVisitor(new Visitor(cursor));
                        } else {
                            person = new Visitor(cursor);
                        }

                        // The unread count starts at 0 and grows by one for each unread message
                        // added below.
                        contactMessages = new Message.ContactMessages(person, 0, new ArrayList<Message>());
                        map.put(visitorId, contactMessages);
                    }
                    Message msg = new Message(cursor);
                    contactMessages.getMessages().add(msg);
                    if (!msg.isReaded()) {
                        contactMessages.addUnreaded(1);
                    }
                    tableStarted = cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return map;
    }

    @SuppressLint("StaticFieldLeak")
    public void getUnreadedContactsMessagesCount(final long userId, OnFinishQueryListener<Integer> listener) {
        QueryTask<Long, Integer> task = new QueryTask<Long, Integer>(listener) {
            @Override
            protected Integer queryCollection(Long p) {
                return queryUnreadedMessagesCount(p);
            }
        };
        task.execute(userId);
    }

    /**
     * Counts contacts, not messages: 3 unread from A and 1 from B give 2. With no cursor the
     * result is 0.
     */
    protected Integer queryUnreadedMessagesCount(long userId) {
        String query = "SELECT DISTINCT sender_id FROM user_message WHERE readed=0 AND receiver_id=" + userId;
        Log.d("DBHelperCommon", ".queryUnreadedMessagesCount: " + query);
        w.lock();
        Cursor cursor = null;
        int contactsCount = 0;
        try {
            cursor = getReadableDatabase().rawQuery(query, null);
            contactsCount = cursor != null ? cursor.getCount() : 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            w.unlock();
        }
        return contactsCount;
    }

    @SuppressLint("StaticFieldLeak")
    public void sponsors(OnFinishQueryCollectionListener<Sponsor> listener) {
        QueryCollectionTask<Sponsor, Long> task = new QueryCollectionTask<Sponsor, Long>(listener) {
            @Override
            protected ArrayList<Sponsor> queryCollection(Long p) {
                return getSponsors();
            }
        };
        // 0L is only a placeholder; getSponsors takes no argument.
        task.execute(0L);
    }

    /**
     * Within this class languageId stays 1, so getCurrentLocale always looks up that language row.
     */
    private int languageId = 1;
    private Locale currentLocale;


    @SuppressLint("StaticFieldLeak")
    public void getProductById(long productId, OnFinishQueryListener<Product> listener) {
        QueryTask<Long, Product> task = new QueryTask<Long, Product>(listener) {
            @Override
            protected Product queryCollection(Long p) {
                return obtainProductById(p);
            }
        };
        task.execute(productId);
    }

    @SuppressLint("StaticFieldLeak")
    public AsyncTask getAllEventsAsync(long speakerId, OnFinishQueryCollectionListener<Session> listener) {
        QueryCollectionTask<Session, Long> task = new QueryCollectionTask<Session, Long>(listener) {

            @Override
            protected ArrayList<Session> queryCollection(Long value) {
                // A speakerId of 0 means all events; any other value filters by that speaker.
                if (value == 0) {
                    return getAllEvent();
                } else {
                    return getAllEventBySpeakerId(value);
                }
            }
        };
        task.execute(speakerId);
        return task;
    }

    @SuppressLint("StaticFieldLeak")
    public void getAllExhibitorCategoriesList(long exhibitorId, OnFinishQueryListener<Category> listener) {
        QueryTask<Long, Category> task = new QueryTask<Long, Category>(listener) {

            @Override
            protected Category queryCollection(Long value) {
                // The exhibitor id is wrapped in a Category before the lookup.
                Category category = new Category(value);
                return getExhibitorCategoriesList(category);
            }


        };
        task.execute(exhibitorId);
    }


    @SuppressLint("StaticFieldLeak")
    public AsyncTask getAllProductCategoriesList(Product product, @NonNull OnFinishQueryCollectionListener<Category> listener) {
        Log.d("DBHelperCommon", "listener: " + listener);
        QueryCollectionTask<Category, Product> task = new QueryCollectionTask<Category, Product>(listener) {
            @Override
            protected ArrayList<Category> queryCollection(Product product) {

                ArrayList<Category> categories = getCategoriesForProduct(product);

                Log.d("DBHelperCommon", "listener: " + listener);


                return categories;
            }
        };
        task.execute(product);
        return task;
    }

    @SuppressLint("StaticFieldLeak")
    public AsyncTask getAllProductCategoriesList(Long id, OnFinishQueryListener<Category> listener) {
        QueryTask<Long, Category> task = new QueryTask<Long, Category>(listener) {
            @Override
            protected Category queryCollection(Long id) {
                Category category = new Category(id);
                return getProductCategoriesList(category);

            }
        };
        task.execute(id);
        return task;
    }

    @SuppressLint("StaticFieldLeak")
    public AsyncTask exhibitorForProduct(@NonNull final Product product, OnFinishQueryListener<Exhibitor> listener) {
        QueryTask<Product, Exhibitor> task = new QueryTask<Product, Exhibitor>(listener) {
            @Override
            protected Exhibitor queryCollection(@Nullable Product taskProduct) {
                // This uses the captured product rather than taskProduct; both are the same object
                // because product is passed to execute.
                return obtainExhibitorByProduct(product);
            }
        };
        task.execute(product);
        return task;
    }

    /**
     * The locale is cached after the first successful lookup. If no language row matches, the
     * method returns null and queries again on the next call.
     */
    public Locale getCurrentLocale() {
        if (currentLocale == null) {
            Cursor cursor = null;
            w.lock();
            try {
                cursor = getReadableDatabase().rawQuery("SELECT ISO_name FROM language WHERE lang_id=?;", new String[]{String.valueOf(languageId)});
                if (cursor.moveToFirst()) {
                    // The stored ISO_name is used as the Locale language.
                    currentLocale = new Locale(cursor.getString(0));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                w.unlock();
            }
        }
        return currentLocale;
    }
}
