/*
 * Parses the install-referrer string as a query string. Only when it contains an invitation_id
 * does it rebroadcast, within the process, an intent carrying the invitation id and deep link in
 * App Invite form. Any other referrer is ignored.
 */
package com.galmetor.sds.appinvite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.appinvite.AppInviteReferral;
import com.galmetor.sds.R;

/**
 * Handed the install referrer by CampaignReceiver. A referrer that carries an invitation
 * (invitation_id, and deep_link) is passed on to MainActivity as a local broadcast (action_deep_link).
 */
public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (context == null || referrer == null) {
            return;
        }
        // Prefixing "?" lets Uri read the raw referrer as a query. For example,
        // "invitation_id=a1&deep_link=x" yields invitation_id a1 and deep_link x.
        Uri parameters = Uri.parse("?" + referrer);
        String invitationId = parameters.getQueryParameter("invitation_id");
        if (invitationId != null) {
            Intent deepLink = new Intent(context.getString(R.string.action_deep_link));
            // A missing deep_link parameter passes null as the link.
            AppInviteReferral.addReferralDataToIntent(invitationId, parameters.getQueryParameter("deep_link"), deepLink);
            // A local broadcast stays inside this process, so only receivers registered through
            // LocalBroadcastManager get it.
            LocalBroadcastManager.getInstance(context).sendBroadcast(deepLink);
        }
    }
}
