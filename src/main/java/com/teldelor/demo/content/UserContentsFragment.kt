/*
 * Shows the contents list in favourite mode. Its items are loaded from the database on a worker
 * thread and posted back to the main thread, where setItems applies them.
 */
package com.teldelor.demo.content

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.teldelor.demo.R
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.ui.widget.NonScrollListView

class UserContentsFragment : ContentsFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before loading starts, so the flag is already in place when the items arrive.
        isFavoriteFragment = true
        obtainContents()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val listView = this.view!!.findViewById<NonScrollListView>(R.id.list_view)
        listView?.setExpanded(false)
    }

    private fun obtainContents() {
        val handler = Handler(Looper.getMainLooper())
        Thread(Runnable {
            val dbHelper = AppDelegate.instance.dbHelper
            val contents = dbHelper?.getBreifcaseContentsFromDb()
            // A null result posts nothing, so the list stays as it was.
            contents?.let { res ->
                handler.post {
                    setItems(res)
                }
            }
        }).start()
    }

}
