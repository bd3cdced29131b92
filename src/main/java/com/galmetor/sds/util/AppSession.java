/*
 * A process-wide singleton holding one unlocked flag. The flag starts false, callers set it after
 * a password check, and onAppExit clears it.
 */
package com.galmetor.sds.util;

/**
 * Whether the app password was entered in this run: protected files open only while unlocked.
 */
public class AppSession {

    private static AppSession instance;

    private boolean unlocked = false;

    /**
     * Synchronized, so two first calls on different threads still receive the same instance.
     */
    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    public boolean isUnlocked() { return unlocked; }

    public void setUnlocked(boolean unlocked) { this.unlocked = unlocked; }

    /** Leaving the app locks the protected files again. */
    public static void onAppExit() {
        getInstance().setUnlocked(false);
    }
}
