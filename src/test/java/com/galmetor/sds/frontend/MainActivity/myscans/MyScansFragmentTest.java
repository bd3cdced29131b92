/*
 * Exercises the My Scans list inside MainActivity: creating, opening, renaming, deleting, moving,
 * starring, searching, sorting, sharing and protecting folders and documents. Setup grants
 * permissions, turns off the million-user dialog, relocks the app session, empties FileProvider's
 * static root cache, and builds a fresh MainActivity whose list fragment is found under the tag
 * CURRENT_FRAGMENT. The helpers act like a user. menu picks an options item, enterName fills the
 * newest dialog's text field and presses OK, select long-presses a card, and action presses a
 * button of the selection bar. names and card lay the list out at a fixed size so its rows exist
 * to be read, and each helper ends with settle before the next step reads the screen.
 */
package com.galmetor.sds.frontend.MainActivity.myscans;

import static com.galmetor.sds.frontend.MainActivity.gopremium.GoPremiumFragmentTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.backend.contentProvider.ProviderUris;
import com.galmetor.sds.data.DocumentModel;
import com.galmetor.sds.data.DocumentPage;
import com.galmetor.sds.data.FileModel;
import com.galmetor.sds.data.PdfCreatorTest;
import com.galmetor.sds.frontend.DocumentPagesActivity.DocumentPagesActivity;
import com.galmetor.sds.frontend.MainActivity.MainActivity;
import com.galmetor.sds.frontend.MainActivity.search.FileSearchMenu;
import com.galmetor.sds.util.AppSession;
import com.galmetor.sds.frontend.ViewPageActivity.ViewPagesActivityTest;

import java.time.Duration;
import java.lang.reflect.Method;
import android.widget.ListView;
import android.widget.PopupMenu;
import org.robolectric.shadows.ShadowPopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My Scans as MainActivity shows it. */
@RunWith(RobolectricTestRunner.class)
public class MyScansFragmentTest {

    final Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;
    MyScansFragment fragment;

    @After
    public void noLoadLeftRunning() {
        ViewPagesActivityTest.awaitPageLoads();
    }

    @Before
    public void start() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new LocalSettings(app).setShowMillionUserDialog(false);
        // The unlock state is held by a shared session instance, so it is reset here. Otherwise an
        // unlock from an earlier test could let later tests open protected items without the
        // password.
        AppSession.getInstance().setUnlocked(false);
        // FileProvider keeps its roots in a static cache, but each test has its own storage folder.
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast holds only while My Scans is the screen the activity shows first.
        fragment = (MyScansFragment) activity.getFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
        settle();
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.myScansRecyclerView);
    }

    /** Names shown in the list, laid out as on a screen. */
    String names() {
        RecyclerView list = list();
        // A hidden list, as when the current folder has nothing to show, reads as an empty string.
        if (list.getVisibility() != View.VISIBLE) return "";
        // Exact specs of 480 by 4000 pixels make the RecyclerView bind as many rows as fit that
        // height, which covers these tests' few items. Rows beyond that height would be missing
        // from the result.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (b.length() > 0) b.append(',');
            // Names are joined with commas in screen order, so "Beta,Alpha" means Beta is shown
            // first.
            b.append(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText());
        }
        return b.toString();
    }

    /** Types a name into the open name dialog and presses OK. */
    void enterName(String name) {
        // Works on whichever dialog was shown last, so it must follow right after the action that
        // opens a name or password dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * A depth-first search that can return the root itself; it returns the first view of the given
     * type, or null when the tree has none.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    void menu(int id) {
        // Dispatches the item as if it were chosen from the options menu, without opening the
        // menu.
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    @Test
    public void createFolderRefusesBlankAndTakenNames() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyLayout).getVisibility());
        menu(R.id.action_addFolder);
        enterName("Bills");
        assertEquals("Bills", names());

        menu(R.id.action_addFolder);
        // A blank name is refused with a toast, and the dialog is then dismissed by hand before
        // the next attempt.
        enterName("   ");
        assertEquals(app.getString(R.string.notValidFolderName), ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();

        menu(R.id.action_addFolder);
        // A folder with a name already taken is not added, so the list still shows one Bills.
        enterName("Bills");
        assertEquals("Bills", names());
    }

    /** The card showing the given name. */
    View card(String name) {
        // Called first so the list is laid out and its cards exist. If no card matches, the test
        // fails and the message lists the names shown.
        names();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i).findViewById(R.id.cardView);
            if (name.equals(((TextView) card.findViewById(R.id.name)).getText().toString())) return card;
        }
        throw new AssertionError(name + " not in " + names());
    }

    void tap(String name) {
        card(name).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // folders open after 200 ms
        settle();
    }

    void select(String name) {
        // A long press starts a selection and brings up the selection bar whose buttons action
        // presses.
        card(name).performLongClick();
        settle();
    }

    void action(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    String title() {
        return ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString();
    }

    void folder(String name) {
        menu(R.id.action_addFolder);
        enterName(name);
    }

    DocumentModel document(String name, int pages) throws Exception {
        // The document is made by the PDF test helper outside the fragment, so the list is
        // reloaded to show it.
        DocumentModel doc = PdfCreatorTest.makeDocument(name, pages);
        fragment.reloadList();
        settle();
        return doc;
    }

    @Test
    public void createDocumentAndOpenIt() {
        menu(R.id.action_addDocument);
        enterName("Letter");
        assertEquals("Letter", names());
        tap("Letter");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentPagesActivity.class.getName(), opened.getComponent().getClassName());
        // The documentId extra names the document; loading it back proves the tap opened the right
        // record.
        int id = opened.getIntExtra("documentId", -1);
        assertEquals("Letter", DocumentModel.loadDocument(id, app, false).getName());
    }

    @Test
    public void openFolderAndGoBack() {
        folder("Bills");
        tap("Bills");
        assertEquals("Bills", title());
        // Inside the folder the title switches to the folder's name, and a new folder lists
        // nothing.
        assertEquals("", names());
        menu(R.id.action_addFolder);
        enterName("2024");
        assertEquals("2024", names());
        // Inside a folder the fragment handles back and returns to the parent. At the top level it
        // returns false, leaving back to the activity.
        assertTrue(fragment.handleBack());
        settle();
        assertEquals(app.getString(R.string.navigation_myScan), title());
        assertEquals("Bills", names());
        assertFalse(fragment.handleBack());
    }

    @Test
    public void renameFromTheSelectionAndByTappingTheTitle() {
        folder("Bills");
        select("Bills");
        // The first rename comes from the selection bar. The second is made inside the folder by
        // tapping the toolbar title; it shows in the title and, after going back, in the parent
        // list.
        action(R.id.actionMode_rename);
        enterName("Receipts");
        assertEquals("Receipts", names());

        tap("Receipts");
        activity.findViewById(R.id.toolbarTitle).performClick();
        enterName("Invoices");
        assertEquals("Invoices", title());
        fragment.handleBack();
        settle();
        assertEquals("Invoices", names());
    }

    @Test
    public void deleteAfterConfirming() {
        folder("Old");
        folder("Keep");
        select("Old");
        action(R.id.actionMode_delete);
        // Delete asks first; only the confirm button removes the selected folder.
        confirm();
        assertEquals("Keep", names());
    }

    @Test
    public void cutAndPasteIntoAFolderButNotIntoItself() {
        folder("Archive");
        folder("Bills");
        select("Bills");
        // Bills is cut and pasted inside Archive, so Archive then lists Bills and the top level
        // lists only Archive.
        action(R.id.actionMode_cut);
        tap("Archive");
        menu(R.id.action_paste);
        assertEquals("Bills", names());
        fragment.handleBack();
        settle();
        assertEquals("Archive", names());

        tap("Archive");
        tap("Bills");
        folder("2024");
        fragment.handleBack();
        settle();
        select("Bills");
        action(R.id.actionMode_cut);
        // Bills is now cut and the paste is tried inside its own subfolder. The move is refused
        // with a toast naming both folders, and the subfolder stays empty.
        tap("Bills");
        tap("2024");
        menu(R.id.action_paste);
        assertEquals("Bills cannot be moved into 2024 because 2024 is inside Bills.", ShadowToast.getTextOfLatestToast());
        assertEquals("", names());
    }

    @Test
    public void starAndSeeFavorites() {
        menu(R.id.action_addDocument);
        enterName("Lease");
        menu(R.id.action_addDocument);
        enterName("Memo");
        android.support.design.widget.NavigationView drawer = (android.support.design.widget.NavigationView) activity.findViewById(R.id.navigation_view);
        // The favorites drawer entry stays hidden until something is starred.
        assertFalse(drawer.getMenu().findItem(R.id.drawer_favorite).isVisible());
        select("Lease");
        action(R.id.actionMode_favorite);
        assertTrue(drawer.getMenu().findItem(R.id.drawer_favorite).isVisible());

        drawer.getMenu().performIdentifierAction(R.id.drawer_favorite, 0);
        settle();
        // Read again, because switching drawer entries can put a different fragment under the same
        // tag.
        fragment = (MyScansFragment) activity.getFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
        assertEquals(app.getString(R.string.navigation_starred), title());
        assertEquals("Lease", names());
    }

    @Test
    public void searchByNameOcrTextAndNote() throws Exception {
        DocumentModel doc = document("Tax return", 1);
        DocumentPage page = doc.getPages().get(0);
        page.setNote("pay by April");
        page.save();
        ContentValues ocr = new ContentValues();
        ocr.put("ocr", "total amount due");
        // The OCR text is written straight into the page's row through the content provider, while
        // the note goes through the page model.
        app.getContentResolver().update(com.galmetor.sds.backend.contentProvider.ProviderUris.pageUri, ocr, "_id=" + page.getId(), null);
        folder("Taxes"); // a name hit in a folder shows its path under the name
        ContentValues moved = new ContentValues();
        moved.put("parent_id", FileModel.searchByName("Taxes", app).get(0).getFileId());
        // Moving the document under Taxes by setting its parent_id gives a name hit a folder path
        // to show.
        app.getContentResolver().update(ProviderUris.fileUri, moved, "_id=" + doc.getDocumentId(), null);

        // typed into the box the action bar's search item expands, as the keyboard would
        ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).expandActionView();
        android.widget.AutoCompleteTextView box = FileSearchMenu.getSearchView();
        box.requestFocus();
        View recycled = null;
        // The queries hit the name, the OCR text, the note (whose text has a capital letter) and
        // nothing at all. Each expects one result except lunch, which expects none.
        for (String query : new String[]{"return", "amount", "april", "lunch"}) {
            box.setText(query);
            // Settles up to 100 times until the adapter's emptiness matches what the query
            // expects, then settles once more before counting.
            for (int i = 0; i < 100 && (box.getAdapter().getCount() == 0) != query.equals("lunch"); i++) settle();
            settle();
            assertEquals(query, query.equals("lunch") ? 0 : 1, box.getAdapter().getCount());
            if (query.equals("lunch")) continue;
            // Robolectric keeps every window's visibility GONE, so the box does not open its
            // drop-down itself when the filter completes; it is opened as it would be
            box.showDropDown();
            ListView rows = dropDown(box);
            assertEquals(query, 1, rows.getAdapter().getCount());
            // The row view is passed back in for each next query. A row first used for a name hit,
            // with its path shown, is thus reused for text hits, where the path must be hidden
            // again.
            recycled = rows.getAdapter().getView(0, recycled, rows);
            TextView row = recycled.findViewById(R.id.txtFileName);
            if (query.equals("return")) { // a name hit shows the name and its path
                assertEquals("Tax return", row.getText().toString());
                assertEquals(View.VISIBLE, recycled.findViewById(R.id.txtFilePath).getVisibility());
            } else { // a text hit shows the name and the snippet, the match highlighted, and no path
                assertEquals(View.GONE, recycled.findViewById(R.id.txtFilePath).getVisibility());
                android.text.Spanned text = (android.text.Spanned) row.getText();
                assertEquals("Tax return\n" + (query.equals("april") ? "april" : "amount due"), text.toString());
                android.text.style.BackgroundColorSpan[] marks = text.getSpans(0, text.length(), android.text.style.BackgroundColorSpan.class);
                assertEquals(1, marks.length);
                assertEquals(query, text.subSequence(text.getSpanStart(marks[0]), text.getSpanEnd(marks[0])).toString().toLowerCase());
            }
            if (query.equals("april")) { // choosing the result opens the document
                // The click goes through the box's own listener, as a tap on row 0 would.
                box.getOnItemClickListener().onItemClick(rows, null, 0, 0);
                Intent opened = shadowOf(activity).getNextStartedActivity();
                assertEquals(doc.getDocumentId().intValue(), opened.getIntExtra("documentId", -1));
            }
        }

        // Android searches on the filter's own thread (Robolectric's filter runs in place); the
        // rows the list reads change only when the UI thread publishes the results
        Filter filter = ((Filterable) box.getAdapter()).getFilter();
        // The last query, lunch, left the adapter empty. Running the filter for return on another
        // thread must leave that count at 0, because the results are never published to the UI
        // thread.
        Method search = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        search.setAccessible(true);
        Thread worker = new Thread(() -> {
            try {
                search.invoke(filter, "return");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        worker.start();
        worker.join();
        assertEquals(0, box.getAdapter().getCount());
    }

    /** The list of the box's drop-down, as it shows. */
    static ListView dropDown(android.widget.AutoCompleteTextView box) throws ReflectiveOperationException {
        // Reads the framework's private popup field, which holds the drop-down's list.
        java.lang.reflect.Field popup = android.widget.AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        return ((android.widget.ListPopupWindow) popup.get(box)).getListView();
    }

    @Test
    public void sortByName() {
        folder("Beta");
        folder("Alpha");
        menu(R.id.action_sort);
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sortingMethodsListView);
        // Item 1 stores a descending, case-insensitive order by name in the settings; item 0,
        // chosen below, puts the list back in ascending order.
        shadowOf(options).performItemClick(1);
        settle();
        assertEquals("name COLLATE NOCASE DESC", new LocalSettings(app).getSortingType());
        assertEquals("Beta,Alpha", names());
        menu(R.id.action_sort);
        options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sortingMethodsListView);
        shadowOf(options).performItemClick(0);
        settle();
        assertEquals("Alpha,Beta", names());
    }

    @Test
    public void listAndGridViews() throws Exception {
        document("Photo", 1);
        // getLastView holds 0 or 1. Each toggle flips it, so 1 - before is the other mode, and two
        // toggles bring back the start value.
        int before = new LocalSettings(app).getLastView();
        menu(R.id.action_view);
        assertEquals(1 - before, new LocalSettings(app).getLastView());
        // The thumbnail shows only in list view.
        assertEquals(fragment.isListView() ? View.VISIBLE : View.GONE, card("Photo").findViewById(R.id.thumbnailImage).getVisibility());
        menu(R.id.action_view);
        assertEquals(before, new LocalSettings(app).getLastView());
        assertEquals(fragment.isListView() ? View.VISIBLE : View.GONE, card("Photo").findViewById(R.id.thumbnailImage).getVisibility());
    }

    @Test
    public void shareAsPdf() throws Exception {
        document("Contract", 2);
        select("Contract");
        action(R.id.actionMode_share);
        // The share goes through a chooser that wraps the real intent. The two-page document is
        // sent as a single stream, with its name as the subject.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("Contract", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(1, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void faxOpensTheStoreWithoutTheFaxAppAndSendsWithIt() throws Exception {
        document("Form", 1);
        select("Form");
        action(R.id.actionMode_sendFax);
        // Without the fax app installed, the fax action opens that app's store page.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("id=com.galmetor.android.fax"));

        android.content.pm.PackageInfo fax = new android.content.pm.PackageInfo();
        fax.packageName = "com.galmetor.android.fax";
        shadowOf(app.getPackageManager()).installPackage(fax);
        // Once the package is installed and has a launcher activity, the fax action sends the
        // document straight to it as one stream.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(fax.packageName);
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = fax.packageName;
        info.activityInfo.name = "FaxActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, info);
        select("Form");
        action(R.id.actionMode_sendFax);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.galmetor.android.fax.action.SEND_FAX", send.getAction());
        assertEquals(1, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void protectWithThePasswordAndUnlock() throws Exception {
        // Sets a system password and relocks the session, so both protecting and opening need the
        // password.
        new LocalSettings(app).setSystemProtect("1234");
        AppSession.getInstance().setUnlocked(false);
        DocumentModel doc = document("Private", 1);
        select("Private");
        action(R.id.actionMode_more);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Protect sits in the selection bar's overflow popup; its listener is called directly with
        // that item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.actionMode_protect));
        settle();
        // The protect dialog takes the password through the same text field as a name.
        enterName("1234");
        assertTrue(new FileModel(app).loadById(doc.getDocumentId()).isProtected(app));
        assertEquals(View.VISIBLE, card("Private").findViewById(R.id.protectIcon).getVisibility());
        // the adapter shows a locked thumbnail by its compiled id
        assertEquals("lock_thumbnail", app.getResources().getResourceEntryName(2130837792));

        // While the session is locked, tapping the protected document starts no screen and asks
        // for the password. The right password unlocks the session, and the next tap opens the
        // document.
        tap("Private");
        assertNull(shadowOf(activity).getNextStartedActivity());
        enterName("1234");
        assertTrue(AppSession.getInstance().isUnlocked());
        tap("Private");
        assertEquals(DocumentPagesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pasteBackIntoTheSameFolderDoesNothingWhateverItsId() {
        FileModel root = new FileModel(app);
        root.setFileId(null);
        // Made directly through the model at the top level (null parent id), before the folders
        // the test makes itself.
        for (int i = 0; i < 130; i++) {
            root.createFolder("Box " + i); // ids past the small Integers Java caches
        }
        folder("Bills");
        tap("Bills");
        menu(R.id.action_addFolder);
        enterName("2024");
        // The subfolder is cut and pasted back into the folder it already sits in. The list stays
        // the same, and paste remains available.
        select("2024");
        action(R.id.actionMode_cut);
        menu(R.id.action_paste);
        assertTrue(com.galmetor.sds.SDSApplication.isPasteAvailable());
        assertEquals("2024", names());
        // The paste state is static on the application class, so it is cleared by hand and does
        // not carry into later tests.
        com.galmetor.sds.SDSApplication.setPasteAvailable(false);
        com.galmetor.sds.SDSApplication.clearCutItems();
    }

    @Test
    public void folderHeaderCountsTheCurrentFolderOnly() {
        folder("Bills");
        folder("Taxes");
        // Two top-level folders count. Inside Bills, which holds only a document, the fragment
        // reports no folders.
        assertFalse(fragment.noFoldersPresent());
        tap("Bills");
        menu(R.id.action_addDocument);
        enterName("Receipt");
        assertTrue(fragment.noFoldersPresent());
    }

    @Test
    public void theSortDialogStillSortsAfterARotation() {
        // The activity is built separately so it can be recreated. The sort dialog opened before
        // recreate is clicked after it, and its choice is still saved.
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        shadowOf(rotated.get()).clickMenuItem(R.id.action_sort);
        settle();
        rotated.recreate();
        settle();
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sortingMethodsListView);
        shadowOf(options).performItemClick(1);
        settle();
        assertEquals("name COLLATE NOCASE DESC", new LocalSettings(app).getSortingType());
    }
}
