// Stand-in for the Dropbox Sync API's DbxAccountInfo.
package com.dropbox.sync.android;

public class DbxAccountInfo {
    public final String userName;

    DbxAccountInfo(String userName) { this.userName = userName; }
}
