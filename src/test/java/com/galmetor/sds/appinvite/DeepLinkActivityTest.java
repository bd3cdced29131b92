/*
 * Robolectric tests of the invitation flow. An invitation intent opened on MainActivity is
 * forwarded to DeepLinkActivity, which records the invitation id, grants a free month and starts
 * MainActivity again with ShowInvitation set. Install referrer broadcasts handled by
 * CampaignReceiver reach the same outcomes. Each test first grants storage permissions and turns
 * off the million-user dialog, and GoPremiumFragmentTest.settle is called after each screen
 * starts.
 */
package com.galmetor.sds.appinvite;

import static com.galmetor.sds.frontend.MainActivity.gopremium.GoPremiumFragmentTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.backend.service.CampaignReceiver;
import com.galmetor.sds.dialogs.InvitationDialog;
import com.galmetor.sds.frontend.MainActivity.MainActivity;
import com.galmetor.sds.frontend.ViewPageActivity.ViewPagesActivityTest;
import com.google.android.gms.appinvite.AppInviteReferral;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Invitation links, install campaigns and referrals. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {

    final Application app = RuntimeEnvironment.getApplication();
    LocalSettings settings;

    @After
    public void noLoadLeftRunning() {
        ViewPagesActivityTest.awaitPageLoads();
    }

    @Before
    public void start() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings = new LocalSettings(app);
        // Switched off so that this dialog is not among those shown on the screens these tests
        // open.
        settings.setShowMillionUserDialog(false);
    }

    static Intent invitation(String id) {
        // Builds a view intent for the link, with the invitation id and deep link added by
        // AppInviteReferral; callers set the target class themselves.
        return AppInviteReferral.addReferralDataToIntent(id, "https://app.example/invite",
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/invite")));
    }

    static void assertAboutOneMonthAhead(long end) {
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, 1);
        // A 60000 ms tolerance covers the time between the grant and this check. A grant made 30 s
        // earlier passes; one made two minutes earlier fails.
        assertEquals(month.getTimeInMillis(), end, 60000L);
    }

    /** Starts the main screen the way the last started intent asks and returns it. */
    MainActivity mainScreenFromStartedIntent() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // The started intent must target MainActivity and carry ShowInvitation=true; the screen is
        // then built from that intent, so it sees the extra.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("ShowInvitation", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle();
        return main;
    }

    @Test
    public void anInvitationLinkGivesOneFreeMonthOnce() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class,
                invitation("inv-1").setClass(app, MainActivity.class)).setup();
        settle();
        Intent forwarded = shadowOf(first.get()).getNextStartedActivity();
        // MainActivity does not handle the invitation itself; it forwards it to DeepLinkActivity.
        assertEquals(DeepLinkActivity.class.getName(), forwarded.getComponent().getClassName());
        DeepLinkActivity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, forwarded).setup().get();
        // DeepLinkActivity finishes during setup, after recording inv-1 and setting the
        // free-period end about a month ahead.
        assertTrue(deepLink.isFinishing());
        assertTrue(settings.getInvitationIds().contains("inv-1"));
        assertAboutOneMonthAhead(settings.getEndFreePeriodDate());
        // The restarted main screen shows the InvitationDialog fragment under that tag.
        assertNotNull(mainScreenFromStartedIntent().getFragmentManager().findFragmentByTag("InvitationDialog"));

        // a second invitation finds the user already invited
        MainActivity again = Robolectric.buildActivity(MainActivity.class,
                invitation("inv-2").setClass(app, MainActivity.class)).setup().get();
        settle();
        // Nothing is started this time; the only outcome is the already_have_period toast.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(app.getString(R.string.already_have_period), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFreeMonthCampaignInstallShowsTheInvitation() {
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=mail&utm_medium=email&utm_campaign=spring&utm_content=f1ma");
        // The receiver is called directly with the referrer query. The asserts show that it stores
        // utm_source and utm_campaign, records invitation id -1 and grants a month.
        new CampaignReceiver().onReceive(app, install);
        assertEquals("mail", settings.getSource());
        assertEquals("spring", settings.getCampaign());
        assertTrue(settings.getInvitationIds().contains("-1"));
        assertAboutOneMonthAhead(settings.getEndFreePeriodDate());
        // The receiver itself starts MainActivity with ShowInvitation set.
        MainActivity main = mainScreenFromStartedIntent();
        assertTrue(main.getFragmentManager().findFragmentByTag("InvitationDialog") instanceof InvitationDialog);
    }

    @Test
    public void aReferredInstallReachesTheOpenMainScreen() {
        // Here MainActivity is already open when the referral arrives.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        new CampaignReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=invite&invitation_id=inv-9&deep_link=https%3A%2F%2Fapp.example%2Finvite"));
        settle();
        // The forwarded intent targets DeepLinkActivity and keeps the invitation id inv-9.
        Intent forwarded = shadowOf(main).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("inv-9", AppInviteReferral.getInvitationId(forwarded));
        assertEquals("https://app.example/invite", AppInviteReferral.getDeepLink(forwarded));
    }
}
