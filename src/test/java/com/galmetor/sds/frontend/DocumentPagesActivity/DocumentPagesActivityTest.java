/*
 * Drives DocumentPagesActivity under Robolectric, opened with a "documentId" extra, through
 * adding, deleting, renaming, reordering, moving, sharing, exporting, OCR and protecting pages.
 * Each test builds its documents through DocumentModel with small real JPEGs, opens the screen,
 * acts on views, menus, dialogs and popups, then checks stored pages and files through
 * DocumentPage and started intents through Robolectric shadows. Page lists load off the main
 * thread, so waitFor pumps the main looper until a condition holds, and @After waits for remaining
 * loads. Static state is reset in @Before, because each test gets fresh storage but the same JVM.
 */
package com.galmetor.sds.frontend.DocumentPagesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.SDSApplication;
import com.galmetor.sds.backend.service.SDSService;
import com.galmetor.sds.camera.CameraActivity;
import com.galmetor.sds.data.DocumentModel;
import com.galmetor.sds.data.DocumentPage;
import com.galmetor.sds.data.LanguageRecord;
import com.galmetor.sds.frontend.DocumentPagesActivity.adapter.DocumentListFragment;
import com.galmetor.sds.frontend.EnhancerActivity.PageEnhancerActivity;
import com.galmetor.sds.frontend.ExportPdfActivity;
import com.galmetor.sds.frontend.ViewPageActivity.ViewPagesActivity;
import com.galmetor.sds.frontend.ViewPageActivity.ViewPagesActivityTest;
import com.galmetor.sds.touch.TouchCallback;
import com.galmetor.sds.util.AppSession;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The document screen as My Scans opens it (extra "documentId"). */
@RunWith(RobolectricTestRunner.class)
public class DocumentPagesActivityTest {

    /**
     * The same Robolectric application is used for permissions, storage, strings and the package
     * manager in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grant() {
        // Camera and storage permissions are granted up front so that no permission prompt comes
        // between a tap and the intent it starts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The session is locked and the stash index cleared before each test, because both are
        // held outside any one activity and would otherwise carry over from a previous test.
        AppSession.getInstance().setUnlocked(false);
        SDSApplication.setStashedIndex(-1);
        // FileProvider keeps its roots in a static cache, but each test has its own storage folder.
        try {
            // The map is cleared by reflection. Otherwise a FileProvider root cached in an earlier
            // test would point into that test's old storage folder.
            java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A lambda-friendly check used by waitFor, read again on every round.
     */
    interface Condition {
        boolean holds();
    }

    /** Loaders work on background threads: run the main looper until the condition holds. */
    static void waitFor(Condition condition) {
        // The loop gives up after 300 rounds of about 10 ms, roughly 3 s. Main-looper messages are
        // run in every round, so background results posted to it are delivered.
        for (int i = 0; i < 300 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs whatever the final background step posted, then the assert fails the
        // test if the condition never held.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.holds());
    }

    @After
    public void noLoadLeftRunning() {
        // Waits for page loads still running so that they cannot spill into the next test.
        ViewPagesActivityTest.awaitPageLoads();
    }

    private DocumentModel document(String name, int images) throws IOException {
        // The first save must succeed so that the document exists and has an image folder before
        // the images are written.
        DocumentModel doc = new DocumentModel(0, app);
        doc.setName(name);
        assertTrue(doc.save(true));
        for (int i = 1; i <= images; i++) {
            // Image times rise with their number, i * 1000 ms, and the images are named
            // Image_1.jpg upward.
            jpeg(new File(doc.getImagesFolderName(), "Image_" + i + ".jpg")).setLastModified(i * 1000L);
        }
        // The document is saved again now that the images are on disk. The tests then expect one
        // stored page per image from pagesOf.
        doc.save(true);
        return doc;
    }

    /** A small real JPEG (the PDF export reads it). */
    static File jpeg(File file) throws IOException {
        file.getParentFile().mkdirs();
        // The image is a 20x30 black RGB JPEG written with ImageIO. Missing parent folders are
        // made first, so a document's original subfolder can be targeted too.
        ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private DocumentPagesActivity open(int documentId) {
        Intent intent = new Intent(app, DocumentPagesActivity.class);
        intent.putExtra("documentId", documentId);
        // setup runs create, start and resume. The first page load is then awaited, so callers
        // find the activity in a settled state.
        DocumentPagesActivity activity = Robolectric.buildActivity(DocumentPagesActivity.class, intent).setup().get();
        ViewPagesActivityTest.awaitPageLoads();
        return activity;
    }

    private static RecyclerView pages(DocumentPagesActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.pagesRecyclerView);
    }

    /** Items of the page list (cards out of the screen included). */
    private static int shown(DocumentPagesActivity activity) {
        RecyclerView.Adapter adapter = pages(activity).getAdapter();
        // The result is -1 while no adapter is attached, so "list not built yet" is never mistaken
        // for an empty document, which gives 0.
        return adapter == null ? -1 : adapter.getItemCount();
    }

    private static List<DocumentPage> pagesOf(DocumentModel doc) {
        return DocumentPage.listForFile(doc.getDocumentId(), RuntimeEnvironment.getApplication());
    }

    /** Waits for the list and long-presses the card at the position: selection mode. */
    private static View select(final DocumentPagesActivity activity, final int position) {
        // The card at the position must be laid out first, because getChildAt indexes laid-out
        // children, not adapter items.
        waitFor(() -> pages(activity).getChildCount() > position);
        View card = pages(activity).getChildAt(position);
        // A long press turns on selection mode with this card selected, which brings up the
        // action-mode buttons that tests then click.
        card.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return card;
    }

    /** Presses a button of the dialog shown last. */
    static void press(int button) {
        // The first idle lets the dialog appear and the second runs what the click set off, so
        // callers can check results straight away.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the text field of the dialog shown last and presses OK. */
    static void typeAndConfirm(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is expected to be the EditText itself. A dialog with a layout
        // around the field would not fit this cast.
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks an item of the popup menu shown last (the selection bar's More and Share). */
    static void popupItem(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the item looked up by id. Showing the popup
        // on screen is not needed.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowActivity.IntentForResult nextStarted(DocumentPagesActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing was started for a result. The quota check relies on that.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void openShowsTheDocumentsPagesAndDeletesSelectedOnes() throws IOException {
        DocumentModel doc = document("Receipts", 2);
        final DocumentPagesActivity activity = open(doc.getDocumentId());
        assertEquals("Receipts", activity.getSupportActionBar().getTitle());
        // The list must hold both items, with at least one card laid out, before the first card's
        // name is read.
        waitFor(() -> shown(activity) == 2 && pages(activity).getChildCount() > 0);
        TextView name = (TextView) pages(activity).getChildAt(0).findViewById(R.id.name);
        assertEquals(pagesOf(doc).get(0).getTitle(), name.getText().toString());

        // The page is added directly, not through the screen, so the list reaching 3 shows that it
        // reloads when stored pages change.
        DocumentPage.addPage(doc.getDocumentId(), "later", app);
        waitFor(() -> shown(activity) == 3);

        // The card at position 1 is the second page, and its image Image_2.jpg is the file
        // expected to be gone after the delete is confirmed.
        select(activity, 1);
        activity.findViewById(R.id.actionMode_delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(2, pagesOf(doc).size());
        waitFor(() -> shown(activity) == 2);
        assertFalse(new File(doc.getImagesFolderName(), "Image_2.jpg").exists());

        // the last pages deleted: no card is left
        for (DocumentPage page : pagesOf(doc)) {
            // All pages are removed directly. The adapter stays attached, so shown must reach 0
            // and not -1.
            DocumentPage.delete(page.getId(), doc.getDocumentId(), app);
        }
        waitFor(() -> shown(activity) == 0);
    }

    @Test
    public void cameraAddsAPageThroughTheEnhancerWhileUnderTheQuota() throws IOException {
        DocumentModel doc = document("Scans", 1);
        DocumentPagesActivity activity = open(doc.getDocumentId());
        activity.findViewById(R.id.cameraButton).performClick();
        ShadowActivity.IntentForResult camera = nextStarted(activity);
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        // With one page stored, the next sequence number passed to the camera is 2.
        assertEquals(2, camera.intent.getIntExtra("Sequence", 0));
        // The file for sequence 2 is written before the camera result arrives. The enhancer must
        // then be started on exactly this path.
        File captured = jpeg(new File(doc.getImagesFolderName(), "Image_2.jpg"));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

        ShadowActivity.IntentForResult enhancer = nextStarted(activity);
        assertEquals(PageEnhancerActivity.class.getName(), enhancer.intent.getComponent().getClassName());
        assertEquals(captured.getPath(), enhancer.intent.getStringArrayExtra("IMAGES")[0]);
        shadowOf(activity).receiveResult(enhancer.intent, Activity.RESULT_OK, new Intent());
        // After the enhancer returns RESULT_OK, the new second page points at the captured file.
        assertEquals(captured.getPath(), pagesOf(doc).get(1).getImagePath());

        // Another document with 8 pages raises the stored total to 10, 2 here plus 8. At that
        // total a camera tap starts nothing and shows the "page_quota" fragment instead.
        document("Full", 8);
        activity.findViewById(R.id.cameraButton).performClick();
        assertEquals(null, nextStarted(activity));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("page_quota"));
    }

    @Test
    public void galleryImageBecomesAPage() throws IOException {
        DocumentModel doc = document("Imports", 1);
        File picked = jpeg(new File(app.getCacheDir(), "holiday.jpg"));
        DocumentPagesActivity activity = open(doc.getDocumentId());
        activity.findViewById(R.id.galleryButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 0 of the source dialog is the choice that starts the ACTION_PICK gallery picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = nextStarted(activity);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ShadowActivity.IntentForResult enhancer = nextStarted(activity);
        String image = doc.getImagesFolderName() + File.separator + "Image_2.jpg";
        assertEquals(image, enhancer.intent.getStringArrayExtra("IMAGES")[0]);
        // The picked file is copied into the document as the next image, Image_2.jpg, and a copy
        // under original/ exists before the enhancer returns. Re-crop later starts from that
        // original/ path.
        assertTrue(new File(doc.getImagesFolderName(), "original/Image_2.jpg").exists());
        shadowOf(activity).receiveResult(enhancer.intent, Activity.RESULT_OK, new Intent());
        assertEquals(image, pagesOf(doc).get(1).getImagePath());
    }

    @Test
    public void notePageOpensInTheViewer() throws IOException {
        DocumentModel doc = document("Notes", 2);
        DocumentPagesActivity activity = open(doc.getDocumentId());
        shadowOf(activity).clickMenuItem(R.id.action_add_note);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPagesActivity.class.getName(), viewer.getComponent().getClassName());
        // The note is added after the two image pages, so it is at index 2. It has no image path.
        DocumentPage note = pagesOf(doc).get(2);
        assertEquals(null, note.getImagePath());
        assertEquals(note.getId(), viewer.getIntExtra("PageId", 0));
        // The viewer opens on the note by its id and by its zero-based position, 2.
        assertEquals(2, viewer.getIntExtra("pagePosition", 0));
    }

    @Test
    public void renamePageRefusesABlankName() throws IOException {
        DocumentModel doc = document("Titles", 1);
        DocumentPagesActivity activity = open(doc.getDocumentId());
        select(activity, 0);
        activity.findViewById(R.id.actionMode_rename).performClick();
        // A name made only of spaces is refused with the EmptyPageName toast, and the page title
        // stays as it was.
        typeAndConfirm("  ");
        assertEquals(app.getString(R.string.EmptyPageName), ShadowToast.getTextOfLatestToast());
        typeAndConfirm(" Cover ");
        // Surrounding spaces are trimmed before saving: " Cover " is stored as "Cover".
        assertEquals("Cover", pagesOf(doc).get(0).getTitle());
    }

    @Test
    public void tappingTheTitleRenamesTheDocument() throws IOException {
        document("Taken", 0);
        DocumentModel doc = document("Draft", 0);
        DocumentPagesActivity activity = open(doc.getDocumentId());
        activity.findViewById(R.id.toolbar).performClick();
        // "Taken" is already the name of another document, so the rename is refused and the stored
        // name stays "Draft".
        typeAndConfirm("Taken");
        assertEquals("Draft", DocumentModel.loadDocument(doc.getDocumentId(), app, false).getName());
        activity.findViewById(R.id.toolbar).performClick();
        typeAndConfirm("Final");
        assertEquals("Final", DocumentModel.loadDocument(doc.getDocumentId(), app, false).getName());
        // An accepted rename is saved and also shown in the action bar at once.
        assertEquals("Final", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void reorderByDragAndConfirm() throws IOException {
        DocumentModel doc = document("Order", 3);
        final int first = pagesOf(doc).get(0).getId();
        final DocumentPagesActivity activity = open(doc.getDocumentId());
        shadowOf(activity).clickMenuItem(R.id.action_reorder);
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView sorting = (RecyclerView) activity.findViewById(R.id.sortingPagesRecyclerView);
        waitFor(() -> sorting.getChildCount() == 3);
        TouchCallback drag = new TouchCallback((com.galmetor.sds.touch.ItemActionListener) sorting.getAdapter());
        // The two moves shift the first card from position 0 to 1, then from 1 to 2, so it ends
        // last. After confirming, its id is at index 2 of the stored pages.
        drag.onMove(sorting, sorting.findViewHolderForAdapterPosition(0), sorting.findViewHolderForAdapterPosition(1));
        drag.onMove(sorting, sorting.findViewHolderForAdapterPosition(1), sorting.findViewHolderForAdapterPosition(2));
        // Confirming saves the new order and puts DocumentListFragment back into lstPagesLayout in
        // place of the sorting list.
        shadowOf(activity).clickMenuItem(R.id.action_confirm_sort);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(first, pagesOf(doc).get(2).getId());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.lstPagesLayout) instanceof DocumentListFragment);
    }

    @Test
    public void cutPagesArePastedIntoAnotherDocument() throws IOException {
        DocumentModel from = document("From", 2);
        DocumentModel to = document("To", 0);
        int cut = pagesOf(from).get(1).getId();
        DocumentPagesActivity source = open(from.getDocumentId());
        select(source, 1);
        source.findViewById(R.id.actionMode_more).performClick();
        // Cut only marks the selected page. The page leaves the source document when it is pasted
        // into the target.
        popupItem(R.id.actionMode_cut);

        final DocumentPagesActivity target = open(to.getDocumentId());
        shadowOf(target).clickMenuItem(R.id.action_paste);
        waitFor(() -> shown(target) == 1);
        assertEquals(1, pagesOf(from).size());
        // The page keeps its id as it moves, its image is renamed to the target's first image
        // name, Image_1.jpg, and the source keeps 1 of its 2 pages.
        assertEquals(cut, pagesOf(to).get(0).getId());
        assertTrue(new File(to.getImagesFolderName(), "Image_1.jpg").exists());
        // The stash index returns to -1 after the paste, so a second paste finds nothing to paste.
        assertEquals(-1, SDSApplication.getStashedIndex());
    }

    @Test
    public void sharePdfAndExportPdf() throws IOException {
        DocumentModel doc = document("Report", 1);
        final DocumentPagesActivity activity = open(doc.getDocumentId());
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // The PDF is built off the main thread, so the test waits until an activity has been
        // started for a result.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The started intent wraps the ACTION_SEND in EXTRA_INTENT, and the send must carry the
        // PDF as EXTRA_STREAM.
        Intent send = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(activity).clickMenuItem(R.id.action_exportPDF);
        // Export goes through the same background step and then opens ExportPdfActivity for a
        // result.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(ExportPdfActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void shareSelectedImages() throws IOException {
        DocumentModel doc = document("Photos", 2);
        final DocumentPagesActivity activity = open(doc.getDocumentId());
        select(activity, 0);
        activity.findViewById(R.id.actionMode_share).performClick();
        popupItem(R.id.actionMode_share_image);
        // Sharing images uses startActivity, not startActivityForResult, so the plain
        // started-activity queue is read here.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // One selected page gives a single stream in the ACTION_SEND_MULTIPLE intent.
        assertEquals(1, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void faxGoesToTheFaxAppOrItsStorePage() throws IOException {
        DocumentModel doc = document("Fax", 1);
        final DocumentPagesActivity activity = open(doc.getDocumentId());
        shadowOf(activity).clickMenuItem(R.id.action_send_fax);
        // With no fax package installed, an ACTION_VIEW intent is started for the app's store
        // page.
        Intent store = nextStarted(activity).intent;
        assertEquals(Intent.ACTION_VIEW, store.getAction());

        PackageInfo fax = new PackageInfo();
        fax.packageName = "com.galmetor.android.fax";
        shadowOf(app.getPackageManager()).installPackage(fax);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = fax.packageName;
        launcher.activityInfo.name = "Main";
        // After the package is installed, resolve entries are registered for both the INFO and the
        // LAUNCHER main intent of the fax package, so whichever one the activity queries finds an
        // activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_INFO).setPackage(fax.packageName), launcher);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(fax.packageName), launcher);
        shadowOf(activity).clickMenuItem(R.id.action_send_fax);
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent send = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // Once the fax app resolves, the document is sent to it wrapped in EXTRA_INTENT with the
        // fax app's SEND_FAX action.
        assertEquals("com.galmetor.android.fax.action.SEND_FAX", send.getAction());
    }

    @Test
    public void ocrOfASelectedPageStartsTheService() throws IOException {
        // The OCR action needs both language records, "osd" and the default "eng", stored before
        // the page is selected.
        LanguageRecord.saveLanguage("osd", true, app);
        LanguageRecord.setAsDefault("eng", true, app);
        DocumentModel doc = document("Text", 1);
        DocumentPagesActivity activity = open(doc.getDocumentId());
        select(activity, 0);
        activity.findViewById(R.id.actionMode_more).performClick();
        popupItem(R.id.actionMode_OCR);
        Intent ocr = shadowOf(app).getNextStartedService();
        assertEquals(SDSService.class.getName(), ocr.getComponent().getClassName());
        // The page id goes to SDSService as the first entry of PAGE_IDS, with OP_KEY set to 1.
        assertEquals(1, ocr.getIntExtra("OP_KEY", 0));
        assertEquals(pagesOf(doc).get(0).getId(), ocr.getIntArrayExtra("PAGE_IDS")[0]);
    }

    @Test
    public void recropStartsTheEnhancerOnTheOriginalImage() throws IOException {
        DocumentModel doc = document("Crop", 1);
        DocumentPagesActivity activity = open(doc.getDocumentId());
        select(activity, 0);
        activity.findViewById(R.id.actionMode_more).performClick();
        popupItem(R.id.actionMode_reprocess);
        // Re-crop first asks for confirmation, and the enhancer starts only after the positive
        // button is pressed.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent enhancer = nextStarted(activity).intent;
        assertEquals(PageEnhancerActivity.class.getName(), enhancer.getComponent().getClassName());
        // The enhancer is opened on the page's original/ copy with REPROCESS set to 1, not on the
        // current cropped image.
        assertEquals(doc.getImagesFolderName() + "/original/Image_1.jpg", enhancer.getStringArrayExtra("IMAGES")[0]);
        assertEquals(1, enhancer.getIntExtra("REPROCESS", 0));
    }

    @Test
    public void protectAPageWithTheAppPasswordAndUnlock() throws IOException {
        DocumentModel doc = document("Secret", 1);
        DocumentPage page = pagesOf(doc).get(0);
        DocumentPagesActivity activity = open(doc.getDocumentId());
        select(activity, 0);
        activity.findViewById(R.id.actionMode_more).performClick();
        popupItem(R.id.actionMode_protect);
        // With no app password set yet, protect shows a dialog with two fields, and both must hold
        // the same value.
        AlertDialog setPassword = ShadowAlertDialog.getLatestAlertDialog();
        android.view.ViewGroup fields = (android.view.ViewGroup) shadowOf(setPassword).getView();
        ((EditText) fields.getChildAt(0)).setText("1234");
        ((EditText) fields.getChildAt(1)).setText("1234");
        press(DialogInterface.BUTTON_POSITIVE);
        // The matching "1234" pair is stored as the app-wide password.
        assertEquals("1234", new LocalSettings(app).getSystemProtect());

        select(activity, 0);
        activity.findViewById(R.id.actionMode_more).performClick();
        popupItem(R.id.actionMode_protect);
        // Once a password exists, protect asks for it. A wrong "4321" leaves the page unprotected,
        // and the right one then protects it.
        typeAndConfirm("4321");
        assertFalse(page.isProtected(app));
        select(activity, 0);
        activity.findViewById(R.id.actionMode_more).performClick();
        popupItem(R.id.actionMode_protect);
        typeAndConfirm("1234");
        assertTrue(page.isProtected(app));

        // Tapping a protected card asks for the password. The right one unlocks the app session,
        // which @Before had locked.
        pages(activity).getChildAt(0).performClick();
        typeAndConfirm("1234");
        assertTrue(AppSession.getInstance().isUnlocked());
    }

    @Test
    public void pdfSettingsOpenForTheDocument() throws IOException {
        DocumentModel doc = document("Settings", 1);
        DocumentPagesActivity activity = open(doc.getDocumentId());
        shadowOf(activity).clickMenuItem(R.id.action_pdf_settings);
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment tag is spelled exactly as the activity uses it.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PDFSettingDilaog"));
    }

    @Test
    public void newCaptureAfterReorderAndDeleteTakesAFreeImageName() throws IOException {
        DocumentModel doc = document("Gaps", 3);
        List<DocumentPage> pages = pagesOf(doc);
        // The sequences are shuffled to 3, 1, 2 for pages 0, 1, 2, so page order no longer follows
        // image file numbers.
        pages.get(2).setSequence(1);
        pages.get(2).save();
        pages.get(0).setSequence(2);
        pages.get(0).save();
        pages.get(1).setSequence(3);
        pages.get(1).save();
        // One page is deleted, leaving two. A count-based choice would give 3, but 4 is expected:
        // one past the highest of the three numbers used at setup, so the new capture cannot take
        // the name of an image still in the folder.
        DocumentPage.delete(pages.get(1).getId(), doc.getDocumentId(), app);

        DocumentPagesActivity activity = open(doc.getDocumentId());
        activity.findViewById(R.id.cameraButton).performClick();
        assertEquals(4, nextStarted(activity).intent.getIntExtra("Sequence", 0));
    }
}
