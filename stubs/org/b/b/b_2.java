// Stand-in for the obfuscated SOAP client library (org.b.*): the HTTP transport. call() writes the
// envelope, POSTs it with the SOAPAction header and reads the response into the envelope.
package org.b.b;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.b.a.j;
import org.xmlpull.v1.XmlPullParserException;

public class b_2 {
    /** the service URL */
    protected String b;

    public b_2(String url) {
        b = url;
    }

    /** the connection a call is sent over */
    public c_2 a() throws IOException {
        return new d(b);
    }

    public void a(String soapAction, j envelope) throws IOException, XmlPullParserException {
        a(soapAction, envelope, null);
    }

    public void a(String soapAction, j envelope, List<org.b.a_2> headers) throws IOException, XmlPullParserException {
        byte[] request = envelope.request(headers).getBytes(StandardCharsets.UTF_8);
        c_2 connection = a();
        connection.a("SOAPAction", "\"" + soapAction + "\"");
        connection.a("Content-Type", "text/xml;charset=utf-8");
        envelope.response(connection.post(request));
    }
}
