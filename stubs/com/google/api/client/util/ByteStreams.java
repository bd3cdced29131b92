// Stand-in for Google API client's com.google.api.client.util.ByteStreams (copy).
package com.google.api.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ByteStreams {

    public static long copy(InputStream from, OutputStream to) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        int n;
        while ((n = from.read(buf)) != -1) {
            to.write(buf, 0, n);
            total += n;
        }
        return total;
    }
}
