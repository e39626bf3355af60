/*
 * Shows one Product taken from the fragment arguments: its title, description and image, a child
 * TagsFragment with its categories, and a child ButtonsBlockFragment with meeting and message
 * actions. instantiate puts the product into the arguments, onCreate reads it back into product,
 * and onViewCreated and every callback need it already set. The tags child asks for its data
 * through getItems, which queries the database on a worker thread and hands the titles back on the
 * main thread. The buttons child calls addMeeting and sendMessage, which both act on the product's
 * exhibitor rather than on the model they receive.
 */
package com.teldelor.demo.products

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.fragments.ButtonsBlockFragment
import com.teldelor.demo.fragments.TagsFragment
import com.teldelor.demo.interfaces.db.OnFinishQueryListener
import com.teldelor.demo.meeting.MeetingRequestActivity
import com.teldelor.demo.messages.CorrespondentFragment
import com.teldelor.demo.models.Exhibitor
import com.teldelor.demo.models.FavouritableModel
import com.teldelor.demo.models.PersonState
import com.teldelor.demo.models.Product
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.extension.setHtml
import com.teldelor.demo.ui.views.CacheableExternalImage
import android.support.v4.app.Fragment
import java.lang.ref.WeakReference

class ProductProfileFragment: Fragment(), TagsFragment.TagsFragmentListener, ButtonsBlockFragment.OnButtonsBlockInteractionListener {

    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps product set when the host activity is recreated.
        retainInstance = true
        arguments?.getParcelable<Product>(ARG_PRODUCT)?.let { retrievedProduct ->
            product = retrievedProduct
        }
        // Precondition: the arguments hold a Product under ARG_PRODUCT, as instantiate puts it;
        // otherwise product stays uninitialized and the first read of it throws.
        assert(this::product.isInitialized)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_product_profile, container, false)
    }

    lateinit var product: Product

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var frag = this.childFragmentManager.findFragmentByTag(FRAGMENT_CATEGORIES) as? TagsFragment

        // A fresh TagsFragment fills itself through getItems, which sets the wrapper's visibility
        // then; a child that already exists only needs the wrapper refreshed from the items it
        // holds.
        if (frag == null) {
            this.childFragmentManager.beginTransaction()
                .replace(R.id.categories_list, TagsFragment(), FRAGMENT_CATEGORIES)
                .commit()
        } else {
            view.findViewById<LinearLayout>(R.id.categoriesWrap)?.let {
                it.visibility = if ((frag?.items?.size ?: 0) > 0) View.VISIBLE else View.GONE
            }
        }

        if (AppDelegate.instance.isUserLoggedIn){
            val userState = AppDelegate.instance.user?.person?.personState
            // For an exhibitor account the person's own id is compared with the product's
            // exhibitor id, for any other state the person's exhibitorId is, so a person with
            // exhibitorId 7 viewing a product of exhibitor 7 gets no buttons; null on both sides
            // also counts as a match.
            val isMyElement = when (userState){
                PersonState.Exhibitor -> { AppDelegate.instance.user?.person?.id == product.exhibitor?.id }
                else -> { AppDelegate.instance.user?.person?.exhibitorId == product.exhibitor?.id }
            }
            if (isMyElement){
                view.findViewById<FrameLayout>(R.id.buttons_block).visibility = View.GONE
            } else {
                // The tag check keeps a recreated view from stacking a second buttons fragment on
                // the one the child manager already holds.
                if (this.childFragmentManager.findFragmentByTag(FRAGMENT_BUTTONS) == null) {
                    this.childFragmentManager.beginTransaction()
                        .replace(
                            R.id.buttons_block,
                            ButtonsBlockFragment.newInstance(product as FavouritableModel),
                            FRAGMENT_BUTTONS
                        )
                        .commit()
                }
            }
        } else {
            view.findViewById<FrameLayout>(R.id.buttons_block).visibility = View.GONE
        }

        view.findViewById<TextView>(R.id.productTitle).setTextColor(ColorManager.secondaryFontColor)
        // A null or empty title hides the view instead of leaving a blank line; text goes in as
        // HTML through setHtml.
        if (!product.title.isNullOrEmpty()) {
            view.findViewById<TextView>(R.id.productTitle).setHtml(product.title)
        } else {
            view.findViewById<TextView>(R.id.productTitle).visibility = View.GONE
        }
        view.findViewById<TextView>(R.id.productDescription).setTextColor(ColorManager.primaryFontColor)
        if (!product.descriptions.isNullOrEmpty()) {
            view.findViewById<TextView>(R.id.productDescription).setHtml(product.descriptions)
        } else {
            view.findViewById<TextView>(R.id.productDescription).visibility = View.GONE
        }
        view.findViewById<CacheableExternalImage>(R.id.productImage).setImageSource(product)
    }

    /**
     * The database query runs on a new thread and the result is posted to the main looper, because
     * views and ready may only be touched there. If dbHelper or the query result is null, ready is
     * never called; categories with a null title are dropped.
     */
    override fun getItems(ready: (ArrayList<String>) -> Unit) {
        Log.d(TAG, "listener get items")

        val handler = Handler(Looper.getMainLooper())
        Thread {
            AppDelegate.instance.dbHelper?.getCategoriesForProduct(product)?.let {
                handler.post {
                    Log.d(TAG, "listener get items ")
                    val categories = ArrayList<String>()
                    val titles = it.mapNotNull { category -> category.title }
                    categories.addAll(titles)
                    // The view may already be gone when the post runs; then only the visibility
                    // step is skipped and ready still gets the list.
                    view?.findViewById<LinearLayout>(R.id.categoriesWrap)?.let {
                        it.visibility = if (categories.size > 0) View.VISIBLE else View.GONE
                    }
                    ready(categories)
                }
            }
        }.start()
    }

    /**
     * Query listener that opens ProductProfileActivity for the loaded exhibitor, holding the
     * activity weakly so a pending query does not keep it alive; if it was collected, the result
     * is dropped.
     */
    class OnExhibitorObtain(activity: ProductProfileActivity): OnFinishQueryListener<Exhibitor> {

        private val weakActivity = WeakReference(activity)

        override fun onSuccessQuery(obj: Exhibitor?) {
            weakActivity.get()?.apply {
                ProductProfileActivity.startFrom(this, null, obj, false)
            }
        }
    }

    override fun addMeeting(fragment: Fragment, model: FavouritableModel) {
        // Does nothing when the product has no exhibitor; context!! throws if the fragment is
        // detached.
        product.exhibitor?.apply {
            MeetingRequestActivity.startMeeting(context!!, this)
        }
    }

    override fun changeFavoriteState(
        fragment: Fragment,
        model: FavouritableModel
    ) {

    }

    override fun sendMessage(fragment: Fragment, model: FavouritableModel) {
        // The user picks which of the product's exhibitor's contacts to write to.
        product.exhibitor?.apply {
            // Inside apply, id is the exhibitor's id, not the product's.
            CorrespondentFragment.showSelectContactDialog(activity, id)
        }
    }

    companion object {
        private const val FRAGMENT_CATEGORIES = "FRAGMENT_CATEGORIES"
        private const val FRAGMENT_BUTTONS = "FRAGMENT_BUTTONS"
        private const val ARG_PRODUCT = "product argument"
        private const val TAG = "ProductProfFragment"

        fun instantiate(
            product: Product
        ): ProductProfileFragment {
            // The product travels in the arguments bundle so it is available again in onCreate.
            return ProductProfileFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PRODUCT, product)
                }
            }
        }
    }
}
