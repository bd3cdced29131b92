/*
 * Runs OCR jobs on the IntentService worker thread, one intent at a time. For OP_KEY 1 it first
 * makes sure the osd and default language data are installed, downloading, unzipping and recording
 * them if needed. It then runs the shared OcrScanner over the requested pages, appends the text to
 * each page not yet OCRed and saves it. Progress and the final summary use notification id 1,
 * downloads use id 2, download failures id 3, and a missing single page id 4.
 */
package com.galmetor.sds.backend.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galmetor.sds.R;
import com.galmetor.sds.data.DocumentModel;
import com.galmetor.sds.data.DocumentPage;
import com.galmetor.sds.data.LanguageRecord;
import com.galmetor.sds.frontend.ViewPageActivity.ViewPagesActivity;
import com.galmetor.sds.util.AppUtils;
import com.galmetor.sds.util.ZipArchiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SDSService extends IntentService {

    private NotificationManager notificationManager;
    /**
     * Created once in onCreate and reused for every intent, so Tesseract is set up at most once
     * per service instance.
     */
    private OcrScanner ocrScanner;
    /**
     * This pending intent wraps an empty Intent and serves as the tap target for the download
     * notifications.
     */
    private PendingIntent contentIntent;
    private String logTag = "NTag";

    public SDSService() {
        super("SDSService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initFields();
    }

    private void initFields() {
        ocrScanner = new OcrScanner(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IntentService can receive a null intent when the system restarts it.
        if (intent == null) {
            return;
        }

        Bundle args = intent.getExtras();
        // A missing OP_KEY reads as 0, which matches no case, so nothing happens.
        int opKey = args.getInt("OP_KEY");

        switch (opKey) {
            case 1:

                int[] pageIds = args.getIntArray("PAGE_IDS");
                // Used as the progress tap target, and as the fallback for the summary when no
                // page was saved.
                PendingIntent sdsIntent = PendingIntent.getActivity(SDSService.this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
                // make sure we have the OSD language to detect the direction, rotation.
                if (ensureOsdLanguage() && ensureDefaultLanguage() && pageIds.length > 0) {

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.img_ocr_notifications)
                            .setTicker(getResources().getString(R.string.OCRTickerProgressTitle))
                            .setContentTitle(getResources().getString(R.string.OCRContentProgressTitle))
                            .setContentIntent(sdsIntent);
                    // Running in the foreground under id 1 keeps the long OCR job running; later
                    // progress updates reuse that id.
                    startForeground(1, builder.build());
                    boolean failureShown = false;
                    Integer detected = 0;
                    boolean firstPageIsDetected = true;
                    Integer notDetected = 0;

                    DocumentPage page;
                    DocumentPage pageToSave;
                    DocumentPage firstSavedPage = null;
                    for (int i = 0; i < pageIds.length; i++) {
                        // Pages that are missing, have no image path, or are already OCRed are
                        // skipped.
                        page = DocumentPage.findById(pageIds[i], SDSService.this);
                        if (page != null && page.getImagePath() != null && !page.isOcred()) {
                            OcrScanner.OcrResult result = ocrScanner.recognize(page.getImagePath());
                            // The bar's maximum is pageIds.length - 1 and its value is the index,
                            // so with 4 pages the third one (i = 2) shows 2 of 3.
                            builder.setContentText(page.getTitle() + " " + getResources().getString(R.string.OCRFinished))
                                    .setProgress((pageIds.length - 1), i, false);
                            notificationManager.notify(1, builder.build());
                            if (result.success) {
                                Log.d("SDSService", result.text);
                                // The page is saved through a freshly loaded copy. If it was
                                // deleted during recognition, the result is still counted but not
                                // stored.
                                pageToSave = DocumentPage.findById(pageIds[i], SDSService.this);
                                if (pageToSave != null) {
                                    if (firstPageIsDetected) {
                                        firstPageIsDetected = false;
                                        firstSavedPage = pageToSave;
                                    }
                                    pageToSave.setOcred(true);
                                    pageToSave.appendOcr(result.text);
                                    pageToSave.save();
                                }
                                // A successful run with blank text counts as not detected, even
                                // though the page is still marked as OCRed.
                                if (result.text != null && result.text.length() > 0) {
                                    // Detected
                                    detected = detected + 1;
                                } else {
                                    // Not Detected
                                    notDetected = notDetected + 1;
                                }

                            } else {
                                // An unsuccessful run adds to neither count and leaves the page
                                // un-OCRed, so a later job will try it again.
                                Log.d("SDSService", "state is false .. !!");
                            }
                        } else {
                            if (page != null) {
                                builder.setContentText(page.getTitle() + getResources().getString(R.string.OCRPageSkipped))
                                        .setProgress((pageIds.length - 1), i, false);
                                builder.setAutoCancel(true);
                                Notification notification = builder.build();
                                notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
                                notificationManager.notify(1, notification);
                            }
                            // A separate failure notification appears, and the summary is
                            // suppressed, only when the single requested page no longer exists;
                            // missing pages in larger batches are skipped without notice.
                            if (page == null && pageIds.length ==1 ){
                                builder.setContentTitle(getResources().getString(R.string.OCRTickerFailedTitle))
                                        .setContentText("");
                                notificationManager.notify(4, builder.build());
                                failureShown = true;
                            }
                        }
                    }
                    // Passing true removes notification 1, and the summary then posts it again as
                    // an ordinary notification.
                    stopForeground(true);
                    if (!failureShown) {
                        String detectedMessage = "";
                        // For example, 3 detected and 1 not detected gives "3 <ocr_detected>, 1
                        // <ocr_not_detected>". When both counts are 0 because every page was
                        // skipped or failed, the last branch shows "0 <ocr_not_detected>".
                        if (detected > 0 && notDetected > 0 ) {
                            // Show detected and not detected
                            detectedMessage = "" + detected + " " + getResources().getString(R.string.ocr_detected) + ", " + notDetected + " " + getResources().getString(R.string.ocr_not_detected);
                        } else if (detected > 0) {
                            // Show just detected
                            detectedMessage = "" + detected + " " + getResources().getString(R.string.ocr_detected);
                        } else if (notDetected > 0) {
                            // Show just not detected
                            detectedMessage = "" + notDetected + " " + getResources().getString(R.string.ocr_not_detected);
                        } else {
                            // Show all not detected
                            detectedMessage = "" + notDetected + " " + getResources().getString(R.string.ocr_not_detected);
                        }
                        PendingIntent resultIntent = null;
                        if (firstSavedPage != null) {
                            Log.d("DOcumentId", firstSavedPage.getFileId() + "");
                            Log.d("pageId", firstSavedPage.getSequence() + "");
                            Intent viewIntent = new Intent(getApplicationContext(), ViewPagesActivity.class);
                            int position = 0;
                            // Finds where the first saved page sits in its document's page list,
                            // matching by id; if it is not found, the position stays 0.
                            DocumentModel model = DocumentModel.loadDocument(firstSavedPage.getFileId(), getApplicationContext(), false);
                            for (int i = 0; i < model.getPages().size(); i++) {
                                if (model.getPages().get(i).getId() == firstSavedPage.getId()) {
                                    position = i;
                                    break;
                                }
                            }
                            viewIntent.putExtra("documentId", firstSavedPage.getFileId());
                            viewIntent.putExtra("pagePosition", position);
                            viewIntent.putExtra("PageId", firstSavedPage.getId());
                            viewIntent.putExtra("isOpenNoteView", true);
                            // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any
                            // matching pending intent that already exists with this newest target.
                            resultIntent = PendingIntent.getActivity(getApplicationContext(), 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                        if (resultIntent == null) {
                            resultIntent = sdsIntent;
                        }
                        builder.setContentTitle(getResources().getString(R.string.OCRTickerFinishedTitle))
                                .setProgress(0, 0, false)
                                .setTicker(getResources().getString(R.string.OCRTickerFinishedTitle))
                                .setContentIntent(resultIntent)
                                .setContentText(detectedMessage);
                        notificationManager.notify(1, builder.build());
                    }

                }
                break;
        }
    }

    /**
     * Returns true when the default language is already downloaded. With no default record it
     * downloads "eng". Any exception gives false.
     */
    private boolean ensureDefaultLanguage() {
        boolean needsDownload = false;
        boolean isSuccess;
        try {
            LanguageRecord model = LanguageRecord.findDefault(getApplicationContext());
            String languageName = "eng";
            if (model != null) {
                Log.d("test", "model.getLanguageName() " + model.getLanguageName());
                Log.d("test", "is theis Lang downloaded before " + model.isDownloaded());
                languageName = model.getLanguageName();
                needsDownload = !model.isDownloaded();
            } else
                needsDownload = true;
            isSuccess = true;
            if (needsDownload)
                isSuccess = downloadLanguage(languageName, false);
        } catch (Exception ex) {
            Log.d("test", "Errooooooooooooooooooooooooooooorrr " + ex);
            ex.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }


    /**
     * Looks up the osd record by name and downloads it when the record is missing or not yet
     * downloaded; any exception gives false.
     */
    private boolean ensureOsdLanguage() {
        boolean downloadOsd = false;
        boolean isSuccess = true;
        try {
            LanguageRecord model = LanguageRecord.findByName("osd", getApplicationContext());
            if (model != null) {
                downloadOsd = !model.isDownloaded();
            } else {
                downloadOsd = true;
            }
            if (downloadOsd) {
                isSuccess = downloadLanguage("osd", true);
            }
        } catch (Exception ex) {
            Log.d("test", "Errooooooooooooooooooooooooooooorrr " + ex);
            ex.printStackTrace();
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Downloads a zip of traineddata into tessdata with progress on notification 2, unzips it,
     * records the language and deletes the zip. Any exception posts the failure notification 3 and
     * returns false.
     */
    private boolean downloadLanguage(String language, boolean isOsdRequest) {
        boolean isSuccess = true;
        contentIntent = PendingIntent.getActivity(SDSService.this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(SDSService.this)
                .setSmallIcon(R.drawable.img_ocr_notifications)
                .setTicker(getResources().getString(R.string.OCRTickerDownloadProgressTitle))
                .setContentTitle(getResources().getString(R.string.OCRContentDownloadProgressTitle))
                .setContentIntent(contentIntent);

        try {

            startForeground(2, builder.build());
            URL url;
            Log.d("test", "OSDRequest value is " + isOsdRequest);
            // Regular languages come from a folder named after the language; osd comes from a
            // shared folder.
            if (isOsdRequest == false)
                url = new URL("https://lang.ocrpacks.example" + "/" + language + "/" + language + ".traineddata.zip");
            else
                url = new URL("https://lang.ocrpacks.example/all/" + language + ".traineddata.zip");

            String tessdataPath = AppUtils.getAppDirectory() + "tessdata/";


            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setRequestMethod("GET");
            connection.connect();
            File file = new File(tessdataPath);
            if (!file.exists()) {
                // mkdir creates only the last level, so the app directory itself must already
                // exist.
                file.mkdir();
            }
            File outputFile = new File(file, language + ".traineddata.zip");
            // A pack the server refuses throws here, before its file is opened for writing.
            InputStream is = connection.getInputStream();
            FileOutputStream fos = new FileOutputStream(outputFile);
            byte[] buffer = new byte[1024];
            int bytesRead;
            int totalContent;
            // Percent is bytes so far times 100 over the reported length; for example 512 of 2048
            // bytes gives 25.
            long fileSize = connection.getContentLength();
            int percent;
            totalContent = 0;
            while ((bytesRead = is.read(buffer)) > 0) {
                fos.write(buffer, 0, bytesRead);
                totalContent = totalContent + bytesRead;

                percent = (int) (totalContent * 100L / fileSize);
                // The notification updates only when the percent is a multiple of 15 or exactly
                // 100, such as 0, 15, 30 … 90, 100, and again for each buffer that lands on the
                // same value.
                if (percent % 15 == 0 || percent == 100) {

                    //send message to notification manage to update
                    builder.setContentText(percent + "%")
                            .setProgress(100, percent, false)
                            .setContentIntent(contentIntent);
                    notificationManager.notify(2, builder.build());
                }

            }
            fos.close();
            // Extracts the archive into tessdata, where Tesseract looks for
            // <language>.traineddata.
            ZipArchiver.unzip(tessdataPath, outputFile.getPath());
            // A regular language is saved through saveLanguage; osd is inserted as a new
            // LanguageRecord with the flags shown.
            if (isOsdRequest == false)
                LanguageRecord.saveLanguage(language, true, getApplicationContext());
            else {
                LanguageRecord record = new LanguageRecord(getApplicationContext(), language, false, false, true);
                record.insert();
            }
            isSuccess = true;
            if (outputFile.exists()) {
                outputFile.delete();
            }

            // Removes the foreground notification 2 before posting it again in its finished state.
            stopForeground(true);
            builder.setContentTitle(getResources().getString(R.string.OCRContentDownloadFinishedTitle))
                    .setContentIntent(contentIntent)
                    .setProgress(0, 0, false)
                    .setContentText("");
            notificationManager.notify(2, builder.build());


        } catch (Exception ex) {
            Log.d("test", "Errooooooooooooooooooooooooooooorrr from downloadFile() " + ex);
            isSuccess = false;
            stopForeground(true);
            builder.setContentIntent(contentIntent)
                    .setProgress(0, 0, false)
                    .setTicker(getResources().getString(R.string.OCRTickerFailedTitle))
                    .setContentTitle(getResources().getString(R.string.OCRContentFailedTitle))
                    .setContentText(getResources().getString(R.string.OCRContentFailedText));
            // The failure uses its own id, 3, so it stays visible after stopForeground(true) has
            // removed the progress notification 2.
            notificationManager.notify(3, builder.build());

        }
        return isSuccess;
    }

}
