// Stand-in for the Dropbox Sync API's DbxFile: an open file of the local-folder Dropbox.
package com.dropbox.sync.android;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DbxFile {
    private final DbxPath path;
    private final java.io.File file;

    DbxFile(DbxPath path, java.io.File file) {
        this.path = path;
        this.file = file;
    }

    public DbxFileInfo getInfo() {
        return new DbxFileInfo(path, file);
    }

    public InputStream getReadStream() throws IOException {
        return new FileInputStream(file);
    }

    /** Replaces the file's contents. */
    public OutputStream getWriteStream() throws IOException {
        return new FileOutputStream(file);
    }

    public void close() {
    }
}
