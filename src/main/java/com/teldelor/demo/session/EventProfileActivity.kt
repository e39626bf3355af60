/*
 * Hosts a session profile screen. onCreate loads the session by the id in the intent, closes the
 * activity when it cannot be found, and adds one SessionProfileFragment under a fixed tag. The
 * same tag is used later to find that fragment, both to feed it touch events in landscape and to
 * avoid adding a second copy after recreation. Callbacks from the fragment and the speaker list
 * open a speaker, a hall plan or a price snackbar. The screens it opens get is_hierarchy set to
 * true, so their up button returns here.
 */
package com.teldelor.demo.session

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import com.teldelor.demo.R
import com.teldelor.demo.activities.BaseCheckAuthActivity
import com.teldelor.demo.activities.MainActivity
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.analytic.AnalyticService
import com.teldelor.demo.floorplan.HallPlanActivity
import com.teldelor.demo.interfaces.DrawerControllerEnableMenuInterface
import com.teldelor.demo.interfaces.SpeakersItemClickListener
import com.teldelor.demo.models.Person
import com.teldelor.demo.models.Session
import com.teldelor.demo.models.menu.ApplicationMenuItemBase
import com.teldelor.demo.tools.AppDelegate

class EventProfileActivity :
        BaseCheckAuthActivity(),
        SpeakersItemClickListener,
        DrawerControllerEnableMenuInterface,
        SessionProfileFragment.SessionProfileFragmentListener {

    private lateinit var event: Session

    override fun hideOptionsMenu(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_event_profile)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val supportActionBar = supportActionBar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val intent = intent
        // Without an intent or the extra, the id stays 0, which goes to the lookup like any other
        // id.
        var eventId = 0L
        if (intent != null) {
            eventId = getIntent().getLongExtra(EVENT_ID, 0)
        }
        // When there is no database helper or no matching session, the activity finishes and
        // returns before any fragment is added.
        event = AppDelegate.getInstance().dbHelper?.obtainEventById(eventId) ?: run {
            finish()
            return
        }

        val fm = supportFragmentManager
        // After recreation the fragment manager restores the fragment under this tag, so adding it
        // again would stack a second copy.
        if (fm.findFragmentByTag(TAG_TASK_FRAGMENT) == null) {
            val fragment = SessionProfileFragment.newInstance(event)

            fm.beginTransaction()
                    .add(R.id.container, fragment, TAG_TASK_FRAGMENT)
                    .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_event, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // True when this screen was opened from another screen of this flow, so up acts as
            // back; otherwise up jumps to the main activity's sessions menu.
            val isHierarchy = intent.getBooleanExtra("is_hierarchy", false)
            if (isHierarchy) {
                onBackPressed()
            } else {
                MainActivity.selectMenu(this, AppDelegate.getInstance().config?.getAppMenuSessions() as ApplicationMenuItemBase?)
            }
        }

        // super still runs for every item, home included, after the navigation above.
        return super.onOptionsItemSelected(item)
    }

    override fun speakerItemClicked(speaker: Person) {
        AnalyticService.sendAnalytics(AnalyticPage.Speaker, speaker.id)

        val intent = Intent(applicationContext, SpeakerProfileActivity::class.java)
        intent.putExtra("com.teldelor.SpeakerProfileActivity.speaker", speaker)
        intent.putExtra("is_hierarchy", true)
        startActivity(intent)

    }

    override fun dispatchTouchEvent(me: MotionEvent): Boolean {
        val config = resources.configuration
        // Only in landscape are raw touch events also fed to the fragment's detector before normal
        // dispatch, whose result is returned unchanged.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val sessionProfileFragment = supportFragmentManager.findFragmentByTag(TAG_TASK_FRAGMENT) as? SessionProfileFragment
            sessionProfileFragment?.detector?.onTouchEvent(me)
        }
        return super.dispatchTouchEvent(me)
    }

    override fun didSelectHall(hallId: Long) {
        val intentHall = Intent(this, HallPlanActivity::class.java)
        intentHall.putExtra("com.teldelor.demo.floorplan.HallPlanActivity.hall_id", hallId)
        intentHall.putExtra("is_hierarchy", true)
        startActivity(intentHall)
    }

    override fun showPriceAlert() {
        val snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.event_price_alert, Snackbar.LENGTH_LONG)
        snackbar.view.setBackgroundColor(Color.RED)
        snackbar.show()
    }

    companion object {
        const val EVENT_ID = "com.teldelor.EventProfileActivity.event.id"
        private const val TAG = "EventProfAct"

        private const val TAG_TASK_FRAGMENT = "task_fragment"
    }

}
