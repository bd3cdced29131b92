/*
 * Creates the page table; each row belongs to a file through file_id and is removed with it, while
 * sequence (default 0) orders pages within a file.
 */
package com.galmetor.sds.backend.schema;

import android.database.sqlite.SQLiteDatabase;

public class PageTable {
    public static void createPageTable(SQLiteDatabase db) {
        // file_id has no declared type, so SQLite gives that column no type affinity.
        String sqlQuery = "CREATE TABLE page(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, is_ocred INTEGER NOT NULL, ocr TEXT  NULL,note TEXT  NULL,sequence INTEGER DEFAULT 0 ,image_path TEXT NULL ,thumbnail_image_path TEXT NULL ,creation_date REAL NOT NULL,file_id, FOREIGN KEY (file_id) REFERENCES file(_id) ON DELETE CASCADE ON UPDATE CASCADE);";
        db.execSQL(sqlQuery);
    }
}
