// Stand-in for the Google Drive v2 model File (obfuscated members as the app calls them):
// c(String) title, a(String) id, a(DateTime) modified date, b(String) mime type, a(List) parents;
// c() id, e() mime type, f() modified date, g() title, a() download URL.
package com.google.api.services.drive.model;

import com.google.api.client.util.DateTime;

import java.util.List;

public class File {
    private String id, title, mimeType, downloadUrl;
    private DateTime modifiedDate;
    private List<ParentReference> parents;

    public File c(String title) { this.title = title; return this; }
    public File a(String id) { this.id = id; return this; }
    public File a(DateTime modified) { this.modifiedDate = modified; return this; }
    public File b(String mimeType) { this.mimeType = mimeType; return this; }
    public File a(List<ParentReference> parents) { this.parents = parents; return this; }
    /** Sets the download URL (used by the Drive stand-in). */
    public File d(String url) { this.downloadUrl = url; return this; }

    public String c() { return id; }
    public String e() { return mimeType; }
    public DateTime f() { return modifiedDate; }
    public String g() { return title; }
    public String a() { return downloadUrl; }
    /** The parents (used by the Drive stand-in). */
    public List<ParentReference> h() { return parents; }
}
