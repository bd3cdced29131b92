// Stand-in for the Dropbox Sync API's DbxFileInfo.
package com.dropbox.sync.android;

import java.util.Date;

public class DbxFileInfo {
    public final DbxPath path;
    public final boolean isFolder;
    public final Date modifiedTime;
    public final long size;

    DbxFileInfo(DbxPath path, java.io.File f) {
        this.path = path;
        this.isFolder = f.isDirectory();
        this.modifiedTime = new Date(f.lastModified());
        this.size = f.isDirectory() ? 0 : f.length();
    }
}
