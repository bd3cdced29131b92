/*
 * Robolectric tests of the background receivers and services. A package update schedules a
 * reminder alarm and enables BootReceiver; the alarm's broadcast posts a notification that opens
 * SplashActivity and disables BootReceiver again. A boot broadcast schedules the alarm again. An
 * FCM message with a notification part is posted, and the three-day offer service shows and
 * cancels its notification. Shadows of the alarm and notification managers record the outcomes.
 */
package com.galmetor.sds.backend.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.backend.service.FCM.FCMService;
import com.galmetor.sds.frontend.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPartsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * getNextScheduledAlarm on this shadow removes and returns the earliest queued alarm, or null
     * when none is queued.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final ComponentName bootReceiver = new ComponentName(app, BootReceiver.class);

    /**
     * Sets both lastUpdateTime and firstInstallTime to the given day, with the time of day left as
     * the current one. The month is a zero-based Calendar constant.
     */
    private void updatedOn(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = c.getTimeInMillis();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = c.getTimeInMillis();
    }

    private void broadcast(String action) {
        // The intent is limited to the app's package, and the main looper is idled so the
        // receivers run before the asserts.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertOpensSplash(Notification n) {
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void updateInCampaignWindowSetsReminderThatPostsNotification() {
        // The user is made premium first, to show that an update inside the window is not enough
        // on its own.
        new LocalSettings(app).markPremiumUser();
        updatedOn(2018, Calendar.MARCH, 1);
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertNull("premium users get no reminder", alarms.getNextScheduledAlarm());

        // Clearing the default preferences file (package name plus _preferences) drops the premium
        // flag, so the next update schedules an alarm.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().clear().commit();
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The reminder falls on a Thursday at 11 o'clock and in the future; only the day and hour
        // are checked, not which Thursday.
        assertEquals(Calendar.THURSDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(11, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
        // Scheduling also enables BootReceiver, so the alarm can be set again after a reboot.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(bootReceiver));

        // the alarm goes off
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Sends the intent saved in the alarm's PendingIntent, as the alarm would when it goes
        // off.
        app.sendBroadcast(fired);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertOpensSplash(n);
        // Tapping the notification opens the splash screen with notification_clicked=true.
        assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("notification_clicked", false));
        // Posting the reminder disables BootReceiver again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(bootReceiver));
    }

    @Test
    public void updateOutsideCampaignWindowSetsNoReminder() {
        // The update day set here lies outside the reminder window, so no alarm is scheduled.
        updatedOn(2019, Calendar.JANUARY, 10);
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void rebootSetsTheAlarmAgain() {
        // BootReceiver is enabled first, as an update would leave it, so that the boot broadcast
        // reaches it.
        com.galmetor.sds.util.AlarmScheduler.enableBootReceiver(app);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm scheduled again targets NotificationReceiver.
        assertEquals(NotificationReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushMessageWithNotificationPartIsPosted() {
        // The gcm.notification title and body extras form the notification part of the message.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", "New in SDS")
                .putExtra("gcm.notification.body", "Scan faster with batch mode");
        // startCommand with flags 0 and start id 1 delivers the message intent to the service.
        Robolectric.buildService(FCMService.class, message).create().startCommand(0, 1);

        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New in SDS", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Scan faster with batch mode", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertOpensSplash(n);
    }

    @Test
    public void threeDayOfferShowsAndCancels() {
        // An explicit broadcast to the nested receiver. It answers by starting
        // ThreeDayOfferService, which Robolectric only records.
        app.sendBroadcast(new Intent(app, ThreeDayOfferService.NotificationReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ThreeDayOfferService.class.getName(), started.getComponent().getClassName());

        ThreeDayOfferService service = Robolectric.buildService(ThreeDayOfferService.class).create().get();
        // The service is built and onHandleIntent is called directly with the recorded intent, on
        // this thread.
        service.onHandleIntent(started);
        assertEquals(1, shadowOf(notifications).size());
        // The offer notification uses id 1003, and its content intent carries the ACTION_SHOW
        // action.
        PendingIntent open = shadowOf(notifications).getNotification(1003).contentIntent;
        assertEquals("com.galmetor.sds.backend.service.ACTION_SHOW",
                shadowOf(open).getSavedIntents()[0].getAction());

        // An ACTION_CANCEL intent removes the notification, leaving none.
        service.onHandleIntent(new Intent("com.galmetor.sds.backend.service.ACTION_CANCEL"));
        assertEquals(0, shadowOf(notifications).size());
    }
}
