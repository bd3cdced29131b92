// Stand-in for the App Invites screen: no invitation can be sent from here, so it ends RESULT_CANCELED,
// unless a test's own call to sendNext() said the user sends the next invitations (their ids are the
// result).
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AppInviteActivity extends Activity {
    private static String[] nextIds;

    /** The user sends the next invitations, to invitationIds.length friends (a test's own call). */
    public static synchronized void sendNext(String... invitationIds) {
        nextIds = invitationIds;
    }

    private static synchronized String[] takeIds() {
        String[] ids = nextIds;
        nextIds = null;
        return ids;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] ids = takeIds();
        if (ids == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, ids));
        }
        finish();
    }
}
