/*
 * Robolectric tests of LocalSettings. One test writes the default shared preferences under the
 * settings screen's keys and checks that each getter reads them. The other walks the free-period,
 * six-month, registered and premium flags through their changes, including the reset MainActivity
 * makes on start. After each test, ViewPagesActivityTest.awaitPageLoads is called.
 */
package com.galmetor.sds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.galmetor.sds.frontend.MainActivity.MainActivity;
import com.galmetor.sds.frontend.ViewPageActivity.ViewPagesActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void noLoadLeftRunning() {
        ViewPagesActivityTest.awaitPageLoads();
    }

    @Test
    public void readsWhatTheSettingsScreenWrites() {
        // commit writes synchronously, so the values are in place before the LocalSettings below
        // is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("Batch_AutoCrop", false)
                .putBoolean("Batch_UseSystemCamera", true)
                .putString("System_Protect", "1234")
                .putBoolean("Sync_EnableSync", true)
                .commit();

        LocalSettings settings = new LocalSettings(context);
        assertFalse(settings.isAutoCrop());
        assertTrue(settings.isSystemCamera());
        assertEquals("1234", settings.getSystemProtect());
        assertTrue(settings.isSyncEnable());
    }

    @Test
    public void freePeriodCountsOnlyWhileItsEndIsAhead() {
        LocalSettings settings = new LocalSettings(context);
        // With no end date stored the getter returns -1, and such a user is not free.
        assertEquals(-1L, settings.getEndFreePeriodDate());
        assertFalse(settings.isFreeUser());

        // An end 86400000 ms (one day) ahead makes the user free, without making them premium or
        // registered.
        settings.setEndFreePeriodDate(System.currentTimeMillis() + 86400000L);
        assertTrue(settings.isFreeUser());
        assertFalse(settings.isPremiumUser() || settings.isRegisteredUser());

        settings.setEndFreePeriodDate(System.currentTimeMillis() - 1000L);
        settings.setSixMonthPeriod(true);
        assertFalse(settings.isFreeUser());
        // MainActivity is started with the end date already passed; the asserts below show that it
        // resets the date to -1 and clears the six-month flag.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(-1L, settings.getEndFreePeriodDate());
        assertFalse(settings.isSixMonthPeriod());

        settings.markRegisteredUser();
        // Fresh LocalSettings objects show that the registered flag is persisted, not only held by
        // the object that set it.
        assertTrue(new LocalSettings(context).isRegisteredUser());
        assertFalse(new LocalSettings(context).isPremiumUser());
    }
}
