package com.teldelor.demo.exhibitor

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.widget.Toolbar
import android.view.MenuItem

import com.teldelor.demo.R
import com.teldelor.demo.activities.BaseCheckAuthActivity
import com.teldelor.demo.activities.MainActivity
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.analytic.AnalyticService
import com.teldelor.demo.floorplan.HallPlanActivity
import com.teldelor.demo.interfaces.ProductsItemClickListener
import com.teldelor.demo.meeting.MeetingRequestActivity
import com.teldelor.demo.messages.CorrespondentFragment
import com.teldelor.demo.models.Exhibitor
import com.teldelor.demo.models.Person
import com.teldelor.demo.models.Product
import com.teldelor.demo.models.floorplan.Hall
import com.teldelor.demo.products.ProductProfileActivity
import com.teldelor.demo.tools.AppDelegate

/**
 * Hosts ExhibitorProfileFragment for the exhibitor in the EXHIBITOR extra and answers its
 * message, meeting, hall and product actions.
 */
class ExhibitorProfileActivity : BaseCheckAuthActivity(), ExhibitorProfileFragment.OnInteractionListener, ProductsItemClickListener {

    private lateinit var exhibitor: Exhibitor
    /**
     * The product whose profile opened this screen, if any.
     */
    private var fromProduct: Product? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exhibitor_profile)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val person = intent.getParcelableExtra<Person>(EXHIBITOR)
        // Some callers pass a plain Person in the exhibitor state (a company's admin visitor, e.g.
        // from a meeting or a scanned badge); its company is read from the database.
        val found = person as? Exhibitor
                ?: person?.let { AppDelegate.instance.dbHelper?.obtainExhibitorById(it.exhibitorId ?: it.id) }
        // Without an exhibitor there is nothing to show, so the screen closes.
        if (found == null) {
            finish()
            return
        }
        exhibitor = found
        fromProduct = intent.getParcelableExtra(FROM_PRODUCT)

        // After recreation the fragment manager restores the fragment under this tag, so a new one
        // is added only when none is there.
        if (supportFragmentManager.findFragmentByTag(TAG_FRAGMENT) == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, ExhibitorProfileFragment.newInstance(exhibitor), TAG_FRAGMENT)
                    .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // When opened from another screen, Up goes back. Otherwise it opens the exhibitors
            // menu on the main screen.
            if (intent.getBooleanExtra("is_hierarchy", false)) {
                onBackPressed()
            } else {
                MainActivity.selectMenu(this, AppDelegate.instance.config?.getAppMenuExhibitors())
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun sendMessage() {
        // The user picks which of the exhibitor's contacts to write to.
        CorrespondentFragment.showSelectContactDialog(this, exhibitor.id)
    }

    override fun requestMeeting() {
        MeetingRequestActivity.startMeeting(this, exhibitor)
    }

    override fun selectHall(hall: Hall) {
        val intent = Intent(this, HallPlanActivity::class.java)
        intent.putExtra(HallPlanActivity.HALL, hall as Parcelable)
        intent.putExtra(HallPlanActivity.EXHIBITOR_ID, exhibitor.id)
        intent.putExtra("is_hierarchy", true)
        startActivity(intent)
    }

    override fun productsItemClicked(item: Product) {
        // Opened from this very product's profile: going back returns to it instead of stacking
        // another copy.
        if (fromProduct?.id == item.id) {
            onBackPressed()
        } else {
            AnalyticService.sendAnalytics(AnalyticPage.Product, item.id)
            ProductProfileActivity.startFrom(this, item, exhibitor)
        }
    }

    companion object {
        const val EXHIBITOR = "com.teldelor.demo.exhibitor.ExhibitorProfileActivity.exhibitor"
        const val FROM_PRODUCT = "com.teldelor.demo.exhibitor.ExhibitorProfileActivity.fromProduct"
        private const val TAG_FRAGMENT = "com.teldelor.demo.exhibitor.ExhibitorProfileActivity.fragment"
    }
}
