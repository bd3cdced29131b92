/*
 * Posts or cancels the offer notification 1003 depending on the intent action. ACTION_SHOW posts a
 * notification that opens MainActivity in a fresh task carrying the same action, and ACTION_CANCEL
 * removes it. The nested NotificationReceiver turns any broadcast it receives into an ACTION_SHOW
 * start of this service.
 */
package com.galmetor.sds.backend.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.galmetor.sds.R;
import com.galmetor.sds.frontend.MainActivity.MainActivity;

public class ThreeDayOfferService extends IntentService {

    public ThreeDayOfferService() {
        super("com.galmetor.sds.backend.service.ThreeDayOfferService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        String offerText = getString(R.string.notification_offer);
        String appName = getResources().getString(R.string.app_name);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A null intent, or an action that matches neither constant, does nothing.
        if (intent != null) {
            if (intent.getAction().equals("com.galmetor.sds.backend.service.ACTION_SHOW")) {
                Intent appIntent = new Intent(this, MainActivity.class);
                // CLEAR_TASK together with NEW_TASK replaces the app's existing task, so
                // MainActivity opens at the root and receives the ACTION_SHOW action.
                appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                appIntent.setAction("com.galmetor.sds.backend.service.ACTION_SHOW");

                // FLAG_UPDATE_CURRENT refreshes any matching pending intent that already exists
                // instead of creating another.
                PendingIntent pendingIntent = PendingIntent.getActivities(this, 0, new Intent[]{appIntent}, PendingIntent.FLAG_UPDATE_CURRENT);

                // The same id 1003 lets ACTION_CANCEL find this notification. DEFAULT_ALL turns on
                // the default sound, vibration and lights.
                manager.notify(1003, new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(appName)
                        .setTicker(offerText)
                        .setContentText(offerText)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .build());

            } else if (intent.getAction().equals("com.galmetor.sds.backend.service.ACTION_CANCEL")) {
                manager.cancel(1003);
            }
        }
    }

    public static class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An explicit component intent, so the broadcast's own contents are not passed on,
            // only the fixed ACTION_SHOW action.
            Intent notifIntent = new Intent(context, ThreeDayOfferService.class);
            notifIntent.setAction("com.galmetor.sds.backend.service.ACTION_SHOW");
            context.startService(notifIntent);
        }
    }

}
