/*
 * Loads the current user's exhibitor products and shows them in a horizontal grid, marking the
 * ones passed in as preselected and toggling marks on tap. onViewCreated prepares a hidden list
 * and starts the database query. The success callback runs updateProducts, which chooses the row
 * count, rebuilds selectItems in list order and hands the list to the adapter. The adapter reads
 * and toggles selectItems by position and reports each tap to the listener. disableChangeInfo
 * turns taps into no-ops.
 */
package com.teldelor.demo.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.teldelor.demo.R
import com.teldelor.demo.adapters.ProductPicsRecyclerAdapter
import com.teldelor.demo.interfaces.db.OnFinishQueryCollectionListener
import com.teldelor.demo.models.Product
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.ui.ItemOffsetDecoration

import java.util.ArrayList
import com.teldelor.demo.ui.extensions.requireView

class ContactProductsFragment : Fragment() {

    interface OnListFragmentInteractionListener {
        fun onSelectListProduct(item: Product)
    }

    /**
     * The attaching activity is tried first, then the parent fragment; cleared on detach.
     */
    private var mListener: OnListFragmentInteractionListener? = null

    /**
     * One flag per product, same size and order as the last list given to the adapter; adapter
     * positions index it directly.
     */
    private val selectItems = ArrayList<Boolean>()
    /**
     * Seeded only from the arguments and matched by accountId; taps change selectItems, never this
     * list.
     */
    private val selectedProducts = ArrayList<Product>()
    /**
     * Once disableChangeInfo sets this to false, taps neither toggle a mark nor notify the
     * listener.
     */
    private var selectionEnable = true

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (mListener == null && context is Activity) {
            mListener = if (context is OnListFragmentInteractionListener) context else null
        }
        if (mListener == null) {
            mListener = if (parentFragment is OnListFragmentInteractionListener) parentFragment as OnListFragmentInteractionListener else null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing key leaves selectedProducts empty, so no product starts marked.
            val presetProductsList =  it.getParcelableArrayList<Product>(PRODUCT_IDS)

            if (presetProductsList!=null) {
                selectedProducts.clear()
                selectedProducts.addAll(presetProductsList)
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_product_grid, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set the adapter
        with(requireView().findViewById<RecyclerView>(R.id.products_list)) {
                adapter = ProductsAdapter()
                // Starts with a single row, because spans are rows in a horizontal grid;
                // updateProducts replaces this manager once the products arrive.
                val layoutManager = GridLayoutManager(activity,
                        1,
                        LinearLayoutManager.HORIZONTAL,
                        false)
            this.layoutManager = layoutManager
        }

        requireView().findViewById<RecyclerView>(R.id.products_list).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.products_list).addItemDecoration(ItemOffsetDecoration(
                this@ContactProductsFragment.resources.getDimensionPixelOffset(
                        R.dimen.spacing)))
        // Stays hidden until updateProducts receives a non-empty list.
        requireView().findViewById<RecyclerView>(R.id.products_list).visibility=View.GONE

        requestProductsList()

    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    fun disableChangeInfo() {
        selectionEnable=false
    }




    private fun requestProductsList() {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.apply {
            visibility = View.VISIBLE
        }
        // Uses exhibitor id 0 when there is no user, person or exhibitorId; only the success
        // callback is handled here.
        AppDelegate.instance.dbHelper?.getProductsList(AppDelegate.instance.user?.person?.exhibitorId ?: 0, object : OnFinishQueryCollectionListener<Product> {
            override fun onSuccessCollectionQuery(list: Collection<Product>) {
                @Suppress("UNCHECKED_CAST")
                updateProducts(ArrayList<Product>(list as Collection<Product>))
                // The query can finish after the view is destroyed, so the view is read nullably
                // here and in updateProducts.
                view?.findViewById<ProgressBar>(R.id.progressBar)?.apply {
                    visibility = View.GONE
                }
            }
        })
    }


    private fun updateProducts(allProducts:List<Product>) {
        if (allProducts.isNotEmpty()) {

            // Rows of the horizontal grid: 1 to 3 products give 1, 4 to 6 give 2, 7 or more give
            // 3; for example, 5 products give 2 rows.
            val column=if (allProducts.size<4) 1 else if (allProducts.size<7) 2 else 3

            val layoutManager = GridLayoutManager(activity,
                    column,
                    LinearLayoutManager.HORIZONTAL,
                    false)
            view?.findViewById<RecyclerView>(R.id.products_list)?.layoutManager = layoutManager

            view?.findViewById<RecyclerView>(R.id.products_list)?.visibility=View.VISIBLE
        } else {
            view?.findViewById<RecyclerView>(R.id.products_list)?.visibility=View.GONE
        }

        // Each product is marked true if any preselected product has the same accountId;
        // preselected ids {7} with products [5, 7, 9] give [false, true, false], and an empty list
        // gives none.
        selectItems.clear()
        for (i in 0 until allProducts.size) {
            var isSelected=true
            for (product in selectedProducts) {
                if (allProducts[i].accountId==product.accountId) {
                    isSelected=false
                    selectItems.add(true)
                    break
                }
            }
            if (isSelected)
                selectItems.add(false)
        }

        (view?.findViewById<RecyclerView>(R.id.products_list)?.adapter as? ProductsAdapter)?.updateProducts(allProducts)
    }


    inner class ProductsAdapter : ProductPicsRecyclerAdapter() {
        override fun didProductSelected(item: Product, position: Int) {
            if (selectionEnable) {
                // The listener receives the item on every tap whatever the new mark is, so it must
                // track adds and removals itself.
                selectItems[position]=!selectItems[position]
                mListener?.onSelectListProduct(item)
            }
        }

        override fun isSelectedItem(position: Int): Boolean {
            return selectItems[position]
        }


    }


    companion object {
        private const val TAG = "ContactProductsFragment"
        private var PRODUCT_IDS = "product ids"
        /**
         * A null list sets no arguments, so nothing is preselected.
         */
        fun newInstance(productIds: MutableList<Product>?) =
             ContactProductsFragment().apply {
                 productIds?.let {
                     arguments = Bundle().apply {
                         putParcelableArrayList(PRODUCT_IDS, ArrayList(it))
                     }
                 }
            }
    }
}
