/*
 * Creates the ocr_settings table of OCR language entries, with download, default and deletion
 * flags and a download date; it references no other table.
 */
package com.galmetor.sds.backend.schema;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class OcrSettingsTable {

    public static void createOcrSettingsTable(SQLiteDatabase db) {
        String sqlQuery = "CREATE TABLE ocr_settings(_id INTEGER PRIMARY KEY AUTOINCREMENT, language_name TEXT, is_deleted INTEGER, is_downloaded INTEGER, is_default INTEGER, download_date REAL );";
        Log.d("PageAnnotaion", sqlQuery);
        db.execSQL(sqlQuery);
    }

}
