/*
 * Callback that hands the tapped Product to the listener.
 */
package com.teldelor.demo.interfaces;

import com.teldelor.demo.models.Product;

public interface ProductsItemClickListener {
    void productsItemClicked(Product item);
}
