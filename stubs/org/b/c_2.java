// Stand-in for the obfuscated SOAP client library (org.b.*): a SOAP fault read from a response.
package org.b;

import java.io.IOException;

public class c_2 extends IOException {
    /** faultstring */
    public String b;

    public c_2(String faultString) {
        super(faultString);
        b = faultString;
    }
}
