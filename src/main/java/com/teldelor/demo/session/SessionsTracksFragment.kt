/*
 * Shows a checklist of session tracks and reports the ticked track ids back to the host activity.
 * On attach it reads the speaker id and any preselected ids from the activity intent, then loads
 * the tracks on a worker thread and posts them to the main thread. The list adapter is attached by
 * updateAdapters, which is called both after that load and after the view is created, so it works
 * whichever finishes last. Row taps flip the tick and the shared selectedTracks set, and the first
 * change adds an Apply item to the options menu that passes the selection to the listener.
 */
package com.teldelor.demo.session

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import com.teldelor.demo.R
import com.teldelor.demo.interfaces.OnConfirmSelectEventTracks
import com.teldelor.demo.models.SessionTrack
import com.teldelor.demo.session.adapters.SessionTrackAdapter
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager

class SessionsTracksFragment : Fragment() {
    /**
     * Set only when the host context implements OnConfirmSelectEventTracks; otherwise it stays
     * null and Apply does nothing.
     */
    private var listener: OnConfirmSelectEventTracks? = null

    /**
     * Null until the background load finishes; updateAdapters does nothing while it is null.
     */
    private var tracksList: ArrayList<SessionTrack>? = null
    /**
     * A value of 0 means no speaker filter, so updateDataSource loads every track.
     */
    var speakerId: Long = 0L
    /**
     * Ids of the ticked tracks; the same set is handed to the adapter and copied into a list on
     * Apply.
     */
    private val selectedTracks = HashSet<Long>()
    /**
     * Stays false until the first tap, which keeps the Apply item out of the menu.
     */
    private var selectedTracksChanged = false

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        listener = context as? OnConfirmSelectEventTracks

        setHasOptionsMenu(true)

        // Both extras are read from the host activity's intent; a missing id falls back to 0,
        // which loads every track.
        speakerId = activity?.intent?.getLongExtra("id", 0L) ?: 0L
        val list = activity?.intent?.getSerializableExtra("tracks") as? ArrayList<Long>

        if(list != null) {
            selectedTracks.addAll(list)
        }

        updateDataSource()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_events_categories, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The row's tick visibility is the toggle state: a hidden tick adds the adapter's row id
        // to the set, and a visible one removes it.
        this.view!!.findViewById<ListView>(R.id.tracksListView).apply {
            onItemClickListener = AdapterView.OnItemClickListener { _, view: View, _, id ->
                val imageView: ImageView = view.findViewById(R.id.track_item_tick)

                if(imageView.visibility == View.INVISIBLE) {
                    imageView.visibility = View.VISIBLE
                    selectedTracks.add(id)
                } else {
                    imageView.visibility = View.INVISIBLE
                    selectedTracks.remove(id)
                }

                selectedTracksChanged = true
                // Rebuilds the menu so that onCreateOptionsMenu now sees the changed flag and adds
                // Apply.
                activity?.invalidateOptionsMenu()
            }
        }

        updateAdapters()
    }

    internal fun updateAdapters() {
        // Returns early while there is no view or no data yet, so whichever of the two callers
        // runs second attaches the adapter.
        if (view == null) return

        val tracksList = tracksList ?: return

        val listView: ListView? = view!!.findViewById(R.id.tracksListView)
        val adapter = listView?.adapter
        // An existing SessionTrackAdapter is kept, so later calls do not replace the list or reset
        // its ticks.
        if (adapter !is SessionTrackAdapter) {
            val settingsItemAdapter = SessionTrackAdapter(tracksList, selectedTracks)
            view!!.findViewById<ListView>(R.id.tracksListView)?.adapter = settingsItemAdapter
        }
    }

    private fun updateDataSource() {
        val mainHandler = Handler(Looper.getMainLooper())

        // The database query runs off the main thread, and only the result is handed back through
        // the main-looper handler.
        Thread (Runnable {
            // For example, speakerId 0 calls getAllEventCategories, and any other id limits the
            // tracks to that speaker.
            val result: ArrayList<SessionTrack> = if(speakerId == 0L) {
                AppDelegate.getInstance().dbHelper!!.getAllEventCategories()
            } else {
                AppDelegate.getInstance().dbHelper!!.obtainEventCategoriesBySpeakerId(speakerId)
            }

            mainHandler.post {
                tracksList = result
                updateAdapters()
            }
        }).start()
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        if(selectedTracksChanged && menu != null) {
            val item = menu.add(0, R.id.menu_tracks_confirm, 0, R.string.apply)
            item?.apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                // Colours the whole title, from index 0 to its length, with the primary font
                // colour.
                val s = SpannableString(item.title.toString())
                val color = ColorManager.getPrimaryFontColor()
                s.setSpan(ForegroundColorSpan(color), 0, s.length, 0)
                title = s
            }
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only the Apply item is handled here; returning false lets other handlers process every
        // other item.
        if(item != null && item.itemId == R.id.menu_tracks_confirm) {
            listener?.confirmSelectTracks(ArrayList(selectedTracks))
            return true
        }

        return false
    }

    companion object {
        private const val TAG = "SessionsTracksFragment"
    }
}
