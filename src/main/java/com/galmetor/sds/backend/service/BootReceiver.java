/*
 * Acts only on the boot-completed broadcast and leaves the alarm's timing to AlarmScheduler.
 */
package com.galmetor.sds.backend.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galmetor.sds.util.AlarmScheduler;

/**
 * Alarms do not survive a reboot: this sets the reminder alarm again. It is enabled only while a
 * reminder is pending (AlarmScheduler enables and disables it).
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered here is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AlarmScheduler.scheduleWeeklyNotification(context);
        }
    }
}
