// Stand-in for the Google Drive v2 model File: title, id, modified date, mime type, parents and
// download URL.
package com.google.api.services.drive.model;

import com.google.api.client.util.DateTime;

import java.util.List;

public class File {
    private String id, title, mimeType, downloadUrl;
    private DateTime modifiedDate;
    private List<ParentReference> parents;

    public File setTitle(String title) { this.title = title; return this; }
    public File setId(String id) { this.id = id; return this; }
    public File setModifiedDate(DateTime modified) { this.modifiedDate = modified; return this; }
    public File setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
    public File setParents(List<ParentReference> parents) { this.parents = parents; return this; }
    /** Sets the download URL (used by the Drive stand-in). */
    public File setDownloadUrl(String url) { this.downloadUrl = url; return this; }

    public String getId() { return id; }
    public String getMimeType() { return mimeType; }
    public DateTime getModifiedDate() { return modifiedDate; }
    public String getTitle() { return title; }
    public String getDownloadUrl() { return downloadUrl; }
    /** The parents (used by the Drive stand-in). */
    public List<ParentReference> getParents() { return parents; }
}
