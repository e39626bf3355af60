/*
 * Keeps a favourite flag that is flipped only after an API call answers. changeFavoriteState marks
 * progress, stores the listener and sends the request on a new thread, using params the subclass
 * supplies. The answer comes back through the receiver callbacks, which are matched by tag. A
 * success flips the flag, tells the listener and has the subclass save the state to the DB, while
 * an error or a lost connection reports failure instead. Only the flag travels through a Parcel.
 */
package com.teldelor.demo.models

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.teldelor.demo.interfaces.OnChangeFavoriteListener
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.request.ApiCommunicatorReceiver
import com.teldelor.demo.tools.request.ApiRequest
import java.io.IOException

/**
 * Base for models whose favourite flag is switched through an API call. The listener is held
 * until the answer comes.
 */
abstract class FavouritableModel : BaseObject, Parcelable, ApiCommunicatorReceiver {

    @Transient
    open var isFavorite = false
    /**
     * Explicit JVM names keep these functions from clashing with the property's own isFavorite and
     * setFavorite accessors.
     */
    @JvmName("isFavoriteFn") fun isFavorite() = isFavorite
    @JvmName("setFavoriteFn") fun setFavorite(favorite: Boolean) { isFavorite = favorite }
    @Transient
    var progressUpdate = false

    @Transient
    private var listener: OnChangeFavoriteListener? = null

    constructor(id: Long) : super(id)

    protected constructor(source: Parcel) : super(source) {
        isFavorite = source.readByte() > 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Stored as one byte after the base fields, and the Parcel constructor reads any positive
        // byte as true.
        dest.writeByte((if (isFavorite) 1 else 0).toByte())
    }

    fun changeFavoriteState(listener: OnChangeFavoriteListener) {
        progressUpdate = true
        // Held until the answer comes: callers hand in listeners that nothing else keeps.
        this.listener = listener

        Thread(Runnable {
            val params = AppDelegate.instance.defaultUserRequestParams()
            // Passes the current state, not yet toggled, so the subclass can choose between adding
            // and removing.
            updateParamsForChangeFavouriteState(params, isFavorite)

            try {
                val apiRequest = ApiRequest()
                apiRequest.receiveGet("profileappnew", params, FAVORITE_UPDATE_TAG, this)
            } catch (e: IOException) {
                e.printStackTrace()
                // A thrown IOException takes the same failure path as a lost connection.
                noInternetConnection(FAVORITE_UPDATE_TAG)
            }
        }).start()
    }

    override fun receiveResponse(response: String, tag: String) {
        Log.d(TAG, "receiveResponse: $response, tag: $tag")
        // The response body is not inspected, so any answer with this tag counts as success;
        // without a stored listener, only the progress flag changes.
        if (tag == FAVORITE_UPDATE_TAG) {
            progressUpdate = false
            // The state is flipped, reported and saved to the DB.
            listener?.let {
                isFavorite = !isFavorite
                it.statusChanged(this, true);
                updateDBFavouriteState();
                listener = null
            }
        }
    }

    override fun receiveError(errorCode: Int, reasonPhrase: String, tag: String) {
        Log.d(TAG, "receiveError: $errorCode, reasonPhrase: $reasonPhrase, tag: $tag")
        // A 401 goes to the app's unauthorized handler whatever the tag, and leaves the progress
        // flag and the listener untouched.
        if (errorCode == 401) {
            AppDelegate.instance.didReceivedUnauthorizedStatus()
        } else if (tag == FAVORITE_UPDATE_TAG) {
            progressUpdate = false
            listener?.let {
                it.statusChanged(this, false)
                listener = null
            }
        }
    }

    override fun noInternetConnection(tag: String) {
        if (tag == FAVORITE_UPDATE_TAG) {
            progressUpdate = false
            listener?.let {
                it.statusChanged(this, false)
                listener = null
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    protected abstract fun updateDBFavouriteState()

    protected abstract fun updateParamsForChangeFavouriteState(
        params: HashMap<String, String>,
        favorite: Boolean
    )

    companion object {
        private var TAG = "FavouritableModel"
        private var FAVORITE_UPDATE_TAG = "com.teldelor.favorite.update.tag"
    }

}
