// Stand-in for Google API client's AndroidHttp: newCompatibleTransport() gives the transport the
// Drive stand-in ignores (it works on a local folder).
package com.google.api.client.extensions.android.http;

public class AndroidHttp {
    public static Object newCompatibleTransport() { return new Object(); }
}
