/*
 * Models a product row that can be marked favourite and can give its image source type. It is
 * built either from a database cursor or from a Parcel. writeToParcel writes the same fields in
 * the order the Parcel constructor reads them. Favourite changes go both to the local database and
 * into request parameters.
 */
package com.teldelor.demo.models

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import com.teldelor.demo.interfaces.ImageSourceInterface
import com.teldelor.demo.tools.AppDelegate
import java.util.HashMap
import kotlin.jvm.JvmField

class Product : FavouritableModel, ImageSourceInterface {
    val title: String?
    val descriptions: String?
    var exhibitor : Exhibitor? = null

    /**
     * Reads after the superclass fields, in the exact order writeToParcel writes them; reordering
     * either side would misassign the values.
     */
    constructor(parcel: Parcel) : super(parcel) {
        title = parcel.readString()
        descriptions = parcel.readString()
        exhibitor = parcel.readParcelable(Exhibitor::class.java.classLoader)
    }

    /**
     * The id comes from the product_id column; exhibitor is not read here and stays null.
     */
    constructor(cursor: Cursor) : super(cursor.getLong(cursor.getColumnIndex(com.teldelor.demo.tools.db.DBCommonConstants.tableColumnCustomName("product","product_id")))) {
        title = cursor.getString(cursor.getColumnIndex(com.teldelor.demo.tools.db.DBCommonConstants.tableColumnCustomName("product","title")))
        descriptions = cursor.getString(cursor.getColumnIndex(com.teldelor.demo.tools.db.DBCommonConstants.tableColumnCustomName("product","description")))
        signature = cursor.getString(cursor.getColumnIndex(com.teldelor.demo.tools.db.DBCommonConstants.tableColumnCustomName("product","signature")))
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(title)
        dest.writeString(descriptions)
        dest.writeParcelable(exhibitor, flags)
    }

    companion object {
        private const val TAG = "Product"
        @JvmField val CREATOR: Parcelable.Creator<Product> = object : Parcelable.Creator<Product> {
            override fun createFromParcel(parcel: Parcel) : Product {
                return Product(parcel)
            }

            override fun newArray(size: Int) : Array<Product?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Alias list for the five product columns, each passed through tableColumnASCustomName and
         * joined with the default ", " separator.
         */
        @JvmField val Columns_2 = arrayListOf("product_id", "title","description","exhibitor_id","signature").joinToString(transform = {com.teldelor.demo.tools.db.DBCommonConstants.tableColumnASCustomName("product", it)})

    }

    override fun getSignatureString(): String? {
        return signature
    }

    override fun updateDBFavouriteState() {
        // Does nothing when dbHelper is null.
        AppDelegate.instance.dbHelper?.updateProductFavoriteState(id,isFavorite)
    }

    /**
     * A true favorite fills del_from_favorite_product and a false one fills
     * add_to_favorite_product; product_id is set in both cases.
     */
    override fun updateParamsForChangeFavouriteState(params: HashMap<String, String>, favorite: Boolean) {
        if (favorite) {
            params["del_from_favorite_product"] = "true"
            params["product_id"] = id.toString()
        } else {
            params["add_to_favorite_product"] = "true"
            params["product_id"] = id.toString()
        }
    }

    override fun getImageSourceType(): String {
        return "product"
    }
}
