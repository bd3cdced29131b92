/*
 * Builds three SQL views over file and page: thumb_file finds each file's lowest sequence among
 * pages with an image, vwfile joins each file to that page to expose a thumbnail image_path, and
 * search_files_view pairs non-deleted files with page text for searching. createViews must run
 * thumb_file first because vwfile reads from it.
 */
package com.galmetor.sds.backend.schema;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ViewSchema {

    public static String searchViewName = "search_files_view";
    private static String thumbFileViewName = "thumb_file" ;

    private static final String thumbFileViewSql = "CREATE VIEW " + thumbFileViewName + " as " +
            "select file_id,min(sequence) as minsequence from page where image_path is not null " +
            " group by file_id";

    /**
     * Both joins are LEFT, so a file with no imaged page still appears, with null page_id and
     * image_path; two pages sharing the minimum sequence give that file two rows.
     */
    private static final String fileViewSql = "CREATE VIEW vwfile as " +
            "select file._id,file.name,file.type,file.is_important,file.creation_date,file.modification_date," +
            "file.last_opening_date,file.is_modified,file.is_deleted,file.locked_by,file.parent_id,file.images_folder_name," +
            "page._id as page_id,image_path from file LEFT JOIN " + thumbFileViewName +
            " on file._id = " + thumbFileViewName + ".file_id LEFT JOIN page on file._id = page.file_id and sequence = minsequence";

    /**
     * This gives one row per page; a file with no pages still gets one row, with null ocr and
     * note.
     */
    private static final String searchViewSql = "CREATE VIEW " + ViewSchema.searchViewName +
            " as " +
            "select file._id,file.name,file.type,ocr,note from file LEFT JOIN page on file._id = page.file_id where is_deleted=0";

    public static void createViews(SQLiteDatabase db) {
        Log.w(ViewSchema.class.getName(), fileViewSql);
        Log.w(ViewSchema.class.getName(), searchViewSql);
        db.execSQL(thumbFileViewSql);
        db.execSQL(fileViewSql);
        db.execSQL(searchViewSql);
    }
}
