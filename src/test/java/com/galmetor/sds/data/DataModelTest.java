/*
 * Tests the data layer as the screens use it: folders and documents through FileModel and
 * DocumentModel, pages through DocumentPage, TextAnnotation, ExportOptions and LanguageRecord.
 * Helpers create items in the app's database and files directory the way the screens do, and pause
 * between documents so their folders and dates differ. Results are read back through new model
 * instances or cursors, so each assertion checks stored state rather than objects held in memory.
 * KeepingProvider, once registered under the app's authority, records every cursor it hands out so
 * a test can check that the callers closed them.
 */
package com.galmetor.sds.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.backend.contentProvider.ProviderUris;
import com.galmetor.sds.backend.contentProvider.SDSContentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data jobs as My Scans, the document screen, the viewer and the PDF settings call them. */
@RunWith(RobolectricTestRunner.class)
public class DataModelTest {

    /**
     * The Robolectric application: every model call here goes through its provider and files
     * directory.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The app's provider, keeping each cursor it hands out so a test can see it closed. */
    public static class KeepingProvider extends SDSContentProvider {
        /**
         * Static and shared by every provider instance; a test must clear it before the calls it
         * counts.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor is recorded before being returned, so its state can be checked after the
            // caller is done with it.
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    /** As MyScansFragment.createEntry: the current folder model (id null at the root) makes the child. */
    private FileModel folder(Integer parentId, String name) {
        // A FileModel standing for the parent folder makes the child; createFolder returns the new
        // model, or null with an error for a refused name.
        FileModel current = new FileModel(ctx);
        current.setFileId(parentId);
        return current.createFolder(name);
    }

    /** Documents made within one millisecond would share an images folder and a date. */
    private static void pause() {
        try {
            Thread.sleep(3);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private DocumentModel document(Integer parentId, String name) {
        pause();
        DocumentModel doc = new DocumentModel(parentId, ctx);
        doc.setName(name);
        // save(true) must succeed, so a helper-made document always has an id and an images
        // folder.
        assertTrue(doc.save(true));
        return doc;
    }

    private static void image(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Three bytes are enough: the tests only check existence, paths and lengths, never
            // decode the image.
            out.write(new byte[] {1, 2, 3});
        }
    }

    private List<String> names(Cursor c) {
        List<String> result = new ArrayList<>();
        while (c.moveToNext()) result.add(c.getString(1));
        c.close();
        return result;
    }

    @Test
    public void createFolderRefusesBlankAndTakenNames() {
        FileModel root = new FileModel(ctx);
        assertNotNull(root.createFolder("Taxes"));
        // A name of only spaces is refused with EmptyFolderName.
        assertNull(root.createFolder("   "));
        assertEquals(ctx.getString(R.string.EmptyFolderName), root.getError());
        // " Taxes " clashes with "Taxes" after trimming; the error keeps the name as typed, so it
        // reads " Taxes " followed by a space and the message.
        assertNull(root.createFolder(" Taxes "));
        assertEquals(" Taxes  " + ctx.getString(R.string.RedundantFolderName), root.getError());
        // The suggested name is the add_folder string plus " 1".
        assertEquals(ctx.getString(R.string.add_folder) + " 1", root.nextDefaultName());
        // Only "Taxes" was created at the root; the refused names left nothing behind.
        assertEquals(1, new FileModel(null, ctx).getChildren().length);
        // Leading and trailing spaces are trimmed before saving.
        assertEquals("Bills", root.createFolder(" Bills ").getName());
    }

    @Test
    public void createDocumentMakesItsImagesFolderAndRefusesBlankNames() {
        Integer parent = folder(null, "Work").getFileId();
        DocumentModel doc = new DocumentModel(parent, ctx);
        // The suggested name for a new document is the add_doc string plus " 1".
        assertEquals(ctx.getString(R.string.add_doc) + " 1", doc.generateNewName());
        doc.setName("Invoice");
        assertTrue(doc.save(true));
        // Saving creates the document's images folder on disk.
        assertTrue(new File(doc.getImagesFolderName()).isDirectory());
        DocumentModel loaded = DocumentModel.loadDocument(doc.getDocumentId(), ctx, false);
        assertEquals("Invoice", loaded.getName());

        DocumentModel blank = new DocumentModel(parent, ctx);
        blank.setName("  ");
        assertFalse(blank.save(true));
        assertEquals(ctx.getString(R.string.EmptyDocumentName), blank.getErrorMessage());
        DocumentModel taken = new DocumentModel(parent, ctx);
        taken.setName("Invoice");
        // A second document with the same name in the same folder is refused.
        assertFalse(taken.save(true));
    }

    @Test
    public void renameRefusesBlankUnchangedIsFineTakenRefused() {
        document(null, "Letter");
        int id = document(null, "Memo").getDocumentId();
        FileModel memo = new FileModel(ctx).loadById(id);
        // Renaming follows the creation rules: blanks are refused, the current name is accepted, a
        // sibling's name is refused, and surrounding spaces are trimmed.
        assertFalse(memo.rename("  "));
        assertEquals(ctx.getString(R.string.EmptyDocumentName), memo.getError());
        assertTrue(memo.rename("Memo"));
        assertFalse(memo.rename("Letter"));
        assertTrue(memo.rename(" Notes "));
        assertEquals("Notes", new FileModel(ctx).loadById(id).getName());
    }

    @Test
    public void deleteFolderTakesItsContentsAndImages() throws IOException {
        Integer folderId = folder(null, "Old").getFileId();
        Integer subId = folder(folderId, "Sub").getFileId();
        DocumentModel doc = document(subId, "Scan");
        File img = new File(doc.getImagesFolderName(), "Image_1.jpg");
        image(img);
        // Saving again picks up the image in the folder as the document's one page.
        doc.save(true);
        assertEquals(1, DocumentPage.listForFile(doc.getDocumentId(), ctx).size());

        // The rows stay but are marked deleted, down to the nested document, while its images
        // folder and page rows are removed and the root shows nothing.
        FileModel.deleteFileById(folderId, false, ctx);

        assertTrue(new FileModel(ctx).loadById(subId).isDeleted());
        assertTrue(new FileModel(ctx).loadById(doc.getDocumentId()).isDeleted());
        assertFalse(new File(doc.getImagesFolderName()).exists());
        assertEquals(0, DocumentPage.listForFile(doc.getDocumentId(), ctx).size());
        assertEquals(0, new FileModel(null, ctx).getChildren().length);
    }

    @Test
    public void moveItemIntoAnotherFolder() {
        Integer target = folder(null, "Target").getFileId();
        FileModel moved = new FileModel(ctx).loadById(document(null, "Paper").getDocumentId());
        // insertCopy with the target as new parent moves the item: the same file id now has the
        // target as its parent.
        moved.insertCopy(target, moved.getParentId(), moved.getSyncName(), moved.getType(), moved.getName());
        assertEquals(target, new FileModel(ctx).loadById(moved.getFileId()).getParentId());
        assertEquals(Arrays.asList("Target"), names(new FileModel(null, ctx).queryChildren(1)));
        assertEquals(Arrays.asList("Paper"), names(new FileModel(target, ctx).queryChildren(1)));
    }

    @Test
    public void starUnstarAndListStarred() {
        // Name order makes the starred list come out as A, B.
        new LocalSettings(ctx).setSortingType("name COLLATE NOCASE ASC");
        DocumentModel a = document(null, "A");
        FileModel b = new FileModel(ctx).loadById(document(null, "B").getDocumentId());
        document(null, "C");
        a.setImportant(true);
        b.setImportant(true);
        assertTrue(new FileModel(ctx).loadById(b.getFileId()).isImportant());
        assertEquals(Arrays.asList("A", "B"), names(new FileModel(ctx).queryImportant(1)));
        // The starred list is the same whether 1 or -1 is passed.
        assertEquals(Arrays.asList("A", "B"), names(new FileModel(ctx).queryImportant(-1)));
        b.setImportant(false);
        assertEquals(Arrays.asList("A"), names(new FileModel(ctx).queryImportant(1)));
    }

    @Test
    public void searchMatchesNameOcrAndNoteLiterally() {
        // %, _ and ' are matched as plain characters, case-insensitively: "50%" finds only "Sale
        // 50% off", "a%b" finds nothing, and "a_b" finds O'Brien through a page note.
        document(null, "Sale 50% off");
        document(null, "Sale 50 off");
        DocumentModel doc = document(null, "O'Brien");
        int pageId = DocumentPage.addPage(doc.getDocumentId(), "", ctx);
        DocumentPage.findById(pageId, ctx).setNote("call a_b tomorrow");

        assertEquals("Sale 50% off", FileModel.searchByName("50%", ctx).get(0).getName());
        assertEquals(1, FileModel.searchByName("50%", ctx).size());
        assertEquals(1, FileModel.searchByName("o'b", ctx).size());
        assertEquals("O'Brien", FileModel.searchByName("a_b", ctx).get(0).getName());
        assertEquals(0, FileModel.searchByName("a%b", ctx).size());
        // Note text matches case-insensitively, and the whole matching note is returned.
        assertEquals("call a_b tomorrow", DocumentPage.findMatchingText(doc.getDocumentId(), "A_B", ctx));
    }

    @Test
    public void sortBySixOrders() {
        // Created in the order b, C, a; starring C afterwards updates its modification date, so by
        // modification time the order becomes b, a, C.
        document(null, "b");
        int c = document(null, "C").getDocumentId();
        document(null, "a");
        pause();
        new FileModel(ctx).loadById(c).setImportant(true);
        LocalSettings settings = new LocalSettings(ctx);
        String[][] orders = {
                {"name COLLATE NOCASE ASC", "a", "b", "C"}, {"name COLLATE NOCASE DESC", "C", "b", "a"},
                {"creation_date ASC", "b", "C", "a"}, {"creation_date DESC", "a", "C", "b"},
                {"modification_date ASC", "b", "a", "C"}, {"modification_date DESC", "C", "a", "b"}};
        for (String[] order : orders) {
            settings.setSortingType(order[0]);
            assertEquals(order[0], Arrays.asList(order[1], order[2], order[3]), names(new FileModel(null, ctx).queryChildren(1)));
        }
    }

    @Test
    public void addRenameReorderAndDeletePages() throws IOException {
        DocumentModel doc = document(null, "Pages");
        File first = new File(doc.getImagesFolderName(), "Image_1.jpg");
        image(first);
        // The lower timestamp makes the first image the first page; the note-only page added after
        // both images comes third, titled with the default name plus " 3".
        first.setLastModified(1000);
        image(new File(doc.getImagesFolderName(), "original/Image_1.jpg"));
        File second = new File(doc.getImagesFolderName(), "Image_2.jpg");
        image(second);
        second.setLastModified(2000);
        doc.save(true);
        int noteId = DocumentPage.addPage(doc.getDocumentId(), "", ctx);
        List<DocumentPage> pages = DocumentPage.listForFile(doc.getDocumentId(), ctx);
        assertEquals(3, pages.size());
        assertEquals(first.getPath(), pages.get(0).getImagePath());
        assertEquals(noteId, pages.get(2).getId());
        assertEquals(ctx.getString(R.string.DefualtDocumentName) + " 3", pages.get(2).getTitle());

        DocumentPage page = DocumentPage.findById(pages.get(1).getId(), ctx);
        page.setTitle("Receipt");
        // Sequence 0 moves the second page to the front once it is saved.
        page.setSequence(0);
        page.save();
        pages = DocumentPage.listForFile(doc.getDocumentId(), ctx);
        assertEquals("Receipt", pages.get(0).getTitle());

        // pages.get(1) is now the first image's page, so deleting it removes Image_1.jpg and its
        // copy under original/.
        DocumentPage.delete(pages.get(1).getId(), doc.getDocumentId(), ctx);
        assertFalse(first.exists());
        assertFalse(new File(doc.getImagesFolderName(), "original/Image_1.jpg").exists());
        assertEquals(2, DocumentPage.listForFile(doc.getDocumentId(), ctx).size());
    }

    @Test
    public void pastePagesIntoAnotherDocument() throws IOException {
        DocumentModel source = document(null, "Source");
        image(new File(source.getImagesFolderName(), "Image_1.jpg"));
        source.save(true);
        int pageId = source.getPages().get(0).getId();
        new TextAnnotation(ctx, pageId, "sign here", 4, 5).save();
        DocumentModel target = DocumentModel.loadDocument(document(null, "Target").getDocumentId(), ctx, false);
        // an image left by a page of the target that was reordered and deleted: never overwritten
        File taken = new File(target.getImagesFolderName(), "Image_1.jpg");
        assertTrue(taken.createNewFile());

        target.addPages(new ArrayList<>(Arrays.asList(pageId)), false);

        DocumentPage copy = DocumentPage.listForFile(target.getDocumentId(), ctx).get(0);
        // Image_1.jpg is taken, so the pasted page gets Image_2.jpg, and the empty file is left as
        // it was.
        assertEquals(target.getImagesFolderName() + "/Image_2.jpg", copy.getImagePath());
        assertEquals(0, taken.length());
        assertTrue(new File(copy.getImagePath()).exists());
        // The page's text annotation is copied with it, while the source keeps its own page since
        // false does not move.
        assertEquals("sign here", TextAnnotation.listForPage(copy.getId(), ctx).get(0).getText());
        assertEquals(1, DocumentPage.listForFile(source.getDocumentId(), ctx).size());
    }

    @Test
    public void movingAPageWhoseImageCannotBeCopiedLeavesItInItsDocument() throws IOException {
        DocumentModel source = document(null, "From");
        File img = new File(source.getImagesFolderName(), "Image_1.jpg");
        image(img);
        source.save(true);
        int pageId = source.getPages().get(0).getId();
        DocumentModel target = DocumentModel.loadDocument(document(null, "To").getDocumentId(), ctx, false);
        // the target's images folder is gone, so the copy fails
        assertTrue(new File(target.getImagesFolderName()).delete());

        // With true the page is moved; the failed copy makes addPages return false and leaves the
        // page, its image and its document unchanged.
        assertFalse(target.addPages(new ArrayList<>(Arrays.asList(pageId)), true));
        assertTrue(img.exists());
        assertEquals(img.getPath(), DocumentPage.findById(pageId, ctx).getImagePath());
        assertEquals(1, DocumentPage.listForFile(source.getDocumentId(), ctx).size());
    }

    @Test
    public void pdfOptionsAndAnnotationListsCloseTheirCursors() {
        // Registers the recording provider under the app's authority, so the model calls below
        // query through it.
        Robolectric.setupContentProvider(KeepingProvider.class, "com.galmetor.sds.contentprovider");
        int docId = document(null, "Closed").getDocumentId();
        int pageId = DocumentPage.addPage(docId, "", ctx);
        new TextAnnotation(ctx, pageId, "here", 1, 2).save();
        // Clearing drops the cursors of the setup calls, so only the three calls under test are
        // counted.
        KeepingProvider.cursors.clear();

        ExportOptions.savePageSize(docId, "A5", ctx);
        assertEquals("A5", ExportOptions.load(docId, ctx).getPageSize());
        TextAnnotation.listForPage(pageId, ctx);
        // Those three calls make four queries in all, and every cursor must be closed.
        assertEquals(4, KeepingProvider.cursors.size());
        for (Cursor cursor : KeepingProvider.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void pageNotesAndTextAnnotations() {
        DocumentModel doc = document(null, "Notes");
        int pageId = DocumentPage.addPage(doc.getDocumentId(), "", ctx);
        // setNote stores the note without a separate save, as the fresh lookup shows.
        DocumentPage.findById(pageId, ctx).setNote("remember");
        assertEquals("remember", DocumentPage.findById(pageId, ctx).getNote());

        TextAnnotation note = new TextAnnotation(ctx, pageId, "hello", 10, 20);
        note.save();
        // setText also writes through to storage, so the list read afterwards sees "hi" while the
        // position stays as created.
        note.setText("hi");
        TextAnnotation read = TextAnnotation.listForPage(pageId, ctx).get(0);
        assertEquals("hi", read.getText());
        assertEquals(20, read.getY());
        TextAnnotation.delete(pageId, read.getId(), ctx);
        assertEquals(0, TextAnnotation.listForPage(pageId, ctx).size());
    }

    @Test
    public void pdfOptionsPerDocument() {
        int a = document(null, "A").getDocumentId();
        int b = document(null, "B").getDocumentId();
        // Nothing is stored for a document until one of its options is saved.
        assertNull(ExportOptions.load(a, ctx));
        ExportOptions.savePageSize(a, "Letter", ctx);
        ExportOptions.saveIncludeMargin(a, true, ctx);
        ExportOptions.savePassword(a, "pw", ctx);
        ExportOptions opts = ExportOptions.load(a, ctx);
        assertEquals("Letter", opts.getPageSize());
        assertTrue(opts.isIncludeMargin());
        // Notes are included by default, since no call here sets them.
        assertTrue(opts.isIncludeNotes());
        assertEquals("pw", opts.getPassword());
        // Options are kept per document, so b is unaffected by a's.
        assertNull(ExportOptions.load(b, ctx));
    }

    @Test
    public void settingTheCurrentDefaultLanguageKeepsIt() {
        // Passing true records the language as downloaded; choosing German twice keeps it as
        // default, and English loses default but stays downloaded.
        LanguageRecord.setAsDefault("eng", true, ctx);
        LanguageRecord.setAsDefault("deu", false, ctx);
        LanguageRecord.setAsDefault("deu", false, ctx);
        assertEquals("deu", LanguageRecord.findDefault(ctx).getLanguageName());
        assertFalse(LanguageRecord.findByName("eng", ctx).isDefault());
        assertTrue(LanguageRecord.findByName("eng", ctx).isDownloaded());
    }
}
