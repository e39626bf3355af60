/*
 * Hosts the speaker profile screen and sends its actions to other screens. It needs a Speaker in
 * the SPEAKER extra, adds one SpeakerProfileFragment under TAG_FRAGMENT, and finishes at once
 * without that extra. Track filtering is a round trip: a fragment asks for the picker, the
 * activity remembers that fragment in currentFragment, and onActivityResult hands the chosen ids
 * back and logs one analytics event per id. Event taps, messaging, meeting requests and landscape
 * touch gestures are also routed from here.
 */
package com.teldelor.demo.session

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import com.teldelor.demo.R
import com.teldelor.demo.activities.BaseCheckAuthActivity
import com.teldelor.demo.activities.MainActivity
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.analytic.AnalyticService
import com.teldelor.demo.fragments.ButtonsBlockFragment
import com.teldelor.demo.interfaces.DrawerControllerEnableMenuInterface
import com.teldelor.demo.interfaces.EventItemClickListener
import com.teldelor.demo.interfaces.EventsTracksButtonClickListener
import com.teldelor.demo.meeting.MeetingRequestActivity
import com.teldelor.demo.messages.ChatActivity
import com.teldelor.demo.models.FavouritableModel
import com.teldelor.demo.models.Speaker
import com.teldelor.demo.tools.AppDelegate

class SpeakerProfileActivity : BaseCheckAuthActivity(), EventItemClickListener, DrawerControllerEnableMenuInterface, EventsTracksButtonClickListener, ButtonsBlockFragment.OnButtonsBlockInteractionListener {

    /**
     * Holds the fragment that asked for the track picker, from the launch until a result list
     * arrives or the activity is destroyed.
     */
    private var currentFragment: SelectedTracksInterface? = null
    private lateinit var speaker: Speaker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speaker)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (intent.hasExtra(SPEAKER)) {
            speaker = intent.getParcelableExtra(SPEAKER)

            // After recreation the fragment manager has already restored the tagged fragment, so a
            // second copy is not added.
            if (supportFragmentManager.findFragmentByTag(TAG_FRAGMENT) == null) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.add(R.id.container, SpeakerProfileFragment.newInstance(speaker), TAG_FRAGMENT).commit()
            }

        } else finish()

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_event, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up works as Back when the caller set is_hierarchy; otherwise it opens the sessions
            // menu of MainActivity.
            if (intent.getBooleanExtra("is_hierarchy", false)) {
                onBackPressed()
            } else {
                MainActivity.selectMenu(this, AppDelegate.getInstance().config?.getAppMenuSessions())
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        currentFragment = null

        super.onDestroy()
    }

    override fun eventItemClicked(id: Long) {
        AnalyticService.sendAnalytics(AnalyticPage.Event, id)

        val intent = Intent(applicationContext, EventProfileActivity::class.java)
        intent.putExtra("com.teldelor.EventProfileActivity.event.id", id)
        startActivity(intent)
    }

    override fun eventsTracksButtonClicked(trackIds: ArrayList<Long>, fragment: SelectedTracksInterface) {
        val intent = Intent(applicationContext, SessionsCategoriesActivity::class.java)
        // These extra keys, tracks and id, match the keys SessionsTracksFragment reads from its
        // host activity's intent.
        intent.putExtra("tracks", trackIds)
        intent.putExtra("id", speaker.id)
        startActivityForResult(intent, 1)
        currentFragment = fragment
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 1 matches the launch in eventsTracksButtonClicked; a cancelled result
        // leaves the filter unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            val set = HashSet<Long>()
            val array = data?.getSerializableExtra("result") as? ArrayList<Long>

            // currentFragment is cleared only once a result list has arrived, so a result without
            // a list leaves the requester in place.
            if (array != null) {
                set.addAll(array)
                currentFragment?.setSelectedCategories(set)

                for (id in array) {
                    AnalyticService.sendAnalytics(AnalyticPage.FilterEventCategory, id)
                }

                currentFragment = null
            }
        }
    }

    override fun sendMessage(fragment: Fragment, model: FavouritableModel) {
        // When this screen was opened from a chat, going back returns to that chat instead of
        // starting a new one.
        if (intent != null && intent.getBooleanExtra(TAG_FROM_CHAT, false)) {
            onBackPressed()
        } else {
            ChatActivity.startChat(this, speaker)
        }
    }

    override fun addMeeting(fragment: Fragment, model: FavouritableModel) {
        MeetingRequestActivity.startMeeting(this, speaker)
    }

    override fun dispatchTouchEvent(me: MotionEvent): Boolean {
        // In landscape every touch is also fed to the profile fragment's gesture detector; its
        // result is ignored and normal dispatch always continues.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            (supportFragmentManager.findFragmentByTag(TAG_FRAGMENT) as? SpeakerProfileFragment)?.detector?.onTouchEvent(me)
        }

        return super.dispatchTouchEvent(me)
    }

    override fun updateColors() {
        super.updateColors()
    }

    override fun changeFavoriteState(fragment: Fragment, model: FavouritableModel) {
    }

    override fun hideOptionsMenu(): Boolean {
        return false
    }

    companion object {
        /**
         * Extra key for the Speaker that onCreate requires.
         */
        const val SPEAKER = "com.teldelor.SpeakerProfileActivity.speaker"
        /**
         * Boolean extra that makes sendMessage go back instead of opening a chat.
         */
        const val TAG_FROM_CHAT = "com.teldelor.SpeakerProfileActivity.from.chat"
        private const val TAG_TASK_FRAGMENT = "task_fragment"
        private const val TAG = "SpeakerProfileActivity"
        /**
         * Tag used both to add the profile fragment and to find it again in onCreate and
         * dispatchTouchEvent.
         */
        private const val TAG_FRAGMENT = "com.teldelor.SpeakerProfileActivity.fragment"
    }
}
