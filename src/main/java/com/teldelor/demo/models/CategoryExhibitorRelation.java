/*
 * Fixed in-memory table linking exhibitor ids to category ids, returned as a fresh list of 88
 * pairs on every call. Categories 1 and 4 each list exhibitors 1 through 16; categories 6, 10 and
 * 11 each list exhibitors 1 to 12 plus 14; category 12 lists 1 to 14; and three single pairs
 * follow for categories 5, 6 and 7. The list has no index, so finding an exhibitor's categories
 * means scanning every pair.
 */
package com.teldelor.demo.models;

import java.util.ArrayList;

public class CategoryExhibitorRelation {
    public long exhibitorId;
    public long categoryId;

    /**
     * Argument order is exhibitor first, category second; swapping them would silently link the
     * wrong ids.
     */
    public CategoryExhibitorRelation(long exhibitorId, long categoryId) {
        this.exhibitorId = exhibitorId;
        this.categoryId = categoryId;
    }

    /**
     * A new ArrayList is built on each call, so a caller may add or remove entries without
     * affecting later calls. No pair appears twice. Worked example: exhibitor 13 appears only in
     * categories 1, 4, 12 and 7, while exhibitor 15 appears in 1, 4 and 5.
     */
    public static ArrayList<CategoryExhibitorRelation> getAllRelations() {
        ArrayList<CategoryExhibitorRelation> list = new ArrayList<>();
        // Category 1: sixteen pairs, exhibitors 1 to 16 in order.
        list.add(new CategoryExhibitorRelation(1, 1));
        list.add(new CategoryExhibitorRelation(2, 1));
        list.add(new CategoryExhibitorRelation(3, 1));
        list.add(new CategoryExhibitorRelation(4, 1));
        list.add(new CategoryExhibitorRelation(5, 1));
        list.add(new CategoryExhibitorRelation(6, 1));
        list.add(new CategoryExhibitorRelation(7, 1));
        list.add(new CategoryExhibitorRelation(8, 1));
        list.add(new CategoryExhibitorRelation(9, 1));
        list.add(new CategoryExhibitorRelation(10, 1));
        list.add(new CategoryExhibitorRelation(11, 1));
        list.add(new CategoryExhibitorRelation(12, 1));
        list.add(new CategoryExhibitorRelation(13, 1));
        list.add(new CategoryExhibitorRelation(14, 1));
        list.add(new CategoryExhibitorRelation(15, 1));
        list.add(new CategoryExhibitorRelation(16, 1));
        // Category 4 repeats the same sixteen exhibitors.
        list.add(new CategoryExhibitorRelation(1, 4));
        list.add(new CategoryExhibitorRelation(2, 4));
        list.add(new CategoryExhibitorRelation(3, 4));
        list.add(new CategoryExhibitorRelation(4, 4));
        list.add(new CategoryExhibitorRelation(5, 4));
        list.add(new CategoryExhibitorRelation(6, 4));
        list.add(new CategoryExhibitorRelation(7, 4));
        list.add(new CategoryExhibitorRelation(8, 4));
        list.add(new CategoryExhibitorRelation(9, 4));
        list.add(new CategoryExhibitorRelation(10, 4));
        list.add(new CategoryExhibitorRelation(11, 4));
        list.add(new CategoryExhibitorRelation(12, 4));
        list.add(new CategoryExhibitorRelation(13, 4));
        list.add(new CategoryExhibitorRelation(14, 4));
        list.add(new CategoryExhibitorRelation(15, 4));
        list.add(new CategoryExhibitorRelation(16, 4));
        // Category 6 gets thirteen pairs: exhibitors 1 to 12 and 14, skipping 13; exhibitor 16 is
        // added to it separately at the end.
        list.add(new CategoryExhibitorRelation(1, 6));
        list.add(new CategoryExhibitorRelation(2, 6));
        list.add(new CategoryExhibitorRelation(3, 6));
        list.add(new CategoryExhibitorRelation(4, 6));
        list.add(new CategoryExhibitorRelation(5, 6));
        list.add(new CategoryExhibitorRelation(6, 6));
        list.add(new CategoryExhibitorRelation(7, 6));
        list.add(new CategoryExhibitorRelation(8, 6));
        list.add(new CategoryExhibitorRelation(9, 6));
        list.add(new CategoryExhibitorRelation(10, 6));
        list.add(new CategoryExhibitorRelation(11, 6));
        list.add(new CategoryExhibitorRelation(12, 6));
        list.add(new CategoryExhibitorRelation(14, 6));
        // Category 10: the same thirteen exhibitors as the category 6 block.
        list.add(new CategoryExhibitorRelation(1, 10));
        list.add(new CategoryExhibitorRelation(2, 10));
        list.add(new CategoryExhibitorRelation(3, 10));
        list.add(new CategoryExhibitorRelation(4, 10));
        list.add(new CategoryExhibitorRelation(5, 10));
        list.add(new CategoryExhibitorRelation(6, 10));
        list.add(new CategoryExhibitorRelation(7, 10));
        list.add(new CategoryExhibitorRelation(8, 10));
        list.add(new CategoryExhibitorRelation(9, 10));
        list.add(new CategoryExhibitorRelation(10, 10));
        list.add(new CategoryExhibitorRelation(11, 10));
        list.add(new CategoryExhibitorRelation(12, 10));
        list.add(new CategoryExhibitorRelation(14, 10));
        // Category 11: the same thirteen again.
        list.add(new CategoryExhibitorRelation(1, 11));
        list.add(new CategoryExhibitorRelation(2, 11));
        list.add(new CategoryExhibitorRelation(3, 11));
        list.add(new CategoryExhibitorRelation(4, 11));
        list.add(new CategoryExhibitorRelation(5, 11));
        list.add(new CategoryExhibitorRelation(6, 11));
        list.add(new CategoryExhibitorRelation(7, 11));
        list.add(new CategoryExhibitorRelation(8, 11));
        list.add(new CategoryExhibitorRelation(9, 11));
        list.add(new CategoryExhibitorRelation(10, 11));
        list.add(new CategoryExhibitorRelation(11, 11));
        list.add(new CategoryExhibitorRelation(12, 11));
        list.add(new CategoryExhibitorRelation(14, 11));
        // Category 12: fourteen pairs, exhibitors 1 to 14; unlike the three blocks before it, this
        // one includes exhibitor 13.
        list.add(new CategoryExhibitorRelation(1, 12));
        list.add(new CategoryExhibitorRelation(2, 12));
        list.add(new CategoryExhibitorRelation(3, 12));
        list.add(new CategoryExhibitorRelation(4, 12));
        list.add(new CategoryExhibitorRelation(5, 12));
        list.add(new CategoryExhibitorRelation(6, 12));
        list.add(new CategoryExhibitorRelation(7, 12));
        list.add(new CategoryExhibitorRelation(8, 12));
        list.add(new CategoryExhibitorRelation(9, 12));
        list.add(new CategoryExhibitorRelation(10, 12));
        list.add(new CategoryExhibitorRelation(11, 12));
        list.add(new CategoryExhibitorRelation(12, 12));
        list.add(new CategoryExhibitorRelation(13, 12));
        list.add(new CategoryExhibitorRelation(14, 12));

        // Three single links complete the table, giving exhibitors 15, 16 and 13 one extra
        // category each; the total is 16+16+13+13+13+14+3 = 88.
        list.add(new CategoryExhibitorRelation(15, 5));
        list.add(new CategoryExhibitorRelation(16, 6));
        list.add(new CategoryExhibitorRelation(13, 7));
        return list;
    }
}
