/*
 * Runs the sync adapter as the sync framework would, with the remote side rooted at a temporary
 * folder named through the sds.cloud.dir property. Each test builds local documents and folders,
 * then calls sync once or more. It then checks files under that folder (drive/<account>/SD Scanner
 * for Drive, dropbox/ for Dropbox) and the local database rows. LocalSettings is shared state:
 * @Before enables sync on Drive, and single tests switch to Dropbox, Wi-Fi only or PDF upload.
 * Some tests call Synchronizer or DriveStorage directly to force a failed upload or a rename of a
 * missing entry.
 */
package com.galmetor.sds.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.accounts.GenericAccountService;
import com.galmetor.sds.data.DocumentModel;
import com.galmetor.sds.data.DocumentPage;
import com.galmetor.sds.data.FileModel;
import com.galmetor.sds.util.AppUtils;
import com.dropbox.sync.android.DbxAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The sync adapter as the sync framework runs it, against the local-folder Drive and Dropbox
 * stand-ins; checks the remote files and the database.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final LocalSettings settings = new LocalSettings(ctx);
    /**
     * A new temporary folder each test, so remote files never carry over between tests.
     */
    private File cloud;

    @Before
    public void cloud() throws Exception {
        cloud = Files.createTempDirectory("sds-cloud").toFile();
        // All remote paths asserted below lie under this folder, which is handed over through the
        // property.
        System.setProperty("sds.cloud.dir", cloud.getPath());
        settings.setSyncEnable(true);
        useDrive();
    }

    @After
    public void clear() {
        // Cleared so no later test sees a path from an earlier run.
        System.clearProperty("sds.cloud.dir");
    }

    private void useDrive() {
        // Type 0 goes with the Drive folder checked by driveFolder; the Dropbox tests set type 1
        // and look under dropbox/.
        settings.setSyncDriveType(0);
        settings.setSyncAccount("someone@example.com");
    }

    private File driveFolder() {
        return new File(cloud, "drive/someone@example.com/SD Scanner");
    }

    /** "Sync now" (force date cleared), then the framework runs the adapter SyncService made. */
    private void sync() throws Exception {
        // Clearing the force date makes the run behave like a manual sync. The static adapter is
        // then nulled so that creating SyncService builds a fresh one that reads the current
        // settings.
        settings.setForceSyncDate(0L);
        Field adapter = SyncService.class.getDeclaredField("syncAdapter");
        adapter.setAccessible(true);
        adapter.set(null, null); // a new process for each test's app
        Robolectric.buildService(SyncService.class).create();
        ((SyncAdapter) adapter.get(null)).onPerformSync(GenericAccountService.getAccount(), new Bundle(),
                "com.galmetor.sds.contentprovider", null, new SyncResult());
    }

    private DocumentModel document(String name, int pages) throws Exception {
        // Top-level documents are made with parent 0, while folder() takes null for the top level.
        return document(0, name, pages);
    }

    private DocumentModel document(Integer parent, String name, int pages) throws Exception {
        // The nanoTime suffix gives each document its own folder. The Image_N.jpg files hold only
        // the text "page N", enough for the zip entry and page count checks.
        File folder = new File(AppUtils.getAppDirectory() + System.nanoTime());
        folder.mkdirs();
        for (int i = 1; i <= pages; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, "Image_" + i + ".jpg"))) {
                out.write(("page " + i).getBytes());
            }
        }
        DocumentModel doc = new DocumentModel(parent, folder.getPath(), ctx);
        doc.setName(name);
        assertTrue(doc.save(false));
        return doc;
    }

    /** A folder at the top level (null parent) or inside parent, as My Scans makes one. */
    private FileModel folder(Integer parent, String name) {
        // createFolder is called on a model whose file id is the parent, so the new folder goes
        // inside it.
        FileModel in = new FileModel(ctx);
        in.setFileId(parent);
        return in.createFolder(name);
    }

    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) names.add(e.getName());
        }
        // Sorted so that the names in a failure message come out in a stable order.
        Collections.sort(names);
        return names;
    }

    /** The row as sync reads it (with its flags), or null. */
    private FileModel local(String name) {
        // Only rows listed under a null parent are searched, so it finds top-level items only,
        // returning the first with that name.
        for (FileModel f : FileModel.listByParent(ctx, null))
            if (f.getName().equals(name)) return f;
        return null;
    }

    @Test
    public void syncWritesEachDocumentAsSdsZip() throws Exception {
        DocumentModel doc = document("Trip", 2);

        sync();

        File sds = new File(driveFolder(), "Trip.sds");
        assertTrue(sds.isFile());
        List<String> names = entries(sds);
        assertTrue(names.toString(), names.contains("metadata.sds"));
        assertTrue(names.contains("Image_1.jpg") && names.contains("Image_2.jpg"));
        // PDF upload is not enabled in this test, so only the .sds archive is expected.
        assertFalse(new File(driveFolder(), "Trip.pdf").exists());
        // A successful upload must clear the modified flag and set the last sync date, and must
        // leave the local pages in place.
        assertFalse(local("Trip").isModified());
        assertTrue(settings.getLastSyncDate() > 0);
        assertEquals(2, DocumentPage.listForFile(doc.getDocumentId(), ctx).size());
    }

    @Test
    public void includePdfUploadsThePdfToo() throws Exception {
        settings.setSyncIncludePdf(true);
        document("Bills", 1);

        // Returns null for the zip upload only, which makes the .sds upload fail while other
        // uploads go through.
        DriveStorage zipRefused = new DriveStorage(ctx, "someone@example.com") {
            @Override
            public RemoteEntry uploadFile(String path, String dataMime, String fileName) throws IOException {
                return dataMime.equals("application/zip") ? null : super.uploadFile(path, dataMime, fileName);
            }
        };
        new Synchronizer(zipRefused, ctx).sync();
        assertFalse(new File(driveFolder(), "Bills.sds").exists());
        // After the failed upload the document must stay modified, so the next full sync retries
        // it.
        assertTrue(local("Bills").isModified());

        sync();

        assertTrue(new File(driveFolder(), "Bills.sds").isFile());
        File pdf = new File(driveFolder(), "Bills.pdf");
        assertTrue(pdf.isFile());
        // ISO-8859-1 maps each byte to one char, so the first four chars are the file's first four
        // bytes, the PDF header.
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").substring(0, 4));
    }

    @Test
    public void wifiOnlyWaitsForWifi() throws Exception {
        settings.setSyncWifi(true);
        document("Notes", 1);
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile is the active connection, and every Wi-Fi entry is marked disconnected, so the
        // Wi-Fi-only sync must upload nothing.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        for (NetworkInfo info : cm.getAllNetworkInfo())
            if (info.getType() == ConnectivityManager.TYPE_WIFI)
                shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);

        sync();
        assertFalse(new File(driveFolder(), "Notes.sds").exists());

        // The active network stays mobile for the second sync, so the upload there depends only on
        // the Wi-Fi entries now being connected.
        for (NetworkInfo info : cm.getAllNetworkInfo())
            if (info.getType() == ConnectivityManager.TYPE_WIFI)
                shadowOf(info).setConnectionStatus(NetworkInfo.State.CONNECTED);
        sync();
        assertTrue(new File(driveFolder(), "Notes.sds").isFile());
    }

    @Test
    public void documentDeletedLocallyIsDeletedRemotely() throws Exception {
        settings.setSyncIncludePdf(true);
        DocumentModel doc = document("Old", 1);
        sync();
        assertTrue(new File(driveFolder(), "Old.sds").isFile());

        FileModel.deleteFileById(doc.getDocumentId(), false, ctx); // as My Scans deletes
        sync();

        assertFalse(new File(driveFolder(), "Old.sds").exists());
        assertFalse(new File(driveFolder(), "Old.pdf").exists());
        // Even a lookup that includes deleted rows finds nothing, so after the remote delete the
        // local row is gone entirely. In these lookups 1 is used for documents and 0 for folders.
        assertEquals(null, FileModel.findBySyncNameIncludingDeleted("Old", 1, null, ctx));
    }

    @Test
    public void foldersDeletedOnOneSideAreDeletedOnTheOther() throws Exception {
        FileModel box = folder(null, "Box");
        FileModel outer = folder(null, "Outer");
        folder(outer.getFileId(), "Inner");
        DocumentModel letter = document(outer.getFileId(), "Letter", 1);
        sync();
        assertTrue(new File(driveFolder(), "Box").isDirectory());
        assertTrue(new File(driveFolder(), "Outer/Inner").isDirectory());
        assertTrue(new File(driveFolder(), "Outer/Letter.sds").isFile());

        FileModel.deleteFileById(box.getFileId(), false, ctx); // as My Scans deletes
        // The folder is removed straight from the remote tree, as another device would, while its
        // local row still exists.
        FileModel.deleteRecursively(new File(driveFolder(), "Outer/Inner")); // removed on another device
        sync();

        assertFalse(new File(driveFolder(), "Box").exists());
        assertNull(FileModel.findBySyncNameIncludingDeleted("Box", 0, null, ctx));
        assertNull(FileModel.findBySyncNameIncludingDeleted("Inner", 0, outer.getFileId(), ctx));
        // the sibling after Inner is still the same local document, not deleted and imported again
        assertEquals(letter.getDocumentId(), FileModel.findBySyncName("Letter", 1, outer.getFileId(), ctx).getFileId());

        RemoteEntry gone = new RemoteEntry();
        gone.name = "Box";
        gone.isFolder = true;
        // Renaming a folder that no longer exists remotely must return false.
        assertFalse(new DriveStorage(ctx, "someone@example.com").rename(gone, "Crate"));
    }

    @Test
    public void folderRenamedLocallyKeepsItsDocumentsWithDropbox() throws Exception {
        settings.setSyncDriveType(1);
        settings.setSyncAccount("dropbox.user");
        // Linking the Dropbox account is what lets sync run; unlinkedDropboxDoesNotSync skips this
        // call and nothing is uploaded.
        DbxAccountManager.getInstance(ctx, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET").startLink(new Fragment(), 4);
        FileModel trips = folder(null, "Trips");
        DocumentModel rome = document(trips.getFileId(), "Rome", 1);
        sync();
        assertTrue(new File(cloud, "dropbox/Trips/Rome.sds").isFile());

        // At millisecond resolution, a rename in the same millisecond as the last sync could carry
        // an equal timestamp.
        Thread.sleep(5); // the rename is later than the synced folder
        assertTrue(new FileModel(ctx).loadById(trips.getFileId()).rename("Travel"));
        sync();

        assertTrue(new File(cloud, "dropbox/Travel/Rome.sds").isFile());
        assertFalse(new File(cloud, "dropbox/Trips").exists());
        // The document row keeps its id and parent after the rename, so it was moved remotely and
        // not deleted and imported again.
        assertEquals(rome.getDocumentId(), FileModel.findBySyncName("Rome", 1, trips.getFileId(), ctx).getFileId());
    }

    @Test
    public void documentAddedRemotelyIsImportedWithDropbox() throws Exception {
        settings.setSyncDriveType(1);
        settings.setSyncAccount("dropbox.user");
        DbxAccountManager.getInstance(ctx, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET").startLink(new Fragment(), 4);
        document("Trip", 2);
        sync();
        File trip = new File(cloud, "dropbox/Trip.sds");
        assertTrue(trip.isFile());

        // another device's document
        Files.copy(trip.toPath(), new File(cloud, "dropbox/Receipt.sds").toPath());
        sync();

        FileModel receipt = local("Receipt");
        assertNotNull(receipt);
        assertEquals(2, DocumentPage.listForFile(receipt.getFileId(), ctx).size());
        assertTrue(new File(cloud, "dropbox/Trip.sds").isFile());
    }

    @Test
    public void unlinkedDropboxDoesNotSync() throws Exception {
        settings.setSyncDriveType(1);
        settings.setSyncAccount("dropbox.user");
        document("Private", 1);

        // No link call was made, so this sync runs with an unlinked Dropbox account.
        sync();

        assertFalse(new File(cloud, "dropbox/Private.sds").exists());
        // The document is left modified, so it would still upload after sync is set up again.
        assertTrue(local("Private").isModified());
        // taken as a removed account: sync is turned off and the account cleared
        assertFalse(settings.isSyncEnable());
        assertEquals("", settings.getSyncAccount());
    }
}
