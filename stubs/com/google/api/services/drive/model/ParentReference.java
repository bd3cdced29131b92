// Stand-in for the Google Drive v2 model ParentReference: the parent's id.
package com.google.api.services.drive.model;

public class ParentReference {
    private String id;

    public ParentReference setId(String id) { this.id = id; return this; }

    public String getId() { return id; }
}
