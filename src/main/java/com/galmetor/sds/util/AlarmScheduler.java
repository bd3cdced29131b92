/*
 * Schedules and cancels a weekly notification delivered to NotificationReceiver, and switches the
 * boot receiver on or off. scheduleWeeklyNotification sets a single one-shot alarm for the next
 * Thursday at 11:00 local time. cancelNotification builds an identical PendingIntent, with the
 * same receiver and request code 1, so the alarm manager matches and removes that alarm. The boot
 * receiver switches change BootReceiver through PackageManager, a setting that persists until it
 * is changed again.
 */
package com.galmetor.sds.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.galmetor.sds.backend.service.BootReceiver;
import com.galmetor.sds.backend.service.NotificationReceiver;

import java.util.Calendar;

public class AlarmScheduler {

    public static void scheduleWeeklyNotification(Context context){
        // Set the alarm to Thursday at 11:00
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // With Sunday as the first day of the week, setting DAY_OF_WEEK moves to the Thursday of
        // the current Sunday-to-Saturday week, which may already lie in the past.
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);

        calendar.set(Calendar.HOUR_OF_DAY, 11);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        //if current time is before the scheduled time for this week, then schedule the notification
        // otherwise schedule it for next week
        Calendar now = Calendar.getInstance();
        // Example: called on a Saturday, this week's Thursday 11:00 has passed, so seven days are
        // added; called on a Thursday at 10:00, today's 11:00 is kept.
        if(calendar.compareTo(now) < 0){
            calendar.add(Calendar.DAY_OF_YEAR, 7);
        }

        Intent intent = new Intent(context, NotificationReceiver.class);
        // Request code 1 and the plain intent must stay equal to those in cancelNotification, or
        // the cancel will not find this alarm.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 1, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // set a one-shot alarm at the scheduled time
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
    }

    public static void cancelNotification(Context context){
        Intent intent = new Intent(context, NotificationReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 1, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(am != null){
            am.cancel(pIntent);
        }
    }

    public static void enableBootReceiver(Context context){
        // enable boot receiver class
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static void disableBootReceiver(Context context){
        // Disable the boot receiver class
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

}
