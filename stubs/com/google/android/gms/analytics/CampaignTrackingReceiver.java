// Stand-in for Google Analytics' install-campaign receiver (play-services-analytics): analytics is not
// rebuilt, so the campaign is only logged.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only logs; the library passes the referrer on to its campaign service.
        Log.d("CampaignTracking", "referrer: " + intent.getStringExtra("referrer"));
    }
}
