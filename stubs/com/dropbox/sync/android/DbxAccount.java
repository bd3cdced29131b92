// Stand-in for the Dropbox Sync API's DbxAccount (sign-in): the account linked by the
// DbxAccountManager stand-in; its details arrive on the main thread just after a listener is added.
package com.dropbox.sync.android;

import android.os.Handler;
import android.os.Looper;

public class DbxAccount {

    public interface Listener {
        void onAccountChange(DbxAccount account);
    }

    private final DbxAccountManager manager;

    DbxAccount(DbxAccountManager manager) { this.manager = manager; }

    boolean isLinked() { return manager.hasLinkedAccount(); }

    /** The user name is the system property sds.dropbox.user (default: the local user's name). */
    public DbxAccountInfo getAccountInfo() {
        return new DbxAccountInfo(System.getProperty("sds.dropbox.user", System.getProperty("user.name")));
    }

    public void addListener(final Listener listener) {
        // Fires once just after adding, though nothing changed; Dropbox calls listeners only when
        // the account changes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAccountChange(DbxAccount.this);
            }
        });
    }
}
