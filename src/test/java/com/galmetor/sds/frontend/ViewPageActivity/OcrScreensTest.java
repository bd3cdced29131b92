/*
 * Runs a first OCR request from the page viewer end to end under Robolectric with native graphics.
 * Before each test, a loopback pack server is started and its socket factory becomes the default
 * for HTTPS connections. Also before each test, a fresh storage area is set up and a one-page
 * document is saved whose JPEG holds one line of dark text on white. The viewer is opened on a
 * page and the OCR menu item is clicked. The dialogs that follow are found by fragment tag, and
 * the started service intent is checked and then run through SDSServiceTest.handle to see the
 * words reach the page's OCR text. A second test checks that a note-only page gets a message
 * instead of a service start.
 */
package com.galmetor.sds.frontend.ViewPageActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

import com.example.ocrpacks.OcrPackServer;
import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.backend.service.SDSService;
import com.galmetor.sds.backend.service.SDSServiceTest;
import com.galmetor.sds.data.DocumentModel;
import com.galmetor.sds.data.DocumentPage;
import com.galmetor.sds.util.AppUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * OCR from the page viewer the first time: help, size check and download question against the
 * loopback pack server, then the service it starts (ViewPagesActivityTest covers the rest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrScreensTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private DocumentModel document;
    private ViewPagesActivity viewer;

    /** In each test: its TLS contexts come from the security provider Robolectric sets up for the test. */
    @Before
    public void server() throws Exception {
        // Every HttpsURLConnection opened afterwards uses the server's socket factory, so the
        // app's pack downloads reach the loopback server. The server is stopped only once, after
        // all tests in the class.
        HttpsURLConnection.setDefaultSSLSocketFactory(OcrPackServer.start().getSocketFactory());
    }

    @AfterClass
    public static void stopServer() {
        OcrPackServer.stop();
    }

    @Before
    public void document() throws IOException {
        // AsyncTasks now run at once on the calling thread, so the save below and the viewer's
        // tasks finish before the next line rather than waiting on a paused executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Runs before the folder path is taken from AppUtils.getAppDirectory(), so the document
        // folder is built under the storage set up here.
        SDSServiceTest.useStorage();
        File folder = new File(AppUtils.getAppDirectory() + "Letter");
        folder.mkdirs();
        // A 1200x400 white image with 64-pixel text starting at x=60 on baseline y=200 gives
        // recognition one clear line. It is written at JPEG quality 95 as Image_1.jpg in the
        // folder the document is built from, which makes it the document's first page.
        Bitmap bmp = Bitmap.createBitmap(1200, 400, Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(64);
        new Canvas(bmp).drawText("Dear customer", 60, 200, paint);
        try (FileOutputStream out = new FileOutputStream(new File(folder, "Image_1.jpg"))) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        document = new DocumentModel(0, folder.getPath(), ctx);
        document.setName("Letter");
        // save(false) must report success, or the tests would open a viewer with no document
        // behind it.
        assertTrue(document.save(false));
    }

    @After
    public void noLoadLeftRunning() {
        ViewPagesActivityTest.awaitPageLoads();
    }

    /** Opened as DocumentListFragment.openPageViewer opens it. */
    private void view(int position) {
        Intent intent = new Intent(ctx, ViewPagesActivity.class);
        intent.putExtra("documentId", document.getDocumentId());
        intent.putExtra("pagePosition", position);
        viewer = Robolectric.buildActivity(ViewPagesActivity.class, intent).setup().get();
        // Blocks until the loaders are quiet, so the page is shown before any menu item is
        // clicked.
        ViewPagesActivityTest.awaitPageLoads();
    }

    private void menu(int id) {
        shadowOf(viewer).clickMenuItem(id);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds), running the main looper each time,
     * because a dialog may only be shown after background work posts back. It returns null if the
     * dialog never appears, so the caller's assertNotNull fails.
     */
    private DialogFragment awaitDialog(String tag) throws InterruptedException {
        for (int i = 0; i < 500 && viewer.getFragmentManager().findFragmentByTag(tag) == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return (DialogFragment) viewer.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Only the Content-Length header is used; URLConnection reports -1 when the server sends none.
     */
    private static int size(String url) throws IOException {
        return new URL(url).openConnection().getContentLength();
    }

    @Test
    public void firstOcrShowsHelpAsksForTheDownloadAndReadsThePage() throws Exception {
        // The page id is taken before the viewer opens, so it can be compared with the ids the
        // service intent carries.
        int pageId = DocumentPage.listForFile(document.getDocumentId(), ctx).get(0).getId();
        view(0);

        menu(R.id.page_action_ocr);
        DialogFragment help = awaitDialog("OCRHelpDialog");
        assertNotNull(help);
        // The help flag is already stored while the help dialog is showing, not only after it is
        // dismissed.
        assertTrue(new LocalSettings(ctx).isOcrHelpShown());
        ((AlertDialog) help.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Got it"

        DialogFragment ask = awaitDialog("OCR_CONFIRM");
        assertNotNull(ask);
        // The expected size is the two archives' byte total in MiB, rounded up; for example,
        // 10,000,000 + 5,000,000 bytes is about 14.3 MiB, which is shown as 15.
        long mb = (long) Math.ceil((size("http://ocr-files.example/all/osd.traineddata.zip")
                + size("http://ocr-files.example/eng/eng.traineddata.zip")) / (1024.0 * 1024));
        // If both lengths were missing (-1 each), the sum would round to 0, so this guards the
        // message check against a meaningless number.
        assertTrue(mb > 0);
        // The message resource holds a "?" that the viewer fills with the megabyte count.
        assertEquals(ctx.getString(R.string.ocr_download_message).replace("?", "" + mb),
                ((TextView) ask.getDialog().findViewById(R.id.txtMessage)).getText().toString());
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SDSService.class.getName(), start.getComponent().getClassName());
        // OP_KEY 1 is what the viewer sends for this OCR request, and PAGE_IDS names exactly the
        // one viewed page.
        assertEquals(1, start.getIntExtra("OP_KEY", 0));
        assertArrayEquals(new int[]{pageId}, start.getIntArrayExtra("PAGE_IDS"));
        // The intent is handed to the service through SDSServiceTest.handle; afterwards the drawn
        // words must appear in the page's stored OCR text.
        SDSServiceTest.handle(start);
        assertTrue(DocumentPage.findById(pageId, ctx).getOcr().contains("Dear customer"));
    }

    @Test
    public void noteOnlyPageGetsItsMessage() {
        // Adds a second page that has only a note and no image, at position 1.
        DocumentPage.addPage(document.getDocumentId(), "call the bank", ctx);
        view(1);

        menu(R.id.page_action_ocr);

        // For a note-only page, the OCR action only shows a toast and starts no service.
        assertEquals(ctx.getString(R.string.NoteOnlyOCRMessage), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
