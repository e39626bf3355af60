/*
 * Runs a favourite toggle for one bound item. A tap hides the star, shows the progress view,
 * disables the tapped view and asks the item to flip its favourite state. The callback undoes
 * these changes and passes the result on to the optional listener.
 */
package com.teldelor.demo.adapters

import android.util.Log
import android.view.View
import com.teldelor.demo.interfaces.OnChangeFavoriteListener
import com.teldelor.demo.models.FavouritableModel

class StarClickListener<T : FavouritableModel>(var star: View, var progress: View) : View.OnClickListener {

    companion object {
        private const val TAG = "StarClickListener"
    }

    var listener: OnChangeFavoriteListener? = null
        @JvmName("assignListener") set

    var item: T? = null
        @JvmName("assignItem") set

    fun setListener(listener: OnChangeFavoriteListener?) { this.listener = listener }

    fun setItem(item: T?) { this.item = item }

    override fun onClick(v: View) {
        if (item == null || item!!.progressUpdate)
            return

        v.isEnabled = false
        star.visibility = View.INVISIBLE
        progress.visibility = View.VISIBLE
        v.tag = item
        item!!.changeFavoriteState(object : OnChangeFavoriteListener {
            override fun statusChanged(model: FavouritableModel, success: Boolean) {
                Log.d(TAG, "model: $model, favorite: " + model.isFavorite)
                // The tag is overwritten on every tap, so a reply for an item the view no longer
                // holds is dropped and leaves the view as it is.
                if (v.tag === model) {
                    v.isEnabled = true
                    if (success) {
                        star.isSelected = model.isFavorite
                    }
                    progress.visibility = View.INVISIBLE
                    star.visibility = View.VISIBLE
                    listener?.statusChanged(model, success)
                }
            }
        })
    }

}
