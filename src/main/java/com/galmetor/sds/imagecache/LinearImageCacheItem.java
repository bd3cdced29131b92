package com.galmetor.sds.imagecache;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * A LinearLayout base for rows that receive images from a background bitmap task. The task is held
 * only by a weak reference, so the row does not keep it alive. applyDrawable and resetImage do
 * nothing here and are overridden by subclasses.
 */
public class LinearImageCacheItem extends LinearLayout implements BitmapTaskHolder {

    private WeakReference<BitmapWorkerTask> bitmapTaskRef;

    public LinearImageCacheItem(Context context) {
        super(context);
    }

    @Override
    public void setAsyncTask(BitmapWorkerTask workerTask) {
        bitmapTaskRef = new WeakReference<BitmapWorkerTask>(workerTask);
    }

    @Override
    public BitmapWorkerTask getBitmapWorkerTask() {
        // This is null before any setAsyncTask call and after the task has been garbage-collected.
        return bitmapTaskRef != null ? bitmapTaskRef.get() : null;
    }

    // Subclasses show the loaded drawable
    @Override
    public void applyDrawable(Drawable drawable, boolean success) {
    }

    // Subclasses show a placeholder image
    public void resetImage() {
    }
}
