/*
 * Shows one product's profile screen. onCreate reads the product and an exhibitor-origin flag from
 * the launching intent, adds a details fragment for that product, and shows the product's
 * exhibitor image as a tappable button. startFrom builds the intent with the same keys that
 * onCreate reads.
 */
package com.teldelor.demo.products

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View

import com.teldelor.demo.R
import com.teldelor.demo.activities.BaseCheckAuthActivity
import com.teldelor.demo.activities.MainActivity
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.analytic.AnalyticService
import com.teldelor.demo.exhibitor.ExhibitorProfileActivity
import com.teldelor.demo.models.Exhibitor
import com.teldelor.demo.models.Product
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.ui.views.CacheableExternalImage

class ProductProfileActivity : BaseCheckAuthActivity(), View.OnClickListener {

    private lateinit var product: Product
    private var fromExhibitorProfile: Boolean = false

    private val FRAGMENT = "com.teldelor.demo.products.ProductProfileActivity.fragment"
    private val TAG = "ProductProfileActivity"

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_pr)

        val toolbar = this.findViewById<Toolbar>(R.id.toolbar)
        this.setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Callers must supply the product under TAG_PRODUCT, because the fragment and the
        // exhibitor image below both read product.
        if (intent.hasExtra(TAG_PRODUCT)) {
            product = intent.getParcelableExtra(TAG_PRODUCT) as Product
        }

        // Only the presence of this extra counts; its value is never read here.
        if (intent.hasExtra(TAG_EXHIBITOR)) {
            fromExhibitorProfile = true
        }

        // When the activity is recreated, the fragment manager restores the earlier fragment under
        // this tag, so this check stops a second copy from being added.
        if (supportFragmentManager.findFragmentByTag(FRAGMENT) == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, ProductProfileFragment.instantiate(product), FRAGMENT).commit()
        }

        // Raises the image above its sibling views so it stays visible over the fragment
        // container.
        this.findViewById<CacheableExternalImage>(R.id.exhibitorImage).bringToFront()
        this.findViewById<CacheableExternalImage>(R.id.exhibitorImage).setOnClickListener(this)

        val exh = product.exhibitor
        if (exh != null) {
            this.findViewById<CacheableExternalImage>(R.id.exhibitorImage).setImageSource(exh)
        } else {
            this.findViewById<CacheableExternalImage>(R.id.exhibitorImage).visibility = View.GONE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            // startFrom sets is_hierarchy by default, so Up normally acts as Back. Without the
            // flag, Up jumps to the products menu instead.
            if (intent.getBooleanExtra("is_hierarchy", false))
                onBackPressed()
            else
                MainActivity.selectMenu(this, AppDelegate.getInstance().config?.getAppMenuProducts())

            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View?) {
        when (v) {
            // Matches the clicked view against the image looked up by id, so other views fall
            // through and do nothing.
            this.findViewById<CacheableExternalImage>(R.id.exhibitorImage) -> {
                val exhibitor = product.exhibitor
                if (exhibitor != null)
                    exhibitorProfileButtonClicked(exhibitor)
            }
        }
    }

    private fun exhibitorProfileButtonClicked(exhibitor: Exhibitor) {
        // If this screen was opened from an exhibitor profile, going back returns to that profile
        // instead of stacking another copy of it.
        if (fromExhibitorProfile) {
            onBackPressed()
        } else {
            AnalyticService.sendAnalytics(AnalyticPage.Exhibitor, exhibitor.id)
            val intent = Intent(applicationContext, ExhibitorProfileActivity::class.java)
            intent.putExtra("is_hierarchy", true)
            intent.putExtra("com.teldelor.demo.exhibitor.ExhibitorProfileActivity.exhibitor", exhibitor as Parcelable)
            // The current product travels along as well, so the exhibitor screen can tell it was
            // opened from a product.
            intent.putExtra("com.teldelor.demo.exhibitor.ExhibitorProfileActivity.fromProduct", product as Parcelable)
            startActivity(intent)
        }
    }

    companion object {

        const val TAG_PRODUCT = "com.teldelor.demo.products.ProductProfileActivity.product"
        const val TAG_EXHIBITOR = "com.teldelor.demo.products.ProductProfileActivity.exhibitor"

        @JvmStatic
        fun startFrom(context: Context, product: Product? = null, exhibitor: Exhibitor? = null, hierarchy: Boolean = true) {
            val intent = Intent(context, ProductProfileActivity::class.java)
            if (hierarchy) {
                intent.putExtra("is_hierarchy", true)
            }
            intent.putExtra(ProductProfileActivity.TAG_PRODUCT, product as android.os.Parcelable?)
            if (exhibitor != null) {
                intent.putExtra(ProductProfileActivity.TAG_EXHIBITOR, exhibitor as android.os.Parcelable)
            }
            context.startActivity(intent)
        }

    }

}
