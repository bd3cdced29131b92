/*
 * Creates the pdf_settings table of PDF export options, such as password, page size and which
 * extras to include, plus a generation date, tied to a file row whose deletion removes them.
 */
package com.galmetor.sds.backend.schema;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class PdfSettingsTable {

    public static void createPdfSettingsTable(SQLiteDatabase db) {
        // IF NOT EXISTS lets a repeat call pass without error.
        String sqlQuery = "CREATE TABLE IF NOT EXISTS pdf_settings(_id INTEGER PRIMARY KEY AUTOINCREMENT, password TEXT, page_size TEXT, is_include_margin INTEGER, is_include_notes INTEGER, is_include_annotations INTEGER, is_required_show INTEGER, is_include_titles INTEGER, generation_date REAL, file_id, FOREIGN KEY (file_id) REFERENCES file(_id) ON DELETE CASCADE ON UPDATE CASCADE);";
        Log.d("PDFSetting", sqlQuery);
        db.execSQL(sqlQuery);
    }

}
