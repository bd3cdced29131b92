/*
 * Implemented by RecyclerView view holders: TouchCallback calls onItemSelected when a drag starts
 * and onItemCleared when it ends.
 */
package com.galmetor.sds.touch;

/**
 * A view holder that shows when it is picked up for a drag and when it is let go.
 */
public interface DragStateAware {

    void onItemSelected();

    void onItemCleared();
}
