/*
 * Base list adapter for favouritable items. It inflates or reuses product rows, wires each row's
 * star to a StarClickListener only while the user is logged in, and leaves filling the row to
 * subclasses through bindView. Each row's Holder looks up its views once, tints the progress
 * spinner with the primary tint colour, and keeps one StarClickListener that receives the
 * adapter's listener when the row is created.
 */
package com.teldelor.demo.adapters.selectable

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.adapters.StarClickListener
import com.teldelor.demo.adapters.base.CustomArrayAdapter
import com.teldelor.demo.interfaces.OnChangeFavoriteListener
import com.teldelor.demo.models.FavouritableModel
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.ui.views.CacheableExternalImage

open class CatalogueAdapter<T : FavouritableModel> (context: Context, elements: ArrayList<T>, var listener: OnChangeFavoriteListener?) : CustomArrayAdapter<T>(context, 0, elements) {

    companion object {
        private const val TAG = "CatalogueAdapter"
    }

    init {
        setNotifyOnChange(true)
    }

    /**
     * Row ids are the model ids, so an item keeps its id whatever its position in the list.
     */
    override fun getItemId(position: Int): Long {
        return (getItem(position) as FavouritableModel).id
    }

    open override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: Holder
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.products_list_item, parent, false)
            holder = Holder(convertView!!)
            // The listener is copied into the holder only at inflation, so a later change to the
            // adapter's listener does not reach rows already created.
            holder.starClickListener.listener = listener
            val star = convertView.findViewById<View>(R.id.star_wrapper)
            // Login is checked at inflation and again whenever a row is reused, so the star
            // click handler follows the current login state.
            if (AppDelegate.instance.isUserLoggedIn)
                star.setOnClickListener(holder.starClickListener)
            convertView.tag = holder
        } else {
            holder = convertView.tag as Holder
            holder.starWrapper.setOnClickListener(if (AppDelegate.instance.isUserLoggedIn) holder.starClickListener else null)
        }
        val item = getItem(position)
        @Suppress("UNCHECKED_CAST")
        bindView(holder, item as T)
        return convertView
    }

    override fun checkValue(text: String?, value: T): Boolean {
        return false
    }

    /**
     * Empty here; subclasses override it to fill the holder's views for the element.
     */
    open fun bindView(holder: Holder, element: T) {

    }

    class Holder(val view: View) {
        val title: TextView
        val descriptions: TextView
        val descriptionTextWrap: View
        val star: ImageView
        val image: CacheableExternalImage
        val starClickListener: StarClickListener<FavouritableModel>
        val progressBar: ProgressBar
        val starWrapper : View

        init {
            this.title = view.findViewById(R.id.product_title)
            this.descriptions = view.findViewById(R.id.product_company)
            descriptionTextWrap = view.findViewById(R.id.descriptionTextWrap)
            this.star = view.findViewById(R.id.star_icon)
            this.image = view.findViewById(R.id.image)
            // The progress bar is looked up here before the progressBar field is set, so the
            // listener and the field hold the same view.
            this.starClickListener = StarClickListener(star, view.findViewById(R.id.progressBar))
            progressBar = view.findViewById(R.id.progressBar)
            starWrapper = view.findViewById(R.id.star_wrapper)
            val color = ColorManager.primaryTintColor
            progressBar.indeterminateDrawable.setColorFilter(
                    color,
                    PorterDuff.Mode.SRC_IN)

        }
    }

}
