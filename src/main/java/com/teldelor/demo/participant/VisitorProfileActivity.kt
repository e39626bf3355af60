/*
 * Shows a visitor's profile by hosting a profile fragment built from a Badge or a Person passed in
 * the intent, and acts as that fragment's button listener to start a meeting request. On first
 * creation it prefers the badge extra, stores the resolved person and adds the fragment under a
 * fixed tag. On recreation the fragment already exists, so only the person is read again from the
 * intent. The toolbar's up button either goes back or opens the visitors menu, depending on an
 * intent flag.
 */
package com.teldelor.demo.participant

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem

import com.teldelor.demo.R
import com.teldelor.demo.activities.BaseCheckAuthActivity
import com.teldelor.demo.activities.MainActivity
import com.teldelor.demo.interfaces.FragmentOnTouchListener
import com.teldelor.demo.meeting.MeetingRequestActivity
import com.teldelor.demo.models.Badge
import com.teldelor.demo.models.Person
import com.teldelor.demo.tools.AppDelegate

import java.util.ArrayList

class VisitorProfileActivity : BaseCheckAuthActivity(), VisitorProfileFragment.OnButtonListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visitor)
        // Toolbar
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The tagged fragment is found here after the activity is recreated, so this check keeps a
        // second copy from being added.
        if(supportFragmentManager.findFragmentByTag(TAG_TASK_FRAGMENT) == null){
            val badge = intent.getParcelableExtra<Badge>(PARAMETER_BADGE)
            var person:Person?
            val fragment:Fragment
            // When both extras are present, the badge wins and its person is used.
            if(badge!=null){
                person = badge.person
                fragment = VisitorProfileFragment.newInstance(badge)
            }else{
                val p = intent.getParcelableExtra<Person>(VISITOR)
                person = p
                fragment = VisitorProfileFragment.newInstance(p)
            }
            // Finishing here adds no fragment and leaves person unassigned.
            if(person == null){
                // something went wrong
                finish()
            }else{
                this.person = person
                supportFragmentManager
                    .beginTransaction()
                    .add(R.id.container, fragment, TAG_TASK_FRAGMENT)
                    .commit()
            }
        }else{
            val badge = intent.getParcelableExtra<Badge>(PARAMETER_BADGE)
            val p = if(badge!=null) badge.person else intent.getParcelableExtra<Person>(VISITOR)
            // If neither extra yields a person, person stays unassigned and requestMeeting would
            // throw.
            if(p != null) this.person = p
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_visitor, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> {
                // Without the "is_hierarchy" flag, up opens the visitors menu, whose value may be
                // null when config is null.
                if(intent.getBooleanExtra("is_hierarchy", false)){
                    onBackPressed()
                }else{
                    val config = AppDelegate.getInstance().config
                    MainActivity.selectMenu(this, config?.getAppMenuVisitors())
                }
            }
        }
        // Each item, home included, is still passed to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item)
    }

    override fun requestMeeting() {
        MeetingRequestActivity.startMeeting(this, person)
    }

    /**
     * Assigned in onCreate from the intent extras when a person is given; reading it unassigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var person:Person

    private val onTouchListeners : ArrayList<FragmentOnTouchListener> = ArrayList()

    companion object {
        private const val TAG_TASK_FRAGMENT = "task_fragment"
        const val PARAMETER_BADGE = "com.teldelor.VisitorProfileActivity.badge"
        const val VISITOR = "com.teldelor.VisitorProfileActivity.visitor"
        const val TAG_FROM_CHAT = "com.teldelor.VisitorProfileActivity.from.chat"
    }
}
