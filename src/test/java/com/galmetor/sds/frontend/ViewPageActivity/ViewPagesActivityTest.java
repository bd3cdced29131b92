/*
 * Exercises the page viewer under Robolectric with native graphics against a two-page document
 * named "Tax 2026" from PdfCreatorTest.makeDocument. Each test opens the viewer with the extras
 * the document list uses, then waits until the pager has its pages and the chosen page has its
 * image. It then drives the viewer through menu items, clicks, synthetic touch events, dialogs and
 * activity results, and checks the database rows, files, toasts and intents left behind.
 * AsyncTasks run inline by default. Some tests swap in a list executor to hold tasks back and
 * replay them after a pause or a recreation. FileProvider's cached roots are cleared before each
 * test, and loads on real thread pools are awaited after it, so no state reaches the next test.
 */
package com.galmetor.sds.frontend.ViewPageActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.backend.contentProvider.ProviderUris;
import com.galmetor.sds.backend.service.SDSService;
import com.galmetor.sds.data.DocumentModel;
import com.galmetor.sds.data.DocumentPage;
import com.galmetor.sds.data.FileModel;
import com.galmetor.sds.data.LanguageRecord;
import com.galmetor.sds.data.PdfCreatorTest;
import com.galmetor.sds.data.TextAnnotation;
import com.galmetor.sds.export.ShareImagesDialog;
import com.galmetor.sds.frontend.EnhancerActivity.PageEnhancerActivity;
import com.galmetor.sds.frontend.ExportPdfActivity;
import com.galmetor.sds.frontend.ViewPageActivity.Viewer.DetailsPage;
import com.galmetor.sds.frontend.ViewPageActivity.Viewer.DetailsPageImageViewer;
import com.galmetor.sds.frontend.ViewPageActivity.Viewer.DetailsPagerAdapter;
import com.galmetor.sds.frontend.ViewPageActivity.Viewer.MultipleOrientationSlidingDrawer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewPagesActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DocumentModel document;
    private List<DocumentPage> pages;
    /**
     * Set by start and replaced by startControlled; every helper below finds views and pages
     * through whichever activity is current.
     */
    private ViewPagesActivity activity;

    @Before
    public void setUp() throws Exception {
        // Tasks run inline on the calling thread unless a test swaps the executor for a list to
        // hold them back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps each authority's roots for the process; each test has its own storage
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, hence setAccessible and get(null).
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The document name "Tax 2026" reappears below in share subjects and suggested PDF names.
        document = PdfCreatorTest.makeDocument("Tax 2026", 2);
        pages = document.getPages();
    }

    @After
    public void noLoadLeftRunning() {
        awaitPageLoads();
    }

    /**
     * The loaders (DocumentLoader, a support AsyncTaskLoader; MyScansLoader, a framework one) read
     * on real thread pools that Robolectric does not control. A read still running after a test
     * would rebuild the content provider on that test's application, so the next test would work
     * in the old database, or get the old cursor. Waits until no load runs.
     */
    public static void awaitPageLoads() {
        // Counts consecutive polls that found both pools idle.
        int quiet = 0;
        try {
            // The support library's ModernAsyncTask keeps its own pool, separate from AsyncTask's,
            // so both pools are reached by reflection and checked.
            Field pool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            pool.setAccessible(true);
            ThreadPoolExecutor pageLoads = (ThreadPoolExecutor) pool.get(null);
            ThreadPoolExecutor listLoads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // Polls at most 300 times, 10 ms apart (about three seconds), running the main looper
            // each time so results that loads post back are delivered and can start follow-up
            // loads. The loop stops after two idle polls in a row.
            for (int i = 0; i < 300 && quiet < 2; i++) {
                Thread.sleep(10);
                shadowOf(getMainLooper()).idle();
                boolean idle = pageLoads.getActiveCount() == 0 && pageLoads.getQueue().isEmpty()
                        && listLoads.getActiveCount() == 0 && listLoads.getQueue().isEmpty();
                // A busy poll resets the count: idle, busy, idle gives 1, 0, 1. This way a load
                // started by a just-delivered result is not missed between two single checks.
                quiet = idle ? quiet + 1 : 0;
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            // A reflection or interrupt failure becomes a test failure rather than a silent skip.
            throw new AssertionError(e);
        }
        // Fails when the pools never stayed quiet for two polls in a row within the limit.
        assertEquals(2, quiet);
    }

    /**
     * Same polling as awaitPageLoads: up to 300 polls of 10 ms with a looper run each, then a
     * final assertion, so a condition that never holds fails after about three seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Started as DocumentListFragment.openPageViewer starts it. */
    private ViewPagesActivity start(int documentId, int position) throws InterruptedException {
        Intent intent = new Intent(context, ViewPagesActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("documentId", documentId);
        // position indexes the pages list, so it must lie within that list; PageId and
        // pagePosition both name the same page.
        bundle.putInt("PageId", pages.get(position).getId());
        bundle.putInt("pagePosition", position);
        intent.putExtras(bundle);
        activity = Robolectric.buildActivity(ViewPagesActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private ViewPagesActivity startWithImage(int position) throws InterruptedException {
        start(document.getDocumentId(), position);
        // A drawable on the page image shows that the page's image has finished loading.
        waitFor(() -> page(position) != null && page(position).getPageImage().getDrawable() != null);
        return activity;
    }

    private ImageViewTouchViewPager pager() {
        return activity.findViewById(R.id.viewPager);
    }

    private DetailsPage page(int position) {
        // The adapter is null until the loader delivers, and findPageByTag can return null for a
        // position whose page view is not built yet, so callers check for null.
        return pager().getAdapter() == null ? null : ((DetailsPagerAdapter) pager().getAdapter()).findPageByTag(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(getMainLooper()).idle();
    }

    /** A finger tap in the middle of the page image. */
    private void tapPage() {
        DetailsPageImageViewer image = page(pager().getCurrentItem()).getPageImage();
        // A 50 ms tap at the image's centre; idling one second runs any delayed tap handling the
        // viewer posts to the main looper.
        float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Intent chosen(Intent chooser) {
        // The share actions wrap their send intent in a chooser; this returns the inner intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void closingTheViewerUnlocksTheDocumentForSync() throws Exception {
        // The first viewer is started and finished only to obtain the intent that start builds.
        // The controlled second viewer must hold the lock as 1 while open and clear it to 0 once
        // destroyed.
        Intent intent = start(document.getDocumentId(), 0).getIntent();
        activity.finish();
        ActivityController<ViewPagesActivity> viewer = Robolectric.buildActivity(ViewPagesActivity.class, intent).setup();
        assertEquals(1, lockedBy());
        viewer.pause().stop().destroy();
        assertEquals(0, lockedBy());
    }

    private int lockedBy() {
        // Reads the locked_by column of this document's row from the content provider.
        try (Cursor c = context.getContentResolver().query(ProviderUris.fileUri, new String[] {"locked_by"},
                "_id=?", new String[] {String.valueOf(document.getDocumentId())}, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    @Test
    public void pagesAreViewedOneByOneWithACounter() throws Exception {
        start(document.getDocumentId(), 0);
        // A count of 2 means the loader has delivered both pages to the adapter.
        waitFor(() -> pager().getAdapter().getCount() == 2);
        assertEquals("Page 1 of 2", text(R.id.pageCount));
        assertEquals(pages.get(0).getTitle(), text(R.id.toolbarTitle));

        activity.findViewById(R.id.nextBtn).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, pager().getCurrentItem());
        assertEquals("Page 2 of 2", text(R.id.pageCount));
        assertEquals(pages.get(1).getTitle(), text(R.id.toolbarTitle));
        // Clicking next on the last page leaves the pager on it, without wrapping round.
        activity.findViewById(R.id.nextBtn).performClick();
        assertEquals(1, pager().getCurrentItem());

        activity.findViewById(R.id.previousBtn).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Page 1 of 2", text(R.id.pageCount));

        // a finger swipe from right to left over the unzoomed portrait page turns it
        waitFor(() -> page(0) != null && page(0).getPageImage().getDrawable() != null);
        swipe(1);
        assertEquals("Page 2 of 2", text(R.id.pageCount));
        // a zoomed page pans first
        waitFor(() -> page(1) != null && page(1).getPageImage().getDrawable() != null);
        // At 6x zoom, a left-to-right drag pans inside the image, so the page stays at 2. At 1x
        // zoom, the same drag turns back to page 1.
        page(1).getPageImage().zoomTo(6f, 0);
        swipe(-1);
        assertEquals("Page 2 of 2", text(R.id.pageCount));
        page(1).getPageImage().zoomTo(1f, 0);
        swipe(-1);
        assertEquals("Page 1 of 2", text(R.id.pageCount));
    }

    /** A finger drag across the pager, right to left (1) or left to right (-1), as the user turns a page. */
    private void swipe(int direction) {
        // For direction 1, the drag starts at 0.9 of the width and moves 0.08 of the width left in
        // each of ten steps, ending at 0.1. On a 1000-pixel pager that is 900, 820, and so on down
        // to 100. Direction -1 mirrors it, going from 0.1 to 0.9.
        float w = pager().getWidth(), y = pager().getHeight() / 2f, from = direction > 0 ? 0.9f : 0.1f;
        long now = SystemClock.uptimeMillis();
        pager().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, w * from, y, 0));
        for (int i = 1; i <= 10; i++) {
            float x = w * (from - direction * i * 0.08f);
            pager().dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager().dispatchTouchEvent(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_UP, w * (1 - from), y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager().computeScroll(); // the frames that end the pager's settling scroll
        pager().computeScroll();
    }

    @Test
    public void aDeletedOrMissingDocumentGivesItsMessageAndCloses() throws Exception {
        // Both a deleted document and an id with no row (4242) must make the viewer finish at
        // once; the deleted one also shows its toast.
        FileModel.deleteFileById(document.getDocumentId(), false, context);
        assertTrue(start(document.getDocumentId(), 0).isFinishing());
        assertEquals(context.getString(R.string.scan_deleted), ShadowToast.getTextOfLatestToast());

        assertTrue(start(4242, 0).isFinishing());
    }

    @Test
    public void aPageIsRenamedButNotToABlankName() throws Exception {
        start(document.getDocumentId(), 0);
        waitFor(() -> pager().getAdapter().getCount() == 2);
        // Clicking the title opens a rename dialog whose view is the name field, prefilled with
        // the current title.
        activity.findViewById(R.id.toolbarTitle).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(dialog).getView();
        assertEquals(pages.get(0).getTitle(), name.getText().toString());

        // Spaces alone count as blank: a toast is shown, the dialog stays open, and the stored
        // title is unchanged.
        name.setText("  ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(context.getString(R.string.EmptyPageName), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(pages.get(0).getTitle(), DocumentPage.findById(pages.get(0).getId(), context).getTitle());

        name.setText("Receipt");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("Receipt", DocumentPage.findById(pages.get(0).getId(), context).getTitle());
        assertEquals("Receipt", text(R.id.toolbarTitle));
    }

    @Test
    public void aNoteTypedInTheDrawerIsSavedWhenItCloses() throws Exception {
        startWithImage(0);
        MultipleOrientationSlidingDrawer drawer = activity.findViewById(R.id.pageTextDrawer);
        // Clicking the handle toggles the drawer; two seconds of looper time let the open or close
        // finish. Closing the drawer is what stores the typed note.
        drawer.getHandle().performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(drawer.isOpened());
        ((EditText) activity.findViewById(R.id.NoteEditTxtPage)).setText("Pay by Friday");

        drawer.getHandle().performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(drawer.isOpened());
        assertEquals("Pay by Friday", DocumentPage.findById(pages.get(0).getId(), context).getNote());
    }

    @Test
    public void aNoteOnlyPageIsTypedWithoutBreaksAndKeepsItsNote() throws Exception {
        // addPage returns the new page's id. The pages list is reloaded so position 2 exists when
        // start reads it.
        int noteId = DocumentPage.addPage(document.getDocumentId(), "Call the bank", context);
        pages = DocumentPage.listForFile(document.getDocumentId(), context);
        start(document.getDocumentId(), 2);
        waitFor(() -> page(2) != null);
        EditText note = page(2).findViewById(R.id.editTxtPage);
        // The keyboard flag starts false before the note field takes focus.
        assertFalse(page(2).keyboardOpen);

        note.requestFocus();
        // Each append is followed by waiting out any save and reload it triggers. The field must
        // keep focus through those reloads, and both edits must reach the stored note.
        note.append(" on");
        awaitPageLoads();
        note.append(" Monday");
        awaitPageLoads();
        assertTrue(note.hasFocus());
        assertEquals("Call the bank on Monday", DocumentPage.findById(noteId, context).getNote());

        // a page taken out of note-only mode keeps its stored note
        page(2).setNoteOnly(false);
        // Leaving note-only mode may start a reload, so loads are awaited before the stored note
        // is read.
        awaitPageLoads();
        assertEquals("Call the bank on Monday", DocumentPage.findById(noteId, context).getNote());
    }

    @Test
    public void anAnnotationIsAddedEditedAndDeleted() throws Exception {
        startWithImage(0);
        int pageId = pages.get(0).getId();
        menu(R.id.page_action_annotation);
        // Entering annotation mode shows a guide toast; the next tap places the annotation.
        assertEquals(context.getString(R.string.AnnotationGuidText), ShadowToast.getTextOfLatestToast());

        tapPage();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txtInputText)).setText("Total due");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Total due", TextAnnotation.listForPage(pageId, context).get(0).getText());
        swipe(1); // in annotation mode the pager does not swipe
        assertEquals(0, pager().getCurrentItem());
        // Called directly to leave annotation mode, so the next tap on the icon edits the
        // annotation instead of placing a new one.
        activity.onDestroyActionMode(null);

        // out of annotation mode a tap on the icon opens it for editing
        tapPage();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.txtInputText);
        assertEquals("Total due", input.getText().toString());
        input.setText("Paid");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Paid", TextAnnotation.listForPage(pageId, context).get(0).getText());

        tapPage();
        // The neutral button of the edit dialog deletes the annotation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, TextAnnotation.listForPage(pageId, context).size());
    }

    @Test
    public void aFreeUserPastFiveAnnotationsThisMonthGetsTheQuotaDialog() throws Exception {
        startWithImage(0);
        // The five annotations sit on the other page, so the quota counts across pages; the sixth
        // attempt opens the quota dialog.
        for (int i = 0; i < 5; i++) {
            new TextAnnotation(context, pages.get(1).getId(), "note " + i, 10, 10).save();
        }
        menu(R.id.page_action_annotation);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("annotation_quota"));

        // A premium user is not limited, so annotation mode opens with its guide toast.
        new LocalSettings(context).markPremiumUser();
        menu(R.id.page_action_annotation);
        assertEquals(context.getString(R.string.AnnotationGuidText), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recropStartsTheEnhancerAndThePageRefreshes() throws Exception {
        startWithImage(0);
        String imagePath = pages.get(0).getImagePath();
        menu(R.id.page_action_recrop);
        // The positive button confirms the recrop question before the enhancer starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent enhancer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PageEnhancerActivity.class.getName(), enhancer.getComponent().getClassName());
        // REPROCESS 1 and PAGE_ID tell the enhancer to redo this page. The image it gets is the
        // copy in the "original" folder beside the page image, not the cropped page image itself.
        assertEquals(1, enhancer.getIntExtra("REPROCESS", 0));
        assertEquals(pages.get(0).getId(), enhancer.getIntExtra("PAGE_ID", 0));
        assertArrayEquals(new String[]{new File(imagePath).getParent() + "/original/Image_1.jpg"}, enhancer.getStringArrayExtra("IMAGES"));

        // the enhancer writes the new crop in place: a landscape page now
        PdfCreatorTest.writeImage(new File(imagePath), 600, 300);
        // An OK result makes the viewer reload the page. A wider-than-tall drawable shows that the
        // 600x300 image, not the cached portrait one, is now shown.
        shadowOf(activity).receiveResult(enhancer, Activity.RESULT_OK, null);
        DetailsPageImageViewer image = page(0).getPageImage();
        waitFor(() -> image.getDrawable().getIntrinsicWidth() > image.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void thePageIsSharedAsPdfThroughTheFileProvider() throws Exception {
        startWithImage(0);
        menu(R.id.page_action_share_PDF);
        Intent send = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is served through the app's FileProvider authority; reading it back needs the
        // roots cleared in setUp.
        assertEquals("com.galmetor.sds.fileprovider", uri.getAuthority());
        InputStream in = context.getContentResolver().openInputStream(uri);
        byte[] head = new byte[4];
        in.read(head);
        in.close();
        // "%PDF" is the standard first four bytes of a PDF file.
        assertEquals("%PDF", new String(head, "US-ASCII"));
    }

    @Test
    public void thePageIsExportedToTheChosenFolderAndName() throws Exception {
        startWithImage(0);
        menu(R.id.page_action_exportPDF);
        Intent export = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The suggested name is the document name, " - ", and the page title.
        assertEquals("Tax 2026 - " + pages.get(0).getTitle(), export.getStringExtra("suggestedName"));

        ExportPdfActivity picker = Robolectric.buildActivity(ExportPdfActivity.class, export).setup().get();
        ((EditText) picker.findViewById(R.id.pdf_name)).setText("For the accountant");
        shadowOf(picker).clickMenuItem(R.id.action_acceptEditing);
        // Accepting the edit finishes the picker with RESULT_OK and a result intent carrying the
        // chosen name.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        shadowOf(activity).receiveResult(export, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        shadowOf(getMainLooper()).idle();
        // The PDF is written to external storage under the typed name plus ".pdf".
        File saved = new File(Environment.getExternalStorageDirectory(), "For the accountant.pdf");
        assertTrue(saved.exists());
        assertEquals(context.getString(R.string.pdf_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePageImageIsSharedButANotePageHasNoImage() throws Exception {
        // Adds a note-only third page at position 2, used at the end of the test.
        DocumentPage.addPage(document.getDocumentId(), "Call the bank", context);
        startWithImage(0);
        menu(R.id.page_action_share_image);
        Intent send = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Only the current page's image is shared, with the document name as subject. A copy named
        // after the page title is written to the .SDS/.temp folder.
        assertEquals(1, uris.size());
        assertEquals("Tax 2026", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".SDS/.temp/" + pages.get(0).getTitle() + ".jpg").exists());

        pager().setCurrentItem(2, false);
        shadowOf(getMainLooper()).idle();
        menu(R.id.page_action_share_image);
        // A note-only page has no image, so sharing it shows a toast instead of a chooser.
        assertEquals(context.getString(R.string.PickImage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ocrShowsItsHelpFirstThenStartsTheServiceForThePage() throws Exception {
        startWithImage(0);
        menu(R.id.page_action_ocr);
        // The first OCR request only shows the help dialog and stores that it was shown.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("OCRHelpDialog"));
        assertTrue(new LocalSettings(context).isOcrHelpShown());

        // With osd saved and eng set as the default language, the second request starts the
        // service directly, with no download question.
        LanguageRecord.saveLanguage("osd", true, context);
        LanguageRecord.setAsDefault("eng", true, context);
        menu(R.id.page_action_ocr);
        Intent ocr = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SDSService.class.getName(), ocr.getComponent().getClassName());
        assertEquals(1, ocr.getIntExtra("OP_KEY", 0));
        assertArrayEquals(new int[]{pages.get(0).getId()}, ocr.getIntArrayExtra("PAGE_IDS"));
    }

    @Test
    public void theTextOfAnOcredPageIsImportedIntoItsNote() throws Exception {
        DocumentPage page = DocumentPage.findById(pages.get(0).getId(), context);
        // The page is stored as already OCRed with text "Total 42", so the OCR action only shows a
        // toast.
        page.appendOcr("Total 42");
        page.setOcred(true);
        page.save();
        startWithImage(0);
        menu(R.id.page_action_ocr);
        assertEquals(context.getString(R.string.PAgeAlreadyHasOCR), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.NoteEditTxtPage)).setText("Checked. ");
        menu(R.id.page_action_import_ocr);
        // Import appends the OCR text to what the note already holds: "Checked. " + "Total 42".
        assertEquals("Checked. Total 42", text(R.id.NoteEditTxtPage));
    }

    /** The viewer on page 1 under a controller, for the tests that pause or recreate it. */
    private ActivityController<ViewPagesActivity> startControlled() throws InterruptedException {
        // The throwaway viewer supplies the intent that start builds; the controlled one replaces
        // activity so the helpers act on it.
        Intent intent = start(document.getDocumentId(), 0).getIntent();
        activity.finish();
        ActivityController<ViewPagesActivity> viewer = Robolectric.buildActivity(ViewPagesActivity.class, intent).setup();
        activity = viewer.get();
        waitFor(() -> page(0) != null && page(0).getPageImage().getDrawable() != null);
        return viewer;
    }

    @Test
    public void anImageShareRestoredInANewProcessCopiesAndShares() throws Exception {
        ActivityController<ViewPagesActivity> viewer = startControlled();
        List<Runnable> tasks = new ArrayList<>();
        // Tasks queued from here on are only collected, not run.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        menu(R.id.page_action_share_image);
        // the process is killed before the copy runs: its task and the static job are gone
        tasks.clear();
        ShareImagesDialog.sourcePaths = null;
        ShareImagesDialog.destinationNames = null;
        viewer.recreate();
        activity = viewer.get();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Runnable task : tasks) task.run();
        shadowOf(getMainLooper()).idle();
        Intent send = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals("Tax 2026", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void anImageThatCannotBeCopiedIsNotSharedAndTheUserIsTold() throws Exception {
        startWithImage(0);
        // With the page image gone, the copy fails, so no chooser is started and the failure toast
        // shows instead.
        assertTrue(new File(pages.get(0).getImagePath()).delete());
        menu(R.id.page_action_share_image);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(context.getString(R.string.share_images_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPdfSavedWhileTheViewerIsAwayClosesItsDialogOnReturn() throws Exception {
        ActivityController<ViewPagesActivity> viewer = startControlled();
        menu(R.id.page_action_exportPDF);
        Intent export = shadowOf(activity).getNextStartedActivityForResult().intent;
        ExportPdfActivity picker = Robolectric.buildActivity(ExportPdfActivity.class, export).setup().get();
        ((EditText) picker.findViewById(R.id.pdf_name)).setText("Kept");
        shadowOf(picker).clickMenuItem(R.id.action_acceptEditing);
        List<Runnable> tasks = new ArrayList<>();
        // The PDF save task is held back so the viewer can be paused and stopped while the
        // progress dialog tagged pdf_fragment is showing.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        shadowOf(activity).receiveResult(export, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        shadowOf(getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("pdf_fragment"));
        // the user leaves while the copy runs
        viewer.pause().stop().saveInstanceState(new Bundle());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Running the held task after state was saved writes the file while the viewer is stopped.
        // The dialog must then be gone once the viewer restarts and resumes.
        for (Runnable task : tasks) task.run();
        shadowOf(getMainLooper()).idle();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Kept.pdf").exists());
        viewer.restart().resume();
        shadowOf(getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("pdf_fragment"));
    }
}
