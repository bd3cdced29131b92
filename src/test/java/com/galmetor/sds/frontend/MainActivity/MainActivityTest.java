/*
 * Drives a full MainActivity under Robolectric to check its navigation. Drawer items swap the
 * fragment tagged CURRENT_FRAGMENT and set the toolbar title, the rate item starts a view intent,
 * and Back first closes the drawer, then leaves a folder, then returns to My Scans or finishes.
 * Every test starts from an activity built in start(), with permissions granted and the
 * million-user dialog switched off. Each action is followed by settle() from
 * GoPremiumFragmentTest, which drains the main looper. The After hook waits on
 * ViewPagesActivityTest's page loads before the next test begins.
 */
package com.galmetor.sds.frontend.MainActivity;

import static com.galmetor.sds.frontend.MainActivity.gopremium.GoPremiumFragmentTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.ServerConfig;
import com.galmetor.sds.dialogs.PromotionDialog;
import com.galmetor.sds.frontend.MainActivity.Help_Feedback_Fragment.HelpFeedbackFragment;
import com.galmetor.sds.frontend.MainActivity.SettingsFragment.SyncSettingsFragment;
import com.galmetor.sds.frontend.MainActivity.gopremium.GoPremiumFragment;
import com.galmetor.sds.frontend.MainActivity.myscans.MyScansFragment;
import com.galmetor.sds.frontend.MainActivity.share.ShareFragment;
import com.galmetor.sds.frontend.ViewPageActivity.ViewPagesActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen's drawer and Back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application, used for permission grants, settings and string lookups.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned in selectedScreenSurvivesRecreation, so the helpers always read the most recently
     * built activity.
     */
    MainActivity activity;

    @After
    public void noLoadLeftRunning() {
        ViewPagesActivityTest.awaitPageLoads();
    }

    @Before
    public void start() {
        // Granted before buildActivity because setup() runs create, start and resume in one call,
        // so any permission check made during startup already sees these.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Written before the activity exists so that it can read the setting while it starts.
        new LocalSettings(app).setShowMillionUserDialog(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    /** Draws the window frame by frame for half a second, as the system does while views animate. */
    void frames() {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's size, so the window must already be laid out;
        // Bitmap.createBitmap throws on a width or height of zero.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        // Thirty steps of 16 ms each add up to 480 ms of looper time, about one display frame per
        // step, with a draw after each so running view animations advance and finish.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            decor.draw(new android.graphics.Canvas(bitmap));
        }
        settle();
    }

    Fragment shown() {
        // Returns null if no fragment carries that tag.
        return activity.getFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
    }

    void pick(int item) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        settle();
    }

    String title() {
        return ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString();
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        assertTrue(shown() instanceof MyScansFragment);
        // Each row pairs a drawer item with the fragment class it should show. My Scans comes
        // last, so the loop ends on the start screen, which the rate and promotion checks below
        // rely on.
        Object[][] items = {
                {R.id.drawer_goPremium, GoPremiumFragment.class},
                {R.id.drawer_share, ShareFragment.class},
                {R.id.drawer_settings, SyncSettingsFragment.class},
                {R.id.drawer_support, HelpFeedbackFragment.class},
                {R.id.drawer_myScans, MyScansFragment.class}};
        for (Object[] item : items) {
            pick((Integer) item[0]);
            assertEquals(item[1], shown().getClass());
            // The toolbar title must match the chosen menu item's title.
            assertEquals(((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu()
                    .findItem((Integer) item[0]).getTitle().toString(), title());
        }

        // Rate only starts an outside activity, so the content fragment stays My Scans.
        pick(R.id.drawer_rate);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(ServerConfig.getPlayStoreUrl(), store.getDataString());
        assertTrue(shown() instanceof MyScansFragment);

        // Promotion adds a dialog fragment on top instead of replacing the content.
        pick(R.id.drawer_promotion);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("PromotionDialog"));

        // The premium header in the drawer is a second way into Go Premium.
        activity.findViewById(R.id.premiumLayout).performClick();
        settle();
        assertTrue(shown() instanceof GoPremiumFragment);
    }

    @Test
    public void backClosesTheDrawerThenGoesUpAFolderThenExits() {
        MyScansFragment myScans = (MyScansFragment) shown();
        // Creates an entry named Bills, then looks it up by name through FileModel and opens it,
        // so the toolbar title becomes the folder's name.
        myScans.createEntry("Bills", 0, -1);
        settle();
        myScans.openFolder(new com.galmetor.sds.data.FileModel(app).loadById(
                com.galmetor.sds.data.FileModel.searchByName("Bills", app).get(0).getFileId()));
        settle();
        assertEquals("Bills", title());

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opened without animation so it is open once the looper settles; closing through Back
        // animates, which is why frames() follows it.
        drawer.openDrawer(Gravity.START, false);
        settle();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        activity.onBackPressed();
        frames(); // the drawer slides shut
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals("Bills", title());

        // With the drawer shut, the second Back leaves the folder for the top of My Scans without
        // finishing.
        activity.onBackPressed();
        settle();
        assertEquals(app.getString(R.string.navigation_myScan), title());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherScreensGoBackToMyScans() {
        // From any screen other than My Scans, Back returns to My Scans instead of leaving.
        pick(R.id.drawer_settings);
        activity.onBackPressed();
        settle();
        assertTrue(shown() instanceof MyScansFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void selectedScreenSurvivesRecreation() {
        pick(R.id.drawer_settings);
        Bundle state = new Bundle();
        // The selected drawer item id is saved under SELECTED_FRAGMENT; an activity built from
        // that bundle reopens the same screen and title.
        activity.onSaveInstanceState(state);
        assertEquals(R.id.drawer_settings, state.getInt("SELECTED_FRAGMENT"));
        activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        settle();
        assertTrue(shown() instanceof SyncSettingsFragment);
        assertEquals(app.getString(R.string.navigation_settings), title());

        // ActivityController.recreate destroys the activity and builds it again from its saved
        // state; starting on My Scans, the rebuilt activity is still at the top, so one Back
        // finishes it.
        ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class).setup(); // on My Scans
        turned.recreate();
        activity = turned.get();
        settle();
        assertEquals(app.getString(R.string.navigation_myScan), title());
        activity.onBackPressed(); // at the top of My Scans, Back leaves
        assertTrue(activity.isFinishing());
    }
}
