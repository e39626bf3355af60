/*
 * Applies one streamed synchronisation JSON payload to the local database for the event given to
 * the constructor. Four key-to-helper maps, built once in init, route each JSON key to a method
 * that consumes that key's value from the shared JsonReader. Each section method checks the next
 * token, walks an array or object through a JsonParser preparer and hands the ContentValues to
 * dbHelper; a token of the wrong kind is skipped whole so the reader stays aligned. Create methods
 * report progress per element, update methods also rebuild relation rows, image caches and event
 * alarms, and floor images download on background threads.
 */
package com.teldelor.demo.tools.json

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import com.teldelor.demo.floorplan.FloorPlanInfoHelper
import com.teldelor.demo.models.BaseEventModel
import com.teldelor.demo.models.Event
import com.teldelor.demo.notification.NotificationMngr
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.NotificationCenter
import com.teldelor.demo.tools.UnauthorizedException
import com.teldelor.demo.tools.Utils
import com.teldelor.demo.tools.request.GetStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Passes the event id to JsonHandler and keeps the event's API base URL; exhibition.apiUrl must be
 * non-null, because the init block unwraps it with !! and construction throws NullPointerException
 * otherwise. dbHelper, progressListener and bufferedReader are not declared in this class, and
 * every section method writes through them.
 */
class JsonCommonHandler(context: Context, exhibition: Event) : JsonHandler(context, exhibition.id) {
    private val apiUrl: String
    /**
     * Nine top-level keys: the four colour slots, the created, updated and deleted sections, the
     * synchronisation timestamp and the floor object.
     */
    override val jsonMapTopLevel: Map<String, JsonHelper>
    /**
     * Twenty-two entity keys handled inside the created section, including content_media and
     * content_images.
     */
    override val jsonMapHelperCreated: Map<String, JsonHelper>
    /**
     * Twenty entity keys for the updated section; content_media and content_images have no helper
     * in this map, unlike the created and deleted maps.
     */
    override val jsonMapHelperUpdated: Map<String, JsonHelper>
    /**
     * Twenty-two entity keys for the deleted section, each expecting an array of numeric ids
     * except travel_info_page, whose value is skipped.
     */
    override val jsonMapHelperDeleted: Map<String, JsonHelper>
    /**
     * Reads the value as a long, so a string holding digits is also accepted while any other token
     * makes nextLong throw; each occurrence overwrites the stored value, so the last one in the
     * payload wins.
     */
    private fun readTimestamp(reader: JsonReader) {
        val timestamp = reader.nextLong()
        Log.d(TAG, "Last time stamp is $timestamp")
        // Stored on the AppDelegate singleton, so code reading commonLastTimestamp sees it as soon
        // as this key has been parsed, even before the rest of the payload finishes.
        AppDelegate.getInstance().commonLastTimestamp = timestamp
    }

    /**
     * Each entry is an anonymous JsonHelper whose execute logs the key and delegates to a method
     * of this instance, so helpers must not be used before the handler is constructed; HashMap
     * keeps no order, so the map itself never decides processing order.
     */
    private fun initTopHelper(): Map<String, JsonHelper> {
        val jsonMap: MutableMap<String, JsonHelper> = HashMap()
        // The four colour keys map to ColorManager slots 0 to 3 in order: color1 to 0, color2 to
        // 1, color3 to 2, color4 to 3.
        jsonMap[JSON_COLOR1] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_COLOR1")
                readColor(reader, 0)
            }
        }
        jsonMap[JSON_COLOR2] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_COLOR2")
                readColor(reader, 1)
            }
        }
        jsonMap[JSON_COLOR3] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_COLOR3")
                readColor(reader, 2)
            }
        }
        jsonMap[JSON_COLOR4] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_COLOR4")
                readColor(reader, 3)
            }
        }
        // The created, updated and deleted sections go to readCreate, readUpdate and readDelete,
        // which are not declared in this class; the matching per-section maps below hold the
        // entity helpers for those sections.
        jsonMap["created"] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start created")
                readCreate(reader)
            }
        }
        jsonMap["updated"] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start updated")
                readUpdate(reader)
            }
        }
        jsonMap["deleted"] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start deleted")
                readDelete(reader)
            }
        }
        // The timestamp key is matched as a literal, not through a companion constant, so a rename
        // must be made here directly.
        jsonMap["synchronisation_time_stamp"] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start synchronisation_time_stamp")
                readTimestamp(reader)
            }
        }
        // The floor value is a single object, not an array, and is written through
        // updateFloorFromJsonReader even though it appears at top level.
        jsonMap[JSON_FLOOR] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_FLOOR")
                updateFloorFromJsonReader(reader)
            }
        }
        return jsonMap
    }

    /**
     * Every created-section helper calls a create method; all of these except the floor-free page
     * and relation methods share one loop shape and call progressListener after each element.
     */
    private fun initCreatedHelper(): Map<String, JsonHelper> {
        val jsonMap: MutableMap<String, JsonHelper> = HashMap()
        jsonMap[JSON_EXHIBITOR] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_EXHIBITOR")
                createExhibitorsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_STAND] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_STAND")
                createStandsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_SECTORS] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_SECTORS")
                createSectorsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_HALL] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_HALL")
                createHallsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_PRODUCT] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_PRODUCT")
                createProductsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_CATEGORY] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_CATEGORY")
                createCategoriesFromJsonReader(reader)
            }
        }
        jsonMap[JSON_EXHIBITOR_CATEGORY_RELATION] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_EXHIBITOR_CATEGORY_RELATION")
                createExhibitorCategoryRelationsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_PRODUCT_CATEGORY_RELATION] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_PRODUCT_CATEGORY_RELATION")
                createProductCategoryRelationsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_CONTACT_CATEGORY_RELATION] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_CONTACT_CATEGORY_RELATION")
                createContactCategoriesFromJsonReader(reader)
            }
        }
        jsonMap[JSON_CONTACT] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_CONTACT")
                createContactsFromJsonReader(reader)
            }
        }
        // The event_category and event helpers skip the start log line that the other created
        // helpers write; behaviour is otherwise the same.
        jsonMap[JSON_EVENT_CATEGORY] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                createEventCategoryFromJsonReader(reader)
            }
        }
        jsonMap[JSON_EVENT] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                createEventFromJsonReader(reader)
            }
        }
        jsonMap[JSON_SPONSORS] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_SPONSORS")
                createSponsorsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_SPEAKER] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_SPEAKER")
                createSpeakersFromJsonReader(reader)
            }
        }
        jsonMap[JSON_EVENT_SPEAKER_RELATION] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_EVENT_SPEAKER_RELATION")
                createEventSpeakerRelationsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_ABOUT_PAGE] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_ABOUT_PAGE")
                createAboutPageFromJsonReader(reader)
            }
        }
        jsonMap[JSON_WHY_EXHIBIT_PAGE] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_WHY_EXHIBIT_PAGE")
                createWhyExhibitPageFromJsonReader(reader)
            }
        }
        jsonMap[JSON_WHY_VISIT_PAGE] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_WHY_VISIT_PAGE")
                createWhyVisitPageFromJsonReader(reader)
            }
        }
        jsonMap[JSON_TRAVEL_INFO_PAGE] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_TRAVEL_INFO_PAGE")
                createTravelInfoPageFromJsonReader(reader)
            }
        }
        // The contents constant names the JSON key "content_pages", so the JSON key and the method
        // name differ.
        jsonMap[JSON_CONTENTS] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_CONTENTS")
                createContentPagesFromJsonReader(reader)
            }
        }
        // Content media and content images reach the database only through create and delete; a
        // later change to an item has to arrive as a delete followed by a create.
        jsonMap[JSON_CONTENT_MEDIA] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_CONTENT_MEDIA")
                createContentMediaFromJsonReader(reader)
            }
        }
        jsonMap[JSON_CONTENT_IMAGES] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                Log.d("Synchro", "start $JSON_CONTENT_IMAGES")
                createContentImagesFromJsonReader(reader)
            }
        }
        return jsonMap
    }

    /**
     * Update helpers write no log line and report no progress; each delegates straight to its
     * update method.
     */
    private fun initUpdatedHelper(): Map<String, JsonHelper> {
        val jsonMap: MutableMap<String, JsonHelper> = HashMap()
        jsonMap[JSON_EXHIBITOR] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                updateExhibitorsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_STAND] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                updateStandsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_SECTORS] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                updateSectorsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_HALL] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                updateHallsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_PRODUCT] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                updateProductsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_CATEGORY] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                updateCategoriesFromJsonReader(reader)
            }
        }
        jsonMap[JSON_EXHIBITOR_CATEGORY_RELATION] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                updateExhibitorCategoryRelationsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_PRODUCT_CATEGORY_RELATION] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                updateProductCategoryRelationsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_CONTACT_CATEGORY_RELATION] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                updateContactCategoriesFromJsonReader(reader)
            }
        }
        jsonMap[JSON_CONTACT] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                updateContactsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_EVENT_CATEGORY] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                updateEventCategoriesFromJsonReader(reader)
            }
        }
        jsonMap[JSON_EVENT] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                updateEventsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_SPONSORS] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                updateSponsorsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_SPEAKER] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                updateSpeakersFromJsonReader(reader)
            }
        }
        jsonMap[JSON_EVENT_SPEAKER_RELATION] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                updateEventSpeakerRelationsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_ABOUT_PAGE] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                updateAboutPageFromJsonReader(reader)
            }
        }
        jsonMap[JSON_WHY_EXHIBIT_PAGE] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                updateWhyExhibitPageFromJsonReader(reader)
            }
        }
        jsonMap[JSON_WHY_VISIT_PAGE] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                updateWhyVisitPageFromJsonReader(reader)
            }
        }
        jsonMap[JSON_TRAVEL_INFO_PAGE] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                updateTravelInfoPagesFromJsonReader(reader)
            }
        }
        jsonMap[JSON_CONTENTS] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                updateContentPagesFromJsonReader(reader)
            }
        }
        return jsonMap
    }

    /**
     * Delete helpers expect arrays of ids and call dbHelper once per id, in the order the ids
     * appear.
     */
    private fun initDeletedHelper(): Map<String, JsonHelper> {
        val jsonMap: MutableMap<String, JsonHelper> = HashMap()
        jsonMap[JSON_EXHIBITOR] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteExhibitorsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_STAND] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteStandsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_SECTORS] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteSectorsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_HALL] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteHallsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_PRODUCT] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteProductsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_CATEGORY] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteCategoriesFromJsonReader(reader)
            }
        }
        jsonMap[JSON_EXHIBITOR_CATEGORY_RELATION] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteExhibitorCategoryRelationsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_PRODUCT_CATEGORY_RELATION] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteProductCategoryRelationsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_CONTACT_CATEGORY_RELATION] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteContactCategoriesFromJsonReader(reader)
            }
        }
        jsonMap[JSON_CONTACT] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteContactsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_EVENT_CATEGORY] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteEventCategoriesFromJsonReader(reader)
            }
        }
        jsonMap[JSON_EVENT] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteEventsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_SPONSORS] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteSponsorsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_SPEAKER] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteSpeakersFromJsonReader(reader)
            }
        }
        jsonMap[JSON_EVENT_SPEAKER_RELATION] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteEventSpeakerRelationsFromJsonReader(reader)
            }
        }
        jsonMap[JSON_ABOUT_PAGE] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteAboutPageFromJsonReader(reader)
            }
        }
        jsonMap[JSON_WHY_EXHIBIT_PAGE] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteWhyExhibitPageFromJsonReader(reader)
            }
        }
        jsonMap[JSON_WHY_VISIT_PAGE] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteWhyVisitPageFromJsonReader(reader)
            }
        }
        jsonMap[JSON_TRAVEL_INFO_PAGE] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteTravelInfoPagesFromJsonReader(reader)
            }
        }
        jsonMap[JSON_CONTENTS] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteContentPagesFromJsonReader(reader)
            }
        }
        jsonMap[JSON_CONTENT_IMAGES] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteContentImagesFromJsonReader(reader)
            }
        }
        jsonMap[JSON_CONTENT_MEDIA] = object : JsonHelper() {
            override fun execute(reader: JsonReader) {
                deleteContentMediaFromJsonReader(reader)
            }
        }
        return jsonMap
    }

    /**
     * Writes the string into the colour slot given by id (0 to 3); a null, number or any
     * non-string token is skipped, so that slot keeps its previous colour.
     */
    @Throws(IOException::class)
    private fun readColor(reader: JsonReader, id: Int) {
        if (reader.peek() == JsonToken.STRING) {
            ColorManager.get().changeColorByIndex(reader.nextString(), id)
        } else {
            reader.skipValue()
        }
    }

    /**
     * For each exhibitor element, the parser fills the two id lists while building the row values;
     * the row is updated, and then its media and image relation rows are replaced by exactly the
     * ids this element listed.
     */
    private fun updateExhibitorsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            // Collects ids returned by updateExhibitor across the whole array, so the image cache
            // is cleared once per section rather than once per exhibitor.
            val removedMediaIds = ArrayList<Long>()
            reader.beginArray()
            while (reader.hasNext()) {
                val exhibitorMediaIds = ArrayList<Long>()
                val exhibitorImageIds = ArrayList<Long>()
                // Fresh lists per element keep one exhibitor's media and image ids from leaking
                // into the next element's relation rows.
                val exhibitorValues = JsonParser.prepareExhibitorContentValues(reader, exhibitorMediaIds, exhibitorImageIds)
                if (exhibitorValues.size() > 0) {
                    val exhibitorId = dbHelper.updateExhibitor(exhibitorValues)
                    // Only positive ids returned by updateExhibitor are queued for cache clearing.
                    if (exhibitorId > 0) {
                        removedMediaIds.add(exhibitorId)
                    }
                    // Flushing before inserting makes the relation set a replacement, not a merge:
                    // an element with an empty media list ends with no media relations at all.
                    dbHelper.flushRelationExhibitorMedia(exhibitorId)
                    for (exhibitorMediaId in exhibitorMediaIds) {
                        val relationValues = ContentValues()
                        relationValues.put("exhibitor_id", exhibitorId)
                        relationValues.put("content_id", exhibitorMediaId)
                        dbHelper.createRelationExhibitorMedia(relationValues)
                    }
                    dbHelper.flushRelationExhibitorImages(exhibitorId)
                    for (exhibitorImageId in exhibitorImageIds) {
                        val relationValues = ContentValues()
                        relationValues.put("exhibitor_id", exhibitorId)
                        relationValues.put("content_id", exhibitorImageId)
                        dbHelper.createRelationExhibitorImages(relationValues)
                    }
                }
            }
            reader.endArray()
            // Cache entries are cleared under the "exhibitor" group only when at least one
            // positive id was collected; an empty array clears nothing.
            if (removedMediaIds.size > 0) {
                AppDelegate.getInstance().clearImageCache("exhibitor", removedMediaIds)
            }
        } else {
            reader.skipValue()
        }
    }

    /**
     * Each element becomes one ContentValues; a size of 0 means the parser produced nothing to
     * write, and that element is passed over without a database call.
     */
    private fun updateStandsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val standValues = JsonParser.prepareStandContentValues(reader)
                if (standValues.size() > 0) {
                    dbHelper.updateStands(standValues)
                }
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Same loop as stands, written to the sectors table.
     */
    private fun updateSectorsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val standValues = JsonParser.prepareSectorContentValues(reader)
                if (standValues.size() > 0) {
                    dbHelper.updateSectors(standValues)
                }
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Before the row is written, the hall's url is normalised, a background download of that image
     * starts, and the normalised form replaces the original in the stored values.
     */
    private fun updateHallsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val hallValues = JsonParser.prepareHallContentValues(reader)
                if (hallValues.size() > 0) {
                    val value = hallValues.getAsString("url")
                    if (value != null) {
                        // A server value of "/plans/hall1.png" becomes "plans/hall1.png", which is
                        // both downloaded and stored, so the database holds the same form the file
                        // path is built from.
                        val fixed = checkFloorImageUrl(value)
                        // The download starts for every hall that has a url, without checking
                        // whether the image changed, unlike the floor path which asks dbHelper
                        // first.
                        downloadFloorImage(fixed)
                        hallValues.put("url", fixed)
                    }
                    dbHelper.updateHalls(hallValues)
                }
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Same cache pattern as exhibitors: ids returned by updateProduct above 0 are gathered and
     * cleared under "product" after the array ends.
     */
    private fun updateProductsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            val removedMediaIds = ArrayList<Long>()
            reader.beginArray()
            while (reader.hasNext()) {
                val productValues = JsonParser.prepareProductContentValues(reader)
                if (productValues.size() > 0) {
                    val productId = dbHelper.updateProduct(productValues)
                    if (productId > 0) {
                        removedMediaIds.add(productId)
                    }
                }
            }
            reader.endArray()
            if (removedMediaIds.size > 0) {
                AppDelegate.getInstance().clearImageCache("product", removedMediaIds)
            }
        } else {
            reader.skipValue()
        }
    }

    /**
     * Category rows are updated one element at a time; empty parse results are ignored.
     */
    private fun updateCategoriesFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val categoryValues = JsonParser.prepareCategoryContentValues(reader)
                if (categoryValues.size() > 0) {
                    dbHelper.updateCategories(categoryValues)
                }
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Relation rows between exhibitors and categories are updated in place, element by element,
     * with no flush step.
     */
    private fun updateExhibitorCategoryRelationsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val relationValues = JsonParser.prepareExhibitorCategoryRelationContentValues(reader)
                if (relationValues.size() > 0) {
                    dbHelper.updateExhibitorCategoryRelations(relationValues)
                }
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Product-category relations follow the same in-place update, one row per element.
     */
    private fun updateProductCategoryRelationsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val relationValues = JsonParser.prepareProductCategoryRelationContentValues(reader)
                if (relationValues.size() > 0) {
                    dbHelper.updateProductCategoryRelations(relationValues)
                }
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * The contact category relation section is written with the contact category preparer and
     * update call.
     */
    private fun updateContactCategoriesFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val categoryValues = JsonParser.prepareContactCategoryContentValues(reader)
                if (categoryValues.size() > 0) {
                    dbHelper.updateContactCategories(categoryValues)
                }
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Contact rows are updated one per element; no cache or relation work follows.
     */
    private fun updateContactsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val contactValues = JsonParser.prepareContactContentValues(reader)
                if (contactValues.size() > 0) {
                    dbHelper.updateContacts(contactValues)
                }
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Logs every parsed row before writing it, so large sections produce one log line per element.
     */
    private fun updateEventCategoriesFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val eventCategoryValues = JsonParser.prepareEventCategoryContentValues(reader)
                if (eventCategoryValues.size() > 0) {
                    Log.d(TAG, eventCategoryValues.toString())
                    dbHelper.updateEventCategories(eventCategoryValues)
                }
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * For each event, alarms tied to the stored row are cancelled, sponsor and moderator relations
     * are replaced, and if the event existed before and is still a favourite after the update its
     * alarm is set again from the new data.
     */
    private fun updateEventsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val sponsorsIds = ArrayList<Long>()
                val moderatorsIds = ArrayList<Long>()
                val values = JsonParser.prepareEventContentValues(reader, sponsorsIds, moderatorsIds)
                if (values.size() > 0) {
                    // A missing event_id leaves id null; the lookup then falls back to 0L while
                    // the later dbHelper calls receive id as it is.
                    val id = values.getAsLong("event_id")
                    // The old row is read before updateEvents so that alarms and notifications are
                    // cancelled using the timing stored before this sync changed it.
                    val oldEvent = dbHelper.obtainEventById(id ?: 0L)
                    if (oldEvent != null) {
                        val oldEventDBModel = oldEvent as BaseEventModel
                        NotificationMngr.cancelAlarm(oldEventDBModel)
                        NotificationMngr.cancelEventProfileNotification(oldEventDBModel)
                    }
                    // Sponsor relations are flushed before the event row is rewritten and rebuilt
                    // after it; moderators are flushed after the update, so both sets end up
                    // holding only the ids in this element.
                    dbHelper.flushRelationEventSponsors(id)
                    dbHelper.updateEvents(values)
                    for (sponsorId in sponsorsIds) {
                        val relationValues = ContentValues()
                        relationValues.put("event_id", id)
                        relationValues.put("sponsor_id", sponsorId)
                        dbHelper.updateRelationEventSponsors(relationValues)
                    }
                    dbHelper.flushRelationEventModerators(id)
                    for (moderatorId in moderatorsIds) {
                        val relationValues = ContentValues()
                        relationValues.put("event_id", id)
                        relationValues.put("moderator_id", moderatorId)
                        dbHelper.updateRelationEventModerators(relationValues)
                    }
                    // Alarms are restored only for events that already existed; an event first
                    // seen in the updated section gets no alarm from this method.
                    if (oldEvent != null) {
                        val newEvent = dbHelper.obtainEventById(id)
                        // The event is read again so the alarm uses the updated time, and
                        // isFavorite decides whether one is set at all.
                        if (newEvent != null && newEvent.isFavorite) {
                            NotificationMngr.setAlarm(newEvent as BaseEventModel)
                        }
                    }
                }
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Same cache pattern as products, cleared under the "speaker" group using ids returned by
     * updateSpeaker.
     */
    private fun updateSpeakersFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            val removedMediaIds = ArrayList<Long>()
            reader.beginArray()
            while (reader.hasNext()) {
                val speakerValues = JsonParser.prepareSpeakerContentValues(reader)
                if (speakerValues.size() > 0) {
                    val speakerId = dbHelper.updateSpeaker(speakerValues)
                    if (speakerId > 0) {
                        removedMediaIds.add(speakerId)
                    }
                }
            }
            reader.endArray()
            if (removedMediaIds.size > 0) {
                AppDelegate.getInstance().clearImageCache("speaker", removedMediaIds)
            }
        } else {
            reader.skipValue()
        }
    }

    /**
     * Event-speaker relations are updated in place by row, not flushed per event as sponsors and
     * moderators are.
     */
    private fun updateEventSpeakerRelationsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val relationValues = JsonParser.prepareEventSpeakerRelationContentValues(reader)
                if (relationValues.size() > 0) {
                    dbHelper.updateEventSpeakerRelations(relationValues)
                }
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Sponsor rows are updated one per element through prepareSponsorsConvertValues.
     */
    private fun updateSponsorsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val sponsorsValues = JsonParser.prepareSponsorsConvertValues(reader)
                if (sponsorsValues.size() > 0) {
                    dbHelper.updateSponsor(sponsorsValues)
                }
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Single-object page: expects an object rather than an array and writes at most one row; the
     * section stays aligned only if the preparer consumes the whole object.
     */
    private fun updateAboutPageFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            val aboutPageValues = JsonParser.prepareAboutPageFromContentValues(reader)
            if (aboutPageValues.size() > 0) {
                dbHelper.updateAboutPage(aboutPageValues)
            }
        } else {
            reader.skipValue()
        }
    }

    /**
     * The why-exhibit and why-visit pages share one preparer and differ only in the table dbHelper
     * writes to.
     */
    private fun updateWhyExhibitPageFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            val aboutPageValues = JsonParser.prepareInfoPageFromContentValues(reader)
            if (aboutPageValues.size() > 0) {
                dbHelper.updateWhyExhibitPage(aboutPageValues)
            }
        } else {
            reader.skipValue()
        }
    }

    private fun updateWhyVisitPageFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            val aboutPageValues = JsonParser.prepareInfoPageFromContentValues(reader)
            if (aboutPageValues.size() > 0) {
                dbHelper.updateWhyVisitPage(aboutPageValues)
            }
        } else {
            reader.skipValue()
        }
    }

    /**
     * Travel info is a single object parsed by its own preparer.
     */
    private fun updateTravelInfoPagesFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            val aboutPageValues = JsonParser.prepareTravelInfoFromContentValues(reader)
            if (aboutPageValues.size() > 0) {
                dbHelper.updateTravelInfoPages(aboutPageValues)
            }
        } else {
            reader.skipValue()
        }
    }

    /**
     * Content pages arrive as an array, one row per element.
     */
    private fun updateContentPagesFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val pagesValues = JsonParser.prepareContentPageFromContentValues(reader)
                if (pagesValues.size() > 0) {
                    dbHelper.updateContentPage(pagesValues)
                }
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Inserts each exhibitor row, then inserts its media and image relation rows without flushing,
     * since a created exhibitor is taken to have none yet; the exhibitor id is read from the
     * parsed values rather than returned by the insert.
     */
    private fun createExhibitorsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val exhibitorMediaIds = ArrayList<Long>()
                val exhibitorImageIds = ArrayList<Long>()
                val exhibitorValues = JsonParser.prepareExhibitorContentValues(reader, exhibitorMediaIds, exhibitorImageIds)
                val exhibitorId = exhibitorValues.getAsLong("exhibitor_id")
                if (exhibitorValues.size() > 0) {
                    dbHelper.createExhibitors(exhibitorValues)
                }
                for (exhibitorMediaId in exhibitorMediaIds) {
                    val relationValues = ContentValues()
                    relationValues.put("exhibitor_id", exhibitorId)
                    relationValues.put("content_id", exhibitorMediaId)
                    dbHelper.createRelationExhibitorMedia(relationValues)
                }
                for (exhibitorImageId in exhibitorImageIds) {
                    val relationValues = ContentValues()
                    relationValues.put("exhibitor_id", exhibitorId)
                    relationValues.put("content_id", exhibitorImageId)
                    dbHelper.createRelationExhibitorImages(relationValues)
                }
                // Progress is reported after every element, written or not, as
                // bufferedReader.totalReaded narrowed with toInt, which keeps only the low 32 bits
                // of a larger count.
                progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Create loop shape shared by the methods below: check for an array, insert each non-empty
     * element, report progress, close the array.
     */
    private fun createStandsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val standValues = JsonParser.prepareStandContentValues(reader)
                if (standValues.size() > 0) {
                    dbHelper.createStands(standValues)
                }
                progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Sectors are inserted one per element, with progress after each.
     */
    private fun createSectorsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val sectorValues = JsonParser.prepareSectorContentValues(reader)
                if (sectorValues.size() > 0) {
                    dbHelper.createSectors(sectorValues)
                }
                progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Same url normalisation and unconditional download as the hall update path, followed by an
     * insert instead of an update.
     */
    private fun createHallsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val hallValues = JsonParser.prepareHallContentValues(reader)
                if (hallValues.size() > 0) {
                    val value = hallValues.getAsString("url")
                    if (value != null) {
                        val fixed = checkFloorImageUrl(value)
                        downloadFloorImage(fixed)
                        hallValues.put("url", fixed)
                    }
                    dbHelper.createHalls(hallValues)
                }
                progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Products are inserted without cache clearing, unlike the update path.
     */
    private fun createProductsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val productValues = JsonParser.prepareProductContentValues(reader)
                if (productValues.size() > 0) {
                    dbHelper.createProducts(productValues)
                }
                progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Categories are inserted one per element.
     */
    private fun createCategoriesFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val categoryValues = JsonParser.prepareCategoryContentValues(reader)
                if (categoryValues.size() > 0) {
                    dbHelper.createCategories(categoryValues)
                }
                progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Exhibitor-category relation rows are inserted one per element.
     */
    private fun createExhibitorCategoryRelationsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val relationValues = JsonParser.prepareExhibitorCategoryRelationContentValues(reader)
                if (relationValues.size() > 0) {
                    dbHelper.createExhibitorCategoryRelations(relationValues)
                }
                progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Product-category relation rows are inserted one per element.
     */
    private fun createProductCategoryRelationsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val relationValues = JsonParser.prepareProductCategoryRelationContentValues(reader)
                if (relationValues.size() > 0) {
                    dbHelper.createProductCategoryRelations(relationValues)
                }
                progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Contact category relations are inserted through createContactCategories.
     */
    private fun createContactCategoriesFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val contactsValue = JsonParser.prepareContactCategoryContentValues(reader)
                if (contactsValue.size() > 0) {
                    dbHelper.createContactCategories(contactsValue)
                }
                progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Contacts are inserted one per element.
     */
    private fun createContactsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val contactValues = JsonParser.prepareContactContentValues(reader)
                if (contactValues.size() > 0) {
                    dbHelper.createContacts(contactValues)
                }
                progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Event categories are inserted and logged one per element, as in the update path.
     */
    private fun createEventCategoryFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val eventCategoryValues = JsonParser.prepareEventCategoryContentValues(reader)
                if (eventCategoryValues.size() > 0) {
                    Log.d(TAG, eventCategoryValues.toString())
                    dbHelper.createEventCategories(eventCategoryValues)
                }
                progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Inserts each event and then its sponsor and moderator relations; relations are written only
     * when the parsed values hold an event_id, and no alarm is set here regardless of favourite
     * state.
     */
    private fun createEventFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val sponsorsIds = ArrayList<Long>()
                val moderatorsIds = ArrayList<Long>()
                val values = JsonParser.prepareEventContentValues(reader, sponsorsIds, moderatorsIds)
                if (values.size() > 0) {
                    dbHelper.createEvents(values)
                    val id = values.getAsLong("event_id")
                    if (id != null) {
                        for (sponsorId in sponsorsIds) {
                            val sponsorRelationValues = ContentValues()
                            sponsorRelationValues.put("event_id", id)
                            sponsorRelationValues.put("sponsor_id", sponsorId)
                            dbHelper.createRelationEventSponsors(sponsorRelationValues)
                        }
                        for (moderatorId in moderatorsIds) {
                            val moderatorRelationValues = ContentValues()
                            moderatorRelationValues.put("event_id", id)
                            moderatorRelationValues.put("moderator_id", moderatorId)
                            dbHelper.createRelationEventModerators(moderatorRelationValues)
                        }
                    }
                }
                progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Sponsors are inserted one per element.
     */
    private fun createSponsorsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val sponsorsValues = JsonParser.prepareSponsorsConvertValues(reader)
                if (sponsorsValues.size() > 0) {
                    dbHelper.createSponsors(sponsorsValues)
                }
                progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Speakers are inserted one per element, with no cache clearing.
     */
    private fun createSpeakersFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val speakerValues = JsonParser.prepareSpeakerContentValues(reader)
                if (speakerValues.size() > 0) {
                    dbHelper.createSpeakers(speakerValues)
                }
                progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Event-speaker relation rows are inserted one per element.
     */
    private fun createEventSpeakerRelationsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val relationValues = JsonParser.prepareEventSpeakerRelationContentValues(reader)
                if (relationValues.size() > 0) {
                    dbHelper.createEventSpeakerRelation(relationValues)
                }
                progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Single-object create: progress is reported once after the object, and nothing is reported
     * when the value is skipped.
     */
    private fun createAboutPageFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            val aboutPageValues = JsonParser.prepareAboutPageFromContentValues(reader)
            if (aboutPageValues.size() > 0) {
                dbHelper.createAboutPage(aboutPageValues)
            }
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
        } else {
            reader.skipValue()
        }
    }

    /**
     * Why-exhibit page insert sharing the info page preparer with why-visit.
     */
    private fun createWhyExhibitPageFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            val aboutPageValues = JsonParser.prepareInfoPageFromContentValues(reader)
            if (aboutPageValues.size() > 0) {
                dbHelper.createWhyExhibitPage(aboutPageValues)
            }
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
        } else {
            reader.skipValue()
        }
    }

    /**
     * Why-visit page insert, same shape as why-exhibit.
     */
    private fun createWhyVisitPageFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            val aboutPageValues = JsonParser.prepareInfoPageFromContentValues(reader)
            if (aboutPageValues.size() > 0) {
                dbHelper.createWhyVisitPage(aboutPageValues)
            }
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
        } else {
            reader.skipValue()
        }
    }

    /**
     * Travel info page insert from a single object.
     */
    private fun createTravelInfoPageFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            val aboutPageValues = JsonParser.prepareTravelInfoFromContentValues(reader)
            if (aboutPageValues.size() > 0) {
                dbHelper.createTravelInfoPage(aboutPageValues)
            }
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
        } else {
            reader.skipValue()
        }
    }

    /**
     * Content pages are inserted one per array element with progress after each.
     */
    private fun createContentPagesFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val pagesValues = JsonParser.prepareContentPageFromContentValues(reader)
                if (pagesValues.size() > 0) {
                    dbHelper.createContentPage(pagesValues)
                }
                progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Writes the floor row with createFloorInfo; the url is normalised first, stored in that form,
     * and the image is fetched only when dbHelper reports the normalised url needs an update, so
     * an unchanged url causes no download.
     */
    private fun updateFloorFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
            val floorValues = JsonParser.prepareFloorContentValues(reader)
            if (floorValues.size() > 0) {
                val value = floorValues.getAsString("url")
                if (value != null) {
                    val fixed = checkFloorImageUrl(value)
                    floorValues.put("url", fixed)
                    if (dbHelper.checkFloorUrlNeedUpdate(fixed)) {
                        downloadFloorImage(fixed)
                    }
                }
                dbHelper.createFloorInfo(floorValues)
            }
            progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
        } else {
            // Anything other than an object is skipped whole.
            reader.skipValue()
        }
    }

    /**
     * Delete sections hold bare numeric ids; nextLong on a value that is neither a number nor a
     * numeric string throws, ending the whole section with the ids before it already deleted.
     */
    private fun deleteExhibitorsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val exhibitorId = reader.nextLong()
                dbHelper.deleteExhibitor(exhibitorId)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Stand ids are deleted one by one.
     */
    private fun deleteStandsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val standId = reader.nextLong()
                dbHelper.deleteStand(standId)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Sector ids are deleted one by one.
     */
    private fun deleteSectorsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val standId = reader.nextLong()
                dbHelper.deleteSector(standId)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Hall rows are deleted by id; downloaded floor images stay on disk.
     */
    private fun deleteHallsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val hallId = reader.nextLong()
                dbHelper.deleteHall(hallId)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Product ids are deleted without clearing their image cache entries.
     */
    private fun deleteProductsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val productId = reader.nextLong()
                dbHelper.deleteProduct(productId)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Category ids are deleted one by one.
     */
    private fun deleteCategoriesFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val categoryId = reader.nextLong()
                dbHelper.deleteCategory(categoryId)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Exhibitor-category relation ids are deleted one by one.
     */
    private fun deleteExhibitorCategoryRelationsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val id = reader.nextLong()
                dbHelper.deleteExhibitorCategoryRelation(id)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Product-category relation ids are deleted one by one.
     */
    private fun deleteProductCategoryRelationsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val contactCategoryId = reader.nextLong()
                dbHelper.deleteProductCategoryRelation(contactCategoryId)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Contact category relation ids are deleted one by one.
     */
    private fun deleteContactCategoriesFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val contactCategoryId = reader.nextLong()
                dbHelper.deleteContactCategory(contactCategoryId)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Contact ids are deleted one by one.
     */
    private fun deleteContactsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val contactId = reader.nextLong()
                dbHelper.deleteContact(contactId)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Event category ids are deleted one by one.
     */
    private fun deleteEventCategoriesFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val eventCategoryId = reader.nextLong()
                dbHelper.deleteEventCategory(eventCategoryId)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * For each event id, relation rows are flushed, alarms and profile notifications for the
     * stored event are cancelled, and only then is the event row deleted.
     */
    private fun deleteEventsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val eventId = reader.nextLong()
                dbHelper.flushRelationEventModerators(eventId)
                dbHelper.flushRelationEventSponsors(eventId)
                // The event must be read before deleteEvent runs; afterwards there is no row left
                // to cancel alarms from, and an unknown id simply skips the cancel step.
                val oldEvent = dbHelper.obtainEventById(eventId)
                if (oldEvent != null) {
                    val oldEventDBModel = oldEvent as BaseEventModel
                    NotificationMngr.cancelAlarm(oldEventDBModel)
                    NotificationMngr.cancelEventProfileNotification(oldEventDBModel)
                }
                dbHelper.deleteEvent(eventId)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Sponsor ids are deleted one by one; event-sponsor relations pointing at them are not touched
     * here.
     */
    private fun deleteSponsorsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val sponsorId = reader.nextLong()
                dbHelper.deleteSponsor(sponsorId)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Speaker ids are deleted one by one.
     */
    private fun deleteSpeakersFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val speakerId = reader.nextLong()
                dbHelper.deleteSpeaker(speakerId)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Event-speaker relation ids are deleted one by one.
     */
    private fun deleteEventSpeakerRelationsFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val relationId = reader.nextLong()
                dbHelper.deleteEventSpeakerRelation(relationId)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Although the page is created and updated from a single object, deletion expects an array of
     * ids like the other sections.
     */
    private fun deleteAboutPageFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val aboutPageId = reader.nextLong()
                dbHelper.deleteAboutPage(aboutPageId)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Why-exhibit page ids are deleted one by one.
     */
    private fun deleteWhyExhibitPageFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val whyExhibitPageId = reader.nextLong()
                dbHelper.deleteWhyExhibitPage(whyExhibitPageId)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Why-visit page ids are deleted one by one.
     */
    private fun deleteWhyVisitPageFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val whyVisitPageId = reader.nextLong()
                dbHelper.deleteWhyVisitPage(whyVisitPageId)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    private fun deleteTravelInfoPagesFromJsonReader(reader: JsonReader) {
        // unimplemented
        reader.skipValue()
    }

    /**
     * Content page ids are deleted one by one.
     */
    private fun deleteContentPagesFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val contentPageId = reader.nextLong()
                dbHelper.deleteContentPage(contentPageId)
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    // Drops trailing empty segments and a leading slash from the path
    private fun checkFloorImageUrl(url: String): String {
        // "/plans/hall1/" splits into "", "plans", "hall1", ""; the trailing empty piece is
        // dropped here and the leading one below, giving "plans/hall1". An empty string splits
        // into one empty piece, which this drop removes, so the result is "".
        val list = ArrayList(listOf(*url.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))
        if (list.isNotEmpty() && list[0].isEmpty()) {
            list.removeAt(0)
        }
        return TextUtils.join("/", list)
    }

    // Downloads the image in the background into the floor plan folder, mirroring the server path
    private fun downloadFloorImage(serverPath: String) {
        // The floor plan root is read on the calling thread, so the download keeps the root that
        // was current when it was started.
        val floorRoot = FloorPlanInfoHelper.getInstance().baseUrl
        // The thread is started and not joined: sync parsing continues at once, and download
        // failures are only logged, never reported back to the caller.
        Thread {
            if (!TextUtils.isEmpty(serverPath)) {
                val serverUri = Uri.parse(serverPath)
                val pathList = ArrayList(serverUri.pathSegments)
                val fileName = pathList.removeAt(pathList.size - 1)
                val path = TextUtils.join("/", pathList)
                val saveDir = File(floorRoot, path)
                val outPath = File(floorRoot, TextUtils.join("/", arrayOf(path, fileName)))
                val baseDir = File(floorRoot, "")
                // Both the folder and the file are resolved and checked against the root before
                // anything is created; a path such as "../../x.png" resolves outside the root and
                // the download is abandoned with an error log.
                if (!isInsideDir(baseDir, saveDir) || !isInsideDir(baseDir, outPath)) {
                    Log.e(TAG, "image path outside floor plan folder: $serverPath")
                    return@Thread
                }
                // Missing parent folders are created; mkdirs failing is not checked, and
                // FileOutputStream below then throws, which is caught and logged.
                if (!saveDir.exists()) {
                    saveDir.mkdirs()
                }
                // A scheme-less path is joined onto apiUrl with a slash, which is why
                // checkFloorImageUrl strips the leading slash beforehand; a path with a scheme is
                // requested as given.
                val url = if (TextUtils.isEmpty(serverUri.scheme)) {
                    "$apiUrl/$serverPath"
                } else {
                    serverPath
                }
                var out: OutputStream? = null
                var `is`: InputStream? = null
                try {
                    Log.d(TAG, "out file: $outPath")
                    // Removing an existing copy first means the length check below passes and the
                    // image is fetched again, unless the delete itself fails on a non-empty file.
                    if (outPath.exists()) {
                        outPath.delete()
                    }
                    if (!outPath.exists() || outPath.length() == 0L) {
                        out = FileOutputStream(outPath)
                        val getStream = GetStream()
                        `is` = getStream.doRequest(url)
                        // A null stream is turned into an exception so it takes the same logging
                        // path as a failed read.
                        if (`is` == null) {
                            throw NullPointerException()
                        }
                        // Copies the response into the file; the byte count is only logged.
                        val loadCount = Utils.copyInOutBufferedStream(`is`, out)
                        Log.d(TAG, "image size: $loadCount")
                    }
                } catch (e: IOException) {
                    Log.e(TAG, "image url: $url", e)
                } catch (e: NullPointerException) {
                    Log.e(TAG, "image url: $url", e)
                } catch (e: UnauthorizedException) {
                    Log.e(TAG, "image url: $url", e)
                    NotificationCenter.sendLocalNotification("unauthorized")
                } finally {
                    try {
                        `is`?.close()
                    } catch (ex: IOException) {
                        Log.e(TAG, "", ex)
                    }
                    try {
                        out?.close()
                    } catch (ex: IOException) {
                        Log.e(TAG, "", ex)
                    }
                }
            }
        }.start()
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the check;
     * with base "/data/floor", "/data/floor/a/b.png" passes while "/data/floorX/b.png" fails.
     */
    private fun isInsideDir(base: File, target: File): Boolean {
        return try {
            val basePath = base.canonicalPath
            val targetPath = target.canonicalPath
            // Appending the separator is what stops a sibling folder whose name merely starts with
            // the base name from counting as inside.
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            targetPath == basePath || targetPath.startsWith(prefix)
        } catch (e: IOException) {
            Log.e(TAG, "", e)
            false
        }
    }

    /**
     * Content media rows come from the generic prepareContents preparer; content images below use
     * the same preparer and differ only in the table written.
     */
    private fun createContentMediaFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val contentValues = JsonParser.prepareContents(reader)
                if (contentValues.size() > 0) {
                    dbHelper.createContentMedia(contentValues)
                }
                progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Content images are inserted one per element with progress after each.
     */
    private fun createContentImagesFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                val contentValues = JsonParser.prepareContents(reader)
                if (contentValues.size() > 0) {
                    dbHelper.createContentImages(contentValues)
                }
                progressListener.synchroProgress(bufferedReader.totalReaded.toInt())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Content media ids are deleted one by one as they are read.
     */
    private fun deleteContentMediaFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                dbHelper.deleteContentMedia(reader.nextLong())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * Content image ids are deleted one by one as they are read.
     */
    private fun deleteContentImagesFromJsonReader(reader: JsonReader) {
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                dbHelper.deleteContentImages(reader.nextLong())
            }
            reader.endArray()
        } else {
            reader.skipValue()
        }
    }

    /**
     * The string values must match the server's JSON keys exactly, including the plural
     * "contacts_category_relation"; TAG is public while the key names are private to this class.
     */
    companion object {
        const val TAG = "JsonCommonHandler"
        private const val JSON_COLOR1 = "color1"
        private const val JSON_COLOR2 = "color2"
        private const val JSON_COLOR3 = "color3"
        private const val JSON_COLOR4 = "color4"
        private const val JSON_EXHIBITOR = "exhibitor"
        private const val JSON_CATEGORY = "category"
        private const val JSON_CONTACT = "contact"
        private const val JSON_EXHIBITOR_CATEGORY_RELATION = "exhibitor_category_relation"
        private const val JSON_PRODUCT_CATEGORY_RELATION = "product_category_relation"
        private const val JSON_CONTACT_CATEGORY_RELATION = "contacts_category_relation"
        private const val JSON_CLIENT_CATEGORY = "client_categories"
        private const val JSON_PRODUCT = "product"
        private const val JSON_HALL = "hall"
        private const val JSON_SECTORS = "sectors"
        private const val JSON_STAND = "stand"
        private const val JSON_EVENT_CATEGORY = "event_category"
        private const val JSON_SPONSORS = "sponsors"
        private const val JSON_SPEAKER = "speaker"
        private const val JSON_EVENT_SPEAKER_RELATION = "event_speaker_relation"
        private const val JSON_EVENT_TYPES = "event_types"
        private const val JSON_EVENT_TRACKS = "event_tracks"
        private const val JSON_EVENT = "event"
        private const val JSON_ABOUT_PAGE = "about_page"
        private const val JSON_WHY_EXHIBIT_PAGE = "why_exhibit_page"
        private const val JSON_WHY_VISIT_PAGE = "why_visit_page"
        private const val JSON_TRAVEL_INFO_PAGE = "travel_info_page"
        private const val JSON_CONTENTS = "content_pages"
        private const val JSON_FLOOR = "floor"
        private const val JSON_CONTENT_MEDIA = "content_media"
        private const val JSON_CONTENT_IMAGES = "content_images"
    }

    /**
     * Kotlin runs this block after the property declarations above, so the helper maps exist
     * before construction returns; the helpers only call back into this instance when execute
     * runs, never during map building.
     */
    init {
        // The !! throws NullPointerException here when the event has no API URL, before any map is
        // built.
        apiUrl = exhibition.apiUrl!!
        jsonMapTopLevel = initTopHelper()
        jsonMapHelperCreated = initCreatedHelper()
        jsonMapHelperUpdated = initUpdatedHelper()
        jsonMapHelperDeleted = initDeletedHelper()
    }
}
