// Stand-in for the Dropbox Sync API's DbxException with Unauthorized and NotFound.
package com.dropbox.sync.android;

/**
 * Unchecked, unlike the Sync API's checked exception.
 */
public class DbxException extends RuntimeException {

    public DbxException(String message) { super(message); }

    public static class Unauthorized extends DbxException {
        public Unauthorized(String message) { super(message); }
    }

    public static class NotFound extends DbxException {
        public NotFound(String message) { super(message); }
    }
}
