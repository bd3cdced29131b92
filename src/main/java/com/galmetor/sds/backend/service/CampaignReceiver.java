/*
 * Reads the install referrer that comes with the broadcast and stores its utm_source, utm_medium
 * and utm_campaign values in LocalSettings. When utm_content is "f1ma", it also grants a free
 * period of one month and opens MainActivity with an invitation flag. After its own parsing it
 * always passes the same context and intent to Google Analytics' CampaignTrackingReceiver and then
 * to ReferrerReceiver, even when the context or the referrer is null.
 */
package com.galmetor.sds.backend.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.appinvite.ReferrerReceiver;
import com.galmetor.sds.frontend.MainActivity.MainActivity;

import java.util.Calendar;

public class CampaignReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Campaign Receiver !", "");
        // The referrer is a query-style string such as "utm_source=a&utm_medium=b"; null means the
        // broadcast carried no referrer extra.
        final String referrer = intent.getStringExtra("referrer");
        if (context != null) {
            LocalSettings settings = new LocalSettings(context);
            if (referrer != null) {
                // The campaign is marked as registered as soon as any referrer arrives, even one
                // with no recognized keys.
                settings.setCampaignRegistered(true);
                String[] arrReferrer = referrer.split("&");
                for (int i = 0; i < arrReferrer.length; i++) {
                    // For example "utm_source=ad" gives ["utm_source", "ad"]. A pair with no "=",
                    // or with an empty value such as "utm_source=", leaves one element, because
                    // split drops trailing empty strings, so the pair is skipped. A value that
                    // itself contains "=" keeps only the part before it.
                    String[] arrRef = arrReferrer[i].split("=");
                    if (arrRef.length > 1) {
                        switch (arrRef[0]) {
                            case "utm_source":
                                if (arrRef[1] != null) settings.setSource(arrRef[1]);
                                break;
                            case "utm_medium":
                                if (arrRef[1] != null) settings.setMedium(arrRef[1]);
                                break;
                            case "utm_campaign":
                                if (arrRef[1] != null) settings.setCampaign(arrRef[1]);
                                break;
                            case "utm_content":
                                if (arrRef[1] != null) {
                                    if (arrRef[1].equals("f1ma")) { // one free month
                                        Log.d("Referrer", "One Free Month");
                                        settings.addInvitationId("-1");
                                        Calendar calendar = Calendar.getInstance();
                                        // Calendar clamps the day to the target month, so 31
                                        // January plus one month ends on the last day of February.
                                        calendar.add(Calendar.MONTH, 1);
                                        settings.setEndFreePeriodDate(calendar.getTimeInMillis());

                                        final Intent intent1 = new Intent(context, MainActivity.class);
                                        intent1.putExtra("ShowInvitation",true);
                                        // NEW_TASK is required because the activity is started
                                        // from a receiver context, not from an Activity.
                                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent1);

                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }
        new com.google.android.gms.analytics.CampaignTrackingReceiver().onReceive(context, intent);
        new ReferrerReceiver().onReceive(context,intent);

    }
}
