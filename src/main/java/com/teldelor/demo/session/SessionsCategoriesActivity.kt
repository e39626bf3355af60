/*
 * Hosts the track-selection screen: a toolbar with an up arrow and SessionsTracksFragment in the
 * container. When that flow confirms, confirmSelectTracks hands the chosen category ids back to
 * the starting activity as a RESULT_OK result and closes this screen. The up arrow acts like the
 * back key.
 */
package com.teldelor.demo.session

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem

import com.teldelor.demo.R
import com.teldelor.demo.activities.BaseCheckAuthActivity
import com.teldelor.demo.interfaces.OnConfirmSelectEventTracks

class SessionsCategoriesActivity : BaseCheckAuthActivity(), OnConfirmSelectEventTracks {

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_even_categories)

        setSupportActionBar(findViewById(R.id.toolbar))

        // After recreation the manager restores the fragment under TAG_FRAGMENT, so a new one is
        // only placed when none is found.
        if (supportFragmentManager.findFragmentByTag(TAG_FRAGMENT) == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, SessionsTracksFragment(), TAG_FRAGMENT)
                    .commit()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        // Other menu items are left unhandled here.
        return false
    }

    override fun confirmSelectTracks(selectedCategories: ArrayList<Long>) {
        val data = Intent()
        // The ids go under the "result" key, where the caller reads them back; an empty list still
        // yields RESULT_OK.
        data.putExtra("result", selectedCategories)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    companion object {
        private const val TAG = "EventsCatsAct"
        private const val TAG_FRAGMENT = "fragment"
        const val TAG_TRACKS = "tracks"
    }

}
