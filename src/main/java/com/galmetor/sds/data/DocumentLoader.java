/*
 * Follows the AsyncTaskLoader cursor pattern. The page cursor is queried off the main thread,
 * cached, delivered again whenever the loader restarts, and reloaded when the observer flags a
 * content change. The observer is registered on the first start and removed on reset. The cached
 * cursor is closed only on reset.
 */
package com.galmetor.sds.data;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads the pages of one document (DocumentModel.getPagesCursor) and loads them again when the
 * file or page table changes. The provider's cursors carry no notification URI, so the loader
 * observes the document's URIs itself.
 */
public class DocumentLoader extends AsyncTaskLoader<Cursor> {

    private final DocumentModel document;
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private boolean observing;
    private Cursor cursor;

    public DocumentLoader(DocumentModel document, Context context) {
        super(context);
        this.document = document;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor result = document.getPagesCursor();
        if (result != null) {
            // Calling getCount makes the query run here on the loader thread rather than on the
            // main thread when the list first reads the cursor.
            result.getCount();
        }
        return result;
    }

    @Override
    public void deliverResult(Cursor data) {
        // A result that arrives after reset has no consumer, so it is closed instead of delivered.
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        // The cursor is cached even while the loader is stopped, so the next start can hand it
        // over without querying again.
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (!observing) {
            document.registerObserver(observer);
            observing = true;
        }
        if (cursor != null) {
            deliverResult(cursor);
        }
        // Reloads when the observer saw a change while stopped, or when nothing has been loaded
        // yet.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Cancels only an in-flight load; the cached cursor is kept for the next start.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (observing) {
            document.unregisterObserver(observer);
            observing = false;
        }
        // Checks isClosed so that a cursor closed elsewhere is not closed twice.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
