/*
 * Hosts a chat with one correspondent. startChat logs an analytics event, then launches the
 * activity with the Person as a parcelable extra and an is_hierarchy flag. onCreate sets up the
 * toolbar with an up arrow and finishes at once when no Person arrived. Otherwise it adds a
 * ChatFragment for that Person unless one with the same tag already exists. The up arrow goes back
 * when is_hierarchy is set, and otherwise opens the main screen's messages menu.
 */
package com.teldelor.demo.messages

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import com.teldelor.demo.R
import com.teldelor.demo.activities.BaseCheckAuthActivity
import com.teldelor.demo.activities.MainActivity
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.analytic.AnalyticService
import com.teldelor.demo.models.Person
import com.teldelor.demo.tools.AppDelegate

class ChatActivity : BaseCheckAuthActivity() {

    companion object {
        /**
         * {@link Person} - correspondent.
         */
        const val ARG_CORRESPONDENT_PERSON = "com.teldelor.chatactivity.correspondent.person"

        private const val TAG_FRAGMENT = "fragment chat"
        @JvmStatic
        fun startChat(context: Context, person: Person) {
            AnalyticService.sendAnalytics(AnalyticPage.Chat, person.accountId)
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra(ARG_CORRESPONDENT_PERSON, person)
            // Tells onOptionsItemSelected that up should go back rather than open the messages
            // menu; launches without this extra read false.
            intent.putExtra("is_hierarchy", true)
            // Lets the caller pass a non-activity context, since Android refuses to start an
            // activity from one without this flag.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        if (supportActionBar != null)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val correspondentPerson = intent.getParcelableExtra<Person>(ARG_CORRESPONDENT_PERSON)
        if(correspondentPerson == null) {
            finish()
            return
        }

        // After recreation the fragment manager restores the fragment under TAG_FRAGMENT, so
        // replacing it again would throw away that chat and build a fresh one.
        val fragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT)
        if(fragment == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, ChatFragment.newInstance(correspondentPerson), TAG_FRAGMENT)
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            if(intent.getBooleanExtra("is_hierarchy", false))
                onBackPressed()
            else {
                MainActivity.selectMenu(
                    this,
                    AppDelegate.instance.config!!.getAppMenuMessages())
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
