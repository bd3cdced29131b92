// Stand-in for UserRecoverableAuthIOException (sign-in consent needed); getIntent() gives the
// consent screen. The stand-ins never ask for consent.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {
    private final Intent intent;

    public UserRecoverableAuthIOException(Intent intent) { this.intent = intent; }

    public Intent getIntent() { return intent; }
}
