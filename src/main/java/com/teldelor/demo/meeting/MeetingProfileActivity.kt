/*
 * Hosts MeetingProfileFragment for the meeting passed in the launching Intent, and handles the
 * fragment's cancel, confirm, reschedule and error callbacks. Rescheduling starts
 * MeetingRequestActivity for a result. An OK result sets didRescheduled, hands any returned
 * meeting to the fragment and rebuilds the fragment's view. The result reported to the caller
 * depends on the path taken: OK when going back after a reschedule, CANCELED after a cancel, and
 * OK after a confirm.
 */
package com.teldelor.demo.meeting

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import com.teldelor.demo.R
import com.teldelor.demo.activities.BaseCheckAuthActivity
import com.teldelor.demo.models.Meeting

class MeetingProfileActivity : BaseCheckAuthActivity(), MeetingProfileFragment.MeetingProfileFragmentInterface {

    companion object {

        private const val TAG = "MeetingProfAct"

        const val MEETING = "com.teldelor.demo.meeting.MeetingProfileActivity.meeting"
        const val TAG_DID_RESCHEDULED = "com.teldelor.demo.meeting.MeetingProfileActivity.did_rescheduled"
        private const val FRAGMENT_TAG = "com.teldelor.demo.meeting.MeetingProfileActivity.fragment"

        private const val MEETING_REQUEST_CODE = 100
    }

    /**
     * Set from the Intent in onCreate and again after an OK reschedule result; it decides whether
     * going back reports RESULT_OK.
     */
    var didRescheduled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meeting_profile)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        didRescheduled = intent.getBooleanExtra("com.teldelor.demo.meeting.MeetingProfileActivity.did_rescheduled", false)

        // If unparcelling fails, the error is logged and the fragment receives a null meeting.
        val meeting = try { intent.getParcelableExtra<Meeting?>("com.teldelor.demo.meeting.MeetingProfileActivity.meeting") } catch (e: Exception) {
            Log.e(TAG, "", e)
            null
        }
        // Status title, then the meeting title string. With no meeting or an Unknown status
        // (titleId 0), only the latter is shown.
        title = listOf(meeting?.meetingStatus?.titleId?.takeIf { it != 0 }, R.string.meeting_for_title).filterNotNull().joinToString(" ") { resources.getString(it) }

        // The fragment is only added on first creation. After a configuration change the fragment
        // manager restores the existing one, and replacing it would lose that state.
        if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.content, MeetingProfileFragment.newInstance(meeting), FRAGMENT_TAG)
                    .commit()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent")
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // Only a completed reschedule sets a result here; otherwise any result set earlier, or the
        // default RESULT_CANCELED, is kept.
        if (didRescheduled) {
            setResult(Activity.RESULT_OK)
        }
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK &&
                requestCode == MEETING_REQUEST_CODE) {
            didRescheduled = true
            // Written back into this Activity's Intent, so onCreate reads the flag again if it
            // runs with the same Intent.
            intent.putExtra(TAG_DID_RESCHEDULED, didRescheduled)
            (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as? MeetingProfileFragment)?.let {fragment ->
                data?.getParcelableExtra<Meeting?>("com.teldelor.demo.meeting.MeetingRequestActivity.meeting")?.also { fragment.meeting = it }
                // Detaching and re-attaching destroys and recreates the fragment's view, so a
                // newly assigned meeting is displayed; if none came back, the view is rebuilt from
                // the old one.
                supportFragmentManager.beginTransaction()
                        .detach(fragment)
                        .attach(fragment)
                        .commit()
            }
        }
    }

    override fun onMeetingCancelled() {
        setResult(Activity.RESULT_CANCELED)
        // The indefinite Snackbar stays until the OK action or another dismissal, and any
        // dismissal finishes the Activity. Confirmation follows the same flow with RESULT_OK.
        Snackbar.make(findViewById(R.id.content), R.string.meeting_cancelled_success, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok) {}
                .addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        super.onDismissed(transientBottomBar, event)
                        this@MeetingProfileActivity.finish()
                    }
                }).apply {
                    view.setBackgroundColor(Color.BLUE)
                    show()
                }
    }

    override fun onMeetingConfirmed() {
        setResult(Activity.RESULT_OK)
        Snackbar.make(findViewById(R.id.content), R.string.meeting_confirmed_success, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok) {}
                .addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        super.onDismissed(transientBottomBar, event)
                        this@MeetingProfileActivity.finish()
                    }
                }).apply {
                    view.setBackgroundColor(Color.GREEN)
                    show()
                }
    }

    override fun onMeetingReschedule(meeting: Meeting) {
        Intent(this, MeetingRequestActivity::class.java).apply {
            putExtra("com.teldelor.demo.meeting.MeetingRequestActivity.meeting", meeting)
            // The reschedule outcome comes back to onActivityResult under MEETING_REQUEST_CODE.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }.also { startActivityForResult(it, MEETING_REQUEST_CODE) }
    }

    override fun onError(message: String) {
        // Errors only show a timed Snackbar; the Activity stays open and no result is set.
        Snackbar.make(findViewById(R.id.content), message, Snackbar.LENGTH_LONG).apply {
            view.setBackgroundColor(Color.RED)
            show()
        }
    }
}
