// Stand-in for App Invites' referral data (play-services-appinvite): an invitation carried by an intent as
// its invitation id and deep link.
package com.google.android.gms.appinvite;

import android.content.Intent;

public class AppInviteReferral {
    private static final String EXTRA_INVITATION_ID = "com.google.android.gms.appinvite.INVITATION_ID";
    private static final String EXTRA_DEEP_LINK = "com.google.android.gms.appinvite.DEEP_LINK";

    public static boolean hasReferral(Intent intent) {
        return intent != null && intent.getStringExtra(EXTRA_INVITATION_ID) != null;
    }

    public static String getInvitationId(Intent intent) {
        return intent.getStringExtra(EXTRA_INVITATION_ID);
    }

    public static String getDeepLink(Intent intent) {
        return intent.getStringExtra(EXTRA_DEEP_LINK);
    }

    public static Intent addReferralDataToIntent(String invitationId, String deepLink, Intent intent) {
        return intent.putExtra(EXTRA_INVITATION_ID, invitationId).putExtra(EXTRA_DEEP_LINK, deepLink);
    }
}
