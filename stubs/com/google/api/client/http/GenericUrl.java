// Stand-in for Google API client's GenericUrl.
package com.google.api.client.http;

public class GenericUrl {
    private final String url;

    public GenericUrl(String url) { this.url = url; }

    @Override
    public String toString() { return url; }
}
