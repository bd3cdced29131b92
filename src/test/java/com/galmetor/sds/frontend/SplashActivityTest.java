/*
 * Drives app start-up under Robolectric. Each test builds the splash screen, lets its background
 * set-up task and its three-second delay run, and reads which screen it started. The first test
 * follows that intent through the walkthrough into the main screen, checking the settings stored
 * on a first launch along the way. The second test launches three times in one test and expects
 * later launches to go straight to the main screen with the same install id. Before each test,
 * permissions are granted and the million-user dialog is turned off; after each test, page loads
 * are awaited so no background read spills into the next test.
 */
package com.galmetor.sds.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.frontend.MainActivity.MainActivity;
import com.galmetor.sds.frontend.Walkthrough.WalkthroughActivity;
import com.galmetor.sds.frontend.ViewPageActivity.ViewPagesActivityTest;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start as the launcher opens it: splash, walkthrough on the first launch, then My Scans. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The splash and the assertions both build LocalSettings on this one application, so values
     * the splash stores are the ones the tests read back.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void noLoadLeftRunning() {
        ViewPagesActivityTest.awaitPageLoads();
    }

    @Before
    public void grant() {
        // Granted before each test so the splash and the screens after it find the camera and
        // storage permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Turned off so that dialog cannot appear over the screens these tests drive.
        new LocalSettings(app).setShowMillionUserDialog(false);
    }

    /** Shows the splash for its three seconds; returns the screen it starts. */
    static Intent splash() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Thread.sleep(200); // the set-up task runs in the background
        // Advancing the paused main looper by three seconds runs the splash's delayed hand-off;
        // without it the splash never finishes and no next activity is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * Clicks the view and then runs the main looper's pending tasks, so whatever the click posts
     * has happened before the caller asserts.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchShowsTheWalkthroughThenMyScans() throws Exception {
        // On a first launch the set-up task must leave a first date, an install id and the trial's
        // free-user flag behind.
        Intent next = splash();
        assertEquals(WalkthroughActivity.class.getName(), next.getComponent().getClassName());
        LocalSettings settings = new LocalSettings(app);
        assertFalse(settings.getFirstDate().isEmpty());
        assertFalse(settings.getInstallId().isEmpty());
        assertTrue(settings.isFreeUser()); // the trial

        org.robolectric.android.controller.ActivityController<WalkthroughActivity> controller =
                Robolectric.buildActivity(WalkthroughActivity.class, next).setup();
        WalkthroughActivity walkthrough = controller.get();
        // Two clicks on next reach the walkthrough's last page, where skip is hidden; the third
        // click leaves for MainActivity.
        click(walkthrough, R.id.walkthrough_next);
        click(walkthrough, R.id.walkthrough_next);
        assertEquals(View.GONE, walkthrough.findViewById(R.id.walkthrough_skip).getVisibility());
        click(walkthrough, R.id.walkthrough_next);
        next = shadowOf(walkthrough).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        controller.destroy(); // as the system does after finish(): its countdown then stops
        com.github.lzyzsd.circleprogress.DonutProgress countdown = walkthrough.findViewById(R.id.walkthrough_timer);
        // Progress is read after destroy and again after 1.5 seconds of real time plus a looper
        // run; equal values show nothing advanced the countdown once the activity was gone.
        int left = countdown.getProgress();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(left, countdown.getProgress());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The short sleep gives the main screen's background load time to post its result before
        // the looper runs; a fresh install has no scans, so the empty layout shows.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyLayout).getVisibility());
    }

    @Test
    public void laterLaunchesGoToMyScans() throws Exception {
        // Launch 1 is the first launch: it goes to the walkthrough and creates the install id,
        // which is only recorded. Launches 2 and 3 must open MainActivity and keep that id, so the
        // id is made once per install and not once per launch.
        String installId = null;
        for (int launch = 1; launch <= 3; launch++) {
            Intent next = splash();
            if (launch == 1) {
                installId = new LocalSettings(app).getInstallId();
                continue;
            }
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(installId, new LocalSettings(app).getInstallId());
        }
    }
}
