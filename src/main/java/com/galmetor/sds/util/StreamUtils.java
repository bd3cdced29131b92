/*
 * A close helper that accepts null: a null stream is skipped, and an IOException from close is
 * printed rather than thrown, so it can run in finally blocks.
 */
package com.galmetor.sds.util;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {

    /** Closes the stream, ignoring a failure to close. */
    public static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
