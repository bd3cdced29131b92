// Stand-in for the Dropbox Sync API's DbxAccountManager (sign-in): startLink links at once and
// returns RESULT_OK to the caller's onActivityResult; the link is kept in the app's preferences.
package com.dropbox.sync.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class DbxAccountManager {

    private static DbxAccountManager instance;
    private final SharedPreferences prefs;

    private DbxAccountManager(Context context) {
        prefs = context.getSharedPreferences("dropbox_link", Context.MODE_PRIVATE);
    }

    public static synchronized DbxAccountManager getInstance(Context appContext, String appKey, String appSecret) {
        if (instance == null || instance.prefs != appContext.getSharedPreferences("dropbox_link", Context.MODE_PRIVATE))
            instance = new DbxAccountManager(appContext);
        return instance;
    }

    public boolean hasLinkedAccount() {
        return prefs.getBoolean("linked", false);
    }

    public DbxAccount getLinkedAccount() {
        return hasLinkedAccount() ? new DbxAccount(this) : null;
    }

    public void unlink() {
        prefs.edit().putBoolean("linked", false).commit();
    }

    public void startLink(final Fragment fragment, final int requestCode) {
        // Links with no sign-in screen and always reports RESULT_OK, where Dropbox opens its auth
        // activity and may return RESULT_CANCELED.
        prefs.edit().putBoolean("linked", true).commit();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(requestCode, Activity.RESULT_OK, null);
            }
        });
    }
}
