/*
 * TouchCallback reports dragged and swiped items through this interface by adapter position, so
 * the adapter can reorder its data and say whether it did.
 */
package com.galmetor.sds.touch;

/**
 * Receives the moves and swipes of list items made by a {@link TouchCallback}.
 */
public interface ItemActionListener {

    /**
     * An item was dragged from one position to another.
     * @return true if the item was moved
     */
    boolean onItemMoved(int fromPosition, int toPosition);

    void onItemSwiped(int position);
}
