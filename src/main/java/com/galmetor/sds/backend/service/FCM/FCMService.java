/*
 * Turns each message delivered to onMessageReceived into a system notification that opens
 * SplashActivity when tapped. It builds a one-shot PendingIntent and a notification builder with
 * the app icon, blue color, default notification sound and auto-cancel. It adds the title and body
 * from the message's notification payload when there is one, then posts the notification through
 * NotificationManager when that service is available.
 */
package com.galmetor.sds.backend.service.FCM;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galmetor.sds.R;
import com.galmetor.sds.frontend.SplashActivity;

import java.util.Random;

public class FCMService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Intent intent = new Intent(this, SplashActivity.class);

        // nextInt(8999) yields 0 to 8998, so the value runs from 1000 to 9998. It serves both as
        // the PendingIntent request code and as the notification id, so a message that draws a
        // different value shows as its own notification instead of replacing an earlier one.
        int requestCode = (1000 + new Random().nextInt(8999));

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once, so the first tap opens
        // SplashActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notify)
                .setColor(getResources().getColor(R.color.blue))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // When getNotification() is null the notification is still posted, but with only the icon,
        // color and sound and no title or text.
        if (remoteMessage.getNotification() != null) {
            notificationBuilder.setContentTitle(remoteMessage.getNotification().getTitle())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getNotification().getBody()))
                    .setContentText(remoteMessage.getNotification().getBody());

        }


        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // getSystemService may return null; in that case the message produces no notification.
        if (mNotificationManager != null) {
            // Builds the notification and issues it.
            mNotificationManager.notify(requestCode, notificationBuilder.build());
        }
    }

}
