/*
 * Exercises SyncSettingsFragment inside a plain Activity, worked the way a user would. click()
 * finds a preference row by key in the root adapter of the screen keyed Settings_PreferenceScreen
 * and fires that screen's item click. choose() taps an entry in the newest list dialog, and
 * typePassword() fills in and confirms the password dialog. Each test then checks LocalSettings,
 * LanguageRecord, the preference summaries, or the intents and sync requests that Robolectric's
 * shadows recorded.
 */
package com.galmetor.sds.frontend.MainActivity.SettingsFragment;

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
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Adapter;
import android.widget.TextView;

import java.io.File;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.accounts.GenericAccountService;
import com.galmetor.sds.data.DocumentModel;
import com.galmetor.sds.data.LanguageRecord;
import com.galmetor.sds.data.PdfCreator;
import com.galmetor.sds.data.PdfCreatorTest;
import com.galmetor.sds.frontend.AboutUsActivity.AboutUsActivity;
import com.google.android.gms.common.ChooseAccountActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen as the user works it: rows clicked, dialogs answered. */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingsFragmentTest {

    /**
     * A bare Activity that hosts the fragment in android.R.id.content, so the tests depend on no
     * app screen.
     */
    private Activity host;
    private SyncSettingsFragment fragment;
    /**
     * Read after each click to see what the fragment stored.
     */
    private LocalSettings settings;

    @Before
    public void open() {
        // Set before the fragment is created; chooseDropboxLinksAtOnce expects this value back as
        // the sync account.
        System.setProperty("sds.dropbox.user", "dropbox.user");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        host = controller.get();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings = new LocalSettings(host);
        fragment = new SyncSettingsFragment();
        // commitNow attaches the fragment synchronously, so findPreference works as soon as open()
        // returns, without idling the looper.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    private void idle() {
        // Runs only the tasks already due on the main looper; it does not move the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the row with this key, as the list does. */
    private void click(String key) {
        PreferenceScreen screen = (PreferenceScreen) fragment.findPreference("Settings_PreferenceScreen");
        // The root adapter lists the screen's rows in display order. Clicking by position goes
        // through the same path as a tap, including opening a preference's dialog, instead of
        // calling the preference directly.
        Adapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, 0);
                idle();
                return;
            }
        }
        // A key that is not among the listed rows fails the test, rather than the click being
        // skipped without notice.
        throw new AssertionError("no row " + key);
    }

    /** Picks an entry in the list dialog that is showing. */
    private void choose(int index) {
        // Takes the most recently shown dialog, so choose must come straight after the click that
        // opened the list.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The index is passed as both the position and the item id.
        dialog.getListView().performItemClick(null, index, index);
        idle();
    }

    private void typePassword(String text) {
        // The click opens the row's edit dialog; the text goes into the preference's EditText and
        // the positive button confirms it, which is the step where EditTextPreference saves the
        // value.
        click("System_Protect");
        ((EditTextPreference) fragment.findPreference("System_Protect")).getEditText().setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void chooseOcrLanguage() {
        click("OCR_Languages");
        // Entry 6 of the language list is expected to store deu as the default and show German as
        // the summary.
        choose(6);

        assertEquals("deu", LanguageRecord.findDefault(host).getLanguageName());
        assertEquals("German", fragment.findPreference("OCR_Languages").getSummary());
        // a second choice moves the default
        click("OCR_Languages");
        choose(5);
        assertEquals("fra", LanguageRecord.findDefault(host).getLanguageName());
        assertFalse(LanguageRecord.findByName("deu", host).isDefault());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void choosePdfQualityRebuildsTheNextPdf() throws Exception {
        // A one-page document; the first createPdf call writes its PDF file.
        DocumentModel doc = PdfCreatorTest.makeDocument("Offer", 1);
        PdfCreator creator = new PdfCreator();
        assertTrue(creator.createPdf(host, doc.getDocumentId(), null, null, false, null));
        File pdf = new File(creator.getOutputPath());
        // Rounds the document's modification time up to the next whole second, since
        // setLastModified may keep only whole seconds on some file systems. For example, 1234567
        // ms gives (1234 + 1) × 1000 = 1235000, never earlier than the document.
        long built = (doc.getModificationDate().getTime() / 1000 + 1) * 1000; // not older than the document
        pdf.setLastModified(built);
        assertTrue(new PdfCreator().createPdf(host, doc.getDocumentId(), null, null, false, null));
        // The timestamp is unchanged, which shows the second createPdf reused the file instead of
        // writing it again.
        assertEquals(built, pdf.lastModified()); // unchanged: the PDF is reused
        while (System.currentTimeMillis() <= built) Thread.sleep(20);

        // Entry 2 stores quality 50 with the Low summary. Because the loop above waited until the
        // clock passed built, the recorded change date lies after the PDF's time, so the next
        // createPdf writes the file again.
        click("PDF_Quality");
        choose(2);
        assertEquals(50, settings.getPdfQuality());
        long changed = settings.getPdfQualityChangedDate();
        assertTrue(changed > built);
        assertEquals(host.getString(R.string.Low), fragment.findPreference("PDF_Quality").getSummary());
        assertTrue(new PdfCreator().createPdf(host, doc.getDocumentId(), null, null, false, null));
        assertTrue(pdf.lastModified() > built); // rebuilt at the new quality

        click("PDF_Quality");
        // Choosing the quality already in use must leave the change date alone, so PDFs are not
        // rebuilt for nothing.
        choose(2); // the same quality again: no new date
        assertEquals(changed, settings.getPdfQualityChangedDate());
        click("PDF_Quality");
        // Entry 0 is quality 100.
        choose(0);
        assertEquals(100, settings.getPdfQuality());
    }

    @Test
    public void switchAutoCropAndSystemCamera() {
        // The starting value is read rather than assumed; one click must flip it.
        boolean autoCrop = settings.isAutoCrop();
        click("Batch_AutoCrop");
        assertEquals(!autoCrop, settings.isAutoCrop());
        click("Batch_UseSystemCamera");
        assertTrue(settings.isSystemCamera());
        click("Batch_UseSystemCamera");
        assertFalse(settings.isSystemCamera());
    }

    @Test
    public void setChangeAndClearThePassword() {
        Preference protect = fragment.findPreference("System_Protect");
        // With no password set the summary shows the _on text, and once a password is stored it
        // shows the _off text.
        assertEquals(host.getString(R.string.ScanSetting_protect_detail_on), protect.getSummary());

        typePassword("4711");
        assertEquals("4711", settings.getSystemProtect());
        assertEquals(host.getString(R.string.ScanSetting_protect_detail_off), protect.getSummary());

        typePassword("0815");
        assertEquals("0815", settings.getSystemProtect());

        // Confirming empty text clears the password and brings the first summary back.
        typePassword("");
        assertEquals("", settings.getSystemProtect());
        assertEquals(host.getString(R.string.ScanSetting_protect_detail_on), protect.getSummary());
    }

    @Test
    public void enableSyncWithGoogleDriveAccount() {
        // A single Google account on the device, so the chooser has exactly one account to return.
        shadowOf(AccountManager.get(host)).addAccount(new Account("someone@example.com", "com.google"));

        // Entry 0 of the drive list is Google Drive, which asks for an account before sync can
        // start.
        click("Sync_EnableSync"); // no drive chosen yet: the account list opens
        choose(0);
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ChooseAccountActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The test runs ChooseAccountActivity itself and hands its result code and data back to
        // the host, which is the answer the fragment waits for.
        Activity chooser = Robolectric.buildActivity(ChooseAccountActivity.class, pick.intent).setup().get();
        shadowOf(host).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();

        // Drive type 0 is Google Drive; chooseDropboxLinksAtOnce shows 1 is Dropbox.
        assertEquals(0, settings.getSyncDriveType());
        assertEquals("someone@example.com", settings.getSyncAccount());
        assertTrue(settings.isSyncEnable());
        assertTrue(fragment.findPreference("Sync_StartSync").isEnabled());
        assertEquals(host.getString(R.string.Google_Drive), fragment.findPreference("Sync_SelectAccount").getSummary());
    }

    @Test
    public void chooseDropboxLinksAtOnce() {
        click("Sync_EnableSync");
        // Dropbox needs no chooser: the account comes from the system property set in open(), and
        // sync is enabled at once.
        choose(1);
        idle();

        assertEquals(1, settings.getSyncDriveType());
        assertEquals("dropbox.user", settings.getSyncAccount());
        assertTrue(settings.isSyncEnable());
        // Automatic sync must be switched on for GenericAccountService's account and this
        // authority.
        assertTrue(ContentResolver.getSyncAutomatically(GenericAccountService.getAccount(), "com.galmetor.sds.contentprovider"));
    }

    @Test
    public void includePdfAndWifiOnly() {
        // Sync is enabled in both settings and the fragment, because a Preference ignores clicks
        // while it is disabled.
        settings.setSyncEnable(true);
        fragment.setSyncEnabled(true);
        click("Sync_IncludePDF");
        assertTrue(settings.isSyncIncludePdf());
        click("Sync_SyncOverWiFi");
        assertTrue(settings.isSyncWifi());
        click("Sync_SyncOverWiFi");
        assertFalse(settings.isSyncWifi());
    }

    @Test
    public void startSyncRequestsAnExpeditedSync() {
        settings.setSyncDriveType(0);
        settings.setSyncAccount("someone@example.com");
        // Preset to a nonzero value so the test can see Start Sync reset it to 0.
        settings.setForceSyncDate(123L);
        fragment.setSyncEnabled(true);

        click("Sync_StartSync");

        assertEquals(0L, settings.getForceSyncDate());
        // Robolectric records the extras of the last sync requested for this account and
        // authority; SYNC_EXTRAS_MANUAL marks the sync as started by the user.
        Bundle extras = ShadowContentResolver.getStatus(GenericAccountService.getAccount(),
                "com.galmetor.sds.contentprovider").syncExtras;
        assertNotNull(extras);
        assertTrue(extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
    }

    @Test
    public void openAbout() {
        click("About_us_Button");

        Intent about = shadowOf(host).getNextStartedActivity();
        // An explicit intent for AboutUsActivity that carries no extras.
        assertEquals(AboutUsActivity.class.getName(), about.getComponent().getClassName());
        assertTrue(about.getExtras() == null || about.getExtras().isEmpty());
        // The About screen is built from the started intent to check its version text and that the
        // policy row starts a view intent for its page.
        Activity screen = Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
        assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.about_version)).getText().toString());
        screen.findViewById(R.id.about_policy).performClick();
        assertEquals("http://app.example/policy-mobile/", shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
