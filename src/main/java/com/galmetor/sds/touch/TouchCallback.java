/*
 * An ItemTouchHelper callback that allows vertical dragging only. It forwards each move to an
 * ItemActionListener and tells DragStateAware holders when they are picked up and when they are
 * released.
 */
package com.galmetor.sds.touch;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Drag and drop of list items up and down (no swipe); the listener moves its data along.
 */
public class TouchCallback extends ItemTouchHelper.Callback {

    private final ItemActionListener listener;

    public TouchCallback(ItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // No swipe directions are given, so onSwiped is not expected to run, and dragging is
        // limited to up and down.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // The adapter positions of both holders are passed on. ItemTouchHelper treats the holder
        // as moved, and calls onMoved, only when the listener returns true.
        return listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The IDLE state, reported when the drag ends, is left to clearView. onItemSelected
        // therefore runs only when a drag or swipe begins.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof DragStateAware) {
            ((DragStateAware) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // clearView runs once the interaction and its animation end. The holder's onItemCleared is
        // called after the default reset of the view.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof DragStateAware) {
            ((DragStateAware) viewHolder).onItemCleared();
        }
    }
}
