/*
 * Posts the app's reminder notification when its broadcast arrives, then turns off the boot
 * receiver through AlarmScheduler. showNotification is static and public, so other code can post
 * the same notification directly. Every call also records a "Push Notification" analytics event.
 */
package com.galmetor.sds.backend.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.galmetor.sds.R;
import com.galmetor.sds.frontend.SplashActivity;
import com.galmetor.sds.util.AlarmScheduler;
import com.galmetor.sds.util.AppUtils;

import java.util.Random;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        showNotification(context);
        AlarmScheduler.disableBootReceiver(context);
    }

    public static void showNotification(Context context){
        Intent installIntent = new Intent(context, SplashActivity.class);
        installIntent.putExtra("notification_clicked",true);
        // With FLAG_ONE_SHOT the pending intent can be sent only once, so the first tap opens
        // SplashActivity with notification_clicked set.
        PendingIntent intent = PendingIntent.getActivity(context, 0, installIntent, PendingIntent.FLAG_ONE_SHOT);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notify)
                .setColor(context.getResources().getColor(R.color.blue))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_msg))
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(intent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(context.getString(R.string.notification_msg)));

        // nextInt(8999) returns 0 to 8998, so the id falls in 1000 to 9998. Repeated calls
        // therefore usually add a new notification instead of replacing the last one, but two
        // calls can still draw the same id.
        int id = new Random().nextInt(8999) + 1000;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());

        AppUtils.trackLabeledEvent("Push Notification","Appearance","", 1l);
    }
}
