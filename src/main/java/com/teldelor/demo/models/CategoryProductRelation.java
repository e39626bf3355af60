/*
 * Fixed in-memory table linking product ids to category ids, rebuilt as a new list of 87 pairs on
 * each call. Its layout runs in blocks: categories 1 and 4 hold products 1 to 16, categories 6, 10
 * and 11 hold 1 to 12 plus 14, category 12 holds 1 to 14, and two single pairs add categories 5
 * and 7.
 */
package com.teldelor.demo.models;

import java.util.ArrayList;

public class CategoryProductRelation {
    public long productId;
    public long categoryId;

    /**
     * Parameters are product then category, though the fields are assigned in the other order; the
     * order of assignment has no effect.
     */
    public CategoryProductRelation(long productId, long categoryId) {
        this.categoryId = categoryId;
        this.productId = productId;
    }

    /**
     * Each call returns a fresh mutable ArrayList, so edits by one caller do not carry over into
     * the next call. No pair repeats. Worked example: product 13 belongs to categories 1, 4, 12
     * and 7, product 16 only to 1 and 4, and product 15 to 1, 4 and 5.
     */
    public static ArrayList<CategoryProductRelation> getAllRelations() {
        ArrayList<CategoryProductRelation> list = new ArrayList<>();
        // Category 1: products 1 through 16.
        list.add(new CategoryProductRelation(1, 1));
        list.add(new CategoryProductRelation(2, 1));
        list.add(new CategoryProductRelation(3, 1));
        list.add(new CategoryProductRelation(4, 1));
        list.add(new CategoryProductRelation(5, 1));
        list.add(new CategoryProductRelation(6, 1));
        list.add(new CategoryProductRelation(7, 1));
        list.add(new CategoryProductRelation(8, 1));
        list.add(new CategoryProductRelation(9, 1));
        list.add(new CategoryProductRelation(10, 1));
        list.add(new CategoryProductRelation(11, 1));
        list.add(new CategoryProductRelation(12, 1));
        list.add(new CategoryProductRelation(13, 1));
        list.add(new CategoryProductRelation(14, 1));
        list.add(new CategoryProductRelation(15, 1));
        list.add(new CategoryProductRelation(16, 1));
        // Category 4: the same sixteen products.
        list.add(new CategoryProductRelation(1, 4));
        list.add(new CategoryProductRelation(2, 4));
        list.add(new CategoryProductRelation(3, 4));
        list.add(new CategoryProductRelation(4, 4));
        list.add(new CategoryProductRelation(5, 4));
        list.add(new CategoryProductRelation(6, 4));
        list.add(new CategoryProductRelation(7, 4));
        list.add(new CategoryProductRelation(8, 4));
        list.add(new CategoryProductRelation(9, 4));
        list.add(new CategoryProductRelation(10, 4));
        list.add(new CategoryProductRelation(11, 4));
        list.add(new CategoryProductRelation(12, 4));
        list.add(new CategoryProductRelation(13, 4));
        list.add(new CategoryProductRelation(14, 4));
        list.add(new CategoryProductRelation(15, 4));
        list.add(new CategoryProductRelation(16, 4));
        // Category 6: thirteen pairs, products 1 to 12 and 14; products 13, 15 and 16 are left
        // out.
        list.add(new CategoryProductRelation(1, 6));
        list.add(new CategoryProductRelation(2, 6));
        list.add(new CategoryProductRelation(3, 6));
        list.add(new CategoryProductRelation(4, 6));
        list.add(new CategoryProductRelation(5, 6));
        list.add(new CategoryProductRelation(6, 6));
        list.add(new CategoryProductRelation(7, 6));
        list.add(new CategoryProductRelation(8, 6));
        list.add(new CategoryProductRelation(9, 6));
        list.add(new CategoryProductRelation(10, 6));
        list.add(new CategoryProductRelation(11, 6));
        list.add(new CategoryProductRelation(12, 6));
        list.add(new CategoryProductRelation(14, 6));
        // Category 10 repeats the thirteen products of category 6.
        list.add(new CategoryProductRelation(1, 10));
        list.add(new CategoryProductRelation(2, 10));
        list.add(new CategoryProductRelation(3, 10));
        list.add(new CategoryProductRelation(4, 10));
        list.add(new CategoryProductRelation(5, 10));
        list.add(new CategoryProductRelation(6, 10));
        list.add(new CategoryProductRelation(7, 10));
        list.add(new CategoryProductRelation(8, 10));
        list.add(new CategoryProductRelation(9, 10));
        list.add(new CategoryProductRelation(10, 10));
        list.add(new CategoryProductRelation(11, 10));
        list.add(new CategoryProductRelation(12, 10));
        list.add(new CategoryProductRelation(14, 10));
        // Category 11 repeats them once more.
        list.add(new CategoryProductRelation(1, 11));
        list.add(new CategoryProductRelation(2, 11));
        list.add(new CategoryProductRelation(3, 11));
        list.add(new CategoryProductRelation(4, 11));
        list.add(new CategoryProductRelation(5, 11));
        list.add(new CategoryProductRelation(6, 11));
        list.add(new CategoryProductRelation(7, 11));
        list.add(new CategoryProductRelation(8, 11));
        list.add(new CategoryProductRelation(9, 11));
        list.add(new CategoryProductRelation(10, 11));
        list.add(new CategoryProductRelation(11, 11));
        list.add(new CategoryProductRelation(12, 11));
        list.add(new CategoryProductRelation(14, 11));
        // Category 12: products 1 to 14, fourteen pairs, including 13.
        list.add(new CategoryProductRelation(1, 12));
        list.add(new CategoryProductRelation(2, 12));
        list.add(new CategoryProductRelation(3, 12));
        list.add(new CategoryProductRelation(4, 12));
        list.add(new CategoryProductRelation(5, 12));
        list.add(new CategoryProductRelation(6, 12));
        list.add(new CategoryProductRelation(7, 12));
        list.add(new CategoryProductRelation(8, 12));
        list.add(new CategoryProductRelation(9, 12));
        list.add(new CategoryProductRelation(10, 12));
        list.add(new CategoryProductRelation(11, 12));
        list.add(new CategoryProductRelation(12, 12));
        list.add(new CategoryProductRelation(13, 12));
        list.add(new CategoryProductRelation(14, 12));

        // Two extra links close the table; unlike the exhibitor table there is no link from 16 to
        // category 6, so the count is 16+16+13+13+13+14+2 = 87.
        list.add(new CategoryProductRelation(15, 5));
        list.add(new CategoryProductRelation(13, 7));
        return list;
    }
}
