// Stand-in for App Invites (play-services-appinvite), not rebuilt: the builder's intent (its action) opens the
// stand-in invitation screen (AppInviteActivity); getInvitationIds reads the ids of the invitations it sent.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class AppInviteInvitation {
    static final String EXTRA_INVITATION_IDS = "invitation_ids";

    public static String[] getInvitationIds(int resultCode, Intent result) {
        if (resultCode != Activity.RESULT_OK || result == null || result.getStringArrayExtra(EXTRA_INVITATION_IDS) == null) {
            return new String[0];
        }
        return result.getStringArrayExtra(EXTRA_INVITATION_IDS);
    }

    public static final class IntentBuilder {
        private final CharSequence title;
        private CharSequence message;
        private Uri deepLink;

        public IntentBuilder(CharSequence title) {
            this.title = title;
        }

        public IntentBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            this.deepLink = deepLink;
            return this;
        }

        public Intent build() {
            return new Intent("com.google.android.gms.appinvite.ACTION_APP_INVITE")
                    .putExtra("title", title).putExtra("message", message)
                    .putExtra("deep_link", deepLink == null ? null : deepLink.toString());
        }
    }
}
