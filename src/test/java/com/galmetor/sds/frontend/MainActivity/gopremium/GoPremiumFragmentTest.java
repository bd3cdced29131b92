/*
 * Tests the Go Premium screen and the paid and free features around it through a full
 * MainActivity. The billing bind intent, the account chooser, the store screen and the licence
 * server all run inside the test process. buy() plays the store's side: it sends the intent sender
 * that MainActivity hands out with request code 1001, builds the BuyActivity it starts, and
 * returns that screen's result to the activity. registerAnswer() does the same for the account
 * chooser, then polls for the RESPONSE_FRAG dialog. settle() is public and static because
 * MainActivityTest uses it too.
 */
package com.galmetor.sds.frontend.MainActivity.gopremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.BuyActivity;
import com.android.vending.billing.InAppBillingService;
import com.example.app.LicenceServer;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.ServerConfig;
import com.galmetor.sds.data.PdfCreatorTest;
import com.galmetor.sds.frontend.MainActivity.MainActivity;
import com.galmetor.sds.frontend.MainActivity.share.ShareFragment;
import com.galmetor.sds.frontend.ViewPageActivity.ViewPagesActivityTest;
import com.google.android.gms.common.ChooseAccountActivity;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Go Premium, purchases, the licence service, promo codes and the quota dialog, as MainActivity runs them. */
@RunWith(RobolectricTestRunner.class)
public class GoPremiumFragmentTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared with MainActivity through the application context; tests read it for premium and
     * registration state and write to it to set up the free period and registration.
     */
    LocalSettings settings;
    MainActivity activity;

    @Before
    public void start() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings = new LocalSettings(app);
        settings.setShowMillionUserDialog(false);
        // the host's part: the billing bind intent reaches the billing stand-in service
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, InAppBillingService.class),
                Robolectric.setupService(InAppBillingService.class).onBind(bind));
        // The activity binds to billing while it starts, so the binding above must be registered
        // before it is built.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    @After
    public void forgetPurchases() {
        // Purchases are kept in InAppBillingService's static state, so they are cleared after each
        // test to keep them from carrying into the next.
        InAppBillingService.clearPurchases();
        ViewPagesActivityTest.awaitPageLoads();
    }

    public static void settle() {
        // Ten rounds of draining the looper and then sleeping 30 ms of real time give background
        // threads about 300 ms to post results. The final idle runs whatever the last sleep let
        // arrive. An interrupt is rethrown as AssertionError, so it fails the test.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    Fragment current() {
        return activity.getFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
    }

    void openGoPremium() {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_goPremium, 0);
        settle();
    }

    void click(int id) {
        // Looks the button up in the current fragment's view, so it fails with a null pointer if
        // the expected screen is not showing.
        current().getView().findViewById(id).performClick();
        settle();
    }

    /** Presses a buy button and, as the host, runs the store's screen and hands its result to MainActivity. */
    void buy(int buttonId) {
        click(buttonId);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // MainActivity starts every purchase with request code 1001, and the result is returned
        // under the same code.
        assertEquals(1001, request.requestCode);
        // Sending the request starts its target, which Robolectric records as the application's
        // next started activity.
        request.send();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(BuyActivity.class.getName(), store.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(BuyActivity.class, store).setup().get();
        shadowOf(activity).callOnActivityResult(1001, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
    }

    @Test
    public void openFromTheDrawerTheHeaderAndTheIntent() {
        openGoPremium();
        assertTrue(current() instanceof GoPremiumFragment);

        activity.selectMenuItem(R.id.drawer_myScans);
        settle();
        activity.findViewById(R.id.premiumLayout).performClick();
        settle();
        assertTrue(current() instanceof GoPremiumFragment);

        MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("OPEN_GO_PREMIUM", true)).setup().get();
        settle();
        assertTrue(opened.getFragmentManager().findFragmentByTag("CURRENT_FRAGMENT") instanceof GoPremiumFragment);
    }

    @Test
    public void eachPurchaseCancelledInTheStoreLeavesTheUserUnpaid() throws Exception {
        openGoPremium();
        // Product ids and buttons line up by index: each button must request its own product.
        String[] products = {"sds_premium_limited_offer1", "docufy_monthly_package", "docufy_annual_package"};
        int[] buttons = {R.id.prem_btn, R.id.monthly_btn, R.id.annual_btn};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
            request.send();
            Intent store = shadowOf(app).getNextStartedActivity();
            assertEquals(products[i], store.getStringExtra("productId"));
            Activity screen = Robolectric.buildActivity(BuyActivity.class, store).setup().get();
            // With no purchase recorded, the store screen always cancels.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
            shadowOf(activity).callOnActivityResult(1001, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            settle();
            assertFalse(settings.isPremiumUser());
        }
        // The drawer's premium header stays visible while the user has not paid.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.premiumLayout).getVisibility());
    }

    @Test
    public void aRecordedPurchaseMakesThePremiumUserWithoutAds() throws Exception {
        // A free user sees the ad view from the start.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // Recorded before buying, so the store screen completes this product instead of
        // cancelling.
        InAppBillingService.recordPurchase("docufy_annual_package");
        openGoPremium();
        buy(R.id.annual_btn);

        assertTrue(settings.isPremiumUser());
        assertEquals(View.GONE, activity.findViewById(R.id.premiumLayout).getVisibility());
        // Once the user is premium, the promotion drawer item is retitled with the share text.
        assertEquals(activity.getString(R.string.action_share),
                ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.drawer_promotion).getTitle());
        activity.selectMenuItem(R.id.drawer_myScans);
        settle();
        // The ad view is checked after going back to My Scans, where premium status now hides it.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    /** Picks the device's account (the host runs the chooser) and waits for the licence service's answer. */
    String registerAnswer() throws Exception {
        click(R.id.early_downloader_btn);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Activity chooser = Robolectric.buildActivity(ChooseAccountActivity.class, picker.intent).setup().get();
        shadowOf(activity).receiveResult(picker.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        DialogFragment answer = null;
        // Up to 100 rounds of settle, roughly 30 s at most, because the answer comes from a
        // network call on another thread.
        for (int i = 0; i < 100 && answer == null; i++) {
            settle();
            answer = (DialogFragment) activity.getFragmentManager().findFragmentByTag("RESPONSE_FRAG");
        }
        assertNotNull(answer);
        String text = ((TextView) answer.getDialog().findViewById(R.id.message_warning)).getText().toString();
        // Dismissed after reading, so the next call waits for a new RESPONSE_FRAG dialog instead
        // of finding this one.
        answer.dismiss();
        settle();
        return text;
    }

    @Test
    public void theLicenceServiceRefusesRestoreAndRegistration() throws Exception {
        // Starts the licence server at the web service URL and makes its socket factory the HTTPS
        // default, so the app's HTTPS connections reach this server.
        HttpsURLConnection.setDefaultSSLSocketFactory(LicenceServer.start(ServerConfig.getWebServiceUrl()).getSocketFactory());
        shadowOf(AccountManager.get(app)).addAccount(new Account("reader@mail.example", "com.google"));
        openGoPremium();

        // The first registration attempt is refused, and the user stays unregistered.
        assertEquals(app.getString(R.string.register_failed), registerAnswer());
        assertFalse(settings.isRegisteredUser());

        // Moves the end of the free period one day ahead (86400000 ms is 24 hours). The button
        // then reads register_license, the next attempt answers internet_disconnect, and the
        // button stays clickable for another try.
        settings.setEndFreePeriodDate(System.currentTimeMillis() + 86400000L);
        activity.selectMenuItem(R.id.drawer_goPremium);
        settle();
        assertEquals(app.getString(R.string.register_license),
                ((TextView) current().getView().findViewById(R.id.early_downloader_btn)).getText().toString());
        assertEquals(app.getString(R.string.internet_disconnect), registerAnswer());
        assertFalse(settings.isRegisteredUser());
        assertTrue(current().getView().findViewById(R.id.early_downloader_btn).isClickable());
    }

    @Test
    public void promoCodesAreRefused() {
        openGoPremium();
        click(R.id.promo_code_btn);
        DialogFragment promo = (DialogFragment) activity.getFragmentManager().findFragmentByTag("PROMO_FRAGMENT");
        AlertDialog dialog = (AlertDialog) promo.getDialog();
        EditText code = (EditText) dialog.findViewById(R.id.promo_code_input);

        // Confirming with no code shows the empty-code error on the field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.promo_code_empty), code.getError().toString());
        code.setText("FREEMONTH");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.promo_code_refused), code.getError().toString());
        // A refused code leaves the dialog open and the user unpaid.
        assertTrue(dialog.isShowing());
        assertFalse(settings.isPremiumUser());
    }

    DialogFragment quotaDialogAfterCapture() {
        activity.findViewById(R.id.cameraButton).performClick();
        settle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("page_quota");
    }

    @Test
    public void aFreeUserOverTheMonthlyScansGetsTheQuotaDialog() throws Exception {
        // A document with as many pages as the scan quota, so the next capture goes over it.
        PdfCreatorTest.makeDocument("Scans", settings.getScansQuota());
        DialogFragment quota = quotaDialogAfterCapture();
        assertNotNull(quota);
        assertEquals(app.getString(R.string.scan_quota_warning),
                ((TextView) quota.getDialog().findViewById(R.id.quota_warning)).getText().toString());
        // The dialog's Go Premium button switches the content to GoPremiumFragment.
        quota.getDialog().findViewById(R.id.go_premium_btn).performClick();
        settle();
        assertTrue(current() instanceof GoPremiumFragment);

        activity.selectMenuItem(R.id.drawer_myScans);
        settle();
        quota = quotaDialogAfterCapture();
        // The dialog's share button opens ShareFragment instead.
        quota.getDialog().findViewById(R.id.share_btn).performClick();
        settle();
        assertTrue(current() instanceof ShareFragment);

        // a registered user has no quota
        settings.markRegisteredUser();
        activity.selectMenuItem(R.id.drawer_myScans);
        settle();
        activity.getFragmentManager().beginTransaction().remove(quota).commitNow();
        assertEquals(null, quotaDialogAfterCapture());
    }
}
