/*
 * Runs MainActivity's share screen, promotion dialog and million-user popup, and checks when a
 * free period is granted. The app's own screens are driven by clicks, and each outside screen it
 * starts is played by a host helper. runStartedScreen builds the started activity and returns its
 * result, runInvitationScreen does the same by request code, answerStartedScreen returns a bare
 * result code, and twitterSignIn walks the OAuth login against a local TwitterServer. Grants are
 * read back from LocalSettings, whose end date stays -1 when nothing was granted. Setup clears the
 * current Facebook access token, so every test starts signed out.
 */
package com.galmetor.sds.frontend.MainActivity.share;

import static com.galmetor.sds.frontend.MainActivity.gopremium.GoPremiumFragmentTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;

import com.example.twitter.TwitterServer;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.frontend.MainActivity.MainActivity;
import com.galmetor.twitter.Twitter4JLogin;
import com.galmetor.sds.frontend.ViewPageActivity.ViewPagesActivityTest;
import com.google.android.gms.appinvite.AppInviteActivity;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Sharing the app and inviting friends, as MainActivity runs them. */
@RunWith(RobolectricTestRunner.class)
public class ShareFragmentTest {

    final Application app = RuntimeEnvironment.getApplication();
    LocalSettings settings;
    MainActivity activity;

    @After
    public void noLoadLeftRunning() {
        ViewPagesActivityTest.awaitPageLoads();
    }

    @Before
    public void start() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings = new LocalSettings(app);
        settings.setShowMillionUserDialog(false);
        AccessToken.setCurrentAccessToken(null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    Fragment current() {
        return activity.getFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
    }

    void openShare() {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_share, 0);
        settle();
    }

    void click(int id) {
        current().getView().findViewById(id).performClick();
        settle();
    }

    /** The host's part: runs the screen MainActivity (or its fragment) started and hands back its result. */
    void runStartedScreen(Class<? extends Activity> screen) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Builds the started screen from the very same intent and returns whatever result it set
        // while it was created. The matching intent lets receiveResult find the pending request.
        Activity done = Robolectric.buildActivity(screen, started.intent).setup().get();
        shadowOf(activity).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        settle();
    }

    /** Runs the invitation screen MainActivity started (an implicit intent the host resolved) and hands back its result. */
    void runInvitationScreen() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity done = Robolectric.buildActivity(AppInviteActivity.class, started.intent).setup().get();
        // The result goes straight to onActivityResult under the original request code.
        shadowOf(activity).callOnActivityResult(started.requestCode, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        settle();
    }

    /** Hands the next started screen's result back as the given code (for screens with no stand-in). */
    void answerStartedScreen(int resultCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Only the code comes back, with no data intent.
        shadowOf(activity).receiveResult(started.intent, resultCode, null);
        settle();
    }

    /**
     * Checks only the month and the day: the end must fall on the last day of the current month,
     * for example day 30 in April, or 28 or 29 in February. The year and the time of day are not
     * checked.
     */
    static void assertFreeToTheEndOfTheMonth(long end) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(end);
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.MONTH), date.get(Calendar.MONTH));
        assertEquals(now.getActualMaximum(Calendar.DAY_OF_MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void openShareFromTheDrawer() {
        openShare();
        assertTrue(current() instanceof ShareFragment);
        assertEquals(app.getString(R.string.help_share_title), ((android.widget.TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString());
    }

    @Test
    public void facebookSignInAndShareGrantTheMonthOnlyWhenConfirmed() {
        openShare();
        click(R.id.share_facebook);
        // The first click starts sign-in. Without confirmNext that screen finishes cancelled, and
        // no token is set.
        runStartedScreen(FacebookActivity.class); // sign-in cancelled
        assertEquals(null, AccessToken.getCurrentAccessToken());

        click(R.id.share_facebook);
        FacebookActivity.confirmNext();
        // With one confirmation, sign-in succeeds and the share screen is started next. That
        // screen then runs unconfirmed, so no period is granted.
        runStartedScreen(FacebookActivity.class); // signed in; the share screen opens
        assertNotNull(AccessToken.getCurrentAccessToken());
        for (ShadowLog.LogItem line : ShadowLog.getLogs()) { // the token stays out of the system log
            assertFalse(line.msg.contains(AccessToken.getCurrentAccessToken().getToken()));
        }
        runStartedScreen(FacebookActivity.class); // share cancelled
        assertEquals(-1L, settings.getEndFreePeriodDate());

        // Already signed in, this click starts only the share screen, and the confirmed share
        // grants the month.
        click(R.id.share_facebook);
        FacebookActivity.confirmNext();
        runStartedScreen(FacebookActivity.class); // shared
        assertFreeToTheEndOfTheMonth(settings.getEndFreePeriodDate());
        assertEquals(app.getString(R.string.free_this_month), ShadowToast.getTextOfLatestToast());
    }

    /** The host runs the sign-in screen; the user's approval on Twitter's page is the test's own call. */
    ActivityController<Twitter4JLogin> twitterSignIn(Intent login, boolean approve) throws Exception {
        ActivityController<Twitter4JLogin> screen = Robolectric.buildActivity(Twitter4JLogin.class, login).setup();
        Intent browser = null;
        // Settles up to 100 times until the sign-in screen has started its browser intent, whose
        // URI carries the request token.
        for (int i = 0; i < 100 && browser == null; i++) {
            settle();
            browser = shadowOf(screen.get()).getNextStartedActivity();
        }
        String requestToken = browser.getData().getQueryParameter("oauth_token");
        // An approval takes its callback from the server. A denial is a callback that carries the
        // token under denied.
        String callback = approve ? TwitterServer.approve(requestToken) : "sds-twitter://callback?denied=" + requestToken;
        // The callback arrives as a new intent, as a browser redirect into the app would, and the
        // screen then finishes on its own.
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        for (int i = 0; i < 100 && !screen.get().isFinishing(); i++) settle();
        return screen;
    }

    static void useTwitterStandIn() throws Exception {
        String server = TwitterServer.start();
        // Twitter4J reads these system properties, so its REST and OAuth calls go to the local
        // server.
        System.setProperty("twitter4j.restBaseURL", server + "/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", server + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", server + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", server + "/oauth/access_token");
    }

    @Test
    public void twitterPostAfterSignInGrantsTheMonth() throws Exception {
        useTwitterStandIn();
        openShare();
        // The post count before the test; the new post is read at this index.
        int posted = TwitterServer.statuses().size();

        click(R.id.share_twitter);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<Twitter4JLogin> denied = twitterSignIn(login.intent, false);
        // A denied sign-in returns no data and grants nothing.
        shadowOf(activity).receiveResult(login.intent, shadowOf(denied.get()).getResultCode(), null);
        settle();
        assertEquals(-1L, settings.getEndFreePeriodDate());

        click(R.id.share_twitter);
        login = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<Twitter4JLogin> signedIn = twitterSignIn(login.intent, true);
        assertEquals(Activity.RESULT_OK, shadowOf(signedIn.get()).getResultCode());
        // After a sign-in with RESULT_OK the app posts and grants in the background, so the loop
        // settles up to 100 times until the end date changes.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null);
        for (int i = 0; i < 100 && settings.getEndFreePeriodDate() == -1L; i++) settle();

        assertEquals(app.getString(R.string.share_text_twitter), TwitterServer.statuses().get(posted));
        assertFreeToTheEndOfTheMonth(settings.getEndFreePeriodDate());
        // After posting, the app is left signed out of Twitter.
        assertFalse(Twitter4JLogin.isLoggedIn(app));
    }

    @Test
    public void googlePlusShareGrantsTheMonthOnlyWhenSent() {
        openShare();
        click(R.id.share_gplus);
        answerStartedScreen(Activity.RESULT_CANCELED);
        assertEquals(-1L, settings.getEndFreePeriodDate());

        click(R.id.share_gplus);
        // Peeked, not popped, so answerStartedScreen can still take the same request.
        ShadowActivity.IntentForResult share = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertTrue(share.intent.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.share_text_google_plus)));
        answerStartedScreen(Activity.RESULT_OK);
        assertFreeToTheEndOfTheMonth(settings.getEndFreePeriodDate());

        // a premium user's share grants nothing
        settings.setEndFreePeriodDate(-1L);
        settings.markPremiumUser();
        click(R.id.share_gplus);
        answerStartedScreen(Activity.RESULT_OK);
        assertEquals(-1L, settings.getEndFreePeriodDate());
        assertEquals(app.getString(R.string.recommend_us_message_posted), ShadowToast.getTextOfLatestToast());
    }

    DialogFragment promotionDialog() {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_promotion, 0);
        settle();
        // The dialog is found by the tag it is shown under from the drawer.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("PromotionDialog");
    }

    void invite(int friends) {
        promotionDialog().getDialog().findViewById(R.id.promotion_invite_btn).performClick();
        settle();
        String[] ids = new String[friends];
        // One invitation id per friend, prepared as the result of the next invitation screen
        // before it runs.
        for (int i = 0; i < friends; i++) ids[i] = "invitation-" + i;
        AppInviteActivity.sendNext(ids);
        runInvitationScreen();
    }

    @Test
    public void promotionDialogOpensShareAndInvitesFriends() {
        promotionDialog().getDialog().findViewById(R.id.promotion_share_btn).performClick();
        settle();
        assertTrue(current() instanceof ShareFragment);

        promotionDialog().getDialog().findViewById(R.id.promotion_invite_btn).performClick();
        settle();
        // No ids were prepared, so the invitation comes back with nothing sent: a failure toast
        // shows and no period is granted.
        runInvitationScreen(); // nothing sent
        assertEquals(app.getString(R.string.send_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(-1L, settings.getEndFreePeriodDate());
    }

    @Test
    public void invitingFriendsGivesAFreePeriod() {
        // Three invitations grant the month, and two more while it lasts only bring the
        // already-have-a-period toast. Ten grant a six-month period, whose end is checked to
        // within a minute of six months from now; twelve more again only bring the toast.
        invite(3);
        assertFreeToTheEndOfTheMonth(settings.getEndFreePeriodDate());
        assertEquals(app.getString(R.string.free_this_month), ShadowToast.getTextOfLatestToast());

        invite(2);
        assertEquals(app.getString(R.string.already_have_period), ShadowToast.getTextOfLatestToast());

        invite(10);
        assertTrue(settings.isSixMonthPeriod());
        Calendar sixMonths = Calendar.getInstance();
        sixMonths.add(Calendar.MONTH, 6);
        assertEquals(sixMonths.getTimeInMillis(), settings.getEndFreePeriodDate(), 60000L);

        invite(12);
        assertEquals(app.getString(R.string.already_have_period), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void millionUserPopupSharesOnGooglePlusFacebookAndTwitter() throws Exception {
        settings.setShowMillionUserDialog(true);
        // With the popup on, a cancelled Google+ share keeps it showing, and a sent share turns it
        // off.
        activity.findViewById(R.id.g_plus_share_layout).performClick();
        settle();
        answerStartedScreen(Activity.RESULT_CANCELED);
        assertTrue(settings.isShowMillionUserDialog());
        activity.findViewById(R.id.g_plus_share_layout).performClick();
        settle();
        answerStartedScreen(Activity.RESULT_OK);
        assertFalse(settings.isShowMillionUserDialog());

        settings.setShowMillionUserDialog(true);
        activity.findViewById(R.id.facebook_share_layout).performClick();
        settle();
        FacebookActivity.confirmNext();
        // Facebook sign-in and then the share, each confirmed, turn the popup off and show the
        // posted toast.
        runStartedScreen(FacebookActivity.class); // signed in
        FacebookActivity.confirmNext();
        runStartedScreen(FacebookActivity.class); // shared
        assertFalse(settings.isShowMillionUserDialog());
        assertEquals(app.getString(R.string.recommend_us_message_posted), ShadowToast.getTextOfLatestToast());

        useTwitterStandIn();
        settings.setShowMillionUserDialog(true);
        activity.findViewById(R.id.twitter_share_layout).performClick();
        settle();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // An approved Twitter sign-in makes the app post the million-user text as its latest
        // status and turn the popup off, polled for up to 100 settles.
        twitterSignIn(login.intent, true);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null);
        for (int i = 0; i < 100 && settings.isShowMillionUserDialog(); i++) settle();
        assertFalse(settings.isShowMillionUserDialog());
        List<String> posted = TwitterServer.statuses();
        assertEquals(app.getString(R.string.million_twitter_msg), posted.get(posted.size() - 1));
    }
}
