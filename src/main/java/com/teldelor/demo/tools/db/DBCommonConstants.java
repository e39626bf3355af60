/*
 * Holds the SQL table names, column names and ready-made select-list fragments that the database
 * layer builds its queries from, plus two static helpers that qualify a column with its table and
 * give it a table-prefixed alias. The column-list constants near the end are built during class
 * initialization by calling tableColumnASCustomName once per column and joining the results with
 * commas, so each entry reads like "visitor.visitor_id AS visitor_visitor_id". Names such as "id",
 * "title", "category_id" and "exhibitor_id" recur across many tables, which is why those lists
 * qualify every column and alias it with its table name. Three fields are non-final statics and
 * act as shared settings that any caller can reassign.
 */
package com.teldelor.demo.tools.db;

/**
 * Every member is static, so the class works only as a namespace for names and the two alias
 * helpers; no state belongs to an instance.
 */
public class DBCommonConstants {

    /**
     * Not final: assigning a new symbol here changes it for every reader in the same class loader,
     * and nothing in this class guards concurrent writes.
     */
    public static String charForCurrency = "£";

    /**
     * Charset name in the spelling accepted by Java's charset lookups, kept as a String rather
     * than a Charset object.
     */
    public static final String UTF_8 = "UTF-8";

    /**
     * Generic names with no table of their own; many tables below reuse "id" and "title", so a
     * query joining two of them needs qualified names to tell the columns apart.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TITLE = "title";
    public static final String SIGNATURE = "signature";
    public static final String COLUMN_IS_FAVORITE = "isFavorite";
    public static final String COLUMN_LANGUAGE_ID = "language_id";
    /**
     * None of these four values matches a column of the user_message table declared below, and
     * neither alias helper nor any column list in this class refers to them.
     */
    public static final String MESSAGE_COUNT = "message_count";
    public static final String MESSAGE_INCOME = "message_income";
    public static final String MESSAGE_COUNT_UNREAD = "count_unread";
    public static final String MESSAGE_MAX_TIME = "message_max_time";

    //user_image
    public static final String USER_BRIEFCASE_IMAGE_COLUMN_ID = "user_image_id";

    //user_media
    public static final String USER_BRIEFCASE_MEDIA_COLUMN_ID = "user_media_id";

    //user_bm
    public static final String USER_BUSINESS_MATCH_COLUMN_ID = "id";

    //language
    public static final String TABLE_LANGUAGE = "language";
    /**
     * The key column here is lang_id, which differs from COLUMN_LANGUAGE_ID above ("language_id");
     * use the one that matches the table being queried.
     */
    public static final String LANGUAGE_COLUMN_ID = "lang_id";
    public static final String LANGUAGE_COLUMN_ISO = "ISO_name";

    //info_page
    public static final String TABLE_INFOPAGE = "info_page";
    public static final String INFOPAGE_COLUMN_ID = "id";
    /**
     * Group, title and content share their spelling with columns of other tables, for example
     * about_page's title and content.
     */
    public static final String INFOPAGE_COLUMN_GROUP = "info_group";
    public static final String INFOPAGE_COLUMN_TITLE = "title";
    public static final String INFOPAGE_COLUMN_CONTENT = "content";


    //hall
    public static final String TABLE_HALL = "hall";
    /**
     * The same "hall_id" spelling serves as the foreign key in sector and event, so a join across
     * those tables on hall_id needs table qualification.
     */
    public static final String HALL_COLUMN_ID = "hall_id";
    public static final String HALL_COLUMN_TITLE = "title";
    public static final String HALL_COLUMN_URL = "url";
    /**
     * "coords" is also the spelling of the sector column, so both tables' coordinates collide
     * unless qualified.
     */
    public static final String HALL_COLUMN_COORDS = "coords";

    //floor
    public static final String TABLE_FLOOR = "floor";
    /**
     * The floor table shares "url" with hall, so the two need qualification when selected
     * together.
     */
    public static final String FLOOR_COLUMN_ID = "floor_id";
    public static final String FLOOR_COLUMN_URL = "url";

    //sector
    public static final String TABLE_SECTOR = "sector";
    public static final String SECTOR_COLUMN_ID = "sector_id";
    /**
     * Links a sector to its hall through the same column name as the hall key.
     */
    public static final String SECTOR_COLUMN_HALL_ID = "hall_id";
    public static final String SECTOR_COLUMN_TITLE = "title";
    public static final String SECTOR_COLUMN_COORDS = "coords";
    public static final String SECTOR_COLUMN_IS_CONF = "is_conf";


    //stand
    public static final String TABLE_STAND = "stand";
    /**
     * stand and exhibitor each carry the other's key: stand.exhibitor_id here and
     * exhibitor.stand_id below.
     */
    public static final String STAND_COLUMN_ID = "stand_id";
    public static final String STAND_COLUMN_SECTOR_ID = "sector_id";
    public static final String STAND_COLUMN_EXHIBITOR_ID = "exhibitor_id";


    // exhibitor
    public static final String TABLE_EXHIBITOR = "exhibitor";
    /**
     * The key spelling "exhibitor_id" reappears as a foreign key in stand, event, speaker,
     * sponsors, product, visitor and several relation tables.
     */
    public static final String EXHIBITOR_COLUMN_ID = "exhibitor_id";
    public static final String EXHIBITOR_COLUMN_COMPANY = "company";
    public static final String EXHIBITOR_COLUMN_COUNTRY = "country";
    public static final String EXHIBITOR_COLUMN_CITY = "city";
    public static final String EXHIBITOR_COLUMN_DESCRIPTION = "description";
    public static final String EXHIBITOR_COLUMN_WEBSITE = "website";
    public static final String EXHIBITOR_COLUMN_STAND_ID = "stand_id";
    public static final String EXHIBITOR_COLUMN_STAND_NAME = "stand_name";
    public static final String EXHIBITOR_COLUMN_CATEGORY_ID = "category_id";
    /**
     * Also read by TABLE_VISITOR_COLUMNS, which selects exhibitor.account under the alias
     * visitor_admin.
     */
    public static final String EXHIBITOR_COLUMN_ACCOUNT = "account";


    public static final Object USER_NOTIFICATION_COLUMN_INFO = "info";

    // category
    public static final String TABLE_CATEGORY = "category";
    /**
     * "category_id" is also the foreign-key spelling in exhibitor, event, contact, visitor, badge
     * and the category relation tables, and is the key of contacts_category too.
     */
    public static final String CATEGORY_COLUMN_ID = "category_id";
    public static final String CATEGORY_COLUMN_TITLE = "title";
    public static final String CATEGORY_COLUMN_PARENT_ID = "parent_id";

    // event
    public static final String TABLE_EVENT = "event";
    public static final String EVENT_COLUMN_ID = "event_id";
    public static final String EVENT_COLUMN_TITLE = "title";
    public static final String EVENT_COLUMN_DESCRIPTION = "description";
    public static final String EVENT_COLUMN_LOCATION = "location";

    // date - begin
    public static final String EVENT_COLUMN_START = "start";
    // date - end
    public static final String EVENT_COLUMN_END = "end";

    /**
     * Event foreign keys use the same spellings as the keys of category, hall, event_type and
     * exhibitor, so a join on any of them must qualify both sides.
     */
    public static final String EVENT_COLUMN_CATEGORY_ID = "category_id";
    public static final String EVENT_COLUMN_HALL_ID = "hall_id";
    public static final String EVENT_COLUMN_PRICE = "price";
    public static final String EVENT_COLUMN_TYPE_ID = "type_id";

    public static final String EVENT_COLUMN_EXHIBITOR_ID = "exhibitor_id";

    // event category
    public static final String TABLE_EVENT_CATEGORY = "event_category";
    /**
     * This key value equals RELATION_EVENT_CATEGORY_COLUMN_CATEGORY_ID near the end, so both
     * constants name the same spelling.
     */
    public static final String EVENT_CATEGORY_COLUMN_ID = "event_category_id";
    public static final String EVENT_CATEGORY_COLUMN_TITLE = "title";
    /**
     * The ordering column is "order_num" here but "order_n" in event_type; the two spellings are
     * not interchangeable.
     */
    public static final String EVENT_CATEGORY_COLUMN_ORDER = "order_num";
    public static final String EVENT_CATEGORY_COLUMN_COUNT = "count";
    public static final String EVENT_CATEGORY_COLUMN_COLOR = "color";
    public static final String EVENT_CATEGORY_COLUMN_DESCRIPTION = "description";

    // event type
    public static final String TABLE_EVENT_TYPE = "event_type";
    /**
     * Same spelling as EVENT_COLUMN_TYPE_ID, so event and event_type can be joined on identically
     * named columns.
     */
    public static final String EVENT_TYPE_COLUMN_ID = "type_id";
    public static final String EVENT_TYPE_COLUMN_SUB_ID = "sub_id";
    public static final String EVENT_TYPE_COLUMN_TITLE = "title";
    public static final String EVENT_TYPE_COLUMN_ORDER = "order_n";

    // travel_info
    public static final String TABLE_TRAVEL_INFO = "travel_info";
    public static final String TRAVEL_INFO_COLUMN_TITLE = "title";
    public static final String TRAVEL_INFO_COLUMN_CONTENT = "content";
    /**
     * Each text section here has a companion column with the same name plus an "_img" suffix.
     */
    public static final String TRAVEL_INFO_COLUMN_GETTING = "getting_here";
    public static final String TRAVEL_INFO_COLUMN_GETTING_IMG = "getting_here_img";
    public static final String TRAVEL_INFO_COLUMN_ACCOMODATION = "accomodation";
    public static final String TRAVEL_INFO_COLUMN_ACCOMODATION_IMG = "accomodation_img";
    public static final String TRAVEL_INFO_COLUMN_PARKING = "parking";
    public static final String TRAVEL_INFO_COLUMN_PARKING_IMG = "parking_img";
    public static final String TRAVEL_INFO_COLUMN_LEISURE = "leisure";
    public static final String TRAVEL_INFO_COLUMN_LEISURE_IMG = "leisure_img";
    /**
     * The key column of travel_info is plain "id", declared after the content columns.
     */
    public static final String TRAVEL_INFO_COLUMN_PAGE_ID = "id";

    // speaker
    public static final String TABLE_SPEAKER = "speaker";
    /**
     * speaker shares first_name, last_name, company and description spellings with visitor,
     * exhibitor and other tables.
     */
    public static final String SPEAKER_COLUMN_ID = "speaker_id";
    public static final String SPEAKER_COLUMN_FIRST_NAME = "first_name";
    public static final String SPEAKER_COLUMN_LAST_NAME = "last_name";
    public static final String SPEAKER_COLUMN_JOB_POSITION = "job_position";
    public static final String SPEAKER_COLUMN_COMPANY = "company";
    public static final String SPEAKER_COLUMN_DESCRIPTION = "description";
    public static final String SPEAKER_COLUMN_EXHIBITOR_ID = "exhibitor_id";
    /**
     * TABLE_SPEAKER_COLUMNS below selects this column as speaker_account_id.
     */
    public static final String SPEAKER_COLUMN_ACCOUNT_ID = "account_id";

    // sponsors
    public static final String TABLE_SPONSORS = "sponsors";
    public static final String SPONSOR_COLUMN_ID = "sponsor_id";
    /**
     * sponsors carries both a flag-like "enabled" column and an exhibitor link.
     */
    public static final String SPONSOR_COLUMN_ENABLED = "enabled";
    public static final String SPONSOR_COLUMN_PARTNER = "partner";
    public static final String SPONSOR_COLUMN_EXHIBITOR_ID = "exhibitor_id";
    public static final String SPONSOR_COLUMN_TITLE = "title";
    public static final String SPONSOR_COLUMN_WEBSITE = "website";

    // product
    public static final String TABLE_PRODUCT = "product";
    /**
     * The product key "product_id" reappears in user_favorite_product and
     * relation_product_category.
     */
    public static final String PRODUCT_COLUMN_ID = "product_id";
    public static final String PRODUCT_COLUMN_EXHIBITOR_ID = "exhibitor_id";
    public static final String PRODUCT_COLUMN_TITLE = "title";
    public static final String PRODUCT_COLUMN_DESCRIPTION = "description";

    // contact
    public static final String TABLE_CONTACT = "contact";
    /**
     * "name" and "last_name" differ from visitor's first_name/last_name pair, so code shared
     * between the two tables must map them separately.
     */
    public static final String CONTACT_COLUMN_ID = "contact_id";
    public static final String CONTACT_COLUMN_CATEGORY_ID = "category_id";
    public static final String CONTACT_COLUMN_NAME = "name";
    public static final String CONTACT_COLUMN_LAST_NAME = "last_name";
    public static final String CONTACT_COLUMN_COMPANY_POSITION = "company_position";
    public static final String CONTACT_COLUMN_ADDRESS = "address";
    public static final String CONTACT_COLUMN_PHONE = "phone";
    public static final String CONTACT_COLUMN_FAX = "fax";
    public static final String CONTACT_COLUMN_EMAIL = "email";

    // contacts category
    public static final String TABLE_CONTACTS_CATEGORY = "contacts_category";
    /**
     * The contacts_category key uses the same "category_id" spelling as the foreign key in
     * contact.
     */
    public static final String CONTACT_CATEGORY_COLUMN_ID = "category_id";
    public static final String CONTACT_CATEGORY_COLUMN_TITLE = "title";

    // visitor
    public static final String TABLE_VISITOR = "visitor";
    /**
     * Visitor rows are keyed by visitor_id, the same spelling used in user_meeting_relation and
     * user_scan.
     */
    public static final String VISITOR_COLUMN_ID = "visitor_id";
    public static final String VISITOR_COLUMN_CATEGORY_ID = "category_id";
    public static final String VISITOR_COLUMN_GENDER = "gender";
    public static final String VISITOR_COLUMN_FIRST_NAME = "first_name";
    public static final String VISITOR_COLUMN_LAST_NAME = "last_name";
    public static final String VISITOR_COLUMN_COMPANY = "company";
    public static final String VISITOR_COLUMN_COUNTRY = "country";
    public static final String VISITOR_COLUMN_CITY = "city";
    public static final String VISITOR_COLUMN_ADDRESS = "address";
    public static final String VISITOR_COLUMN_POSITION = "position";
    public static final String VISITOR_COLUMN_WEB = "website";
    public static final String VISITOR_COLUMN_PHONE = "phone";
    public static final String VISITOR_COLUMN_EMAIL = "email";
    /**
     * Two distinct barcode columns exist here, bar_code and ext_barcode, and the scan table uses a
     * third spelling, "barcode".
     */
    public static final String VISITOR_COLUMN_BAR_CODE = "bar_code";
    public static final String VISITOR_COLUMN_EXT_BARCODE = "ext_barcode";
    public static final String VISITOR_COLUMN_EXHIBITOR_ID = "exhibitor_id";
    /**
     * No column list in this class reads visitor.admin; TABLE_VISITOR_COLUMNS fills the
     * visitor_admin alias from exhibitor.account instead.
     */
    public static final String VISITOR_COLUMN_ADMIN = "admin";
    public static final String VISITOR_COLUMN_BADGE_ID = "badge_id";

    // meeting
    public static final String TABLE_MEETING = "user_meeting";
    /**
     * The table value is "user_meeting", so aliases built from TABLE_MEETING carry the prefix
     * "user_meeting_", not "meeting_".
     */
    public static final String MEETING_COLUMN_ID = "meeting_id";
    public static final String MEETING_COLUMN_START = "start";
    public static final String MEETING_COLUMN_END = "end";
    public static final String MEETING_COLUMN_STATUS = "status";
    public static final String MEETING_COLUMN_SUBJECT = "subject";
    public static final String MEETING_COLUMN_DESCRIPTION = "description";
    public static final String MEETING_COLUMN_LOCATION = "location";
    /**
     * Singular host/guest and plural hosts/guests are four separate column names;
     * TABLE_MEETING_COLUMNS selects only the singular pair.
     */
    public static final String MEETING_COLUMN_HOST = "host";
    public static final String MEETING_COLUMN_GUEST = "guest";
    public static final String MEETING_COLUMN_HOSTS = "hosts";
    public static final String MEETING_COLUMN_GUESTS = "guests";

    // relation meeting
    public static final String TABLE_RELATION_MEETING = "user_meeting_relation";
    /**
     * A relation row links one meeting to one visitor, with "type" telling the link's kind.
     */
    public static final String RELATION_MEETING_MEETING_ID = "meeting_id";
    public static final String RELATION_MEETING_VISITOR_ID = "visitor_id";
    public static final String RELATION_MEETING_TYPE = "type";

    // connection
    public static final String TABLE_CONNECTION = "user_connection";
    /**
     * Only the user_id column is named for user_connection; TABLE_SPEAKER_COLUMNS selects it as
     * user_connection_user_id.
     */
    public static final String CONNECTION_COLUMN_USER = "user_id";

    // favorite event
    public static final String TABLE_FAVORITE_EVENT = "user_favorite_event";
    public static final String FAVORITE_EVENT_COLUMN_EVENT = "event_id";
    // favorite speaker
    public static final String TABLE_FAVORITE_SPEAKER = "user_favorite_speaker";
    public static final String FAVORITE_SPEAKER_COLUMN_ID = "speaker_id";
    // favorite product
    public static final String TABLE_FAVORITE_PRODUCT = "user_favorite_product";
    public static final String FAVORITE_PRODUCT_COLUMN_PRODUCT = "product_id";

    // about page
    public static final String TABLE_ABOUT_PAGE = "about_page";
    /**
     * Boolean-looking and image columns follow; the spelling "secondry_img" must be kept exactly
     * as the database names it.
     */
    public static final String ABOUT_PAGE_COLUMN_ID = "id";
    public static final String ABOUT_PAGE_TITLE = "title";
    public static final String ABOUT_PAGE_CONTENT = "content";
    public static final String ABOUT_PAGE_SHOW_CONTACT_BTN = "get_it_button";
    public static final String ABOUT_PAGE_SHOW_REGISTER_BTN = "register_button";
    public static final String ABOUT_PAGE_SHOW_PRIM_IMG = "primary_img";
    public static final String ABOUT_PAGE_SHOW_SEC_IMG = "secondry_img";

    // why exhibit page
    public static final String TABLE_WHY_EXHIBIT_PAGE = "why_exhibit_page";
    public static final String WHY_EXHIBIT_PAGE_COLUMN_ID = "id";

    // why visit page
    public static final String TABLE_WHY_VISIT_PAGE = "why_visit_page";
    public static final String WHY_VISIT_PAGE_COLUMN_ID = "id";

    // relation exhibitor - content
    public static final String TABLE_RELATION_EXHIBITOR_MEDIA = "relation_exhibitor_media";
    /**
     * These two column names serve the exhibitor-media relation; the images relation has no column
     * constants here.
     */
    public static final String RELATION_EXHIBITOR_CONTENT_EXHIBITOR = "exhibitor_id";
    public static final String RELATION_EXHIBITOR_CONTENT_CONTENT = "content_id";

    // relation exhibitor - images
    public static final String TABLE_RELATION_EXHIBITOR_IMAGES = "relation_exhibitor_images";

    // relation exhibitor - category
    public static final String TABLE_RELATION_EXHIBITOR_CATEGORY = "relation_exhibitor_category";
    /**
     * Unlike the exhibitor-media relation, this relation has its own key column, relation_id.
     */
    public static final String RELATIONS_EXHIBITOR_CATEGORY_COLUMN_CATEGORY_ID = "category_id";
    public static final String RELATIONS_EXHIBITOR_CATEGORY_COLUMN_EXHIBITOR_ID = "exhibitor_id";
    public static final String RELATIONS_EXHIBITOR_CATEGORY_COLUMN_ID = "relation_id";

    // relation event - document
    public static final String TABLE_RELATION_EVENT_DOCUMENTS = "relation_session_media";
    /**
     * The table value is "relation_session_media" and the event column is "session_id", so the
     * event/session naming differs between constant names and database names.
     */
    public static final String RELATION_EVENT_DOCUMENT_COLUMN_DOCUMENT_ID = "content_id";
    public static final String RELATION_EVENT_DOCUMENT_COLUMN_EVENT_ID = "session_id";

    // relation event - sponsor
    public static final String TABLE_RELATION_EVENT_SPONSORS = "relation_event_sponsors";
    public static final String RELATION_EVENT_SPONSORS_COLUMN_EVENT_ID = "event_id";
    public static final String RELATION_EVENT_SPONSORS_COLUMN_SPONSOR_ID = "sponsor_id";
    /**
     * The event-sponsor relation also carries a moderator_id column.
     */
    public static final String RELATION_EVENT_SPONSORS_COLUMN_MODERATOR_ID = "moderator_id";

    // relation event-moderators
    public static final String TABLE_RELATION_EVENT_MODERATORS = "relation_event_moderators";

    // relation event - speaker
    public static final String TABLE_RELATION_EVENT_SPEAKER = "relation_event_speaker";
    /**
     * Same three-column layout (relation_id plus two foreign keys) as the product-category
     * relation below.
     */
    public static final String RELATIONS_EVENT_SPEAKER_COLUMN_ID = "relation_id";
    public static final String RELATIONS_EVENT_SPEAKER_COLUMN_SPEAKER_ID = "speaker_id";
    public static final String RELATIONS_EVENT_SPEAKER_COLUMN_EVENT_ID = "event_id";

    // relation product - category
    public static final String TABLE_RELATION_PRODUCT_CATEGORY = "relation_product_category";
    public static final String RELATIONS_PRODUCT_CATEGORY_COLUMN_ID = "relation_id";
    public static final String RELATIONS_PRODUCT_CATEGORY_COLUMN_CATEGORY_ID = "category_id";
    public static final String RELATIONS_PRODUCT_CATEGORY_COLUMN_PRODUCT_ID = "product_id";

    // relation event event-category
    public static final String RELATION_EVENT_CATEGORY_COLUMN_CATEGORY_ID = "event_category_id";


    /**
     * Scan rows record which visitor scanned, the scanned barcode, when, and follow-up fields.
     */
    public static final String TABLE_SCAN = "user_scan";
    public static final String SCAN_COLUMN_ID = "scan_id";
    public static final String SCAN_COLUMN_VISITOR_ID = "visitor_id";
    public static final String SCAN_COLUMN_BARCODE = "barcode";
    public static final String SCAN_COLUMN_TIME = "time";
    public static final String SCAN_COLUMN_CATEGORY = "category";
    public static final String SCAN_COLUMN_NOTES = "notes";
    public static final String SCAN_COLUMN_HOT = "hot";
    /**
     * The database column behind SCAN_COLUMN_STATUS is "statusNew".
     */
    public static final String SCAN_COLUMN_STATUS = "statusNew";
    public static final String SCAN_COLUMN_CONTACTED = "contacted";

    /**
     * These user_* table names have no column constants of their own here except the id names
     * declared near the top.
     */
    public static final String TABLE_USER_BUSINESS_MATCH = "user_bm";
    public static final String TABLE_USER_BRIEFCASE_IMAGE = "user_image";
    public static final String TABLE_USER_BRIEFCASE_MEDIA = "user_media";
    public static final String TABLE_MESSAGE = "user_message";

    /**
     * Messages link a sender and a receiver by id; the date constant maps to the column "time".
     */
    public static final String MESSAGE_COLUMN_ID = "message_id";
    public static final String MESSAGE_COLUMN_SENDER = "sender_id";
    public static final String MESSAGE_COLUMN_RECEIVER = "receiver_id";
    public static final String MESSAGE_COLUMN_DATE = "time";
    public static final String MESSAGE_COLUMN_SUBJECT = "subject";
    public static final String MESSAGE_COLUMN_BODY = "body";
    public static final String MESSAGE_COLUMN_FAVORITE = "favorite";
    /**
     * The column spelling "readed" must match the database exactly.
     */
    public static final String MESSAGE_COLUMN_READED = "readed";

    /**
     * Built once at class initialization: sixteen select items, fifteen visitor columns aliased
     * with the prefix "visitor_" and one taken from exhibitor.account but aliased visitor_admin,
     * so any query using this list must include the exhibitor table in its FROM clause. Calling
     * the helper methods here is valid before their declaration because they read only their
     * arguments, not other static fields. Category_id and ext_barcode are not in the list.
     */
    public static final String TABLE_VISITOR_COLUMNS = tableColumnASCustomName(TABLE_VISITOR, VISITOR_COLUMN_ID) + "," +
            tableColumnASCustomName(TABLE_VISITOR, VISITOR_COLUMN_GENDER) + "," +
            tableColumnASCustomName(TABLE_VISITOR, VISITOR_COLUMN_FIRST_NAME) + "," +
            tableColumnASCustomName(TABLE_VISITOR, VISITOR_COLUMN_LAST_NAME) + "," +
            tableColumnASCustomName(TABLE_VISITOR, VISITOR_COLUMN_COMPANY) + "," +
            tableColumnASCustomName(TABLE_VISITOR, VISITOR_COLUMN_COUNTRY) + "," +
            tableColumnASCustomName(TABLE_VISITOR, VISITOR_COLUMN_CITY) + "," +
            tableColumnASCustomName(TABLE_VISITOR, VISITOR_COLUMN_ADDRESS) + "," +
            tableColumnASCustomName(TABLE_VISITOR, VISITOR_COLUMN_POSITION) + "," +
            tableColumnASCustomName(TABLE_VISITOR, VISITOR_COLUMN_WEB) + "," +
            tableColumnASCustomName(TABLE_VISITOR, VISITOR_COLUMN_PHONE) + "," +
            tableColumnASCustomName(TABLE_VISITOR, VISITOR_COLUMN_EMAIL) + "," +
            tableColumnASCustomName(TABLE_VISITOR, VISITOR_COLUMN_BAR_CODE) + "," +
            tableColumnASCustomName(TABLE_VISITOR, VISITOR_COLUMN_EXHIBITOR_ID) + "," +
            tableColumnASCustomName(TABLE_VISITOR, VISITOR_COLUMN_BADGE_ID) + "," +
            TABLE_EXHIBITOR + "." + EXHIBITOR_COLUMN_ACCOUNT + " AS " + tableColumnCustomName(TABLE_VISITOR, VISITOR_COLUMN_ADMIN);
    /**
     * Nine items, each aliased with the "user_meeting_" prefix, e.g. "user_meeting.meeting_id AS
     * user_meeting_meeting_id"; result readers must use those aliases.
     */
    public static final String TABLE_MEETING_COLUMNS =
            tableColumnASCustomName(TABLE_MEETING, MEETING_COLUMN_ID) + "," +
                    tableColumnASCustomName(TABLE_MEETING, MEETING_COLUMN_START) + "," +
                    tableColumnASCustomName(TABLE_MEETING, MEETING_COLUMN_END) + "," +
                    tableColumnASCustomName(TABLE_MEETING, MEETING_COLUMN_STATUS) + "," +
                    tableColumnASCustomName(TABLE_MEETING, MEETING_COLUMN_SUBJECT) + "," +
                    tableColumnASCustomName(TABLE_MEETING, MEETING_COLUMN_DESCRIPTION) + "," +
                    tableColumnASCustomName(TABLE_MEETING, MEETING_COLUMN_LOCATION) + "," +
                    tableColumnASCustomName(TABLE_MEETING, MEETING_COLUMN_HOST) + "," +
                    tableColumnASCustomName(TABLE_MEETING, MEETING_COLUMN_GUEST);
    /**
     * Three items, e.g. "user_meeting_relation.type AS user_meeting_relation_type".
     */
    public static final String TABLE_RELATION_MEETING_COLUMNS =
            tableColumnASCustomName(TABLE_RELATION_MEETING, RELATION_MEETING_MEETING_ID) + "," +
                    tableColumnASCustomName(TABLE_RELATION_MEETING, RELATION_MEETING_VISITOR_ID) + "," +
                    tableColumnASCustomName(TABLE_RELATION_MEETING, RELATION_MEETING_TYPE);
    /**
     * Mutable switches that start true; changing them later does not alter
     * TABLE_EXHIBITOR_COLUMNS, which is fixed at class initialization.
     */
    public static boolean enableCountryForExhibitor = true;
    public static boolean enableCountryForProduct = true;
    /**
     * Nine exhibitor columns, country included unconditionally; category_id is not selected, so
     * callers needing it must add it themselves.
     */
    public static final String TABLE_EXHIBITOR_COLUMNS =
            tableColumnASCustomName(TABLE_EXHIBITOR, EXHIBITOR_COLUMN_ID) + "," +
                    tableColumnASCustomName(TABLE_EXHIBITOR, EXHIBITOR_COLUMN_COMPANY) + "," +
                    tableColumnASCustomName(TABLE_EXHIBITOR, EXHIBITOR_COLUMN_COUNTRY) + "," +
                    tableColumnASCustomName(TABLE_EXHIBITOR, EXHIBITOR_COLUMN_CITY) + "," +
                    tableColumnASCustomName(TABLE_EXHIBITOR, EXHIBITOR_COLUMN_DESCRIPTION) + "," +
                    tableColumnASCustomName(TABLE_EXHIBITOR, EXHIBITOR_COLUMN_WEBSITE) + "," +
                    tableColumnASCustomName(TABLE_EXHIBITOR, EXHIBITOR_COLUMN_STAND_ID) + "," +
                    tableColumnASCustomName(TABLE_EXHIBITOR, EXHIBITOR_COLUMN_STAND_NAME) + "," +
                    tableColumnASCustomName(TABLE_EXHIBITOR, EXHIBITOR_COLUMN_ACCOUNT);
    /**
     * Eight speaker columns plus user_connection.user_id aliased user_connection_user_id, so any
     * query using this list must have user_connection in its FROM clause.
     */
    public static final String TABLE_SPEAKER_COLUMNS =
            tableColumnASCustomName(TABLE_SPEAKER, SPEAKER_COLUMN_ID) + "," +
                    tableColumnASCustomName(TABLE_SPEAKER, SPEAKER_COLUMN_FIRST_NAME) + "," +
                    tableColumnASCustomName(TABLE_SPEAKER, SPEAKER_COLUMN_LAST_NAME) + "," +
                    tableColumnASCustomName(TABLE_SPEAKER, SPEAKER_COLUMN_JOB_POSITION) + "," +
                    tableColumnASCustomName(TABLE_SPEAKER, SPEAKER_COLUMN_COMPANY) + "," +
                    tableColumnASCustomName(TABLE_SPEAKER, SPEAKER_COLUMN_DESCRIPTION) + "," +
                    tableColumnASCustomName(TABLE_SPEAKER, SPEAKER_COLUMN_EXHIBITOR_ID) + "," +
                    tableColumnASCustomName(TABLE_SPEAKER, SPEAKER_COLUMN_ACCOUNT_ID) + "," +
                    tableColumnASCustomName(TABLE_CONNECTION, CONNECTION_COLUMN_USER);

    /**
     * Only three of the scan columns (id, visitor id, time) are selected, aliased e.g.
     * "user_scan_time".
     */
    public static final String TABLE_SCAN_COLUMNS = tableColumnASCustomName(TABLE_SCAN, SCAN_COLUMN_ID) + "," +
            tableColumnASCustomName(TABLE_SCAN, SCAN_COLUMN_VISITOR_ID) + "," +
            tableColumnASCustomName(TABLE_SCAN, SCAN_COLUMN_TIME);

    public static final String TABLE_USER_VISITOR = "user_visitor";

    public static final String TABLE_USER_NOTIFICATION_TYPE = "user_notification_type";
    public static final String USER_NOTIFICATION_TYPE_COLUMN_ID = "id";
    public static final String USER_NOTIFICATION_TYPE_COLUMN_TYPE = "type";

    /**
     * Notifications name an owner, a creator and a type_id matching the id of
     * user_notification_type.
     */
    public static final String TABLE_USER_NOTIFICATION = "user_notification";
    public static final String USER_NOTIFICATION_COLUMN_ID = "id";
    public static final String USER_NOTIFICATION_COLUMN_OWNER = "owner_id";
    public static final String USER_NOTIFICATION_COLUMN_CREATOR = "creator_id";
    public static final String USER_NOTIFICATION_COLUMN_TIME = "time";
    public static final String USER_NOTIFICATION_COLUMN_TYPEID = "type_id";
    public static final String USER_NOTIFICATION_COLUMN_TEXT = "text";
    public static final String USER_NOTIFICATION_COLUMN_ISREAD = "isRead";

    /**
     * Badge column constants carry the TABLE_ prefix in their names, unlike the other tables'
     * column constants.
     */
    public static final String TABLE_BADGE = "badge";
    public static final String TABLE_BADGE_COLUMN_ID = "id";
    public static final String TABLE_BADGE_COLUMN_NAME = "name";
    public static final String TABLE_BADGE_COLUMN_IMAGE = "image";
    public static final String TABLE_BADGE_COLUMN_BADGE = "show_badge";
    public static final String TABLE_BADGE_COLUMN_CATEGORY_ID = "category_id";
    public static final String TABLE_BADGE_COLUMN_POSITION = "position";
    public static final String TABLE_BADGE_COLUMN_TYPE = "type";
    public static final String TABLE_BADGE_COLUMN_COMPANYNAME = "companyname";
    public static final String TABLE_BADGE_COLUMN_FULLNAME = "fullname";
    public static final String TABLE_BADGE_COLUMN_CODE = "code";
    public static final String TABLE_BADGE_COLUMN_CITY = "city";
    public static final String TABLE_BADGE_COLUMN_COUNTRY = "countryname";
    public static final String TABLE_BADGE_COLUMN_COLOR = "color";
    public static final String TABLE_BADGE_COLUMN_PHOTO = "photo";
    public static final String TABLE_BADGE_COLUMN_GENDER = "gender";

    public static final String TABLE_CONNECTION_EXT = "user_connection_ext";

    public static final String TABLE_USER_VISITED_STANDS = "user_visited_stands";
    public static final String USER_VISITED_STANDS_COLUMN_ID = "id";

    /**
     * Filter tag values equal the category and exhibitor table names and the country column name.
     */
    public static final String CATEGORY_FILTER_TAG = "category";
    public static final String EXHIBITOR_FILTER_TAG = "exhibitor";
    public static final String COUNTRY_FILTER_TAG = "country";

    public static final String TABLE_PRODUCT4SCAN = "user_product4scan";

    /**
     * Builds one select item. Example: ("speaker", "first_name") gives "speaker.first_name AS
     * speaker_first_name". Arguments are inserted verbatim without quoting or escaping, and a null
     * argument becomes the text "null" through string concatenation.
     */
    public static String tableColumnASCustomName(String table, String column) {
        return table + "." + column + " AS " + tableColumnCustomName(table, column);
    }

    /**
     * The alias is table and column joined by an underscore, e.g. ("user_scan", "time") gives
     * "user_scan_time". Aliases stay distinct only while no two table/column pairs join to the
     * same text: table "user" with column "scan_time" would also give "user_scan_time".
     */
    public static String tableColumnCustomName(String table, String column) {
        return table + "_" + column;
    }

}
