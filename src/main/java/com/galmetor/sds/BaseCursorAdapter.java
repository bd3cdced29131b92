/*
 * Wraps a Cursor as a RecyclerView adapter with one item per row. The item count comes from the
 * cursor. Every bind or id lookup first moves the cursor to the requested position, so rows are
 * read strictly by position. A null cursor shows as an empty list, and swapping the cursor
 * triggers a full redraw.
 */
package com.galmetor.sds;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor: one item per row. Subclasses bind a row in
 * bindItemViewHolder, with the cursor already moved to it.
 */
public abstract class BaseCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context context;
    private Cursor cursor;

    public BaseCursorAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    public abstract void bindItemViewHolder(VH holder, Cursor cursor);

    /**
     * Replaces the cursor and redraws every row. The previous cursor is not closed or returned
     * here.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getItemCount() {
        return (cursor != null) ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // A position the cursor cannot move to gives NO_ID instead of reading a wrong row.
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(cursor.getColumnIndex("_id"));
        }
        return RecyclerView.NO_ID;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // The subclass always receives the cursor already positioned on this row. A position the
        // cursor cannot reach leaves the holder unbound.
        if (cursor != null && cursor.moveToPosition(position)) {
            bindItemViewHolder(holder, cursor);
        }
    }
}
