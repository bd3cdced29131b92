/*
 * Follows the same loader lifecycle as DocumentLoader, but for the My Scans list. loadInBackground
 * picks either the starred items or the children of the folder the fragment shows, passing mode to
 * either query. The observer is registered on a FileModel created once in the constructor, and it
 * triggers a reload on every change to the file table. The cached cursor is delivered again on
 * restart and closed on reset.
 */
package com.galmetor.sds.data;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

import com.galmetor.sds.frontend.MainActivity.myscans.MyScansFragment;

/**
 * Loads the My Scans list: the starred items, or the children of the fragment's current folder,
 * and loads them again when the file table changes.
 */
public class MyScansLoader extends AsyncTaskLoader<Cursor> {

    private final MyScansFragment fragment;
    private final boolean starredOnly;
    private final int mode;
    /**
     * A FileModel without a folder id, used only to register and unregister the observer; each
     * query builds a fresh model.
     */
    private final FileModel observed;
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private boolean observing;
    private Cursor cursor;

    public MyScansLoader(MyScansFragment fragment, Context context, boolean starredOnly, int mode) {
        super(context);
        this.fragment = fragment;
        this.starredOnly = starredOnly;
        this.mode = mode;
        this.observed = new FileModel(context);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor result;
        if (starredOnly) {
            result = new FileModel(getContext()).queryImportant(mode);
        } else {
            // Reads the folder id from the fragment at load time, so reloading after navigation
            // lists the new folder without a new loader.
            result = new FileModel(fragment.currentFolderId(), getContext()).queryChildren(mode);
        }
        if (result != null) {
            // Forces the query to execute here on the loader thread.
            result.getCount();
        }
        return result;
    }

    @Override
    public void deliverResult(Cursor data) {
        // A result that lands after reset is closed, because nothing will consume it.
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        // Kept while stopped so that onStartLoading can deliver it again at once.
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (!observing) {
            observed.registerObserver(observer);
            observing = true;
        }
        if (cursor != null) {
            deliverResult(cursor);
        }
        // Reloads if a file-table change was flagged while stopped, or if there is no cursor yet.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels the running load but keeps the cached cursor.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (observing) {
            observed.unregisterObserver(observer);
            observing = false;
        }
        // Closes the cursor only if it is still open, then clears the cache so a later start
        // queries again.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
