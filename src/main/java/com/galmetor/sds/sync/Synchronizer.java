/*
 * Performs a two-way sync between the local FileModel tree and a RemoteStorage by walking both
 * folder trees recursively. sync() reads a stored force-sync time: within ten minutes of it, it
 * only registers a periodic sync. Otherwise it pushes local changes, then pulls remote ones, and
 * records both timestamps. Both walks depend on the store keeping a current-folder position, so
 * each call opens its folder with openFolder, recurses into subfolders, and ends with goUp.
 * Documents travel as ".sds" zip archives built from the item's XML and images folder, optionally
 * with a PDF, while folders are created or renamed directly.
 */
package com.galmetor.sds.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.accounts.GenericAccountService;
import com.galmetor.sds.data.DocumentModel;
import com.galmetor.sds.data.FileModel;
import com.galmetor.sds.data.PdfCreator;
import com.galmetor.sds.util.AppUtils;
import com.galmetor.sds.util.ZipArchiver;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Synchronizer {
    
    /**
     * Supplies the force-sync time that sync() checks, and stores the last-sync and force-sync
     * times after a full run.
     */
    private LocalSettings prefs;
    private RemoteStorage store;
    private Context context;
    
    public Synchronizer(RemoteStorage store, Context context){
        this.store = store;
        this.context = context;
        
        prefs = new LocalSettings(context);
    }

    /**
     * Any exception from either walk is only printed. A failure in push also skips pull, and it
     * leaves both timestamps unchanged, so the next call retries the full sync.
     */
    public void sync() {
        
        try {
            
            long now = System.currentTimeMillis();
            long lastSync = prefs.getForceSyncDate();

            Log.d("Synchronizer", "Check Last Sync");
            Log.d("Synchronizer", "Passed: "+(now-lastSync));
            
            // Synced less than ten minutes ago: only schedule the periodic sync
            if( lastSync!=0 && (now-lastSync)<10*60*1000 ){
                
                Bundle options = new Bundle();
                // The period is in seconds, so 10*60 is ten minutes, which matches the 10*60*1000
                // = 600000 ms window checked above.
                ContentResolver.addPeriodicSync(GenericAccountService.getAccount(), "com.galmetor.sds.contentprovider", options, 10*60);
                
            } else {
            
                // Both walks start at the root (null local parent, null remote folder). Push runs
                // first, so local changes are sent before remote entries are compared with the
                // local records.
                pushSdsItems(null, null);
                pullSdsItems(null, null);

                prefs.setLastSyncDate(System.currentTimeMillis());
                prefs.setForceSyncDate(System.currentTimeMillis());

            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Walks the local items under parent (null for the root) while the store sits in remoteParent.
     * For each item it decides whether to delete remotely, upload, rename or download, based on
     * the modified and deleted flags and the two modification times.
     */
    private void pushSdsItems(Integer parent, RemoteEntry remoteParent) throws IOException {
     
        List<FileModel> items = FileModel.listByParent(context, parent);
        store.openFolder(remoteParent);
        
        for (FileModel item : items) {
            
            // findFile matches against this probe entry, which carries only the sync name and the
            // folder flag (type 0 means folder).
            RemoteEntry findMe = new RemoteEntry();
            findMe.name = item.getSyncName();
            
            if(item.getType().intValue()==0){
                findMe.isFolder = true;
            }
            
            RemoteEntry remoteItem = null;
            
            remoteItem = store.findFile(findMe);

            
            // Items locked with value 1 are skipped, and for a folder its children are not
            // visited.
            if(item.getLockedBy() == 1){
                continue;
            }
            
            if (item.isModified()) {

                // A local deletion is sent even when findFile found nothing, through a probe entry
                // that gives deleteFile a name and folder flag. The local record is removed only
                // if deleteFile returns true.
                if (item.isDeleted()) {
                    
                    if(remoteItem==null){
                        remoteItem = new RemoteEntry();
                        remoteItem.isFolder = item.getType().intValue()==0;
                        remoteItem.name = item.getSyncName();
                    }
                    
                    if (store.deleteFile(remoteItem)) {
                        FileModel.deleteFileById(item.getFileId(), true, context);
                    }
                } else {
                    
                    if ( remoteItem == null ) {

                        remoteItem = createRemoteItem(item);
                        
                    } else {

                        // The comparison is strict. For example, local 2000 against remote 1500
                        // uploads, while equal times fall to the download branch. When local is
                        // newer and the sync name still equals the current name, the item is sent
                        // again. Otherwise it was renamed locally, and resolveConflict renames or
                        // replaces the remote entry.
                        if (item.getModificationDate() > (remoteItem.modifiedTime.getValue())) {
                            
                            if (item.getSyncName().equals(item.getName())) {

                                remoteItem = createRemoteItem(item);

                            } else {

                                remoteItem = resolveConflict(item, remoteItem);

                            }

                        } else {

                            Log.d("date", "sds date:"+(new Date(item.getModificationDate())));
                            Log.d("date", "google date:"+(new Date(remoteItem.modifiedTime.getValue())));
                            downloadItem(remoteItem, parent);

                        }
                    }
                    
                }

            } else {

                // An unmodified item with no remote counterpart is taken as removed remotely and
                // is deleted locally.
                if (remoteItem == null && item.getLockedBy() != 1) {
                    
                    FileModel.deleteFileById(item.getFileId(), true, context);
                    
                }

            }
            
            if(item.getType().intValue()==0){
                // remoteItem is null here if the folder was removed remotely (and so deleted
                // locally) or creating or renaming it failed (its items wait for a later sync).
                // Such a folder is not entered, so the store stays in this folder.
                if(!item.isDeleted() && remoteItem != null){
                    pushSdsItems(item.getFileId(), remoteItem);
                }
            }

        }   
        
        // Returns the store to the enclosing folder, balancing the openFolder call at the top.
        store.goUp();
        
    }
    
    /**
     * Mirrors one remote folder into local records. Unknown entries are created (folders) or
     * downloaded (documents), and known ones are downloaded when the remote time is strictly
     * newer. Every remote folder is then recursed into with its local id as parent.
     */
    private void pullSdsItems(Integer parent, RemoteEntry remoteParent) throws IOException {
     
        store.openFolder(remoteParent);
        
        for (RemoteEntry remoteItem : store.listFiles()) {
            
            // The ".sds" suffix is stripped to compare with local sync names. Deleted local
            // records are included, so a remote entry whose local copy was deleted is matched
            // rather than treated as new.
            FileModel item = FileModel.findBySyncNameIncludingDeleted(remoteItem.name.replace(".sds", ""), 
                            (remoteItem.isFolder)?0:1, parent, context);
            if (item == null) {

                if (remoteItem.isFolder) {
                    FileModel parentFolder = new FileModel(context);
                    parentFolder.setFileId(parent);
                    item = parentFolder.createFolder(remoteItem.name);
                    item.markSynced(remoteItem.modifiedTime.getValue());
                } else {
                    item = downloadItem(remoteItem, parent);
                }
            } else {
                if ( remoteItem.modifiedTime.getValue() > item.getModificationDate() ) {
                    item = downloadItem(remoteItem, parent);
                }
            }
            
            if(remoteItem.isFolder){
                pullSdsItems(item.getFileId(), remoteItem);
            }
            
        }
        
        store.goUp();
        
    }

    /**
     * For a folder, finds the local folder by sync name and renames it to the remote name, or
     * creates it, marking it synced with the remote time. For a document, downloads the zip into
     * the app directory and imports it. In that case the returned FileModel is the one constructed
     * at the top from the context, not a record returned by the import.
     */
    private FileModel downloadItem(RemoteEntry remoteItem, Integer parent) throws IOException {

        FileModel item = new FileModel(context);
        
        if (remoteItem.isFolder) {
            
            item = FileModel.findBySyncName(remoteItem.name.replace(".sds", ""), 0, parent, context);
            if (item==null) {
                FileModel parentFolder = new FileModel(context);
                parentFolder.setFileId(parent);
                item = parentFolder.createFolder(remoteItem.name);
                item.markSynced(remoteItem.modifiedTime.getValue());
            }else{
                if(item.rename(remoteItem.name)){
                    item.markSynced(remoteItem.modifiedTime.getValue());
                }
            }
            
        } else {

            String zipDirectory = AppUtils.getAppDirectory();
            
            if (store.downloadFile(zipDirectory, remoteItem)) {
                // Slashes are removed from the remote name to form one file name in the app
                // directory, so "a/b.sds" becomes "<dir>ab.sds".
                String zipPath = zipDirectory + remoteItem.name.replace("/", "");
                File zipFile = new File(zipPath);
                
                try {
                    DocumentModel document = new DocumentModel(parent, context);
                    document.importDocument(zipPath, parent, remoteItem.name, remoteItem.modifiedTime.getValue());
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } finally{
                    // The zip is deleted whether or not the import succeeded. Import failures are
                    // only printed.
                    zipFile.delete();
                }
            }
            
        }
        return item;
    }
    
    /**
     * Handles a local rename. A folder's remote entry is renamed, or created if absent. A
     * document's remote entry is deleted and the archive is uploaded again under the new name.
     * Returns null when the remote step fails, and push then does not enter that folder.
     */
    private RemoteEntry resolveConflict(FileModel item, RemoteEntry remoteItem) throws IOException {
        
        RemoteEntry rem = null;
        
        if (item.getType().intValue() == 0) {
            
            if (remoteItem != null) {
                
                if(store.rename(remoteItem, item.getName())){
                    item.markSynced(remoteItem.modifiedTime.getValue());    
                    rem = remoteItem;
                }
                
            } else {
                
                rem = store.createFolder(item.getName());
                if(rem!=null){
                    item.markSynced(rem.modifiedTime.getValue());
                }
                
            }
            
            
            
        } else {
            
            if (remoteItem != null) {
                
                if(store.deleteFile(remoteItem)){
                    rem = uploadItem(item);
                }
                
            } else {
                
                rem = uploadItem(item);
                
            }
            
        }
        
        return rem;
        
    }

    /**
     * Folders are marked synced here and documents inside uploadItem. Returns null when creation
     * or upload fails.
     */
    private RemoteEntry createRemoteItem(FileModel item) throws IOException {
        
        RemoteEntry rem = null;
        
        if (item.getType().intValue() == 0) {
            
            rem = store.createFolder(item.getName());
            
            if(rem!=null){
                item.markSynced(rem.modifiedTime.getValue());
            }
            
        } else {
            
            rem = uploadItem(item);
            
        }
        
        return rem;
        
    }

    /**
     * Zips the item's XML and images folder to "<appDir><name>.sds", uploads it, and, if the
     * setting is on, creates and uploads a PDF. When the PDF is created, the result of its upload
     * replaces the zip's entry as the return value. The recorded sync time then comes from the
     * PDF, and a null PDF upload makes the method return null.
     */
    private RemoteEntry uploadItem(FileModel item) {

        RemoteEntry rem = null;
        
        String zipDir = AppUtils.getAppDirectory();
        String path = zipDir + item.getName().replace("/", "");
        String fullPath = (path + ".sds");

        try {

            String xml = item.toXml();
            
            ZipArchiver ar = new ZipArchiver(item.getImagesFolderName(), fullPath, xml);
            ar.zip();

            rem = store.uploadFile(fullPath, "application/zip", item.getName()+".sds");

            LocalSettings prefs = new LocalSettings(context);
            if (rem != null && prefs.isSyncIncludePdf()) {

                // The PDF is read from a "PDF" subfolder of the images folder, named after the
                // item with slashes removed.
                String pdfFolder = item.getImagesFolderName() + File.separator + "PDF";
                String pdfFilePath = pdfFolder + File.separator + item.getName().replace("/", "") + ".pdf";
                
                PdfCreator pdfCreator = new PdfCreator();
                if (pdfCreator.createPdf(context, item.getFileId(), null, null, false, null)) {

                    rem = store.uploadFile(pdfFilePath, "application/pdf", item.getName()+".pdf");
                    
                }

            }

            if(rem!=null){
                item.markSynced(rem.modifiedTime.getValue());
            }
                
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
            return null;
            
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
            return null;
            
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
            
        }finally{
            // The temporary zip is removed on every path, including the early returns in the catch
            // blocks.
            File f = new File(fullPath);
            f.delete();
        }
  
        return rem;
        
    }
    
}
