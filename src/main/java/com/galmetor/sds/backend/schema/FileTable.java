/*
 * Creates the file table, whose rows form a tree through parent_id referencing file._id, so
 * deleting or renumbering a parent cascades to its children whenever DatabaseHelper has enabled
 * foreign keys.
 */
package com.galmetor.sds.backend.schema;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class FileTable {

    public static void createFileTable(SQLiteDatabase db) {
        // There is no IF NOT EXISTS, so running this on a database that already has the table
        // throws; it is meant to run once, at creation.
        String sqlQuery = "CREATE TABLE file(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, sync_name TEXT NOT NULL, type INTEGER, is_important INTEGER NOT NULL DEFAULT 0,creation_date REAL NOT NULL,modification_date REAL NOT NULL,last_opening_date REAL NOT NULL,is_modified INTEGER NOT NULL DEFAULT 0,is_deleted INTEGER NOT NULL DEFAULT 0,locked_by INTEGER,parent_id INTEGER , images_folder_name TEXT , FOREIGN KEY (parent_id) REFERENCES file(_id) ON DELETE CASCADE ON UPDATE CASCADE);";
        Log.d("file", sqlQuery);
        db.execSQL(sqlQuery);
    }

}
