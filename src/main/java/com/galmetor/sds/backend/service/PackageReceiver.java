/*
 * When a package broadcast arrives and the user is neither premium nor has already seen the
 * million notification, it checks AppUtils.isInstalledInWindow. If that passes, it schedules the
 * weekly notification and enables the boot receiver, which NotificationReceiver turns off again
 * after posting.
 */
package com.galmetor.sds.backend.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.util.AlarmScheduler;
import com.galmetor.sds.util.AppUtils;

public class PackageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LocalSettings settings = new LocalSettings(context);
        if (!settings.isPremiumUser() && !settings.isMillionNotificationShowed()){
                if (AppUtils.isInstalledInWindow(context)) {
                    AlarmScheduler.scheduleWeeklyNotification(context);
                    AlarmScheduler.enableBootReceiver(context);
            }
        }

    }
}
