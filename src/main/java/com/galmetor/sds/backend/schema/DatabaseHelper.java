package com.galmetor.sds.backend.schema;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    // 1. Pass the context, database name, and database version to the superclass.
    public DatabaseHelper(Context context) {
        // Bumping this version number calls onUpgrade instead of onCreate on existing installs.
        super(context, "SDS.db", null, 3);
    }


    // 2. Override the onCreate(SQLiteDatabase db) method to create the
    // database and tables.
    // This method will be called if the database does not already exist.

    @Override
    public void onCreate(SQLiteDatabase db) {
        // file is created first because the other tables reference it. Views come last because
        // they select from the tables.
        db.beginTransaction();
        FileTable.createFileTable(db);
        PageTable.createPageTable(db);
        PageAnnotationTable.createPageAnnotationTable(db);
        OcrSettingsTable.createOcrSettingsTable(db);
        PdfSettingsTable.createPdfSettingsTable(db);
        ViewSchema.createViews(db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
        super.onOpen(db);
    }
}
