// Stand-in for Google API client's HttpResponse: getContent() is the content stream.
package com.google.api.client.http;

import java.io.InputStream;

public class HttpResponse {
    private final InputStream content;

    public HttpResponse(InputStream content) { this.content = content; }

    public InputStream getContent() { return content; }
}
