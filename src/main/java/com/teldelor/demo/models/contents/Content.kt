/*
 * Models one downloadable content item, an image or a media file, that a user can add to or remove
 * from a favourites briefcase. An instance is built from values, from a database cursor row whose
 * column names depend on the table, or from a Parcel that writeToParcel filled. The content type
 * picks the database calls and request parameters for the favourite logic, and it also takes part
 * in equality. The download fields are mutable and set after construction.
 */
package com.teldelor.demo.models.contents

import android.database.Cursor
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import com.teldelor.demo.models.FavouritableModel
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.db.DBCommonConstants

import okhttp3.MediaType

class Content : FavouritableModel, Parcelable {

    enum class ContentType {
        Image, Media
    }

    enum class DownloadState {
        NoDownload, InProgress, SuccessDownload, FailDownload
    }

    val title: String
    val url: String
    val format: String
    val mType: ContentType

    var localUrl: String? = null
    var mediaType: MediaType? = null
        get() {
            // Parsed on first read and cached; if parsing yields null, the field stays null and
            // the next read parses again.
            if (field == null)
                field = when (mType) {
                    // Images store only the subtype, so a format of "png" gives image/png, while
                    // media formats are parsed as a full type.
                    ContentType.Image -> MediaType.parse("image/$format")
                    ContentType.Media -> MediaType.parse(format)
                }

            return field
        }
        private set

    var downloadedUri: Uri? = null
    var downloadId: Long = 0
    var downloadProgressState: DownloadState = DownloadState.NoDownload
    var statusTextId: Int = 0
    var reasonTextId: Int = 0

    val mime: String
        get() {
            // Replaces every slash, dot and hyphen with an underscore, so a format of "video/mp4"
            // gives "ic_mime_video_mp4".
            return "ic_mime_" + "[/.-]".toRegex().replace(format, "_")
        }


    constructor(id: Long, title: String, url: String, format: String,
                type: ContentType) : super(id) {
        this.title = title
        this.url = url
        this.format = format
        this.mType = type
    }

    /**
     * The id, title, url and format columns are looked up through names built from the table,
     * while type and isFavorite are read by their plain names.
     */
    constructor(table: String, cursor: Cursor)
            : super(cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName(table, CONTENT_COLUMN_ID)))) {
        title = cursor.getString(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName(table, CONTENT_COLUMN_TITLE)))
        val apiUri = Uri.parse(AppDelegate.instance.event?.apiUrl)
        var uri = Uri.parse(cursor.getString(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName(table, CONTENT_COLUMN_URL))))
        // Relative URLs get the scheme and host of the event API
        if (uri.scheme == null && uri.authority == null) {
            uri = uri.buildUpon().apply {
                scheme(apiUri.scheme)
                encodedAuthority(apiUri.encodedAuthority)
            }.build()
        }
        url = uri.toString()
        format = cursor.getString(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName(table, CONTENT_COLUMN_FORMAT)))
        // The stored integer is an enum ordinal: 0 is Image and 1 is Media.
        mType = ContentType.values()[cursor.getInt(cursor.getColumnIndex("type"))]

        val favColumnIndex = cursor.getColumnIndex("isFavorite")
        if (favColumnIndex >= 0)
            // The favourite flag is set only when the query returned that column.
            isFavorite = cursor.getInt(favColumnIndex) > 0
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. Null strings become empty
     * for the three required text fields.
     */
    constructor(parcel: Parcel) : super(parcel) {
        title = parcel.readString() ?: ""
        url = parcel.readString() ?: ""
        format = parcel.readString()  ?: ""
        mType = ContentType.values()[parcel.readInt()]
        localUrl = parcel.readString()
        downloadedUri = parcel.readParcelable(Uri::class.java.classLoader)
        downloadId = parcel.readLong()
        statusTextId = parcel.readInt()
        reasonTextId = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.run {
            writeString(title)
            writeString(url)
            writeString(format)
            // The type travels as its ordinal, so reordering the enum changes how parcels and
            // database rows are read.
            writeInt(mType.ordinal)
            writeString(localUrl)
            writeParcelable(downloadedUri, flags)
            writeLong(downloadId)
            writeInt(statusTextId)
            writeInt(reasonTextId)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /** Images and media have ids of their own, so an image and a media item with one id differ. */
    override fun equals(other: Any?): Boolean = super.equals(other) && mType == (other as Content).mType

    /**
     * Mixes in the type so that equal objects, which must share a type, also share a hash.
     */
    override fun hashCode(): Int = 31 * super.hashCode() + mType.hashCode()

    override fun updateDBFavouriteState() {
        // A one-item list because the helper methods take lists of ids, and no call is made when
        // dbHelper is null.
        val ids: ArrayList<Long> = ArrayList()
        ids.add(id)
        when(mType) {
            ContentType.Image -> {
                if (isFavorite)
                    AppDelegate.instance.dbHelper?.createBriefcaseImages(ids)
                else
                    AppDelegate.instance.dbHelper?.deleteUserBriefcaseImages(ids)
            }
            ContentType.Media -> {
                if (isFavorite)
                    AppDelegate.instance.dbHelper?.createBriefcaseMedia(ids)
                else
                    AppDelegate.instance.dbHelper?.deleteUserBriefcaseMedia(ids)
            }
        }
    }

    override fun updateParamsForChangeFavouriteState(params: HashMap<String, String>, favorite: Boolean) {
        // A true favorite requests removal from the briefcase, and a false one requests adding.
        if (favorite)
            params["del_from_briefcase"] = "true"
        else
            params["add_briefcase"] = "true"

        when(mType) {
            ContentType.Image -> params["file_type"] = "image"
            ContentType.Media -> params["file_type"] = "media"
        }
        params["file_id"] = id.toString()
    }

    companion object {
        const val CONTENT_COLUMN_ID = "id"
        const val CONTENT_COLUMN_TITLE = "title"
        const val CONTENT_COLUMN_URL = "url"
        const val CONTENT_COLUMN_FORMAT = "format"

        const val TABLE_IMAGES = "content_images"
        const val TABLE_MEDIA = "content_media"

        @JvmField val CREATOR : Parcelable.Creator<Content> = object : Parcelable.Creator<Content> {
            override fun createFromParcel(source: Parcel): Content {
                // Delegates to the Parcel constructor.
                return Content( source )
            }

            override fun newArray(size: Int): Array<Content?> {
                return arrayOfNulls(size)
            }
        }

        private val columnNames = arrayListOf(CONTENT_COLUMN_ID, CONTENT_COLUMN_TITLE, CONTENT_COLUMN_URL, CONTENT_COLUMN_FORMAT)

        @JvmField
        val ColumnsImages = columnNames.joinToString {
            DBCommonConstants.tableColumnASCustomName(TABLE_IMAGES, it)
        }

        @JvmField
        val ColumnsMedia = columnNames.joinToString {
            DBCommonConstants.tableColumnASCustomName(TABLE_MEDIA, it)
        }
    }
}
