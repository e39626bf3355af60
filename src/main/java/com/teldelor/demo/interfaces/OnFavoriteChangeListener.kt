package com.teldelor.demo.interfaces

import com.teldelor.demo.models.FavouritableModel

/**
 * Told that the favourite flag of a model was changed.
 */
interface OnFavoriteChangeListener {

    fun onFavoriteChange(model: FavouritableModel)

}
