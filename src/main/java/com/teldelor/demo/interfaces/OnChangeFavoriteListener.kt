/*
 * Callback that receives a FavouritableModel and a flag saying whether its change succeeded.
 */
package com.teldelor.demo.interfaces

import com.teldelor.demo.models.FavouritableModel

interface OnChangeFavoriteListener {

    fun statusChanged(model: FavouritableModel, success: Boolean)
}
