/*
 * Shows the content list of one exhibitor. That exhibitor is passed in through the arguments built
 * by `newInstance`. `getList` reads the contents from the database on a background thread and
 * posts them to the main thread. There they are shown and their count is reported to the parent
 * fragment, when the parent implements `OnContentListReadyListener`.
 */
package com.teldelor.demo.exhibitor

import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.teldelor.demo.content.ContentsFragment
import com.teldelor.demo.models.Exhibitor
import com.teldelor.demo.tools.AppDelegate

class ExhibitorContentFragment : ContentsFragment() {

    private lateinit var exhibitor: Exhibitor
    var listReadyListener: OnContentListReadyListener? = null

    companion object {
        private const val TAG = "ExhibitorProfCFragment"
        /**
         * The class name prefixes the key so it cannot clash with keys used by the base class.
         */
        private val ARG_EXHIBITOR = ExhibitorContentFragment::class.java.name + "exhibitor"
        fun newInstance(param: Exhibitor) =
            ExhibitorContentFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_EXHIBITOR, param)
                    // Written under a literal key string, so the base fragment must read exactly
                    // this name.
                    putBoolean("ContentsFragment.isFavorite", false)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            // Without this argument `exhibitor` stays uninitialised, and `getList` would throw
            // when it reads `exhibitor.id`.
            getParcelable<Exhibitor>(ARG_EXHIBITOR)?.run {
                exhibitor = this
            }
        }
        // Null when the parent does not implement the interface; the posted result then sets no
        // items.
        listReadyListener = parentFragment as? OnContentListReadyListener
    }

    override fun onDestroy() {
        // Cleared here so a database result posted after destruction skips `setItems`.
        listReadyListener = null
        super.onDestroy()
    }

    override fun getList() {
        super.getList()
        Handler(Looper.getMainLooper()).let { handler ->
            Thread {
                // Nothing is posted when `dbHelper` or the query result is null.
                AppDelegate.instance.dbHelper?.getContentsFromDb(exhibitor.id)?.let { list ->
                    handler.post {
                        listReadyListener?.let {
                            setItems(list)
                            it.contentsListReady(list.size)
                        }
                    }
                }
            }.start()
        }
    }

    interface OnContentListReadyListener {
        fun contentsListReady(count: Int)
    }
}
