// Stand-in for the obfuscated SOAP client library (org.b.*): a connection over HttpURLConnection.
package org.b.b;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the connection with fixed 20-second connect and read timeouts, and post sends once, then
 * disconnects and returns the error body for status 400 and up.
 */
public class d implements c_2 {
    final HttpURLConnection connection;

    public d(String url) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
    }

    @Override
    public void a(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    @Override
    public byte[] post(byte[] request) throws IOException {
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) throw new IOException("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            in.close();
            return body.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
