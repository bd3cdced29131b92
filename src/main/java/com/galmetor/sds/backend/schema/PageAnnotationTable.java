/*
 * Creates the page_annotation table: text placed at an x/y position on a page, deleted or
 * renumbered along with that page through page_id.
 */
package com.galmetor.sds.backend.schema;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class PageAnnotationTable {

    public static void createPageAnnotationTable(SQLiteDatabase db) {
        // IF NOT EXISTS turns a repeated call into a no-op instead of an error.
        String sqlQuery = "CREATE TABLE IF NOT EXISTS page_annotation(_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, x INTEGER, y INTEGER, page_id INTEGER, creation_date REAL, FOREIGN KEY (page_id) REFERENCES page(_id) ON DELETE CASCADE ON UPDATE CASCADE);";
        Log.d("PageAnnotaion", sqlQuery);
        db.execSQL(sqlQuery);
    }

}
