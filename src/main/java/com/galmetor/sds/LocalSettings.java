/*
 * Provides typed getters and setters over the default SharedPreferences, one key per setting. Each
 * getter supplies the default used until its key is first written. Every write goes through a put
 * overload that opens an editor and applies it, so a read right after a setter sees the new value
 * in memory while the disk write follows in the background. Dates are stored either as epoch
 * milliseconds under long keys or as dd/MM/yyyy strings built by today(). The settings-screen keys
 * must keep the types the preference widgets store, since SharedPreferences throws
 * ClassCastException when a key is read as a different type than it was written.
 */
package com.galmetor.sds;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The app's settings, kept in the default SharedPreferences so that the keys the settings screen
 * (SyncSettingsFragment's preferences) writes are read here with the same types.
 */
public class LocalSettings {

    /**
     * Every instance reads and writes the same per-application store. Creating a new LocalSettings
     * per call, as callers here do, therefore always sees the same values.
     */
    private final SharedPreferences prefs;

    public LocalSettings(Context context) {
        // Uses the application context when there is one, so the preferences are not tied to an
        // Activity. If getApplicationContext returns null, the given context is used as is.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    /**
     * Each put is its own edit and apply, so several setters in a row are separate writes rather
     * than one atomic batch.
     */
    private void put(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }
    private void put(String key, int value) { prefs.edit().putInt(key, value).apply(); }
    private void put(String key, long value) { prefs.edit().putLong(key, value).apply(); }
    private void put(String key, String value) { prefs.edit().putString(key, value).apply(); }

    /**
     * Formats with Locale.US so the digits stay ASCII whatever the device locale. The result uses
     * the default time zone: zero-padded day and month, then the four-digit year.
     */
    private static String today() {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
    }

    // entitlement
    public boolean isPremiumUser() { return prefs.getBoolean("PremiumUser", false); }
    public void markPremiumUser() { put("PremiumUser", true); }
    public boolean isRegisteredUser() { return prefs.getBoolean("RegisteredUser", false); }
    public void markRegisteredUser() { put("RegisteredUser", true); }
    /** A user inside a free period (an end date still ahead). */
    public boolean isFreeUser() { return getEndFreePeriodDate() > System.currentTimeMillis(); }
    public void setUserPurchased(boolean purchased) { put("UserPurchased", purchased); }
    public void setRunInAppService(boolean run) { put("RunInAppService", run); }
    /**
     * This class only reads the key. The quota is 10 until something else stores a value.
     */
    public int getScansQuota() { return prefs.getInt("ScansQuota", 10); }

    // free period and campaign
    public long getEndFreePeriodDate() { return prefs.getLong("EndFreePeriodDate", -1L); }
    public void setEndFreePeriodDate(long date) { put("EndFreePeriodDate", date); }
    public boolean isSixMonthPeriod() { return prefs.getBoolean("SixMonthPeriod", false); }
    public void setSixMonthPeriod(boolean sixMonths) { put("SixMonthPeriod", sixMonths); }
    /**
     * Returns null rather than an empty set when no invitation was ever recorded.
     */
    public Set<String> getInvitationIds() { return prefs.getStringSet("InvitationIds", null); }
    public void addInvitationId(String id) {
        // Copies the stored set before adding to it, because SharedPreferences forbids modifying
        // the instance getStringSet returns. Writing back that same instance might also not be
        // seen as a change.
        Set<String> ids = new HashSet<>(prefs.getStringSet("InvitationIds", new HashSet<String>()));
        // Being a set, it stores an id added twice only once.
        ids.add(id);
        prefs.edit().putStringSet("InvitationIds", ids).apply();
    }
    public void setCampaignRegistered(boolean registered) { put("CampaignRegistered", registered); }
    /**
     * Source, medium and campaign read as empty strings until their setters run.
     */
    public String getSource() { return prefs.getString("Source", ""); }
    public void setSource(String source) { put("Source", source); }
    public String getMedium() { return prefs.getString("Medium", ""); }
    public void setMedium(String medium) { put("Medium", medium); }
    public String getCampaign() { return prefs.getString("Campaign", ""); }
    public void setCampaign(String campaign) { put("Campaign", campaign); }

    // flags
    public boolean isFromQuotaPopup() { return prefs.getBoolean("FromQuotaPopup", false); }
    public void setFromQuotaPopup(boolean from) { put("FromQuotaPopup", from); }
    public boolean isFromSharingPopup() { return prefs.getBoolean("FromSharingPopup", false); }
    public void setFromSharingPopup(boolean from) { put("FromSharingPopup", from); }
    /**
     * Defaults to true, so a fresh install counts as first use until setFirstTimeUse(false) is
     * called.
     */
    public boolean isFirstTimeUse() { return prefs.getBoolean("FirstTimeUse", true); }
    public void setFirstTimeUse(boolean first) { put("FirstTimeUse", first); }
    /** dd/MM/yyyy of the first use, "" until set. */
    public String getFirstDate() { return prefs.getString("FirstDate", ""); }
    public void setFirstDate(String date) { put("FirstDate", date); }
    public String getInstallId() { return prefs.getString("InstallId", ""); }
    public void setInstallId(String id) { put("InstallId", id); }

    // fax promotion
    public boolean isPromotionFax() { return prefs.getBoolean("PromotionFax", false); }
    public boolean isPromotionFaxShowed() { return prefs.getBoolean("PromotionFaxShowed", false); }
    public void setPromotionFaxShowed(boolean showed) { put("PromotionFaxShowed", showed); }
    /**
     * Like the other show flags here, this defaults to true: the card appears until its setter
     * turns it off.
     */
    public boolean isShowFaxPromotionalCard() { return prefs.getBoolean("ShowFaxPromotionalCard", true); }
    public void setShowFaxPromotionalCard(boolean show) { put("ShowFaxPromotionalCard", show); }

    // million-user dialog
    public boolean isShowMillionUserDialog() { return prefs.getBoolean("ShowMillionUserDialog", true); }
    public void setShowMillionUserDialog(boolean show) { put("ShowMillionUserDialog", show); }
    public int getMillionUserDialogCount() { return prefs.getInt("MillionUserDialogCount", 0); }
    /**
     * Stores the current count plus one. Starting from the default 0, the first call stores 1.
     */
    public void incrementMillionUserDialogCount() { put("MillionUserDialogCount", getMillionUserDialogCount() + 1); }
    public String getLastMillionDialogTime() { return prefs.getString("LastMillionDialogTime", ""); }
    /**
     * Stores only the day, month and year. It equals today() only on the same calendar day.
     */
    public void recordMillionDialogTime() { put("LastMillionDialogTime", today()); }
    public boolean isMillionNotificationShowed() { return prefs.getBoolean("MillionNotificationShowed", false); }
    public void markMillionNotificationShowed() { put("MillionNotificationShowed", true); }

    // one-shot dialogs
    public boolean isShowCampaignDialog() { return prefs.getBoolean("ShowCampaignDialog", true); }
    public void setShowCampaignDialog(boolean show) { put("ShowCampaignDialog", show); }
    public boolean isShowBrandingDialog() { return prefs.getBoolean("ShowBrandingDialog", true); }
    public void setShowBrandingDialog(boolean show) { put("ShowBrandingDialog", show); }
    public boolean isShowFabAnimation() { return prefs.getBoolean("ShowFabAnimation", true); }
    public void setShowFabAnimation(boolean show) { put("ShowFabAnimation", show); }

    // offer
    public String getOfferId() { return prefs.getString("OfferId", ""); }
    public void setOfferId(String id) { put("OfferId", id); }
    /**
     * Only read here. Both values stay 0 unless written elsewhere.
     */
    public long getOfferReminderDate() { return prefs.getLong("OfferReminderDate", 0L); }
    public long getAfterOneDay() { return prefs.getLong("AfterOneDay", 0L); }

    // recommend us
    public String getRecommendUsEvent() { return prefs.getString("RecommendUsEvent", "Recommend US"); }
    public void setRecommendUsEvent(String event) { put("RecommendUsEvent", event); }
    public boolean shouldShowRecommendUs() { return prefs.getBoolean("ShowRecommendUs", true); }
    public void setShowRecommendUs(boolean show) { put("ShowRecommendUs", show); }
    /** dd/MM/yyyy of the last recommend dialog; a date long past until one is shown. */
    public String getRecommendUsDate() { return prefs.getString("RecommendUsDate", "01/01/1970"); }
    public void recordRecommendUsDate() { put("RecommendUsDate", today()); }
    public boolean isRecommendDue() { return prefs.getBoolean("RecommendDue", false); }
    public void setRecommendDue(boolean due) { put("RecommendDue", due); }

    // review
    public void setReviewReminderDate(long date) { put("ReviewReminderDate", date); }
    public void setReviewShown(boolean shown) { put("ReviewShown", shown); }

    // settings screen (same keys and types as its preferences)
    public boolean isAutoCrop() { return prefs.getBoolean("Batch_AutoCrop", true); }
    public void setAutoCrop(boolean autoCrop) { put("Batch_AutoCrop", autoCrop); }
    public boolean isSystemCamera() { return prefs.getBoolean("Batch_UseSystemCamera", false); }
    public void setSystemCamera(boolean system) { put("Batch_UseSystemCamera", system); }
    /** The app password, "" when none. */
    public String getSystemProtect() { return prefs.getString("System_Protect", ""); }
    public void setSystemProtect(String password) { put("System_Protect", password); }
    public boolean isSyncEnable() { return prefs.getBoolean("Sync_EnableSync", false); }
    public void setSyncEnable(boolean enable) { put("Sync_EnableSync", enable); }
    public boolean isSyncIncludePdf() { return prefs.getBoolean("Sync_IncludePDF", false); }
    public void setSyncIncludePdf(boolean include) { put("Sync_IncludePDF", include); }
    public boolean isSyncWifi() { return prefs.getBoolean("Sync_SyncOverWiFi", false); }
    public void setSyncWifi(boolean wifi) { put("Sync_SyncOverWiFi", wifi); }
    /** 100, 75 or 50 (the list preference "PDF_Quality" itself holds the label). */
    public int getPdfQuality() { return prefs.getInt("PDF_Quality_Value", 100); }
    public void setPdfQuality(int quality) { put("PDF_Quality_Value", quality); }
    /**
     * Epoch milliseconds of the last quality change; 0 means it was never changed.
     */
    public long getPdfQualityChangedDate() { return prefs.getLong("PDF_Quality_Changed", 0L); }
    public void setPdfQualityChangedDate(long date) { put("PDF_Quality_Changed", date); }
    public void setPdfAudio(boolean audio) { put("PdfAudio", audio); }
    public void setPdfModificationDate(long date) { put("PdfModificationDate", date); }

    // sync
    /** -1 none, 0 Google Drive, 1 Dropbox. */
    public int getSyncDriveType() { return prefs.getInt("Sync_DriveType", -1); }
    public void setSyncDriveType(int type) { put("Sync_DriveType", type); }
    public String getSyncAccount() { return prefs.getString("Sync_Account", ""); }
    public void setSyncAccount(String account) { put("Sync_Account", account); }
    /**
     * Epoch milliseconds of the last sync; 0 means the app has never synced.
     */
    public long getLastSyncDate() { return prefs.getLong("Sync_LastSyncDate", 0L); }
    public void setLastSyncDate(long date) { put("Sync_LastSyncDate", date); }
    public long getForceSyncDate() { return prefs.getLong("Sync_ForceSyncDate", 0L); }
    public void setForceSyncDate(long date) { put("Sync_ForceSyncDate", date); }
    public boolean isAccountSetupComplete() { return prefs.getBoolean("Sync_AccountSetupComplete", false); }
    public void markAccountSetupComplete() { put("Sync_AccountSetupComplete", true); }

    // file list
    /** An ORDER BY clause. */
    public String getSortingType() { return prefs.getString("SortingType", "creation_date DESC"); }
    public void setSortingType(String order) { put("SortingType", order); }
    /** 0 list, 1 grid. */
    public int getLastView() { return prefs.getInt("LastView", 0); }
    public void setLastView(int view) { put("LastView", view); }

    // camera (0 = unset)
    public String getFlash() { return prefs.getString("Camera_Flash", "auto"); }
    /**
     * A null mode is stored as "auto", the same as the default, so this setter never writes null.
     */
    public void setFlash(String flash) { put("Camera_Flash", flash == null ? "auto" : flash); }
    public int getGridCorner() { return prefs.getInt("Camera_GridCorner", 0); }
    public void setGridCorner(int mode) { put("Camera_GridCorner", mode); }
    public boolean isBalancer() { return prefs.getBoolean("Camera_Balancer", false); }
    public void setBalancer(boolean on) { put("Camera_Balancer", on); }
    public int getResolutionWidth() { return prefs.getInt("Camera_ResolutionWidth", 0); }
    public void setResolutionWidth(int width) { put("Camera_ResolutionWidth", width); }
    public int getResolutionHeight() { return prefs.getInt("Camera_ResolutionHeight", 0); }
    public void setResolutionHeight(int height) { put("Camera_ResolutionHeight", height); }

    // enhancer (defaults: first effect, sliders at "no change")
    public int getLastEnhancementMode() { return prefs.getInt("LastEnhancementMode", 0); }
    public void setLastEnhancementMode(int mode) { put("LastEnhancementMode", mode); }
    public int getLastContrast() { return prefs.getInt("LastContrast", 50); }
    public void setLastContrast(int contrast) { put("LastContrast", contrast); }
    public int getLastBrightness() { return prefs.getInt("LastBrightness", 50); }
    public void setLastBrightness(int brightness) { put("LastBrightness", brightness); }
    public int getLastDetails() { return prefs.getInt("LastDetails", 100); }
    public void setLastDetails(int details) { put("LastDetails", details); }
    public boolean isImageEnhancerOpenedBefore() { return prefs.getBoolean("ImageEnhancerOpenedBefore", false); }
    public void setImageEnhancerOpenedBefore(boolean opened) { put("ImageEnhancerOpenedBefore", opened); }
    public void setFromCaptureMode(boolean fromCapture) { put("FromCaptureMode", fromCapture); }

    // OCR
    public boolean isOcrHelpShown() { return prefs.getBoolean("OcrHelpShown", false); }
    public void setOcrHelpShown(boolean shown) { put("OcrHelpShown", shown); }
}
