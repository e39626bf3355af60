/*
 * Binds Product rows for a catalogue list built on CatalogueAdapter and supplies the test its
 * filtering uses. bindView fills each row's title, description, image and favourite star, and
 * wires the star's click listener to that element and to the adapter's listener. checkValue
 * decides whether a product matches the search text.
 */
package com.teldelor.demo.products

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.teldelor.demo.adapters.selectable.CatalogueAdapter
import com.teldelor.demo.interfaces.OnChangeFavoriteListener
import com.teldelor.demo.models.PersonState
import com.teldelor.demo.models.Product
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.extension.setHtml
import java.util.ArrayList

class ProductsAdapterNew: CatalogueAdapter<Product> {

    constructor(context: Context, elements: ArrayList<Product>, listener: OnChangeFavoriteListener): super(context, elements, listener)

    override fun bindView(holder: Holder, element: Product) {
        holder.title.setTextColor(ColorManager.secondaryFontColor)
        if (!TextUtils.isEmpty(element.title)) {
            holder.title.setHtml(element.title)
            // Visibility is set in both branches because a holder may be bound again with another
            // element and would otherwise keep the previous row's state.
            holder.title.visibility = View.VISIBLE
        } else {
            holder.title.visibility = View.GONE
        }
        holder.descriptions.setTextColor(ColorManager.primaryFontColor)
        if (!TextUtils.isEmpty(element.descriptions)) {
            holder.descriptions.setHtml(element.descriptions)
            holder.descriptionTextWrap.visibility = View.VISIBLE
        } else {
            holder.descriptionTextWrap.visibility = View.GONE
        }

        holder.image.setImageSource(element)

        holder.star.isSelected = element.isFavorite

        // While progressUpdate is set the progress bar takes the star's place; INVISIBLE keeps the
        // space so the row does not shift.
        holder.star.visibility = if (element.progressUpdate) View.INVISIBLE else View.VISIBLE

        holder.progressBar.visibility = if (element.progressUpdate) View.VISIBLE else View.INVISIBLE

        // Pointing the listener at the current element makes a click act on the product now shown,
        // not one bound earlier.
        holder.starClickListener.item = element
        holder.starClickListener.listener = listener

        // Same ownership rule as the profile screen: an exhibitor matches by own id, anyone else
        // by exhibitorId; the star shows only when logged in and not the owner.
        when (AppDelegate.instance.user?.person?.personState) {
            PersonState.Exhibitor -> { // Hide if the product is my own
                val isMyElement = AppDelegate.instance.user?.person?.id == element.exhibitor?.id
                holder.starWrapper.visibility = if (AppDelegate.instance.isUserLoggedIn && !isMyElement) View.VISIBLE else View.GONE
            }
            else -> {
                val isMyElement = AppDelegate.instance.user?.person?.exhibitorId == element.exhibitor?.id
                holder.starWrapper.visibility = if (AppDelegate.instance.isUserLoggedIn && !isMyElement) View.VISIBLE else View.GONE
            }
        }
    }

    override fun checkValue(text: String?, value: Product): Boolean {
        Log.d(TAG, "filter check value: " + text)
        // Case-insensitive substring match on the title: "pump" matches "Water Pump"; null or
        // empty text, or a null title, matches nothing.
        return !text.isNullOrEmpty() && value.title?.toLowerCase()?.contains(text!!.toLowerCase())?:false
    }

    companion object {
        private const val TAG = "ProductsAdapterNew"
    }
}
