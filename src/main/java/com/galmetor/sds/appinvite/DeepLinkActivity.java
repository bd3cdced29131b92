/*
 * Runs without any UI. When the launching intent carries an App Invite referral, it saves the
 * invitation id, sets the free period to end one month from now, and brings MainActivity forward
 * with the ShowInvitation extra. It finishes itself in every case, whether or not a referral was
 * present.
 */
package com.galmetor.sds.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.appinvite.AppInviteReferral;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.frontend.MainActivity.MainActivity;

import java.util.Calendar;

/**
 * Receives an invitation link forwarded by MainActivity: records the invitation and one free month, as
 * CampaignReceiver does for a free-month campaign, and shows the invitation dialog on the main screen.
 */
public class DeepLinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (AppInviteReferral.hasReferral(intent)) {
            LocalSettings settings = new LocalSettings(this);
            settings.addInvitationId(AppInviteReferral.getInvitationId(intent));
            // Calendar.add clamps the day at month ends, so the 31st plus one month in a 30-day
            // month becomes the 30th. A later invitation overwrites the end date rather than
            // extending it.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, 1);
            settings.setEndFreePeriodDate(calendar.getTimeInMillis());

            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.putExtra("ShowInvitation", true);
            // CLEAR_TOP reuses a MainActivity already in the task and drops the activities above
            // it, instead of stacking a second copy.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
        }
        finish();
    }
}
