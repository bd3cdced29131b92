/*
 * Builds the settings screen for OCR language, PDF quality, batch capture, password protection and
 * cloud sync, and writes every change to LocalSettings. onCreate loads the stored values into the
 * preferences and registers this fragment as the change listener, and onPreferenceChange then
 * persists each edit. Turning sync on goes through runtime permissions, then account selection (a
 * Google account picker or a Dropbox link), then onActivityResult stores the account and schedules
 * sync through SyncScheduler. A local broadcast receiver, registered between onStart and onStop,
 * switches the sync preferences between their syncing and idle states.
 */
package com.galmetor.sds.frontend.MainActivity.SettingsFragment;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Adapter;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxAccountManager;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.galmetor.sds.R;
import com.galmetor.sds.util.NetworkUtils;
import com.galmetor.sds.util.AppUtils;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.data.FileModel;
import com.galmetor.sds.data.LanguageRecord;
import com.galmetor.sds.frontend.AboutUsActivity.AboutUsActivity;
import com.galmetor.sds.sync.DriveStorage;
import com.galmetor.sds.sync.SyncScheduler;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * The sync drive type in LocalSettings is -1 for none, 0 for Google Drive and 1 for Dropbox; the
 * account list, the enable switch and the permission flow all branch on that value.
 */
public class SyncSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    ListPreference ocrLanguages, pdfQuality;
    SwitchPreference batchAutoCrop, useSystemCamera, syncEnablePref, includePdfPref, syncOverWifiPref;
    ProtectionEditTextPreference systemProtectPref;
    ListPreference selectAccountPref;
    Preference startSyncPref, aboutUsPref;
    /**
     * Created at the start of onCreate and read by nearly every method, so all other code here
     * runs after onCreate.
     */
    private LocalSettings appPreferences;
    private DbxAccountManager dropboxAccountManager;
    /**
     * A time of 0 means no sync has happened yet; the summaries then show the enable detail text
     * instead of a formatted date.
     */
    Date lastSyncDate;
    SimpleDateFormat dateFormat;
    /**
     * Built in onCreate but only registered in onStart, so sync state updates arrive only while
     * the fragment is started.
     */
    private BroadcastReceiver syncReceiver;

    /**
     * Each findPreference call below casts by key, so the keys and preference types in
     * setting_fragment_preference must match these casts or onCreate throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_fragment_preference);

        appPreferences = new LocalSettings(getActivity());

        // show the default OCR language, if one is set
        ocrLanguages = (ListPreference) findPreference("OCR_Languages");
        LanguageRecord defaultLanguage = LanguageRecord.findDefault(getActivity());
        if (defaultLanguage != null) {
            // The stored default language name is looked up among the list values, and its index
            // selects both the value and the visible entry used as the summary.
            ocrLanguages.setValueIndex(ocrLanguages.findIndexOfValue(defaultLanguage.getLanguageName()));
            ocrLanguages.setSummary(ocrLanguages.getEntries()[ocrLanguages.findIndexOfValue(defaultLanguage.getLanguageName())]);
        } else {
            // With no default language stored, a fixed list index is selected and no summary is
            // set.
            ocrLanguages.setValueIndex(4);
        }


        // Stored quality maps to list index as 100 to 0 (High), 75 to 1 (Medium) and 50 to 2
        // (Low); any other stored number leaves the list and summary untouched.
        pdfQuality = (ListPreference) findPreference("PDF_Quality");

        // set initial quality summery
        switch (appPreferences.getPdfQuality()) {
            case 50:
                pdfQuality.setValueIndex(2);
                pdfQuality.setSummary(R.string.Low);
                break;
            case 75:
                pdfQuality.setValueIndex(1);
                pdfQuality.setSummary(R.string.Medium);
                break;
            case 100:
                pdfQuality.setValueIndex(0);
                pdfQuality.setSummary(R.string.High);
                break;
        }

        batchAutoCrop = (SwitchPreference) findPreference("Batch_AutoCrop");
        batchAutoCrop.setChecked(appPreferences.isAutoCrop());

        useSystemCamera = (SwitchPreference) findPreference("Batch_UseSystemCamera");
        useSystemCamera.setChecked(appPreferences.isSystemCamera());

        systemProtectPref = (ProtectionEditTextPreference) findPreference("System_Protect");
        // An empty stored password and a non-empty one each select their own summary and dialog
        // title string; onPreferenceChange repeats this choice after an edit.
        if (appPreferences.getSystemProtect().isEmpty()) {
            systemProtectPref.setSummary(getString(R.string.ScanSetting_protect_detail_on));
            systemProtectPref.setDialogTitle(getString(R.string.ScanSetting_protect_detail_on));
        } else {
            systemProtectPref.setSummary(getString(R.string.ScanSetting_protect_detail_off));
            systemProtectPref.setDialogTitle(getString(R.string.ScanSetting_protect_detail_off));
        }

        lastSyncDate = new Date(appPreferences.getLastSyncDate());
        // The pattern gives the month abbreviation, two-digit day, four-digit year and 24-hour
        // time in the device's default time zone.
        dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm");
        dateFormat.setTimeZone(TimeZone.getDefault());

        syncEnablePref = (SwitchPreference) findPreference("Sync_EnableSync");
        // With no drive chosen, the switch is forced off even if the stored enable flag says
        // otherwise.
        if (appPreferences.getSyncDriveType() == -1) {
            syncEnablePref.setChecked(false);
        }
        startSyncPref = findPreference("Sync_StartSync");
        startSyncPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The click runs only when online; with no stored account it opens the account
                // list instead of syncing.
                if (NetworkUtils.isOnline(getActivity())) {
                    if (appPreferences.getSyncAccount().equals("")) {
                        selectSyncAccount();
                    } else {
                        // Reset forced sync date
                        appPreferences.setForceSyncDate(0L);
                        // The forced sync date is zeroed first, so the manual request is not held
                        // back by an earlier forced date.
                        SyncScheduler.requestSync();
                    }
                } else {
                    // Both gravity operands are CENTER, so the toast appears in the middle of the
                    // screen.
                    Toast t = Toast.makeText(getActivity(), R.string.network_check, Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
                    t.show();
                }


                return true;
            }
        });

        selectAccountPref = (ListPreference) findPreference("Sync_SelectAccount");
        int driveType = appPreferences.getSyncDriveType();
        // Drive type -1 selects the first list entry but sets no summary; types 0 and 1 use their
        // own index and drive name as the summary.
        switch (driveType) {
            case -1:
                selectAccountPref.setValueIndex(0);
                break;
            case 0:
                selectAccountPref.setValueIndex(driveType);
                selectAccountPref.setSummary(getString(R.string.Google_Drive));
                break;
            case 1:
                selectAccountPref.setValueIndex(driveType);
                selectAccountPref.setSummary(getString(R.string.Dropbox));
                break;
        }

        includePdfPref = (SwitchPreference) findPreference("Sync_IncludePDF");
        includePdfPref.setChecked(appPreferences.isSyncIncludePdf());

        syncOverWifiPref = (SwitchPreference) findPreference("Sync_SyncOverWiFi");
        syncOverWifiPref.setChecked(appPreferences.isSyncWifi());

        // Registered only after every preference has been loaded, so the values set above do not
        // pass through onPreferenceChange.
        ocrLanguages.setOnPreferenceChangeListener(this);
        pdfQuality.setOnPreferenceChangeListener(this);
        batchAutoCrop.setOnPreferenceChangeListener(this);
        useSystemCamera.setOnPreferenceChangeListener(this);
        syncEnablePref.setOnPreferenceChangeListener(this);
        selectAccountPref.setOnPreferenceChangeListener(this);
        includePdfPref.setOnPreferenceChangeListener(this);
        syncOverWifiPref.setOnPreferenceChangeListener(this);
        systemProtectPref.setOnPreferenceChangeListener(this);


        // The SYNC_MESSAGE extra drives the state: "Start Sync" disables the account list and
        // start button and shows the syncing title and icon, and "End Sync" reloads the last sync
        // date and restores the idle title and icon.
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("SYNC_MESSAGE");
                if (message.equals("Start Sync")) {
                    syncEnablePref.setSummary(getString(R.string.syncing));
                    selectAccountPref.setEnabled(false);
                    startSyncPref.setEnabled(false);
                    startSyncPref.setTitle(getString(R.string.syncing));
                    startSyncPref.setIcon(R.drawable.btn_sync);
                } else if (message.equals("End Sync")) {
                    lastSyncDate = new Date(appPreferences.getLastSyncDate());
                    // The date is read again from LocalSettings because the sync has just written
                    // a new one.
                    if (lastSyncDate.getTime() == 0)
                        syncEnablePref.setSummary(getString(R.string.SyncSetting_Enable_Detail));
                    else
                        syncEnablePref.setSummary(dateFormat.format(lastSyncDate));
                    selectAccountPref.setEnabled(true);
                    startSyncPref.setEnabled(true);
                    startSyncPref.setTitle(getString(R.string.navigation_sync));
                    startSyncPref.setIcon(R.drawable.start_sync);

                }
            }
        };

        // When sync was left on, the permission check runs on each creation, and it may go on to
        // open the account list or reapply the enabled state.
        if (appPreferences.isSyncEnable()) {
            requestSyncPermissions();
        }
        // A sync already running shows the syncing state at once, because its "Start Sync"
        // broadcast was sent before the receiver existed.
        if (AppUtils.isSyncServiceRunning(getActivity())) {
            syncEnablePref.setSummary(getString(R.string.syncing));
            selectAccountPref.setEnabled(false);
            startSyncPref.setEnabled(false);
            startSyncPref.setTitle(getString(R.string.syncing));
            startSyncPref.setIcon(R.drawable.btn_sync);
        }


        aboutUsPref = findPreference("About_us_Button");
        aboutUsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), AboutUsActivity.class);
                startActivity(intent);
                return true;
            }
        });


    }

    /**
     * The running-service check is repeated here because a sync may have started while the
     * fragment was stopped and its receiver was unregistered.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (AppUtils.isSyncServiceRunning(getActivity())) {
            syncEnablePref.setSummary(getString(R.string.syncing));
            selectAccountPref.setEnabled(false);
            startSyncPref.setEnabled(false);
            startSyncPref.setTitle(getString(R.string.syncing));
            startSyncPref.setIcon(R.drawable.btn_sync);
        }
        // Only broadcasts sent through LocalBroadcastManager with the action
        // "android.content.SyncAdapter" reach the receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, new IntentFilter("android.content.SyncAdapter"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here pairs with the registration in onStart, so each start and stop
        // registers and removes the receiver once.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    /**
     * Every branch returns true, so the preference framework also stores the new value under the
     * preference's key along with the LocalSettings write.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (preference.getKey()) {
            case "OCR_Languages":
                LanguageRecord.setAsDefault((String) newValue, false, getActivity());
                ocrLanguages.setSummary(ocrLanguages.getEntries()[ocrLanguages.findIndexOfValue((String) newValue)]);
                break;
            case "PDF_Quality":
                String newQuality = (String) newValue;
                int oldQuality = appPreferences.getPdfQuality();
                java.util.Date calender = new java.util.Date();
                // The new value is compared with the localized High, Medium and Low strings, and a
                // write happens only when it differs from the stored quality; for example, stored
                // 75 and a pick of High stores the current time as the change date, then 100, then
                // the High summary, while picking Medium again writes nothing.
                if (newQuality.equals(getString(R.string.High)) && oldQuality != 100) {
                    appPreferences.setPdfQualityChangedDate(calender.getTime());
                    appPreferences.setPdfQuality(100);
                    pdfQuality.setSummary(R.string.High);
                } else if (newQuality.equals(getString(R.string.Medium)) && oldQuality != 75) {
                    appPreferences.setPdfQualityChangedDate(calender.getTime());
                    appPreferences.setPdfQuality(75);
                    pdfQuality.setSummary(R.string.Medium);
                } else if (newQuality.equals(getString(R.string.Low)) && oldQuality != 50) {
                    appPreferences.setPdfQualityChangedDate(calender.getTime());
                    appPreferences.setPdfQuality(50);
                    pdfQuality.setSummary(R.string.Low);
                }
                Log.d("New Quality", appPreferences.getPdfQuality() + "");
                break;
            case "Batch_AutoCrop":
                // The boolean switches cast newValue directly, since SwitchPreference reports its
                // new state as a Boolean.
                appPreferences.setAutoCrop((boolean) newValue);
                if ((boolean) newValue)
                    AppUtils.trackEvent(getActivity(), "Auto Crop", "Enabled", 1L);
                else
                    AppUtils.trackEvent(getActivity(), "Auto Crop", "Disabled", 1L);
                break;
            case "Batch_UseSystemCamera":
                appPreferences.setSystemCamera((boolean) newValue);
                if ((boolean) newValue)
                    AppUtils.trackEvent(getActivity(), "Use System Camera", "Enabled", 1L);
                else
                    AppUtils.trackEvent(getActivity(), "Use System Camera", "Disabled", 1L);
                break;

            case "System_Protect":
                String password = (String) newValue;
                // The password is stored as given, empty string included, and the empty case
                // selects the same strings as onCreate.
                appPreferences.setSystemProtect(password);
                if (password.isEmpty()) {
                    systemProtectPref.setSummary(getString(R.string.ScanSetting_protect_detail_on));
                    systemProtectPref.setDialogTitle(getString(R.string.ScanSetting_protect_detail_on));
                } else {
                    systemProtectPref.setSummary(getString(R.string.ScanSetting_protect_detail_off));
                    systemProtectPref.setDialogTitle(getString(R.string.ScanSetting_protect_detail_off));

                }
                break;
            case "Sync_EnableSync":
                // Switching on does not enable anything directly; requestSyncPermissions decides,
                // once the permissions are granted, whether to enable or first pick an account.
                if ((boolean) newValue) {
                    requestSyncPermissions();
                } else {
                    setSyncEnabled(false);
                }
                break;
            case "Sync_SelectAccount":
                // Any value other than the Google Drive string is treated as Dropbox.
                if (newValue.equals(getString(R.string.Google_Drive))) {
                    appPreferences.setSyncDriveType(0);
                    selectAccountPref.setSummary(getString(R.string.Google_Drive));
                    // The drive type and summary change before the picker opens, and the account
                    // itself is stored only when the result comes back with request code 1.
                    pickGoogleAccount();
                } else {
                    appPreferences.setSyncDriveType(1);
                    selectAccountPref.setSummary(getString(R.string.Dropbox));
                    // The Dropbox manager is fetched from the application context, so it does not
                    // depend on this activity.
                    dropboxAccountManager = DbxAccountManager.getInstance(getActivity().getApplicationContext(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
                    // An existing link is removed first, so startLink always opens a new link flow
                    // and the account reported back is the one just chosen.
                    if (dropboxAccountManager.hasLinkedAccount()) {
                        dropboxAccountManager.unlink();
                    }
                    // The link result comes back to onActivityResult with request code 4.
                    dropboxAccountManager.startLink(SyncSettingsFragment.this, 4);
                }
                break;
            case "Sync_IncludePDF":
                appPreferences.setSyncIncludePdf((boolean) newValue);
                if ((boolean) newValue)
                    AppUtils.trackEvent(getActivity(), "Include PDF in Sync", "Enabled", 1L);
                else
                    AppUtils.trackEvent(getActivity(), "Include PDF in Sync", "Disabled", 1L);
                break;

            case "Sync_SyncOverWiFi":
                appPreferences.setSyncWifi((boolean) newValue);
                break;
        }
        return true;

    }

    /**
     * Opens the account list dialog in code by finding the list's position in the root adapter and
     * sending a click to that row.
     */
    void selectSyncAccount() {
        PreferenceScreen prefScreen = (PreferenceScreen) findPreference("Settings_PreferenceScreen");
        int selPos = 0;
        Adapter listAdapter = prefScreen.getRootAdapter();
        // Rows without a key, such as categories, are skipped; if no row has the account key,
        // position 0 is clicked.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            Object item = listAdapter.getItem(i);
            String key = ((Preference) item).getKey();
            if (key == null)
                continue;
            if (key.equals("Sync_SelectAccount"))
                selPos = i;
        }
        // temporarily enable the account list so the click opens its dialog
        selectAccountPref.setEnabled(true);
        // The screen ignores clicks on disabled preferences, so the list is enabled just for this
        // call and disabled again right after; its final enabled state is later set by
        // setSyncEnabled.
        prefScreen.onItemClick(null, null, selPos, 0);
        selectAccountPref.setEnabled(false);
    }

    /**
     * Opens the Google account chooser when Play services is available and shows the Play services
     * error dialog when it is not.
     */
    private void pickGoogleAccount() {
        Account selAccount = null;
        try {
            int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
            if (statusCode == ConnectionResult.SUCCESS) {
                String syncAccount = appPreferences.getSyncAccount();
                // A stored account name is passed as the preselected account, and an empty name
                // gives no preselection.
                if (!syncAccount.equals(""))
                    selAccount = new Account(syncAccount, "com.google");
                Intent intent = AccountPicker.newChooseAccountIntent(selAccount, null,
                        new String[]{"com.google"}, true, null, null, null, null);
                // The chooser is limited to "com.google" accounts, and its result comes back with
                // request code 1.
                startActivityForResult(intent, 1);
            } else {
                // The error dialog uses request code 3, which onActivityResult does not handle.
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(statusCode, getActivity(), 3);
                errorDialog.show();
            }
        } catch (Exception e) {
            // Any exception from the Play services calls ends with a long toast, and no account
            // change is made.
            Toast.makeText(getActivity(), getString(R.string.GooglePlayServicesNotFound), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the enable flag and applies it to the switch and to the four sync preferences that
     * depend on it.
     */
    public void setSyncEnabled(boolean enabled) {
        appPreferences.setSyncEnable(enabled);
        syncEnablePref.setChecked(enabled);
        selectAccountPref.setEnabled(enabled);
        startSyncPref.setEnabled(enabled);
        includePdfPref.setEnabled(enabled);
        syncOverWifiPref.setEnabled(enabled);
        if (enabled) {
            AppUtils.trackEvent(getActivity(), "Sync", "Enabled", 1L);

            // Enabling with no drive chosen also opens the account list, so the user must pick a
            // drive.
            if (appPreferences.getSyncDriveType() == -1) {
                selectSyncAccount();
            }

            // The summary shows "last sync : " and the formatted date, or the enable detail text
            // when the date is 0.
            if (lastSyncDate.getTime() == 0) {
                syncEnablePref.setSummary(getString(R.string.SyncSetting_Enable_Detail));
            } else {
                syncEnablePref.setSummary(getString(R.string.last_sync) + " : " + dateFormat.format(lastSyncDate));
            }
        } else {
            AppUtils.trackEvent(getActivity(), "Sync", "Disabled", 1L);
            // Disabling also clears the drive type to -1, so turning sync on again always asks for
            // a drive.
            appPreferences.setSyncDriveType(-1);
            syncEnablePref.setSummary(getString(R.string.SyncSetting_Enable_Detail));
        }
    }

    /**
     * The flow on each path ends in one of three outcomes: a permission request with code 2, the
     * account list when no drive is chosen, or setSyncEnabled(true).
     */
    public void requestSyncPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When both checked permissions are missing, all three permissions are requested at
            // once; when only one is missing, just that one is requested, with write storage
            // requested alongside read storage.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 2);
            } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            } else if (appPreferences != null) {
                if (appPreferences.getSyncDriveType() == -1) {
                    selectSyncAccount();
                } else {
                    setSyncEnabled(true);
                }
            }
        } else {
            // Below Marshmallow, permissions are granted at install time, so the flow goes
            // straight to account selection or enabling.
            if (appPreferences != null) {
                if (appPreferences.getSyncDriveType() == -1) {
                    selectSyncAccount();
                } else {
                    setSyncEnabled(true);
                }
            }
        }
    }

    /**
     * Request code 1 is the Google account chooser, 2 is the Drive consent screen started by
     * AccountSyncTask, and 4 is the Dropbox link.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == getActivity().RESULT_OK) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            String oldAccount = appPreferences.getSyncAccount();
            appPreferences.setSyncAccount(accountName);
            setSyncEnabled(true);
            // The account is stored and sync enabled before verification; the task checks it in
            // the background and then schedules sync.
            new AccountSyncTask(accountName, getActivity()).execute();
            // When the account changes, FileModel.markAllModified runs and the last sync date is
            // set to 0, so the summary falls back to the enable detail text.
            if (!oldAccount.equals(accountName)) {
                FileModel.markAllModified(getActivity());
                appPreferences.setLastSyncDate(0L);
                lastSyncDate = new Date(appPreferences.getLastSyncDate());
                if (lastSyncDate.getTime() == 0) {
                    syncEnablePref.setSummary(getString(R.string.SyncSetting_Enable_Detail));
                } else {
                    syncEnablePref.setSummary(dateFormat.format(lastSyncDate));
                }
            }
        } else if (requestCode == 2) {
            // RESULT_CANCELED from the consent screen clears the account.
            if (resultCode == Activity.RESULT_CANCELED) {
                appPreferences.setSyncAccount("");
            }
        } else if (requestCode == 4) {
            // A cancelled or failed Dropbox link clears the stored account, while the drive type
            // stays at 1.
            if (resultCode == getActivity().RESULT_OK) {
                dropboxAccountManager = DbxAccountManager.getInstance(getActivity().getApplicationContext(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
                if (dropboxAccountManager.hasLinkedAccount()) {
                    // The account name is read in the listener, on a later account change, and not
                    // right away; the same steps as for a Google account then follow.
                    dropboxAccountManager.getLinkedAccount().addListener(new DbxAccount.Listener() {
                        @Override
                        public void onAccountChange(DbxAccount account) {
                            if (dropboxAccountManager.hasLinkedAccount()) {
                                String accountName = account.getAccountInfo().userName;
                                String oldAccount = appPreferences.getSyncAccount();
                                appPreferences.setSyncAccount(accountName);
                                setSyncEnabled(true);
                                if (!oldAccount.equals(accountName)) {
                                    FileModel.markAllModified(getActivity());
                                    appPreferences.setLastSyncDate(0L);
                                    lastSyncDate = new Date(appPreferences.getLastSyncDate());
                                    if (lastSyncDate.getTime() == 0) {
                                        syncEnablePref.setSummary(getString(R.string.SyncSetting_Enable_Detail));
                                    } else {
                                        syncEnablePref.setSummary(dateFormat.format(lastSyncDate));
                                    }
                                }

                                // Unlike the Google path, sync is scheduled here directly, with no
                                // background verification.
                                SyncScheduler.setupSync(getActivity());

                            }
                        }
                    });


                }
            } else {
                // The stored account becomes the empty string, which makes the start sync button
                // open the account list again.
                appPreferences.setSyncAccount("");
            }
        }
    }

    /**
     * Checks a chosen Google account off the main thread and schedules sync once the check ends.
     */
    class AccountSyncTask extends AsyncTask<Void, Void, Void> {
        String accountName;
        Context context;

        public AccountSyncTask(String name, Context context) {
            accountName = name;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Every exception is caught and printed, so onPostExecute runs and sync is scheduled
            // even when verification fails.
            try {
                DriveStorage.verifyAccount(getActivity().getApplicationContext(), accountName);
            } catch (UserRecoverableAuthIOException e) {
                // A recoverable auth failure opens the consent screen with request code 2, whose
                // cancellation clears the stored account.
                startActivityForResult(e.getIntent(), 2);
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread, so SyncScheduler.setupSync is called there
            // with the context passed to the constructor.
            onSyncFinished(result);
        }

        protected void onSyncFinished(Void result) {
            SyncScheduler.setupSync(context);
        }
    }

    /**
     * Handles the result of the requests made with code 2 in requestSyncPermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                boolean granted = true;
                // The first denied permission turns sync off, shows the denial toast and stops the
                // loop, so the toast appears only once.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        setSyncEnabled(false);
                        granted = false;
                        Toast.makeText(getActivity(), getString(R.string.contacts_permission_denied), Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                // LocalSettings is created again if it is null, then the flow goes on as in
                // requestSyncPermissions: the account list when no drive is chosen, otherwise
                // setSyncEnabled(true).
                if (granted) {
                    if (appPreferences == null) {
                        appPreferences = new LocalSettings(getActivity());
                    }
                    if (appPreferences.getSyncDriveType() == -1) {
                        selectSyncAccount();
                    } else {
                        setSyncEnabled(true);
                    }
                }
            }
        }
    }
}
