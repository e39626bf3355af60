/*
 * Hosts MeetingRequestFragment to request or edit a meeting, starting from either a visitor Person
 * or a Meeting passed as intent extras. If neither extra is present, the activity finishes at
 * once. The child fragments report back through three listener interfaces. The activity passes
 * their navigation and change events on to the fragment registered under TAG_FRAGMENT, and it
 * shows snackbar messages and the progress bar for them. When a request succeeds, the activity
 * returns the Meeting as a RESULT_OK result and closes.
 */
package com.teldelor.demo.meeting

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.MenuItem
import android.view.View
import com.teldelor.demo.R
import com.teldelor.demo.activities.BaseCheckAuthActivity
import com.teldelor.demo.models.Meeting
import com.teldelor.demo.models.Person
import com.teldelor.demo.tools.ColorManager
import kotlinx.android.synthetic.main.activity_meeting_request.*

class MeetingRequestActivity :
        BaseCheckAuthActivity(),
        MeetingRequestFragment.OnFragmentInteractionListener,
        MeetingRequestInfoFragment.OnInfoInteractionListener,
        MeetingRequestScheduleFragment.OnFragmentInteractionListener {

    companion object {
        /**
         * This tag is how the activity later finds the hosted fragment again to pass events to it.
         */
        const val TAG_FRAGMENT = "com.teldelor.demo.meeting.MeetingRequestActivity.fragment"
        const val TAG_REQUEST_VISITOR = "com.teldelor.demo.meeting.MeetingRequestActivity.visitor"
        /**
         * The same key is used to read an incoming meeting and to return the finished meeting in
         * the result Intent.
         */
        const val TAG_MEETING = "com.teldelor.demo.meeting.MeetingRequestActivity.meeting"

        /**
         * Passes only the visitor, so the screen opens without an existing meeting.
         */
        fun startMeeting(context: Context, contact: Person) {
            val intent = Intent(context, MeetingRequestActivity::class.java)
            intent.putExtra(TAG_REQUEST_VISITOR, contact)
            intent.putExtra("is_hierarchy", true)
            // The NEW_TASK flag lets a non-Activity Context start this screen. Because
            // startActivity is used, the caller receives no result.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_meeting_request)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.title_activity_meeting_request)

        val visitor = intent.getParcelableExtra<Person>(TAG_REQUEST_VISITOR)
        val meeting = intent.getParcelableExtra<Meeting>(TAG_MEETING)
        // The screen goes ahead when at least one of visitor or meeting is present. Either one may
        // still be null when handed to newInstance.
        if (visitor != null || meeting != null) {
            progressBar.indeterminateDrawable
                    .setColorFilter(ColorManager.primaryTintColor, PorterDuff.Mode.SRC_IN)
            // After a configuration change, the fragment manager restores the tagged fragment
            // itself. This check keeps a new fragment from replacing it and wiping its state.
            if (supportFragmentManager.findFragmentByTag(TAG_FRAGMENT) == null) {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.contentWrap,
                                MeetingRequestFragment.newInstance(visitor, meeting),
                                TAG_FRAGMENT)
                        .commit()
            }
        } else {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves like the back button.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun showMessage(message: String, error: Boolean) {

        // The snackbar is anchored to nextPageBtn when that view is in the current layout,
        // otherwise to contentScrollWrap.
        val view: View = findViewById<View>(R.id.nextPageBtn) ?: findViewById(R.id.contentScrollWrap)

        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
        if (error) {
            // Only errors change the background. Other messages keep the default snackbar style.
            snackbar.view.setBackgroundColor(Color.RED)
        }
        snackbar.show()
    }

    // Same as the String version, but the message is a string resource id.
    override fun showMessage(message: Int, error: Boolean) {

        val view: View = findViewById<View>(R.id.nextPageBtn) ?: findViewById(R.id.contentScrollWrap)

        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
        if (error) {
            snackbar.view.setBackgroundColor(Color.RED)
        }
        snackbar.show()
    }

    override fun setProgressState(inProgress: Boolean) {
        if (inProgress) {
            progressBar.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.GONE
        }
    }

    // A caller that used startActivityForResult reads the meeting back under TAG_MEETING.
    override fun onFinishRequestSuccess(meeting: Meeting) {
        val data = Intent()
        data.putExtra(TAG_MEETING, meeting)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun showError(message: String?) {
        // A null message is dropped without showing anything.
        message?.let { showMessage(it, true) }
    }

    // The as? cast makes this a no-op when no MeetingRequestFragment is attached under the tag.
    // The three forwarding methods below work the same way.
    override fun onNextButtonClick() {
        (supportFragmentManager
                .findFragmentByTag(TAG_FRAGMENT) as? MeetingRequestFragment)
                ?.onNextButtonClick()
    }

    // Any change in the info fragment is reported to the main fragment as an interval change.
    override fun didInfoChanged() {
        (supportFragmentManager
                .findFragmentByTag(TAG_FRAGMENT) as? MeetingRequestFragment)
                ?.didChangedInterval()
    }

    override fun onDoneButtonClicked() {
        (supportFragmentManager
                .findFragmentByTag(TAG_FRAGMENT) as? MeetingRequestFragment)
                ?.onDoneButtonClick()
    }

    override fun onPrevButtonClicked() {
        (supportFragmentManager
                .findFragmentByTag(TAG_FRAGMENT) as? MeetingRequestFragment)
                ?.onPrevButtonClick()
    }
}
