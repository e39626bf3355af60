/*
 * Hosts a single MatchingListFragment in R.id.container and implements its interaction interface.
 * The settings callback opens FilterListActivity, and the meeting-request callback opens
 * MeetingRequestActivity with the Person as an extra. Each is started for a result under its own
 * request code, and only a successful settings result is matched in onActivityResult.
 */
package com.teldelor.demo.matching

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.teldelor.demo.R
import com.teldelor.demo.activities.BaseCheckAuthActivity
import com.teldelor.demo.matching.config.FilterListActivity
import com.teldelor.demo.matching.model.BMObject
import com.teldelor.demo.meeting.MeetingRequestActivity
import com.teldelor.demo.models.Person

class MatchingListActivity : BaseCheckAuthActivity(), MatchingListFragment.OnFragmentInteraction {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_matching_list)

    // After recreation the fragment manager restores the tagged fragment, so adding one only when
    // it is absent avoids stacking a second list.
    if(supportFragmentManager.findFragmentByTag(TAG_FRAGMENT) == null){
      val fragment = MatchingListFragment()
      supportFragmentManager.beginTransaction()
              .replace(R.id.container, fragment, TAG_FRAGMENT)
              .commit()
    }

  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Both conditions must hold: a cancelled filter screen, or a meeting result, is ignored.
    if(resultCode == Activity.RESULT_OK && requestCode == SETTINGS_REQUEST_CODE){
      val fragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT) as? MatchingListFragment
    }

  }

  override fun onMatchingSettings() {
    val intent = Intent(this, FilterListActivity::class.java)
    startActivityForResult(intent, SETTINGS_REQUEST_CODE)
  }

  override fun onMatchingItemSelect(matching: BMObject) {

  }

  override fun onMatchingMeetingRequest(person: Person) {
    val intent = Intent(this, MeetingRequestActivity::class.java)
    // The extra key is a fully qualified string, so the receiving activity must read exactly this
    // name.
    intent.putExtra("com.teldelor.demo.meeting.MeetingRequestActivity.visitor", person)
    startActivityForResult(intent, MEETING_REQUEST_CODE)
  }

  override fun onMatchingMessage(person: Person) {

  }

  companion object {
    /**
     * Separate codes let onActivityResult tell the settings result apart from the meeting result.
     */
    private const val SETTINGS_REQUEST_CODE = 274
    private const val MEETING_REQUEST_CODE = 275
    private const val TAG_FRAGMENT = "com.teldelor.demo.matching.MatchingListActivity.fragment"
  }


}
