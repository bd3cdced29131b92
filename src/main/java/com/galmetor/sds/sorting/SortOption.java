/*
 * Pairs a sort choice's display title with an order string ("asc", "desc" or empty) that picks its
 * arrow icon.
 */
package com.galmetor.sds.sorting;

public class SortOption {

    String title;
    String order;

    public SortOption(String title, String order) {
        this.title = title;
        this.order = order;
    }

    public String getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }
}
