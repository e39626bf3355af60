/*
 * Shows a list of downloadable Content items and ties each one to the system DownloadManager,
 * matching manager records to items by URL through itemsMap, which setItems rebuilds.
 * startDownload asks the host activity for write permission, then enqueues a request and marks the
 * item InProgress. updateAdaptersItems reads every manager record on a background thread, removes
 * records whose URL matches no item, posts status updates to the main thread and only then hands
 * the list to the superclass. A completion broadcast refreshes one item and redraws its visible
 * row. Tapping a finished item either opens the file or shows the failure reason.
 */
package com.teldelor.demo.content

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.support.v4.content.FileProvider
import android.util.Log
import android.view.View

import com.teldelor.demo.R
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.fragments.ExpandableListFragment
import com.teldelor.demo.interfaces.ChangeDownloadStateListener
import com.teldelor.demo.interfaces.OnChangeFavoriteListener
import com.teldelor.demo.interfaces.ShowInfoInterface
import com.teldelor.demo.models.FavouritableModel
import com.teldelor.demo.models.contents.Content
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.ui.widget.NonScrollListView

import java.io.File

/**
 * Rows of ContentsAdapter call back into startDownload and cancelDownload; the host activity
 * supplies ShowInfoInterface and RequestPermissionListener, and if it implements neither, info
 * messages and downloads silently do nothing because the safe casts leave those fields null.
 */
open class ContentsFragment : ExpandableListFragment<Content>(), ChangeDownloadStateListener {

    companion object {
        private const val TAG = "ContentsFragment"

        /**
         * The flag travels in the arguments Bundle so it survives recreation; onCreate reads it
         * back into isFavoriteFragment.
         */
        fun newInstance(isFavorite: Boolean = false): ContentsFragment {
            val fragment = ContentsFragment()
            fragment.arguments = Bundle().apply {
                putBoolean(TAG_ISFAVORITE, isFavorite)
            }
            return fragment
        }

        /**
         * With the template this key is "ContentsFragment.isFavorite".
         */
        const val TAG_ISFAVORITE = "${TAG}.isFavorite"
    }

    /**
     * Set in onCreate; while it is null every download call below is skipped by the safe calls.
     */
    var downloadManager: DownloadManager? = null
    var isFavoriteFragment: Boolean = false

    private var showInfoListener: ShowInfoInterface? = null
    /**
     * Keys are item URLs, the same value DownloadManager reports in COLUMN_URI, so both query
     * paths can find the item behind a manager record; if two items share a URL, the later one
     * wins.
     */
    val itemsMap = hashMapOf<String, Content>()
    private var permissionListener: RequestPermissionListener? = null

    /**
     * Only finished states act: success opens the file and failure shows the stored status and
     * reason, while NoDownload and InProgress ignore the tap.
     */
    override fun detailsForObject(content: Content, view: View?) {
        when (content.downloadProgressState) {
            Content.DownloadState.SuccessDownload -> {
                handleSuccessDownload(content)
            }
            Content.DownloadState.FailDownload -> {
                handleFailedDownload(content)
            }
            else -> {
                // just nothing
            }
        }
    }

    /**
     * No context means no adapter; the adapter starts empty and gets its items later through the
     * superclass.
     */
    override fun getAdapter(context: Context?): CustomArrayAdapter<Content>? = context?.let {
        ContentsAdapter(it, ArrayList(), this as OnChangeFavoriteListener, this as ChangeDownloadStateListener)
    }

    /**
     * In the favourites list, a successful favourite change takes the item out of the list;
     * setNotifyOnChange makes that remove refresh the list at once, and isAdded drops callbacks
     * that arrive after detach.
     */
    override fun statusChanged(model: FavouritableModel, success: Boolean) {
        if (isAdded) {
            this.getListAdapter()?.setNotifyOnChange(true)
            if (isFavoriteFragment && success) {
                this.getListAdapter()?.remove(model as Content)
            }
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        showInfoListener = context as? ShowInfoInterface
        permissionListener = context as? RequestPermissionListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, with its downloadManager and itemsMap, when the host is recreated
        // on a configuration change.
        retainInstance = true

        downloadManager = context?.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
        // Missing arguments fall back to a normal, non-favourites list.
        isFavoriteFragment = arguments?.getBoolean(TAG_ISFAVORITE) ?: false
    }

    override fun onDetach() {
        showInfoListener = null
        super.onDetach()
    }

    override fun startDownload(content: Content) {
        // The enqueue work is wrapped in a lambda so it can run either right here or later from
        // the permission listener.
        val permissionCallback: () -> Unit = {
            val publicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val downloadPath = publicDirectory.absolutePath
            val destinationDir = File(downloadPath)

            if (!destinationDir.exists()) {
                // setDestinationInExternalPublicDir throws IllegalStateException when this
                // directory cannot be used, which the catch below logs.
                destinationDir.mkdirs()
            }

            val downloadUri = Uri.parse(content.url)
            val downloadRequest: DownloadManager.Request?
            try {
                // The file is named after content.title inside the public Downloads folder, and
                // the request may use Wi-Fi or mobile data but not roaming.
                downloadRequest = DownloadManager.Request(downloadUri)
                        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setTitle(content.title)
                        .setDescription("Data download")
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, content.title)
                // The returned id is what cancelDownload and the completion receiver use later; -1
                // stands for no manager record.
                content.downloadId = downloadManager?.enqueue(downloadRequest) ?: -1
                content.downloadProgressState = Content.DownloadState.InProgress
            } catch (ex: IllegalStateException) {
                // After an exception the item keeps its previous id and state.
                Log.e(TAG, "", ex)
            }
        }

        // A true result means the permission is already held, so the callback runs here at once;
        // otherwise the callback has been handed to the host and nothing runs here.
        if (permissionListener?.requestWriteExternalPermission(permissionCallback) == true) {
            permissionCallback.invoke()
        }
    }

    override fun cancelDownload(content: Content) {
        // remove stops the download and drops its record, and the reset lets the row show the item
        // as not downloaded again.
        downloadManager?.remove(content.downloadId)
        content.downloadId = -1L
        content.downloadProgressState = Content.DownloadState.NoDownload
    }

    /**
     * Both completion callbacks go through detailsForObject, so a finished download gets the same
     * handling as a tap on the item.
     */
    override fun afterFailDownload(model: Content) {
        detailsForObject(model, null)
    }

    override fun afterSuccessDownload(model: Content) {
        detailsForObject(model, null)
    }

    /**
     * The map must be rebuilt whenever the list changes, or later manager records would be matched
     * against stale items.
     */
    override fun setItems(list: Collection<Content>) {
        super.setItems(list)

        itemsMap.clear()
        list.forEach {
            val content = (it as Content)
            itemsMap[content.url] = content
        }
    }

    /**
     * The DownloadManager query runs off the main thread. Because the Handler queue runs posts in
     * order, every updateDownloadStatus posted inside the loop runs before the final post that
     * hands the list to the superclass.
     */
    override fun updateAdaptersItems(list: ArrayList<Content>) {
        val handler = Handler(Looper.getMainLooper())
        val thread = Thread(object : Runnable {
            override fun run() {
                val query = DownloadManager.Query()
                val cursor = downloadManager?.query(query)
                if (cursor != null) {
                    // An unfiltered Query returns every record the manager holds for this app.
                    var hasNext = cursor.moveToFirst()
                    while (hasNext) {
                        val url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI))
                        val downloadId = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID)).toLong()

                        val content = itemsMap?.get(url)

                        // A record whose URL matches no current item is removed from the manager,
                        // so an item that leaves the list loses its download on the next refresh.
                        if (content == null) {
                            downloadManager?.remove(downloadId)
                        } else {
                            content.downloadId = downloadId
                            content.localUrl = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                            content.downloadedUri = downloadManager?.getUriForDownloadedFile(content.downloadId)
                            val downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                            val reasonStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))

                            // Mapping the status is posted to the main thread, where the adapter
                            // reads these fields.
                            handler.post(object : Runnable {
                                override fun run() {
                                    updateDownloadStatus(content, downloadStatus, reasonStatus)
                                }
                            })
                        }
                        hasNext = cursor.moveToNext()
                    }
                    cursor.close()
                }

                // continue updating the adapter on the main thread
                handler.post { super@ContentsFragment.updateAdaptersItems(list) }
            }
        })
        thread.start()
    }

    /**
     * Maps a DownloadManager status and reason onto the item's DownloadState and two string ids,
     * which default to unknown. For example, STATUS_PAUSED with PAUSED_QUEUED_FOR_WIFI gives
     * InProgress, the paused text and the queued-for-Wi-Fi reason. Pending, running and successful
     * keep the unknown reason, and success and failure reset downloadId to -1.
     */
    internal fun updateDownloadStatus(content: Content?, downloadStatus: Int, reasonStatus: Int) {
        var statusTextId = R.string.download_status_unknown
        var reasonTextId = R.string.download_fail_reason_unknown

        when (downloadStatus) {
            DownloadManager.STATUS_PENDING -> {
                statusTextId = R.string.download_status_pending
                content?.downloadProgressState = Content.DownloadState.InProgress
            }

            DownloadManager.STATUS_RUNNING -> {
                statusTextId = R.string.download_status_running
                content?.downloadProgressState = Content.DownloadState.InProgress
            }
            // A paused download still counts as InProgress; pause reasons other than the three
            // listed keep the unknown reason.
            DownloadManager.STATUS_PAUSED -> {
                content?.downloadProgressState = Content.DownloadState.InProgress
                statusTextId = R.string.download_status_paused
                when (reasonStatus) {
                    DownloadManager.PAUSED_QUEUED_FOR_WIFI -> {
                        reasonTextId = R.string.download_fail_reason_queued_for_wifi
                    }
                    DownloadManager.PAUSED_WAITING_FOR_NETWORK -> {
                        reasonTextId = R.string.download_fail_reason_waiting_for_network
                    }
                    // the download will be retried later
                    DownloadManager.PAUSED_WAITING_TO_RETRY -> {
                        reasonTextId = R.string.download_fail_reason_waiting_for_retry
                    }
                }
            }
            DownloadManager.STATUS_SUCCESSFUL -> {
                content?.downloadId = -1
                statusTextId = R.string.download_status_successful
                content?.downloadProgressState = Content.DownloadState.SuccessDownload
            }
            DownloadManager.STATUS_FAILED -> {
                content?.downloadProgressState = Content.DownloadState.FailDownload
                content?.downloadId = -1L
                statusTextId = R.string.download_status_failed
                // For failures, COLUMN_REASON can also hold an HTTP status code, and any value not
                // listed here keeps the unknown reason.
                when (reasonStatus) {
                    DownloadManager.ERROR_CANNOT_RESUME -> {
                        reasonTextId = R.string.download_fail_reason_cannot_resume
                    }
                    DownloadManager.ERROR_DEVICE_NOT_FOUND -> {
                        reasonTextId = R.string.download_fail_reason_device_not_found
                    }
                    DownloadManager.ERROR_FILE_ALREADY_EXISTS -> {
                        reasonTextId = R.string.download_fail_reason_file_already_exists
                    }
                    DownloadManager.ERROR_FILE_ERROR -> {
                        reasonTextId = R.string.download_fail_reason_file_error
                    }
                    DownloadManager.ERROR_HTTP_DATA_ERROR -> {
                        reasonTextId = R.string.download_fail_reason_http_data_error
                    }
                    DownloadManager.ERROR_INSUFFICIENT_SPACE -> {
                        reasonTextId = R.string.download_fail_reason_insufficient_space
                    }
                    DownloadManager.ERROR_TOO_MANY_REDIRECTS -> {
                        reasonTextId = R.string.download_fail_reason_many_redirects
                    }
                    DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> {
                        reasonTextId = R.string.download_fail_reason_unhandled_http_code
                    }
                    DownloadManager.ERROR_UNKNOWN -> {
                        reasonTextId = R.string.download_fail_reason_unknown
                    }
                }
            }
        }
        content?.statusTextId = statusTextId
        content?.reasonTextId = reasonTextId
        Log.d(TAG, "url: ${content?.url}, status: ${resources.getString(statusTextId)}, reason: ${resources.getString(reasonTextId)}")
    }

    /**
     * Downloads report completion by system broadcast, so this fragment adds its own receiver next
     * to whatever the superclass registers; unregisterReceiver undoes the two steps in reverse
     * order.
     */
    override fun registerReceiver() {
        super.registerReceiver()
        // DownloadManager's broadcast is the system's, so the receiver is registered with it.
        context?.registerReceiver(mDownloadingProgressReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    override fun unregisterReceiver() {
        context?.unregisterReceiver(mDownloadingProgressReceiver)
        super.unregisterReceiver()
    }

    /**
     * Handles completion of any download but acts only when the finished record's URL is in
     * itemsMap; it then refreshes the item's fields and status and redraws only that item's row.
     */
    private val mDownloadingProgressReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
                val query = DownloadManager.Query()
                query.setFilterById(downloadId)
                val cursor = downloadManager?.query(query)
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        val url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI))
                        val content = itemsMap?.get(url)
                        if (content != null) {
                            // These are column indexes, not values; the values are read with
                            // getInt in the updateDownloadStatus call.
                            val downloadStatus = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                            val reasonStatus = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)

                            content.localUrl = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                            content.downloadId = downloadId
                            content.downloadedUri = downloadManager?.getUriForDownloadedFile(downloadId)

                            updateDownloadStatus(content, cursor.getInt(downloadStatus), cursor.getInt(reasonStatus))
                            updateContent(content)
                        }
                    }
                    cursor.close()
                }
            }
        }
    }

    /**
     * Redraws one row in place when it is on screen. The adapter position is converted to a child
     * index of the list view: with firstVisiblePosition 5 and the item at position 7, child 2 is
     * updated. Items that are off screen, or not in the adapter (position -1), are skipped.
     */
    private fun updateContent(content: Content) {
        val localAdapter = this.getListAdapter() as? ContentsAdapter

        if (localAdapter != null) {
            val listView = view!!.findViewById<NonScrollListView>(R.id.list_view)
            if (listView != null) {
                val first = listView.firstVisiblePosition
                val last = listView.lastVisiblePosition

                val currentPos = localAdapter.getPosition(content)

                if (first <= currentPos && last >= currentPos) {
                    val index = currentPos - first;
                    val view = listView.getChildAt(index)
                    localAdapter.updateRow(content, view)
                }
            }
        }
    }

    /**
     * Uses the string ids stored by updateDownloadStatus; without a context both parts are empty
     * and the message is just ": ".
     */
    private fun handleFailedDownload(content: Content) {
        val status = context?.resources?.getString(content.statusTextId) ?: ""
        val reason = context?.resources?.getString(content.reasonTextId) ?: ""
        showInfoListener?.showInfo(this, ShowInfoInterface.InfoType.Info, "$status: $reason")
    }

    private fun handleSuccessDownload(content: Content) {
        Log.d(TAG, "${content.localUrl} - ${content.downloadedUri}")
        val target = Intent(Intent.ACTION_VIEW)

        val context = AppDelegate.instance.context
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val path = content.localUrl!!.replace("file://", "")
            val authority = context.packageName + ".provider"
            val file = File(path)
            val contentUri = FileProvider.getUriForFile(context, authority, file)
            target.setDataAndType(contentUri, content.mediaType.toString())
            target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val previewApps = context.packageManager.queryIntentActivities(target, PackageManager.MATCH_DEFAULT_ONLY)

            for (app in previewApps) {
                context.grantUriPermission(app.activityInfo.packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } else {
            val uri = Uri.fromFile(File(content.localUrl))
            target.data = uri
        }

        // Needed because the application context is not an Activity and cannot otherwise start
        // one.
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // A null result means no installed app can open this file, so a message is shown instead.
        if (target.resolveActivity(context.packageManager) != null) {
            context.startActivity(target)
        } else {
            showInfoListener?.showInfo(this, ShowInfoInterface.InfoType.Info, R.string.download_cant_open_fail)
        }
    }

    /**
     * Implemented by the host activity. A true result means write access is already granted, and
     * the caller then runs the callback itself.
     */
    interface RequestPermissionListener {
        fun requestWriteExternalPermission(permissionGrantedCallback: () -> Unit): Boolean
    }
}
