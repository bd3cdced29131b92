// Stand-in for the Dropbox Sync API's DbxFileSystem, backed by a local folder:
// <sds.cloud.dir>/dropbox/ is the Dropbox root (system property sds.cloud.dir, default
// <java.io.tmpdir>/sds-cloud).
package com.dropbox.sync.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DbxFileSystem {

    private final java.io.File root;

    private DbxFileSystem(java.io.File root) {
        this.root = root;
        root.mkdirs();
    }

    public static DbxFileSystem forAccount(DbxAccount account) throws DbxException.Unauthorized {
        if (!account.isLinked()) throw new DbxException.Unauthorized("account is not linked");
        String dir = System.getProperty("sds.cloud.dir", new java.io.File(System.getProperty("java.io.tmpdir"), "sds-cloud").getPath());
        return new DbxFileSystem(new java.io.File(dir, "dropbox"));
    }

    private java.io.File local(DbxPath path) {
        return new java.io.File(root, path.toString());
    }

    public boolean exists(DbxPath path) {
        return local(path).exists();
    }

    public DbxFileInfo getFileInfo(DbxPath path) throws DbxException.NotFound {
        if (!exists(path)) throw new DbxException.NotFound(path.toString());
        return new DbxFileInfo(path, local(path));
    }

    public List<DbxFileInfo> listFolder(DbxPath path) {
        java.io.File dir = local(path);
        if (!dir.isDirectory()) throw new DbxException.NotFound(path.toString());
        java.io.File[] children = dir.listFiles();
        Arrays.sort(children);
        List<DbxFileInfo> list = new ArrayList<>();
        for (java.io.File c : children) list.add(new DbxFileInfo(new DbxPath(path, c.getName()), c));
        return list;
    }

    public void createFolder(DbxPath path) {
        java.io.File dir = local(path);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new DbxException("cannot create " + path);
    }

    public DbxFile create(DbxPath path) {
        java.io.File f = local(path);
        try {
            f.getParentFile().mkdirs();
            if (!f.createNewFile()) throw new DbxException("already exists: " + path);
        } catch (IOException e) {
            throw new DbxException(e.getMessage());
        }
        return new DbxFile(path, f);
    }

    public DbxFile open(DbxPath path) throws DbxException.NotFound {
        java.io.File f = local(path);
        if (!f.isFile()) throw new DbxException.NotFound(path.toString());
        return new DbxFile(path, f);
    }

    public void move(DbxPath from, DbxPath to) {
        java.io.File dest = local(to);
        dest.getParentFile().mkdirs();
        if (!local(from).renameTo(dest)) throw new DbxException("cannot move " + from + " to " + to);
    }

    /** Deletes a file, or a folder with its contents. */
    public void delete(DbxPath path) {
        if (!exists(path)) throw new DbxException.NotFound(path.toString());
        delete(local(path));
    }

    private static void delete(java.io.File f) {
        java.io.File[] children = f.listFiles();
        if (children != null) for (java.io.File c : children) delete(c);
        f.delete();
    }
}
