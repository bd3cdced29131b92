/*
 * Drives the service's OCR job end to end. Each test renders text into JPEG page images and saves
 * them as a document, then starts SDSService with an intent carrying OP_KEY 1 and the page ids. It
 * then reads back the page rows, language records, unpacked pack files, open file descriptors and
 * posted notifications. Storage and the pack server are shared across the run: STORAGE is wiped
 * and re-pointed before every test, the HTTPS factory is reinstalled per test, and the server is
 * stopped once after the class. Notification ids separate the outcomes the tests check: 1 for the
 * finished count, 3 for failed content and 4 for a failed job.
 */
package com.galmetor.sds.backend.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.example.ocrpacks.OcrPackServer;
import com.galmetor.sds.R;
import com.galmetor.sds.data.DocumentModel;
import com.galmetor.sds.data.DocumentPage;
import com.galmetor.sds.data.LanguageRecord;
import com.galmetor.sds.frontend.ViewPageActivity.ViewPagesActivity;
import com.galmetor.sds.util.AppUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * OCR as the screens start it (SDSService, OP_KEY 1, PAGE_IDS) against the loopback language-pack
 * server and Debian's tesseract.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SDSServiceTest {

    /** One storage folder for the run: OcrScanner keeps the app directory in a static. */
    private static final File STORAGE = tempDir();

    /**
     * Runs once, while the class initialises STORAGE; a static initialiser cannot throw the
     * checked IOException, so it is rethrown unchecked and the class fails to load.
     */
    private static File tempDir() {
        try {
            return Files.createTempDirectory("sds-ocr-storage").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The Robolectric application, used both to build the service intent and for every model
     * lookup, so all tests see the same database and strings.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** In each test: its TLS contexts come from the security provider Robolectric sets up for the test. */
    @Before
    public void server() throws Exception {
        // Every HttpsURLConnection opened afterwards uses this factory, which is what lets the
        // service's pack downloads reach the loopback server instead of the network.
        HttpsURLConnection.setDefaultSSLSocketFactory(OcrPackServer.start().getSocketFactory());
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after all tests, because server() starts the server again before each one.
        OcrPackServer.stop();
    }

    @Before
    public void storage() {
        // Tests rely on empty storage, so packs downloaded by one test are downloaded again, and
        // recorded, by the next.
        useStorage();
    }

    /** An empty storage at the same place for every test of the run. */
    public static void useStorage() {
        // Wiping and recreating the same folder, instead of making a new one, keeps the path held
        // in OcrScanner's static valid while clearing tessdata, images and pack zips.
        deleteTree(STORAGE);
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
    }

    /** The service run as Android runs a started IntentService. */
    public static void handle(Intent intent) {
        // onHandleIntent is called directly on the test thread, so the whole OCR job, downloads
        // included, has finished when handle returns and the asserts need no waiting.
        Robolectric.buildService(SDSService.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * Depth first: children go before their folder, since a non-empty folder cannot be deleted;
     * listFiles gives null for a plain file, which ends the recursion, and failed deletes are
     * ignored.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    /** A document as the camera leaves it: its images folder holds one picture per page. */
    private List<DocumentPage> document(String... pageTexts) throws IOException {
        // The nanoTime digits appended to the app directory path give every document its own
        // images folder, even several in one test.
        File folder = new File(AppUtils.getAppDirectory() + System.nanoTime());
        folder.mkdirs();
        for (int i = 0; i < pageTexts.length; i++) {
            // Each page is 1200x600 with near-black 64px text on a light background; line l is
            // drawn at y = 150 + l*110, so a second line sits at 260, leaving room under the
            // first.
            Bitmap bmp = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.rgb(235, 232, 220));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(30, 30, 30));
            paint.setTextSize(64);
            String[] lines = pageTexts[i].split("\n");
            for (int l = 0; l < lines.length; l++) canvas.drawText(lines[l], 60, 150 + l * 110, paint);
            // Pages are named Image_1.jpg, Image_2.jpg and so on, counting from 1, as the camera
            // names them.
            try (FileOutputStream out = new FileOutputStream(new File(folder, "Image_" + (i + 1) + ".jpg"))) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            // Page i is dated now - 10000 + i*1000 ms, so the first page is 10 s old and the
            // second 9 s: the times rise with the index, keeping the pages in the order of
            // pageTexts.
            new File(folder, "Image_" + (i + 1) + ".jpg").setLastModified(System.currentTimeMillis() - 10000 + i * 1000);
        }
        // Saving the document makes one page row per image in the folder, which listForFile then
        // returns; save must report success or the test stops here.
        DocumentModel doc = new DocumentModel(0, folder.getPath(), ctx);
        doc.setName("Scan " + System.nanoTime());
        assertTrue(doc.save(false));
        return DocumentPage.listForFile(doc.getDocumentId(), ctx);
    }

    /** What OcrDownloadDialog's OK (and the screens, once the packs are there) start. */
    private void runOcr(int... pageIds) {
        // OP_KEY 1 selects the OCR operation, and PAGE_IDS carries the ids as an int array, the
        // form the screens send.
        Intent intent = new Intent(ctx, SDSService.class);
        intent.putExtra("OP_KEY", 1);
        intent.putExtra("PAGE_IDS", pageIds);
        handle(intent);
    }

    private Notification notification(int id) {
        // The shadow keeps the latest notification posted under each id, so a later post with the
        // same id replaces an earlier one.
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing text into "null", so a wrong notification fails the
        // assertEquals with a readable message instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String words(String s) {
        // OCR may break lines and repeat spaces, so both are folded: "Invoice number\n 4711"
        // becomes "invoice number 4711".
        return s.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    @Test
    public void ocrOnePage() throws IOException {
        DocumentPage page = document("Invoice number 4711\nTotal amount due").get(0);

        runOcr(page.getId());

        DocumentPage read = DocumentPage.findById(page.getId(), ctx);
        assertTrue(read.isOcred());
        // The raw OCR text is passed as the assert message, so a failed match shows what tesseract
        // actually read.
        assertTrue(read.getOcr(), words(read.getOcr()).contains("invoice number 4711"));
        assertTrue(words(read.getOcr()).contains("total amount due"));
        // The recognised text is also copied into the page's note, which is what the notification
        // below opens.
        assertTrue(words(read.getNote()).contains("invoice number 4711"));
        // the packs were downloaded (over HTTPS: lang.ocrpacks.example serves no HTTP), unzipped and recorded
        assertTrue(new File(AppUtils.getAppDirectory() + "tessdata/eng.traineddata").isFile());
        assertTrue(new File(AppUtils.getAppDirectory() + "tessdata/osd.traineddata").isFile());
        assertTrue(LanguageRecord.findByName("osd", ctx).isDownloaded());
        assertTrue(LanguageRecord.findDefault(ctx).isDownloaded());
        // the finished notification reopens the page with its note open
        Notification done = notification(1);
        // With one page read, the finished text is the count followed by the detected string.
        assertEquals("1 " + ctx.getString(R.string.ocr_detected), text(done));
        // The saved intent is the one wrapped by the notification's PendingIntent, read here
        // without firing it.
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(ViewPagesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(page.getFileId(), open.getIntExtra("documentId", -1));
        assertEquals(page.getId(), open.getIntExtra("PageId", -1));
        assertTrue(open.getBooleanExtra("isOpenNoteView", false));
    }

    @Test
    public void ocrSeveralPagesCountsPagesWithAndWithoutText() throws IOException {
        // The empty third text gives a blank page: it is still marked as OCRed, but it counts
        // under "not detected", as the expected "2 …, 1 …" text shows.
        List<DocumentPage> pages = document("First page of the letter", "Second page signed", "");

        runOcr(pages.get(0).getId(), pages.get(1).getId(), pages.get(2).getId());

        assertTrue(words(DocumentPage.findById(pages.get(0).getId(), ctx).getOcr()).contains("first page of the letter"));
        assertTrue(words(DocumentPage.findById(pages.get(1).getId(), ctx).getOcr()).contains("second page signed"));
        assertTrue(DocumentPage.findById(pages.get(2).getId(), ctx).isOcred());
        assertEquals("2 " + ctx.getString(R.string.ocr_detected) + ", 1 " + ctx.getString(R.string.ocr_not_detected),
                text(notification(1)));
    }

    @Test
    public void ocrTextIsAppendedToTheNote() throws IOException {
        DocumentPage page = document("Meeting agenda").get(0);
        // The existing note must survive, followed by a newline and then the OCR text.
        page.setNote("Bring the slides");

        runOcr(page.getId());

        String note = DocumentPage.findById(page.getId(), ctx).getNote();
        assertTrue(note, note.startsWith("Bring the slides\n"));
        assertTrue(words(note).contains("meeting agenda"));
    }

    @Test
    public void ocrdAndNoteOnlyPagesAreNotReadAgain() throws IOException {
        DocumentPage done = document("Already read").get(0);
        runOcr(done.getId());
        String firstNote = DocumentPage.findById(done.getId(), ctx).getNote();
        // A page added with only note text and no image, which the OCR job must leave alone.
        int noteOnly = DocumentPage.addPage(done.getFileId(), "just a note", ctx);

        // On the second run the page that is already read would get its text appended again if it
        // were re-read, so an unchanged note proves it was skipped.
        runOcr(done.getId(), noteOnly);

        assertEquals(firstNote, DocumentPage.findById(done.getId(), ctx).getNote());
        DocumentPage note = DocumentPage.findById(noteOnly, ctx);
        assertFalse(note.isOcred());
        assertEquals("just a note", note.getNote());
    }

    @Test
    public void ocrWithAnotherLanguage() throws IOException {
        // as the settings screen does when German is chosen
        LanguageRecord.setAsDefault("deu", false, ctx);
        DocumentPage page = document("Größe der Straße").get(0);

        runOcr(page.getId());

        assertTrue(new File(AppUtils.getAppDirectory() + "tessdata/deu.traineddata").isFile());
        assertTrue(LanguageRecord.findByName("deu", ctx).isDownloaded());
        assertTrue(LanguageRecord.findByName("deu", ctx).isDefault());
        String ocr = DocumentPage.findById(page.getId(), ctx).getOcr();
        // Checked on the raw text, not words(), so that the umlauts and ß themselves must come
        // through.
        assertTrue(ocr, ocr.contains("Größe") && ocr.contains("Straße"));
    }

    @Test
    public void packNotServedLeavesPageAndLanguageUntouched() throws IOException {
        LanguageRecord.setAsDefault("jpn", false, ctx); // no Debian data here: the server answers 404
        DocumentPage page = document("Nothing read").get(0);

        runOcr(page.getId());

        assertFalse(LanguageRecord.findByName("jpn", ctx).isDownloaded());
        assertFalse(DocumentPage.findById(page.getId(), ctx).isOcred());
        // Id 3 carries the content-failed text when the pack cannot be fetched.
        assertEquals(ctx.getString(R.string.OCRContentFailedText), text(notification(3)));
        assertFalse(new File(AppUtils.getAppDirectory() + "tessdata/jpn.traineddata").exists());
        // Besides the missing file, no descriptor may still point at the partly downloaded zip.
        assertFalse("the refused pack's file is not left open", openFiles().contains("jpn.traineddata.zip"));
    }

    @Test
    public void packThatCannotBeUnpackedIsNotRecordedAsDownloaded() throws IOException {
        DocumentPage page = document("Retry later").get(0);
        // A directory at the pack's target path makes writing the unpacked file fail, after the
        // download itself worked.
        new File(AppUtils.getAppDirectory() + "tessdata/eng.traineddata").mkdirs(); // unzip cannot write it

        runOcr(page.getId());

        LanguageRecord eng = LanguageRecord.findByName("eng", ctx);
        // A missing record passes too; only a record marked downloaded would fail.
        assertTrue(eng == null || !eng.isDownloaded()); // so the next OCR downloads it again
        assertFalse(DocumentPage.findById(page.getId(), ctx).isOcred());
        assertEquals(ctx.getString(R.string.OCRContentFailedText), text(notification(3)));
        assertFalse("the downloaded packs are closed", openFiles().contains(".traineddata.zip"));
    }

    /** The paths this process holds open. */
    private static String openFiles() throws IOException {
        // On Linux each open descriptor appears in /proc/self/fd as a symbolic link to its path;
        // the joined targets let callers search for a file name.
        StringBuilder paths = new StringBuilder();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    // A descriptor closed between listing and reading its link throws, and is
                    // skipped as no longer open.
                    paths.append(Files.readSymbolicLink(fd)).append('\n');
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return paths.toString();
    }

    @Test
    public void pageDeletedBeforeItsTurnReportsFailure() throws IOException {
        DocumentPage page = document("Gone soon").get(0);
        // The page is gone before the job looks it up, so the job must fail without reaching the
        // finished state.
        DocumentPage.delete(page.getId(), page.getFileId(), ctx);

        runOcr(page.getId());

        Notification failed = notification(4);
        assertEquals(ctx.getString(R.string.OCRTickerFailedTitle),
                String.valueOf(failed.extras.getCharSequence(Notification.EXTRA_TITLE)));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification still shown is checked, so a finished notice posted under any id
        // after the failure also fails the test.
        for (Notification n : shadowOf(nm).getAllNotifications()) // no "finished" after a failure
            assertFalse(ctx.getString(R.string.OCRTickerFinishedTitle).equals(
                    String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))));
    }
}
