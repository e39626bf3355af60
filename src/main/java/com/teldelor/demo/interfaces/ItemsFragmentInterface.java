package com.teldelor.demo.interfaces;

import com.teldelor.demo.models.Category;

/**
 * A catalogue items list that can be filtered by a category or by a country.
 */
public interface ItemsFragmentInterface {

    void prepareFragmentWithCategory(Category category);

    void prepareFragmentWithCountry(String country);

}
