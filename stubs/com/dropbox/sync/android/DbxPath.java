// Stand-in for the Dropbox Sync API's DbxPath: an absolute path in the Dropbox, "/" for the root.
package com.dropbox.sync.android;

public class DbxPath {

    public static final DbxPath ROOT = new DbxPath("/");
    private final String path;

    public DbxPath(String path) {
        StringBuilder b = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) throw new InvalidPathException(path);
            b.append('/').append(part);
        }
        this.path = b.length() == 0 ? "/" : b.toString();
    }

    public DbxPath(DbxPath parent, String child) {
        this(parent.path + "/" + child);
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public String toString() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DbxPath && ((DbxPath) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    public static class InvalidPathException extends IllegalArgumentException {
        public InvalidPathException(String path) { super("invalid path: " + path); }
    }
}
