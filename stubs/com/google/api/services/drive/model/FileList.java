// Stand-in for the Google Drive v2 model FileList: its items and next page token.
package com.google.api.services.drive.model;

import java.util.List;

public class FileList {
    private final List<File> items;

    /**
     * The real FileList has only a no-argument constructor and gets its items from setItems.
     */
    public FileList(List<File> items) { this.items = items; }

    public List<File> getItems() { return items; }

    /** One page holds every match, so there is no next page. */
    public String getNextPageToken() { return null; }
}
