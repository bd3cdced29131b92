// Stand-in for the obfuscated SOAP client library (org.b.*): the connection the transport sends a
// request over.
package org.b.b;

import java.io.IOException;

public interface c_2 {
    /** setRequestProperty */
    void a(String key, String value);

    /** POSTs the request and returns the response body (the error body for an HTTP error, where a SOAP
     * fault is carried) */
    byte[] post(byte[] request) throws IOException;
}
