/*
 * Keeps one row of language settings (a name plus deleted, default and downloaded flags) and reads
 * and writes it through the content provider at ProviderUris.ocrSettingsUri. The finders query
 * that URI and turn the first matching row into an object through fromCursor. saveLanguage and
 * setAsDefault pair a finder with insert or update, building a fresh object each time because the
 * fields have no setters. insert reads back the largest _id, so that a later update of the same
 * object can target its row.
 */
package com.galmetor.sds.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.galmetor.sds.backend.contentProvider.ProviderUris;

public class LanguageRecord {


    /**
     * Key of the provider row. The five-argument constructor leaves it 0 until insert reads it
     * back, so calling update before insert targets _id=0.
     */
    private int rowId;
    private boolean deleted;
    private boolean defaultFlag;
    /**
     * Used only to reach the ContentResolver for every query, insert and update.
     */
    private Context context;
    private String languageName;
    private boolean downloaded;


    public LanguageRecord(Context context, String languageName, boolean isDeleted, boolean isDefault,boolean downloaded, int rowId){
        setContext(context);

        this.languageName = languageName;
        this.deleted = isDeleted;
        this.defaultFlag = isDefault;
        this.downloaded = downloaded;
        this.rowId = rowId;

    }

    /**
     * Builds a record with no row yet; rowId keeps its default 0 until insert sets it.
     */
    public LanguageRecord(Context context, String languageName, boolean isDeleted, boolean isDefault,boolean downloaded){

        setContext(context);
        this.languageName = languageName;
        this.deleted = isDeleted;
        this.defaultFlag = isDefault;
        this.downloaded = downloaded;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isDefault() {
        return defaultFlag;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public String getLanguageName() {
        return languageName;
    }

    public int getRowId(){
        return rowId;
    }


    /**
     * Writes all four columns to the row whose _id equals rowId, storing each boolean as 1 or 0.
     * No lookup by name takes place, so rowId must come from the six-argument constructor or from
     * insert.
     */
    public void update() {
        ContentValues values = new ContentValues();
        values.put("language_name", languageName);
        if(deleted)
            values.put("is_deleted", 1);
        else
            values.put("is_deleted", 0);

        if(defaultFlag)
            values.put("is_default", 1);
        else
            values.put("is_default", 0);

        if(downloaded)
            values.put("is_downloaded", 1);
        else
            values.put("is_downloaded",0);

        // rowId is an int, so only digits are joined into the clause; for example, rowId 7 gives
        // _id=7.
        String where = "_id" + "=" + this.rowId;
        context.getContentResolver().update(ProviderUris.ocrSettingsUri,values,where,null);
    }

    /**
     * Adds a row with the same column values as update, then sets rowId to MAX(_id) over the whole
     * table. That is the new row only while ids grow and no other row was inserted between the two
     * calls.
     */
    public void insert() {
        ContentValues values = new ContentValues();
        values.put("language_name", languageName);
        if(deleted)
            values.put("is_deleted", 1);
        else
            values.put("is_deleted", 0);

        if(defaultFlag)
            values.put("is_default", 1);
        else
            values.put("is_default", 0);

        if(downloaded)
            values.put("is_downloaded", 1);
        else
            values.put("is_downloaded",0);

        context.getContentResolver().insert(ProviderUris.ocrSettingsUri,values);

        String max = "MAX(" + "_id" + ")";
        String[] projection = {max};

        // Read back the id of the row just inserted
        Cursor cursor = context.getContentResolver().query(ProviderUris.ocrSettingsUri,projection,null,null,null);
        // On an empty result, rowId keeps its previous value.
        if(cursor.moveToNext()) {
            this.rowId = cursor.getInt(0);
        }
        cursor.close();
    }

    /**
     * Inserts or updates by name. A new language is inserted as the default without clearing any
     * other default row. An existing one is rewritten with deleted cleared, its stored default
     * flag kept and the given downloaded value.
     */
    public static void saveLanguage(String languageName, boolean downloaded, Context ctx )
    {
        LanguageRecord languageObj =  findByName(languageName,ctx);

        if(languageObj == null)
        {
            languageObj = new LanguageRecord(ctx,languageName,false,true /*make it default*/,downloaded);
            languageObj.insert();
        }
        else
        {
            Log.d("test", "languageObj.getIsDefalut() is" + languageObj.isDefault());
            languageObj = new LanguageRecord(ctx,languageName,false,languageObj.isDefault(),downloaded,languageObj.getRowId());
            languageObj.update();
        }
    }

    /**
     * The previous default is looked up before the target is flagged, and its flag is cleared
     * afterwards unless it is the target itself. A new target takes the downloaded argument; an existing one keeps its stored
     * download state.
     */
    public static void setAsDefault(String languageNameDefault, boolean downloaded, Context ctx) {
        LanguageRecord previousDefault = findDefault(ctx);
        LanguageRecord languageObj =  findByName(languageNameDefault,ctx);

        if(languageObj == null)
        {
            languageObj = new LanguageRecord(ctx,languageNameDefault,false,true /*make it default*/,downloaded);
            languageObj.insert();
            Log.d("test", "New record inserted for " + languageNameDefault);
        }
        else
        {

            Log.d("test", "Report Updated for " + languageNameDefault + " DownLoad Status is  " + languageObj.isDownloaded());
            languageObj = new LanguageRecord(ctx,languageNameDefault,false,true /*make it default*/,languageObj.isDownloaded(),languageObj.getRowId());
            languageObj.update();
            Log.d("test", "Update to be default language for " + languageNameDefault);

        }

        // Row ids are compared, not names. When there was no default, or the target already was
        // the default, nothing more is written. Example: previous default row 3, target row 5
        // gives row 5 is_default=1, then row 3 is rewritten with is_default=0 and its other fields
        // kept.
        if(previousDefault != null && previousDefault.getRowId() != languageObj.getRowId())
        {

            languageObj = new LanguageRecord(ctx,previousDefault.getLanguageName(),previousDefault.isDeleted(),false,previousDefault.isDownloaded(),previousDefault.getRowId());
            languageObj.update();
        }

    }

    /**
     * Reads the current row by column position: 0 is _id, 1 is the name, and 2 to 4 are flags
     * where only the value 1 counts as true. The finders' projection order must therefore match.
     * The caller must already have moved the cursor onto a row; with no rows the result is null.
     */
    public static LanguageRecord fromCursor(Cursor cursor, Context context)
    {
        LanguageRecord languageObj = null;

        if(cursor.getCount() > 0){
            int id = cursor.getInt(0);
            String languageName = cursor.getString(1);

            boolean isDeleted = cursor.getInt(2) == 1;
            boolean isDefault = cursor.getInt(3) == 1;
            boolean isDownloaded = cursor.getInt(4) == 1;

            languageObj = new LanguageRecord(context, languageName,isDeleted,isDefault, isDownloaded, id);
        }


        return languageObj;
    }

    /**
     * Matches language_name exactly, passing the name as a selection argument, and returns the
     * first row or null. download_date is fetched, but fromCursor does not read it.
     */
    public static LanguageRecord findByName(String languageName,Context context) {

        String[] projection = { "_id","language_name","is_deleted","is_default","is_downloaded","download_date"};
        final String SELECTION = "language_name" + "= ?";
        Cursor cursor = context.getContentResolver().query(ProviderUris.ocrSettingsUri,projection,SELECTION,new String[]{languageName},null);
        cursor.moveToFirst();
        LanguageRecord languageObj = fromCursor(cursor, context);
        cursor.close();
        return languageObj;
    }

    /**
     * If several rows have is_default=1, the first row the provider returns is used; null when
     * there is none.
     */
    public static LanguageRecord findDefault(Context context) {
        String[] projection = { "_id","language_name",
                "is_deleted","is_default","is_downloaded","download_date" };
        final String SELECTION = "is_default" + "=1"  ;
        Cursor cursor = context.getContentResolver().query(ProviderUris.ocrSettingsUri,projection,SELECTION,null,null);
        cursor.moveToFirst();
        LanguageRecord languageObj = fromCursor(cursor, context);
        cursor.close();
        return languageObj;
    }




}
