/*
 * Builds one Android ContentValues record per call from a JsonReader, with a separate builder for
 * each kind of record: visitors, exhibitors, stands, floor plans, events, messages, meetings,
 * scans, notifications and more. Each builder makes a fresh HashMap that pairs incoming keys with
 * output names and hands it, the reader and an empty ContentValues to readObject from
 * JsonParserMain, which does the actual reading. Six builders then stamp a "signature" column with
 * the current time. No state is kept between calls apart from the companion's constants, so the
 * builders can be called in any order.
 */
package com.teldelor.demo.tools.json

import android.content.ContentValues
import android.util.JsonReader
import com.teldelor.demo.tools.db.DBCommonConstants
import java.util.Date
import java.util.HashMap

/**
 * Adds no instance members: every builder sits in the companion object, so callers use them
 * statically, while readObject, FIELD_ID, FIELD_TITLE and FIELD_URL come from the JsonParserMain
 * base class.
 */
class JsonParser : JsonParserMain() {

    companion object {
        /**
         * Shared key for the three page builders that carry a language (info page, travel info and
         * about page), so all three look up the same key.
         */
        private const val FIELD_LANGUAGE_ID = "language_id"
        private const val TAG = "JsonParser"

        /**
         * In each builder the map key is the lookup string and the map value is the output name,
         * so renames are read off one entry, for example "code" gives "bar_code" and "web" gives
         * "website".
         */
        fun prepareVisitorContentValuesFromJsonReader(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "visitor_id"
            map["first_name"] = "first_name"
            map["last_name"] = "last_name"
            map["company"] = "company"
            map["country"] = "country"
            map["city"] = "city"
            map["address"] = "address"
            map["position"] = "position"
            map["code"] = "bar_code"
            map["ext_barcode"] = "ext_barcode"
            map["exhibitor_id"] = "exhibitor_id"
            map["gender"] = "gender"
            map["badge_id"] = "badge_id"
            map["phone"] = "phone"
            map["email"] = "email"
            map["web"] = "website"
            map["category_id"] = "category_id"

            // The reader is passed on as received, so where it stands after this returns is
            // decided by readObject, not by this builder.
            readObject(cv, map, reader)

            // Runs after readObject, so ContentValues.put replaces any "signature" value already
            // written with the epoch milliseconds of this call.
            cv.put("signature", Date().time)

            return cv
        }

        /**
         * Both id lists go into the map as values under "content_media" and "content_images", next
         * to the plain string mappings, and readObject receives them mixed in that one map.
         */
        fun prepareExhibitorContentValues(
            reader: JsonReader,
            mediaIds: List<Long>, imagesIds: List<Long>
        ): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            // Uses the inherited FIELD_ID as the key, where most other builders here spell out
            // "id", so changing that constant changes only the builders that reference it.
            map[FIELD_ID] = "exhibitor_id"
            map["company"] = "company"
            map["country"] = "country"
            map["city"] = "city"
            map["description"] = "description"
            map["website"] = "website"
            map["stand_id"] = "stand_id"
            map["admin_in"] = "account"
            map["stand_name"] = "stand_name"
            map["content_media"] = mediaIds
            map["content_images"] = imagesIds

            readObject(cv, map, reader)

            // This timestamp is taken per record, so two exhibitors parsed in one run get
            // different values, a few milliseconds apart.
            cv.put("signature", Date().time)

            return cv
        }

        /**
         * Adds no signature, unlike the visitor, exhibitor, product, event, sponsor and speaker
         * builders.
         */
        fun prepareStandContentValues(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "stand_id"
            map["exhibitor_id"] = "exhibitor_id"
            map["sector_id"] = "sector_id"

            readObject(cv, map, reader)

            return cv
        }

        /**
         * "name" gives "title" here, the same rename the hall, product and category builders use.
         */
        fun prepareSectorContentValues(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "sector_id"
            map["name"] = "title"
            map["coords"] = "coords"
            map["hall_id"] = "hall_id"
            map["is_conf"] = "is_conf"

            readObject(cv, map, reader)

            return cv
        }

        /**
         * Note the singular key "coord" giving "coords", whereas the sector builder uses the
         * plural key "coords".
         */
        fun prepareHallContentValues(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "hall_id"
            map["name"] = "title"
            map["coord"] = "coords"
            map["url"] = "url"

            readObject(cv, map, reader)

            return cv
        }

        /**
         * The product builder stamps a signature; the two category relation builders below do not.
         */
        fun prepareProductContentValues(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "product_id"
            map["exhibitor_id"] = "exhibitor_id"
            map["name"] = "title"
            map["description"] = "description"

            readObject(cv, map, reader)

            cv.put("signature", Date().time)

            return cv
        }

        /**
         * Shares the output name "category_id" with the contact category builder, though the two
         * read different key sets ("name" here, "title" there).
         */
        fun prepareCategoryContentValues(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "category_id"
            map["name"] = "title"
            map["parent_id"] = "parent_id"

            readObject(cv, map, reader)

            return cv
        }

        fun prepareContactCategoryContentValues(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "category_id"
            map["title"] = "title"

            readObject(cv, map, reader)

            return cv
        }

        /**
         * "position" gives "company_position" here, while the visitor builder keeps "position"
         * unchanged.
         */
        fun prepareContactContentValues(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "contact_id"
            map["category_id"] = "category_id"
            map["last_name"] = "last_name"
            map["name"] = "name"
            map["position"] = "company_position"
            map["address"] = "address"
            map["phone"] = "phone"
            map["fax"] = "fax"
            map["email"] = "email"

            readObject(cv, map, reader)

            return cv
        }

        /**
         * The exhibitor and product relation builders both send "id" to "relation_id" and differ
         * only in the second id key.
         */
        fun prepareExhibitorCategoryRelationContentValues(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "relation_id"
            map["exhibitor_id"] = "exhibitor_id"
            map["category_id"] = "category_id"

            readObject(cv, map, reader)

            return cv
        }

        fun prepareProductCategoryRelationContentValues(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "relation_id"
            map["product_id"] = "product_id"
            map["category_id"] = "category_id"

            readObject(cv, map, reader)

            return cv
        }

        /**
         * All five entries keep their names except "id", which gives "event_category_id".
         */
        fun prepareEventCategoryContentValues(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "event_category_id"
            map["title"] = "title"
            map["description"] = "description"
            map["color"] = "color"
            map["order_num"] = "order_num"

            readObject(cv, map, reader)

            return cv
        }

        /**
         * sponsorIds and moderatorIds are stored in the map under "sponsors" and "moderators" and
         * go to readObject as they are; the event's own category key "event_category_id" gives the
         * shorter "category_id".
         */
        fun prepareEventContentValues(
            reader: JsonReader,
            sponsorIds: List<Long>,
            moderatorIds: List<Long>
        ): ContentValues {

            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "event_id"
            map["start"] = "start"
            map["end"] = "end"
            map["title"] = "title"
            map["description"] = "description"
            map["event_category_id"] = "category_id"
            map["exhibitor_id"] = "exhibitor_id"
            map["location"] = "location"
            map["hall_id"] = "hall_id"
            map["price"] = "price"
            map["sponsors"] = sponsorIds
            map["moderators"] = moderatorIds

            readObject(cv, map, reader)

            cv.put("signature", Date().time)

            return cv
        }

        /**
         * "is_partner" gives "partner"; the remaining keys keep their names apart from "id", which
         * gives "sponsor_id".
         */
        fun prepareSponsorsConvertValues(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "sponsor_id"
            map["title"] = "title"
            map["website"] = "website"
            map["is_partner"] = "partner"
            map["enabled"] = "enabled"
            map["exhibitor_id"] = "exhibitor_id"

            readObject(cv, map, reader)

            cv.put("signature", Date().time)

            return cv
        }

        /**
         * Splits the person name over two renames, "name" to "first_name" and "surname" to
         * "last_name", and the camel-case "jobPosition" gives "job_position".
         */
        fun prepareSpeakerContentValues(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "speaker_id"
            map["account_id"] = "account_id"
            map["name"] = "first_name"
            map["surname"] = "last_name"
            map["jobPosition"] = "job_position"
            map["company"] = "company"
            map["description"] = "description"
            map["exhibitor_id"] = "exhibitor_id"

            readObject(cv, map, reader)

            cv.put("signature", Date().time)

            return cv
        }

        /**
         * Returns without a signature, like every relation builder in this object.
         */
        fun prepareEventSpeakerRelationContentValues(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "relation_id"
            map["speaker_id"] = "speaker_id"
            map["event_id"] = "event_id"

            readObject(cv, map, reader)

            return cv
        }

        /**
         * Mixes inherited and local constants: FIELD_TITLE comes from the base class and
         * FIELD_LANGUAGE_ID from this companion.
         */
        fun prepareInfoPageFromContentValues(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map[FIELD_TITLE] = "title"
            map["content"] = "content"
            map[FIELD_LANGUAGE_ID] = "language_id"

            readObject(cv, map, reader)

            return cv
        }

        /**
         * Every key keeps its spelling in the output, so the map only lists which keys readObject
         * gets.
         */
        fun prepareTravelInfoFromContentValues(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["getting_here"] = "getting_here"
            map["parking"] = "parking"
            map["accomodation"] = "accomodation"
            map["leisure"] = "leisure"
            map[FIELD_LANGUAGE_ID] = "language_id"

            readObject(cv, map, reader)

            return cv
        }

        /**
         * "group" gives "info_group", while FIELD_ID and FIELD_TITLE give "id" and "title".
         */
        fun prepareContentPageFromContentValues(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map[FIELD_ID] = "id"
            map[FIELD_TITLE] = "title"
            map["group"] = "info_group"
            map["content"] = "content"

            readObject(cv, map, reader)

            return cv
        }

        /**
         * The only internal builder here, so it can be called only from the same module; the four
         * show_ flag keys each get a shorter output name.
         */
        internal fun prepareAboutPageFromContentValues(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "id"
            map["title"] = "title"
            map["content"] = "content"
            map["show_primary_img"] = "primary_img"
            map["show_secondary_img"] = "secondry_img"
            map["show_contacts_button"] = "get_it_button"
            map["show_register_button"] = "register_button"
            map[FIELD_LANGUAGE_ID] = "language_id"

            readObject(cv, map, reader)

            return cv
        }

        /**
         * "timestamp" gives "time", "is_favorite" gives "favorite" and "is_read" gives "readed",
         * and those output spellings are kept as the code has them.
         */
        fun prepareMessageFromContentValues(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "message_id"
            map["sender_id"] = "sender_id"
            map["receiver_id"] = "receiver_id"
            map["subject"] = "subject"
            map["body"] = "body"
            map["timestamp"] = "time"
            map["is_favorite"] = "favorite"
            map["is_read"] = "readed"

            readObject(cv, map, reader)

            return cv
        }

        /**
         * The map holds both single "host" and "guest" keys and the list-valued "hosts" and
         * "guests" entries built from the arguments, so each pair differs only by its final s.
         */
        fun prepareMeetingFromContentValues(
            reader: JsonReader,
            hosts: List<Long>,
            guests: List<Long>
        ): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "meeting_id"
            map["host"] = "host"
            map["guest"] = "guest"
            map["subject"] = "subject"
            map["description"] = "description"
            map["location"] = "location"
            map["start"] = "start"
            map["end"] = "end"
            map["status"] = "status"
            map["hosts"] = hosts
            map["guests"] = guests

            readObject(cv, map, reader)

            return cv
        }

        /**
         * "account_id" gives "visitor_id", so a scan's account ends up under the same name the
         * visitor builder uses for its own id.
         */
        fun prepareScanFromContentValues(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "scan_id"
            map["account_id"] = "visitor_id"
            map["time"] = "time"
            map["hot"] = "hot"
            map["notes"] = "notes"
            map["statusNew"] = "statusNew"
            map["contacted"] = "contacted"
            map["category"] = "category"
            map["email"] = "email"

            readObject(cv, map, reader)

            return cv
        }

        /**
         * The smallest builder with a rename: two entries, "id" to "floor_id" and "url" unchanged.
         */
        fun prepareFloorContentValues(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "floor_id"
            map["url"] = "url"

            readObject(cv, map, reader)

            return cv
        }

        /**
         * The upper-case key "TEXT" gives lower-case "text", and "info" takes its output name from
         * DBCommonConstants rather than a literal.
         */
        fun prepareUserNotification(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "id"
            map["owner_id"] = "owner_id"
            map["creator_id"] = "creator_id"
            map["TEXT"] = "text"
            map["isRead"] = "isRead"
            map["time"] = "time"
            map["notifications_type"] = "type_id"
            map["info"] = DBCommonConstants.USER_NOTIFICATION_COLUMN_INFO

            readObject(cv, map, reader)

            return cv
        }

        /**
         * Keeps both names as they are, "id" and "type".
         */
        fun prepareUserNotificationType(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map["id"] = "id"
            map["type"] = "type"

            readObject(cv, map, reader)

            return cv
        }

        /**
         * Three of the four keys are inherited constants; only "format" is written out here.
         */
        fun prepareContents(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map[FIELD_ID] = "id"
            map[FIELD_TITLE] = "title"
            map[FIELD_URL] = "url"
            map["format"] = "format"

            readObject(cv, map, reader)

            return cv
        }

        /**
         * Maps the single inherited FIELD_ID key to "id", so the map given to readObject holds
         * just one entry.
         */
        fun prepareBriefcase(reader: JsonReader): ContentValues {
            val cv = ContentValues()
            val map = HashMap<String, Any>()

            map[FIELD_ID] = "id"

            readObject(cv, map, reader)

            return cv
        }

    }
}
