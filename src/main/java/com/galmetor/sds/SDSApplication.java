/*
 * Keeps process-wide state in static fields. These are the package name (replaced by the running
 * package's name in onCreate), a lazily created analytics tracker, shared image-loader display
 * options, and two clipboards. The clipboards are plain statics that last only as long as the
 * process, so a pending cut or copy is gone once the process dies. Only the tracker getter is
 * synchronized.
 */
package com.galmetor.sds;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: the package name, the analytics tracker, the image loader's display options
 * and the two clipboards (folders cut in My Scans, pages copied or cut in a document).
 */
public class SDSApplication extends Application {

    /**
     * Starts as the constant so that code running before onCreate still has a value.
     */
    public static String packageName = "com.galmetor.sds";

    /** Display options of the image loader (thumbnails cached in memory and on disk). */
    public static DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    private static Tracker tracker;

    /**
     * Together with cutItems, this holds the folders cut in My Scans that wait to be pasted.
     */
    private static boolean pasteAvailable = false;
    private static Object[] cutItems;

    /** -1 nothing stashed, 0 copied, 1 cut. */
    private static int stashedIndex = -1;
    /**
     * The items behind stashedIndex. They stay until replaced with setStashedObjects.
     */
    private static Object[] stashedObjects;
    private static boolean pendingFlag = false;

    @Override
    public void onCreate() {
        super.onCreate();
        packageName = getPackageName();
        // Initialises only when no configuration exists yet, so an existing one is kept.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }
    }

    /**
     * Synchronized so that two threads asking at once cannot create two trackers.
     */
    public static synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }

    public static boolean isPasteAvailable() { return pasteAvailable; }
    public static void setPasteAvailable(boolean available) { pasteAvailable = available; }
    public static Object[] getCutItems() { return cutItems; }
    public static void setCutItems(Object[] items) { cutItems = items; }
    public static void clearCutItems() { cutItems = null; }

    public static int getStashedIndex() { return stashedIndex; }
    public static void setStashedIndex(int index) { stashedIndex = index; }
    public static Object[] getStashedObjects() { return stashedObjects; }
    public static void setStashedObjects(Object[] objects) { stashedObjects = objects; }
    public static void setPendingFlag(boolean pending) { pendingFlag = pending; }
}
