// Stand-in for the Facebook SDK 4's sign-in and share screens. Nothing can be signed in or posted here,
// so it ends RESULT_CANCELED, unless a test's own call to confirmNext() said the user confirms the next
// screen: a sign-in then answers a new token, a share a post id.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookActivity extends Activity {
    private static boolean confirmNext;

    /** The user confirms the next sign-in or share (a test's own call). */
    public static synchronized void confirmNext() {
        confirmNext = true;
    }

    private static synchronized boolean takeConfirmation() {
        boolean confirmed = confirmNext;
        confirmNext = false;
        return confirmed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (takeConfirmation()) {
            long id = System.nanoTime();
            setResult(RESULT_OK, new Intent().putExtra("access_token", "token-" + id).putExtra("user_id", "" + id)
                    .putExtra("post_id", "post-" + id));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
