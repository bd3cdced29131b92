/*
 * Wraps rows of a file table, exposed through a content provider, in which folders (type 0) and
 * documents are linked into a tree by parent_id. An instance holds one row's fields in memory.
 * Loaders such as loadById, readFromCursor, listByParent and the find methods fill those fields.
 * Mutators such as rename, createFolder, setImportant and markSynced write straight back through
 * the ContentResolver, setting is_modified and a fresh modification_date, while markSynced clears
 * the flag. The parentId field also names the folder whose children queryChildren and getChildren
 * list, so tree walkers set it to a row's own id before descending. Deletion is either soft
 * (is_deleted=1) or permanent, and protection flags live in shared preferences keyed by file id.
 */
package com.galmetor.sds.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.util.Log;
import android.util.Xml;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.backend.contentProvider.ProviderUris;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * FileModel class provides access to the file table
 */
public class FileModel {

    /**
     * Source of string resources, LocalSettings and shared preferences; the resolver below is
     * taken from it and serves every query and write of the instance.
     */
    private Context context;
    private ContentResolver resolver;

    /**
     * Null until a row is loaded or set; rename, setImportant, markSynced and toXml build their
     * "_id=" selections from it, and createFolder, isNameTaken and nextDefaultName treat it as the
     * parent folder.
     */
    private Integer fileId;
    /**
     * In the query methods both null and 0 mean the top level and become "parent_id IS NULL";
     * queryChildren and isNameTakenInParent rewrite a 0 here to null.
     */
    private Integer parentId;
    /**
     * 0 marks a folder, as createFolder writes and rename's error choice shows; name checks only
     * compare rows of the same type.
     */
    private Integer type;
    private String name;
    private boolean important;
    private String pageId;
    private String imagePath;
    /**
     * A filesystem path; deleteFileById removes the directory tree found there.
     */
    private String imagesFolderName;
    /**
     * Last value computed by nextDefaultName.
     */
    private String defaultName;
    private long modificationDate;
    private long creationDate;
    /**
     * Filled only by listByParent from the locked_by column.
     */
    private int lockedBy;
    public String getImagesFolderName() {
        return imagesFolderName;
    }

    public void setImagesFolderName(String imagesFolderName) {
        this.imagesFolderName = imagesFolderName;
    }


    public void setImagePath(String imagePath){
        this.imagePath = imagePath;
    }

    public void setPageId(String pageId){
        this.pageId = pageId;
    }

    public String getImagePath(){
        return this.imagePath;
    }

    public void setFileId(Integer fileId) {
        this.fileId = fileId;
    }

    /**
     * User-facing message left by rename and createFolder when they fail; rename sets it to an
     * empty string when the name is unchanged.
     */
    private String error;

    public String getError() {
        return this.error;
    }


    public Integer getFileId() {
        return fileId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }

    /**
     * A null argument clears the parent, but a 0 is ignored and the old value stays. Because
     * readFromCursor and loadById pass getInt of parent_id, a NULL column that reads as 0 keeps
     * the parent given to the constructor; for example a model built with parent 5 keeps 5.
     */
    public void setParentId(Integer parentId) {
        if (parentId != null) {
            if (parentId != 0)
                this.parentId = parentId;
        } else
            this.parentId = parentId;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Set only by the loaders from is_deleted; nothing here writes it back.
     */
    private boolean deleted;

    private void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    /**
     * Name under which the row was last synced; findBySyncName matches on it rather than on name.
     */
    private String syncName;

    private void setSyncName(String syncName) {
        this.syncName = syncName;
    }

    public String getSyncName() {
        return this.syncName;
    }

    private void setModificationDate(long modificationDate) {
        this.modificationDate = modificationDate;
    }

    public long getModificationDate() {
        return this.modificationDate;
    }

    private void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public long getCreationDate() {
        return this.creationDate;
    }


    /**
     * Mirrors is_modified; only listByParent fills it.
     */
    private boolean modified;

    private void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isModified() {
        return this.modified;
    }

    public void setLockedBy(int lockedBy) {
        this.lockedBy = lockedBy;
    }

    public int getLockedBy() {
        return this.lockedBy;
    }

    /**
     * Assigns the field directly, so unlike setParentId a 0 is stored as given.
     */
    public FileModel(Integer parentId, Context context) {
        initialize(context);
        this.parentId = parentId;
    }

    public FileModel(Context context) {
        initialize(context);
    }

    /**
     * The type defaults to 0, so a fresh model checks names among folders in createFolder and
     * rename.
     */
    private void initialize(Context context) {
        resolver = context.getContentResolver();
        this.context = context;
        parentId = null;
        fileId = null;
        type = 0;
    }

    /**
     * No selection is passed, so every row in the table, deleted ones included, is flagged for
     * sync.
     */
    public static void markAllModified(Context context) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_modified", 1);
        context.getContentResolver().update(ProviderUris.fileUri, contentValues, null, null);
    }

    /**
     * Deletes depth-first: children are handled first, then the protection flag and the images
     * folder are removed, then the row itself. Only non-deleted children are visited because
     * queryChildren filters on is_deleted=0. With permanent set the row is removed from the table;
     * otherwise the document's pages are deleted one by one and the row is marked deleted and
     * modified, so sync can see the removal.
     */
    public static void deleteFileById(int fileId, boolean permanent, Context context) {

        Log.d("FileModel", "deleted file id: " + fileId);
        FileModel fileModel = new FileModel(context).loadById(fileId);
        // Pointing the loaded model's parentId at its own id makes getChildren list this row's
        // children instead of its siblings.
        fileModel.setParentId(fileId);
        FileModel[] fileModelChildren = fileModel.getChildren();
        if (fileModelChildren != null) {
            Log.d("FileModel", "number of children" + fileModelChildren.length);
            for (int i = 0; i < fileModelChildren.length; i++) {
                deleteFileById(fileModelChildren[i].getFileId(), permanent, context);
            }
        }
        fileModel.setProtected(context, false);
        // delete images folder
        Log.d("FileModel", "ImagesFolderName" + fileModel.getImagesFolderName());
        if (fileModel.getImagesFolderName() != null) {
            // The folder is removed in both modes, so a soft-deleted file loses its images on
            // disk.
            FileModel.deleteRecursively(new File(fileModel.getImagesFolderName()));
        }

        String selection = "_id=" + fileId;
        if (permanent == true) {
            context.getContentResolver().delete(ProviderUris.fileUri, selection, null);
        } else {

            // Pages are removed before the row is flagged, using the id passed in rather than the
            // loaded one.
            List<DocumentPage> docPageList = DocumentPage.listForFile(fileId, context);
            for (int i = 0; i < docPageList.size(); i++) {
                DocumentPage.delete(docPageList.get(i).getId(), fileId, context);
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put("is_deleted", 1);
            contentValues.put("is_modified", 1);
            contentValues.put("modification_date", Calendar.getInstance().getTime().getTime());
            context.getContentResolver().update(ProviderUris.fileUri, contentValues, selection, null);
        }
    }

    /**
     * Children are deleted before their directory because File.delete only removes empty
     * directories; any failure from delete is ignored.
     */
    public static void deleteRecursively(File resource) {

        if (resource.isDirectory()) {
            File[] children = resource.listFiles();
            for (File child : children) {
                deleteRecursively(child);
            }
        }

        resource.delete();
    }

    /**
     * Returns false at once if the resource does not exist, or as soon as a plain file fails to
     * delete. Results from subdirectories are not checked, but a subdirectory left non-empty makes
     * the final delete of the parent fail, so the result is still false. For example, a/ holding a
     * locked file gives false for a/, and then the delete of the outer directory also fails.
     */
    public static boolean deleteFileTree(File resource) {
        boolean success = false;
        if (!resource.exists()) return success;
        File[] files = resource.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteFileTree(files[i]);
                } else {
                    boolean deleteFile = files[i].delete();
                    if (deleteFile == false) return success;
                }
            }
        }
        success = resource.delete();
        return success;
    }

    /**
     * The array is sized from the cursor count and filled in cursor order, so it is empty rather
     * than null when there are no children. Each child is a new model that inherits this model's
     * parentId through readFromCursor.
     */
    public FileModel[] getChildren() {

        Cursor cursor = queryChildren(-1);
        Log.d("test", "cursor count" + cursor.getCount());

        FileModel[] childrenFileModel = new FileModel[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            childrenFileModel[i] = readFromCursor(cursor, null);
            i++;
        }
        cursor.close();
        return childrenFileModel;
    }

    /**
     * Returns an open cursor over the view that the caller must close. Rows come sorted by type
     * first, so folders (0) come before other types, then by the user's sort setting from
     * LocalSettings. A parentId of 0 is rewritten to null on the field itself, not just for this
     * query.
     */
    public Cursor queryChildren(int mode) {

        LocalSettings ls = new LocalSettings(context);
        if (parentId != null && parentId == 0) {
            parentId = null;
        }

        String[] projection = new String[]{"_id", "name", "type", "is_important", "parent_id", "image_path", "page_id", "images_folder_name", "creation_date"};
        String sortOrder = "type," + ls.getSortingType();
        String selection = "is_deleted=0 and ";
        if (parentId == null) {
            selection += "parent_id IS NULL";
        } else {
            selection += "parent_id=" + parentId;
        }
        Cursor cursor = resolver.query(ProviderUris.vwfileUri, projection, selection, null, sortOrder);

        return cursor;
    }

    /**
     * Column positions follow the queryChildren and queryImportant projections: 0 id, 1 name, 2
     * type, 3 important, 4 parent. Image path and page id are read only when there are more than
     * five columns, and the images folder only when there are more than seven. Column 8 is read
     * without a check, so the cursor needs at least nine columns.
     */
    public FileModel readFromCursor(Cursor cursor, FileModel fileModel) {
        if (fileModel == null)
            fileModel = new FileModel(parentId, context);

        fileModel.setFileId(cursor.getInt(0));
        fileModel.setName(cursor.getString(1));
        fileModel.setType(cursor.getInt(2));
        fileModel.setImportantFlag(cursor.getInt(3));

        fileModel.setParentId(cursor.getInt(4));

        if (cursor.getColumnCount() > 5) {
            fileModel.setImagePath(cursor.getString(5));
            fileModel.setPageId(cursor.getString(6));
        }
        if (cursor.getColumnCount() > 7) {
            fileModel.setImagesFolderName(cursor.getString(7));
        }
        fileModel.setCreationDate(cursor.getLong(8));
        return fileModel;
    }

    /**
     * Any non-zero value counts as important, so 1 and 2 are both true.
     */
    private void setImportantFlag(int value) {
        if (value == 0)
            important = false;
        else
            important = true;
    }

    /**
     * Reads the file table, not the view, so soft-deleted rows load as well. A new model is
     * returned even when no row matches; its fileId then stays null and it carries this model's
     * parentId.
     */
    public FileModel loadById(int id) {
        String[] projection = new String[]{"_id", "name", "type", "is_important", "parent_id", "images_folder_name", "sync_name", "is_deleted"};
        String selection = "_id=" + id;
        Cursor c = context.getContentResolver().query(ProviderUris.fileUri, projection,
                selection,
                null, null);
        FileModel file = new FileModel(parentId, context);
        if (c.moveToFirst()) {

            file.setFileId(c.getInt(0));
            file.setName(c.getString(1));
            file.setType(c.getInt(2));
            file.setImportantFlag(c.getInt(3));
            file.setParentId(c.getInt(4));
            file.setImagesFolderName(c.getString(5));
            file.setSyncName(c.getString(6));

            // The flag is compared as text, so any value other than "0" marks the model deleted.
            file.setDeleted(!c.getString(7).equals("0"));
        }
        c.close();
        return file;
    }

    /**
     * First moves the row identified by this model's fileId under id and flags it modified. It
     * then inserts a new row named currentCopyName with the given sync name and type, is_deleted=1
     * and fresh timestamps, placed under parentId when that is not null. The returned value is the
     * initial false.
     */
    public boolean insertCopy(Integer id, Integer parentId, String syncName, int type, String currentCopyName) {
        Boolean result = false;


        ContentValues oldValues = new ContentValues();
        oldValues.put("parent_id", id);
        oldValues.put("is_modified", 1);
        oldValues.put("modification_date", Calendar.getInstance().getTime().getTime());
        String selection = "_id=" + this.fileId;
        resolver.update(ProviderUris.fileUri, oldValues, selection, null);

        ContentValues values = new ContentValues();
        values.put("name", currentCopyName);
        values.put("sync_name", syncName);
        values.put("type", type);
        values.put("is_deleted", 1);
        values.put("is_modified", 1);
        values.put("last_opening_date", System.currentTimeMillis());
        values.put("modification_date", Calendar.getInstance().getTime().getTime());
        values.put("creation_date", Calendar.getInstance().getTime().getTime());
        if (parentId != null)
            values.put("parent_id", parentId);

        resolver.insert(ProviderUris.fileUri, values);

        return result;
    }

    /**
     * A blank name sets a folder or document error depending on type. A name exactly equal to the
     * current one succeeds without a write. Otherwise the trimmed name must be free among live
     * siblings of the same type. Example: renaming "Tax" to "Tax " is not equal, the check trims
     * it to "Tax", finds this row itself, and reports a duplicate.
     */
    public boolean rename(String newName) {
        Boolean result = false;

        if (newName.trim().equals("")) {
            if (this.type == 0) {
                error = context.getString(R.string.EmptyFolderName);
            } else {
                error = context.getString(R.string.EmptyDocumentName);
            }
        } else {
            if (!newName.equals(name)) {
                if (!isNameTakenInParent(newName)) {
                    // Rename file
                    ContentValues values = new ContentValues();
                    values.put("name", newName.trim());
                    values.put("is_modified", 1);
                    values.put("modification_date", Calendar.getInstance().getTime().getTime());
                    String selection = "_id=" + this.fileId;
                    resolver.update(ProviderUris.fileUri, values, selection, null);
                    result = true;
                } else {
                    error = newName + " " + context.getString(R.string.RedundantFolderName);
                }
            } else {
                error = "";
                result = true;
            }
        }

        return result;
    }

    /**
     * This model acts as the parent: the new folder's parent_id is this model's fileId, and names
     * are checked among its children. Returns null and sets error when the name is blank or taken.
     * On success the inserted row is read back by sync name, which is why sync_name is set to the
     * trimmed name.
     */
    public FileModel createFolder(String folderName) {

        FileModel fileModel = null;

        Boolean result = false; // Result of the creation
        if (folderName.trim().equals("")) { // Folder name was not filled, display error message
            error = context.getString(R.string.EmptyFolderName);
        } else {

            if (!isNameTaken(folderName)) { // Ensure that folder name is not already taken
                // Create new folder
                ContentValues values = new ContentValues();
                values.put("name", folderName.trim());      // Set folder name
                values.put("sync_name", folderName.trim());
                values.put("type", 0);      // Folder
                values.put("is_deleted", 0);//NOT_DELETED
                values.put("is_important", 0);
                values.put("is_modified", 1);
                values.put("modification_date", Calendar.getInstance().getTime().getTime());      // Set date of modification
                values.put("last_opening_date", Calendar.getInstance().getTime().getTime());       // Set date of last opening
                values.put("creation_date", Calendar.getInstance().getTime().getTime());
                values.put("parent_id", fileId);                            // Set parent folder

                resolver.insert(ProviderUris.fileUri, values);                  // Save new folder
                result = true;

                fileModel = findBySyncName(folderName.trim(), 0, fileId, context);

            } else {
                error = folderName + " " + context.getString(R.string.RedundantFolderName);
            }
        }
        return fileModel;
    }

    /**
     * Counts live rows of this model's type with the same trimmed name under parentId. Quotes are
     * doubled for the SQL literal, so O'Neil becomes 'O''Neil'. Any match, including this row
     * itself, counts as taken.
     */
    private boolean isNameTakenInParent(String name) {

        if (parentId != null && parentId == 0) {
            parentId = null;
        }

        String selection = "is_deleted=0 and ";
        selection += "type = " + this.type + " and ";
        name = name.trim().replace("'", "''");
        selection += "name='" + name + "' and ";

        if (parentId == null) {
            selection += "parent_id IS NULL";
        } else {
            selection += "parent_id" + "=" + parentId;
        }

        String[] projection = new String[]{"_id", "parent_id"};
        Cursor c = resolver.query(ProviderUris.fileUri, projection,
                selection,
                null, null);

        int cursorCount = c.getCount();
        c.close();
        Log.d("FileModel", cursorCount + "");
        return cursorCount > 0;
    }

    /**
     * Same check as isNameTakenInParent, but among the children of this row (parent_id = fileId);
     * a fileId of 0 is rewritten to null on the field.
     */
    private boolean isNameTaken(String name) {

        if (fileId != null && fileId == 0) {
            fileId = null;
        }

        String selection = "is_deleted=0 and ";
        selection += "type = " + this.type + " and ";
        name = name.trim().replace("'", "''");
        selection += "name='" + name + "' and ";

        if (fileId == null) {
            selection += "parent_id IS NULL";
        } else {
            selection += "parent_id" + "=" + fileId;
        }

        String[] projection = new String[]{"_id", "parent_id"};
        Cursor c = resolver.query(ProviderUris.fileUri, projection,
                selection,
                null, null);

        int cursorCount = c.getCount();
        c.close();
        Log.d("FileModel", cursorCount + "");
        return cursorCount > 0;
    }

    /**
     * Finds the largest number N among live folders in this folder named "<label> N", where label
     * is the add_folder string. It strips the label and casts the rest to an integer, then returns
     * N+1. Example: "<label> 2" and "<label> 7" give 7, so the result is "<label> 8". With no
     * match, MAX yields NULL, which reads as 0, giving 1.
     */
    public String nextDefaultName() {
        String addFolderName = context.getResources().getString(R.string.add_folder);
        String[] projection = new String[]{" max(CAST(replace(name,'" + addFolderName + "','') as integer))"};

        String selection = "type=0 and is_deleted = 0  and ";
        selection += "name LIKE '" + addFolderName + " %' and ";

        if (fileId == null) {
            selection += "parent_id IS NULL";
        } else {
            selection += "parent_id" + "=" + fileId;
        }

        Cursor c = resolver.query(ProviderUris.fileUri, projection,
                selection,
                null, null);
        int max = 0;
        if (c.moveToFirst()) {
            max = c.getInt(0);
        }
        int number = max + 1;
        defaultName = context.getResources().getString(R.string.add_folder) + " " + number;
        return defaultName;
    }

    /**
     * Updates the in-memory flag and the row together, and flags the row for sync.
     */
    public void setImportant(boolean isSelected) {
        Log.d("Isselected", isSelected + "");
        this.important = isSelected;

        ContentValues values = new ContentValues();
        values.put("is_important", isSelected ? 1 : 0);
        values.put("is_modified", 1);
        values.put("modification_date", Calendar.getInstance().getTime().getTime());      // Set date of modification
        String selection = "_id=" + this.fileId;
        resolver.update(ProviderUris.fileUri, values, selection, null);
    }

    /**
     * Post-order walk that flags every row in the subtree, the given file last. The file's
     * parentId is swapped to its own id only for the getChildren call and then restored, so the
     * caller's model keeps its parent. A restored 0 is ignored by setParentId, which leaves the
     * file's own id in place.
     */
    public void markTreeModified(FileModel file) {

        Integer parentId = file.getParentId();
        file.setParentId(file.getFileId());
        FileModel[] children = file.getChildren();
        file.setParentId(parentId);
        for (int i = 0; i < children.length; i++) {
            markTreeModified(children[i]);
        }

        ContentValues values = new ContentValues();
        values.put("is_modified", 1);
        values.put("modification_date", Calendar.getInstance().getTime().getTime());      // Set date of modification
        String selection = "_id=" + file.getFileId();
        resolver.update(ProviderUris.fileUri, values, selection, null);

    }

    public boolean isImportant() {
        return this.important;
    }


    /**
     * notifyForDescendants is false, so only changes notified on exactly fileUri reach the
     * observer.
     */
    public void registerObserver(ContentObserver contentObserver) {
        this.resolver.registerContentObserver(ProviderUris.fileUri, false, contentObserver);
    }

    public void unregisterObserver(ContentObserver contentObserver) {
        this.resolver.unregisterContentObserver(contentObserver);
    }

    /**
     * Escapes quotes, then the LIKE wildcards with a backslash, so the text matches literally in
     * name, ocr or note. Example: "50%" becomes the pattern '%50\%%'. The limit rides on the sort
     * string, so at most 10 distinct ids come back, folders first and then by name ignoring case.
     * Only id, name and type are filled.
     */
    public static ArrayList<FileModel> searchByName(String name, Context context) {

        String[] projection = new String[]{" DISTINCT _id", "name", "type"};
        name = name.replace("'", "''").replace("_", "\\_").replace("%", "\\%");
        String selection = "name".replace("'", "''") + " like '%" + name + "%' ESCAPE '\\' or ";
        selection += "ocr" + " like '%" + name + "%' ESCAPE '\\' or ";
        selection += "note" + " like '%" + name + "%' ESCAPE '\\'";

        String sortOrder = "type,name COLLATE NOCASE ASC";
        String limit = " LIMIT 10";
        ArrayList<FileModel> result = new ArrayList<FileModel>();
        Cursor c = context.getContentResolver()
                .query(ProviderUris.searchFilesViewUri, projection, selection, null, sortOrder + limit);
        while (c.moveToNext()) {
            FileModel file = new FileModel(context);
            file.setFileId(c.getInt(0));
            file.setName(c.getString(1));
            file.setType(c.getInt(2));
            result.add(file);
        }
        return result;
    }


    /**
     * Recurses upward through parent_id until a row whose parent reads as 0 (top level),
     * prepending ancestors. Example: a document "Doc" in top-level folder "Box" gives "/Box/Doc".
     * The row must exist, since the first row is read without checking moveToFirst.
     */
    public String buildPath(Integer fileId)
    {
        String path = "";

        String[] projection = new String[]{"parent_id", "name"};

        String selection = "_id = " + fileId;

        Cursor c = resolver.query(ProviderUris.fileUri, projection,
                selection,
                null, null);
        c.moveToFirst();
        if (c.getInt(0) != 0)
            path += buildPath(c.getInt(0));

        path += "/" + c.getString(1);
        return path;

    }

    /**
     * Reads the file table with no is_deleted filter, so soft-deleted rows are included with their
     * deleted flag set. Rows are sorted by type, then by modification date ascending. A null
     * parentId lists the top level.
     */
    public static ArrayList<FileModel> listByParent(Context context, Integer parentId) {


        String[] projection = new String[]{"_id", "name", "type", "modification_date", "is_important", "is_deleted", "is_modified", "sync_name", "locked_by", "images_folder_name"};
        String selection;
        String sortString = "modification_date";
        sortString = "type" + "," + sortString;

        if (parentId != null)
            selection = "parent_id = " + parentId;
        else
            selection = "parent_id IS NULL ";

        ArrayList<FileModel> result = new ArrayList<FileModel>();
        Cursor c = context.getContentResolver()
                .query(ProviderUris.fileUri, projection, selection, null, sortString);
        while (c.moveToNext()) {
            FileModel file = new FileModel(context);
            file.setFileId(c.getInt(0));
            file.setName(c.getString(1));
            file.setType(c.getInt(2));
            file.setModificationDate(c.getLong(3));
            // The field is set directly because setImportant would also write to the database;
            // here only the value 1 counts as important.
            if (c.getInt(4) == 1)
                file.important = true;
            else
                file.important = false;

            if (c.getInt(5) == 1)
                file.setDeleted(true);
            else
                file.setDeleted(false);

            if (c.getInt(6) == 1)
                file.setModified(true);
            else
                file.setModified(false);
            file.setSyncName(c.getString(7));
            file.setLockedBy(c.getInt(8));
            file.setImagesFolderName(c.getString(9));
            result.add(file);
        }
        return result;
    }

    /**
     * Builds one XML document for this file: a file element with one child per column of its row,
     * then a pdfsettings element, then pages, each page carrying its annotations. Column names
     * containing "date" are written as long numbers; other null values leave empty elements. The
     * pdfsettings element stays empty when the file has no settings row.
     */
    public String toXml() throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        String[] projection = new String[]{"_id", "type", "name", "is_important", "creation_date", "modification_date", "last_opening_date", "parent_id", "is_modified", "is_deleted", "locked_by", "images_folder_name"};

        String selection = "_id = " + fileId;

        Cursor c = resolver.query(ProviderUris.fileUri, projection,
                selection,
                null, null);
        // The result is only logged; the column loop below reads the first row regardless.
        boolean moveToFirst = c.moveToFirst();
        Log.d("FileModel", "can move :" + moveToFirst);

        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "file");
        for (int i = 0; i < c.getColumnCount(); i++) {
            serializer.startTag("", c.getColumnName(i));
            if (!c.getColumnName(i).contains("date")) {
                if (c.getString(i) != null) {
                    serializer.text(c.getString(i));
                }
            } else
                serializer.text(c.getLong(i) + "");
            serializer.endTag("", c.getColumnName(i));
        }


        String[] projectionSetting = new String[]{"file_id", "generation_date", "is_include_annotations", "is_include_notes", "is_required_show", "is_include_margin", "is_include_titles", "page_size", "password"};
        String selectionSetting = "file_id = " + fileId;
        Cursor cSetting = resolver.query(ProviderUris.pdfSettingsUri, projectionSetting,
                selectionSetting,
                null, null);
        serializer.startTag("", "pdfsettings");

        if (cSetting.moveToFirst()) {
            for (int i = 0; i < cSetting.getColumnCount(); i++) {
                serializer.startTag("", cSetting.getColumnName(i));
                if (!cSetting.getColumnName(i).contains("date")) {
                    if (cSetting.getString(i) != null)
                        serializer.text(cSetting.getString(i));
                } else
                    serializer.text(cSetting.getLong(i) + "");
                serializer.endTag("", cSetting.getColumnName(i));
            }
        }
        serializer.endTag("", "pdfsettings");


        serializer.startTag("", "pages");

        String[] projectionPage = new String[]{"_id", "title", "is_ocred", "ocr", "note", "sequence", "image_path", "thumbnail_image_path", "file_id", "creation_date"};
        String selectionPage = "file_id = " + fileId;
        Cursor cPage = resolver.query(ProviderUris.pageUri, projectionPage,
                selectionPage,
                null, null);
        while (cPage.moveToNext()) {
            serializer.startTag("", "page");

            for (int i = 0; i < cPage.getColumnCount(); i++) {
                serializer.startTag("", cPage.getColumnName(i));
                if (!cPage.getColumnName(i).contains("date")) {
                    if (cPage.getString(i) != null)
                        serializer.text(cPage.getString(i));
                } else
                    serializer.text(cPage.getLong(i) + "");
                serializer.endTag("", cPage.getColumnName(i));
            }


            String[] projectionAnnotation = new String[]{"_id", "text", "x", "y", "page_id"};
            // Annotations are looked up per page by the page's own _id, read as text from column
            // 0.
            String selectionAnnotation = "page_id = " + cPage.getString(0);
            Cursor cAnnotation = resolver.query(ProviderUris.pageAnnotationUri, projectionAnnotation,
                    selectionAnnotation,
                    null, null);
            serializer.startTag("", "annotations");
            while (cAnnotation.moveToNext()) {
                serializer.startTag("", "annotation");
                for (int i = 0; i < cAnnotation.getColumnCount(); i++) {
                    serializer.startTag("", cAnnotation.getColumnName(i));
                    if (!cAnnotation.getColumnName(i).contains("date")) {
                        if (cAnnotation.getString(i) != null)
                            serializer.text(cAnnotation.getString(i));
                    } else
                        serializer.text(cAnnotation.getLong(i) + "");
                    serializer.endTag("", cAnnotation.getColumnName(i));
                }
                serializer.endTag("", "annotation");


            }
            serializer.endTag("", "annotations");
            serializer.endTag("", "page");

        }
        serializer.endTag("", "pages");

        serializer.endTag("", "file");
        serializer.endDocument();
        return writer.toString();
    }

    /**
     * Lists only live, important rows of type 1; the caller must close the cursor.
     */
    public static Cursor queryImportantDocuments(Context context) {

        String[] projection = new String[]{"_id"};
        String selection = "is_deleted=0 and is_important=1 and type= 1";
        String sortOrder = null;
        Cursor cursor = context.getContentResolver().query(ProviderUris.vwfileUri, projection,
                selection,
                null, sortOrder);

        return cursor;
    }

    /**
     * Mode -1 returns important rows of every type; any other mode returns only type 1. The order
     * comes from the user's sort setting alone, not grouped by type as in queryChildren.
     */
    public Cursor queryImportant(int mode) {
        LocalSettings ls = new LocalSettings(context);
        String[] projection = new String[]{"_id", "name", "type", "is_important", "parent_id", "image_path", "page_id", "images_folder_name", "creation_date"};
        String selection = "";
        String sortOrder = null;
        switch (mode) {
            case -1:
                selection = "is_deleted=0 and is_important=1";
                break;

            default:
                selection += "is_deleted=0 and is_important=1 and ";
                selection += "type= 1";


                break;
        }
        sortOrder = ls.getSortingType();

        Cursor cursor = context.getContentResolver().query(ProviderUris.vwfileUri, projection,
                selection,
                null, sortOrder);

        return cursor;
    }

    /**
     * Clears the modified flag and stamps the given time. It copies the current name into
     * sync_name, so later lookups by sync name find the row under its current name.
     */
    public void markSynced(long curTime) {

        ContentValues values = new ContentValues();
        values.put("is_modified", 0);
        values.put("modification_date", curTime);
        values.put("sync_name", this.name);
        String selection = "_id=" + this.fileId;
        resolver.update(ProviderUris.fileUri, values, selection, null);
    }

    /**
     * Matches on sync_name among live rows of the given type and parent, and takes the first hit.
     * Returns null when nothing matches; otherwise only id, name and modification date are filled.
     */
    public static FileModel findBySyncName(String name, int type, Integer parentId, Context context) {
        FileModel result = null;

        name = name.replace("'","''");

        String[] projection = new String[]{"_id", "name", "modification_date"};

        String selection = "sync_name = '" + name + "' and ";
        selection += "type = " + type + " and ";
        selection += "is_deleted=0  and ";

        if (parentId != null)
            selection += "parent_id = " + parentId;
        else {
            selection += "parent_id  IS NULL ";
        }

        Cursor c = context.getContentResolver()
                .query(ProviderUris.fileUri, projection, selection, null, null);
        if (c.moveToFirst()) {
            result = new FileModel(context);
            result.setFileId(c.getInt(0));
            result.setName(c.getString(1));
            result.setModificationDate(c.getLong(2));

        }
        c.close();

        return result;
    }

    /**
     * Like findBySyncName but without the is_deleted filter, also reporting whether the matched
     * row is deleted; the row counts as deleted only when the flag equals 1.
     */
    public static FileModel findBySyncNameIncludingDeleted(String syncName, int type, Integer parentId, Context context) {

        FileModel result = null;

        String name = syncName.replace("'", "''");

        String[] projection = new String[]{"_id", "name", "modification_date", "is_deleted"};
        String selection = "sync_name = '" + name + "' and ";
        selection += "type = " + type + " and ";

        if (parentId != null)
            selection += ("parent_id = " + parentId);
        else
            selection += "parent_id  IS NULL ";


        Cursor c = context.getContentResolver()
                .query(ProviderUris.fileUri, projection, selection, null, null);
        if (c.moveToFirst()) {
            result = new FileModel(context);
            result.setFileId(c.getInt(0));
            result.setName(c.getString(1));
            result.setModificationDate(c.getLong(2));
            if (c.getInt(3) == 1)
                result.setDeleted(true);
            else
                result.setDeleted(false);
        }
        c.close();
        return result;

    }

    /**
     * The key is "protectedFile_" plus the file id, and a missing key reads as not protected.
     */
    public boolean isProtected(Context context) {

        SharedPreferences sharedPrefs = context.getSharedPreferences("ProtectedFiles", Context.MODE_PRIVATE);

        return sharedPrefs.getBoolean("protectedFile_" + this.fileId, false);

    }

    /**
     * Unprotecting removes the key instead of storing false. commit writes synchronously, so the
     * change is on disk before the method returns.
     */
    public void setProtected(Context context, boolean protect) {

        if (protect) {
            context.getSharedPreferences("ProtectedFiles", Context.MODE_PRIVATE).edit().putBoolean("protectedFile_" + this.fileId, true).commit();
        } else {
            context.getSharedPreferences("ProtectedFiles", Context.MODE_PRIVATE).edit().remove("protectedFile_" + this.fileId).commit();
        }

    }
}
