/*
 * Extends the transport base class so that each object returned from a() first gets an
 * Authorization header built from the stored user and password.
 */
package com.galmetor.sds.api;

import java.io.IOException;

import org.b.b.d;

public class BasicAuthTransport extends org.b.b.b_2 {
    private String user;
    private String password;

    public BasicAuthTransport(String url, String user, String password) {
        super(url);
        this.user = user;
        this.password = password;
    }

    @Override
    public org.b.b.c_2 a() throws IOException {
        d connection = new d(this.b);
        addAuthHeader(connection);
        return connection;
    }

    protected void addAuthHeader(org.b.b.c_2 connection) {
        // When either credential is null, no header is added at all.
        if (this.user != null && this.password != null) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(this.user);
            stringBuffer.append(':').append(this.password);
            // getBytes() with no charset uses the platform default encoding. The buffer is then
            // cleared and reused, so the header value is "Basic " followed by whatever the helper
            // appends for these bytes.
            byte[] bytes = stringBuffer.toString().getBytes();
            stringBuffer.setLength(0);
            stringBuffer.append("Basic ");
            org.a.a.a_2.a(bytes, 0, bytes.length, stringBuffer);
            connection.a("Authorization", stringBuffer.toString());
        }
    }
}
