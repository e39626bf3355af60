/*
 * Supplies pager pages for a list of sponsors, reusing recycled item views through a holder kept
 * in each view's tag and loading each sponsor's image and title into them. In infinite-loop mode
 * the page count is Integer.MAX_VALUE and positions wrap onto the list, so paging does not reach
 * an end in practice. A tap on a page passes its sponsor to the optional listener.
 */
package com.teldelor.demo.adapters.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.teldelor.demo.R
import com.teldelor.demo.models.Sponsor
import com.teldelor.demo.ui.views.CacheableExternalImage

/**
 * Pager adapter with cache image loading
 */
class CachableImagePagerAdapter(private val sponsors: List<Sponsor>, var isInfiniteLoop: Boolean = false, val listener: ((Sponsor) -> Unit)? = null) : RecyclingPagerAdapter() {

    override fun getCount(): Int {
        return if (isInfiniteLoop) Integer.MAX_VALUE else sponsors.size
    }

    private fun getPosition(position: Int): Int {
        // With 3 sponsors, position 7 maps to 7 % 3 = 1; the empty check keeps the modulo off a
        // zero size.
        return if (sponsors.isNotEmpty() && isInfiniteLoop) position % sponsors.size else position
    }

    override fun getView(position: Int, view: View?, container: ViewGroup): View {

        var view = view
        val holder: ViewHolder
        if (view == null) {
            val inflater = LayoutInflater.from(container.context)
            view = inflater.inflate(R.layout.imagepager_item, container, false)
            holder = ViewHolder(view!!)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        // With no sponsors the view is returned unbound, even while the count reports
        // Integer.MAX_VALUE pages.
        if (sponsors.isNotEmpty()) {
            val sponsor = sponsors[getPosition(position)]
            holder.imageView.setImageSource(sponsor)
            holder.titleView.text = sponsor.title
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    listener?.invoke(sponsor)
                }
            })
        }

        return view
    }

    private class ViewHolder(val itemView: View) {
        val imageView: CacheableExternalImage = itemView.findViewById(R.id.image_view)
        val titleView: TextView = itemView.findViewById(R.id.title)
    }
}
