/*
 * Lists the products of one exhibitor, which is passed in through newInstance arguments. getList
 * reads those products on a background thread and posts them to the main thread. The items are
 * set, and the count reported, only while the parent fragment acts as an
 * OnProductListReadyListener; that reference is cleared in onDestroy. Product clicks send an
 * analytics event and are forwarded to the activity's ProductsItemClickListener.
 */
package com.teldelor.demo.products

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.analytic.AnalyticPage
import com.teldelor.demo.analytic.AnalyticService
import com.teldelor.demo.fragments.ExpandableListFragment
import com.teldelor.demo.interfaces.ProductsItemClickListener
import com.teldelor.demo.models.Exhibitor
import com.teldelor.demo.models.Product
import com.teldelor.demo.tools.AppDelegate

class ExhibitorProductsFragment : ExpandableListFragment<Product>() {

    /**
     * Set only when the arguments carry TAG_EXHIBITOR; creating the fragment any other way makes
     * getList throw UninitializedPropertyAccessException.
     */
    lateinit var exhibitor: Exhibitor

    var listReadyListener: OnProductListReadyListener? = null

    var listener: ProductsItemClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        if (args != null && args.containsKey(TAG_EXHIBITOR)) {
            exhibitor = arguments!!.getParcelable(TAG_EXHIBITOR)!!
        }

        val parent = parentFragment
        // Taken from the parent fragment, not the activity; it is null if the parent does not
        // implement the interface.
        listReadyListener = parent as? OnProductListReadyListener
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        listener = context as? ProductsItemClickListener
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onDestroy() {
        listReadyListener = null
        super.onDestroy()
    }

    override fun detailsForObject(product: Product, view: View?) {
        AnalyticService.sendAnalytics(AnalyticPage.Product, product.id)
        listener?.productsItemClicked(product)
    }

    /**
     * Returns null when there is no context, so no adapter is built.
     */
    override fun getAdapter(context: Context?): CustomArrayAdapter<Product>? {
        if (context != null) {
            return ProductsAdapterNew(context, ArrayList<Product>(), this)
        }
        return null
    }

    override fun getList() {
        super.getList()
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            val db = AppDelegate.instance.dbHelper ?: return@Thread
            // A missing dbHelper or a null result ends the thread without posting, leaving the
            // list unchanged.
            val products =  db.getAllProducts(exhibitor.id) ?: return@Thread

            mainHandler.post {
                Log.d(TAG, "finish query listener - list count: " + products.size)
                // Without a ready listener, for example after onDestroy, the loaded products are
                // discarded rather than shown.
                listReadyListener?.let {
                    setItems(products)
                    it.productsListReady(products.size)
                }
            }
        }.start()
    }

    companion object {

        private const val TAG = "ExhProductsFragment"
        private const val TAG_EXHIBITOR = "exhibitor"

        /**
         * Stores the exhibitor as a Parcelable under TAG_EXHIBITOR, which onCreate reads back.
         */
        fun newInstance(exhibitor: Exhibitor): ExhibitorProductsFragment {

            val fragment = ExhibitorProductsFragment()
            val bundle = Bundle()

            bundle.putParcelable(TAG_EXHIBITOR, exhibitor)

            fragment.arguments = bundle
            return fragment
        }
    }

    interface OnProductListReadyListener {
        fun productsListReady(count: Int)
    }
}
