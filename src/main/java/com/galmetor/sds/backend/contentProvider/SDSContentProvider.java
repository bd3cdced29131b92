/*
 * Exposes the app's SQLite tables and views to other components through content URIs. A static
 * UriMatcher turns each incoming URI into an integer code, and every operation switches on that
 * code to choose a table whose name equals the URI path segment; codes registered with "/#" also
 * filter on the row's _id. All methods use the DatabaseHelper that onCreate creates, so none may
 * run before it. Writes that change data notify the resolver so observers of the URI can requery.
 * The vwfile and search view codes have no write cases, so insert, update and delete throw for
 * them, while query and getType accept them.
 */
package com.galmetor.sds.backend.contentProvider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.galmetor.sds.backend.schema.DatabaseHelper;
import com.galmetor.sds.backend.schema.ViewSchema;

import java.util.ArrayList;

public class SDSContentProvider extends ContentProvider {

	/**
	 * Set once in onCreate and shared by every operation; each call asks it for a readable or
	 * writable database rather than caching one.
	 */
	private DatabaseHelper dbHelper;

	// Maps incoming URIs to the table codes used below
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/** URI paths to be used **/
	static private final String filePath = "file";
	/**
	 * Each path string doubles as the SQLite table name passed to the database calls, so renaming
	 * one changes both the URI it answers and the table it targets.
	 */
	static private final String pageAnnotationPath = "page_annotation";
	static private final String pagePath = "page";
	static private final String vwfilePath = "vwfile";
	static private final String OCRSettingsPath = "ocr_settings";
	static private final String PDFSettingsPath = "pdf_settings";

	// AUTH should be Unique one
	static final private String AUTH = "com.galmetor.sds.contentprovider";

	static {
		// Codes come in pairs: the even code is the whole table and the next odd code is the same
		// path plus "/#". UriMatcher matches "#" only for a segment of digits, so the id later
		// spliced into "_id=" is only digits.
		uriMatcher.addURI(AUTH, filePath, 0);
		uriMatcher.addURI(AUTH, filePath + "/#", 1);
		uriMatcher.addURI(AUTH, pagePath, 2);
		uriMatcher.addURI(AUTH, pagePath + "/#", 3);
		uriMatcher.addURI(AUTH, pageAnnotationPath, 4);
		uriMatcher.addURI(AUTH, pageAnnotationPath + "/#", 5);
		uriMatcher.addURI(AUTH, vwfilePath, 6);
		// Code 7 is the search view, which has only a whole-view form; this literal must equal the
		// segment in ProviderUris.searchFilesViewUri.
		uriMatcher.addURI(AUTH, "search_files_view", 7);
		uriMatcher.addURI(AUTH, OCRSettingsPath, 8);
		uriMatcher.addURI(AUTH, OCRSettingsPath + "/#", 9);
		uriMatcher.addURI(AUTH, PDFSettingsPath, 10);
		uriMatcher.addURI(AUTH, PDFSettingsPath + "/#", 11);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		SQLiteDatabase database = dbHelper.getWritableDatabase();
		String strFilter = "";
		int effectedRecords = -1;

		// The code decides both the table and whether the URI carries an id to restrict on.
		int uriID = uriMatcher.match(uri);

		switch (uriID) {
		// Whole-table codes pass the caller's selection through unchanged; a null or empty
		// selection deletes every row of that table.
		case 0:
			effectedRecords = database.delete(filePath, selection,
					selectionArgs);
			break;
		case 1:
			// Item codes restrict to the id from the URI and AND any caller selection after it
			// with the caller's args, so ".../file/12" with "name=?" deletes where "_id=12 AND
			// name=?". With no selection the args are dropped, because the id clause has no
			// placeholders.
			strFilter = "_id=" + uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				effectedRecords = database.delete(filePath, strFilter, null);
			} else {
				effectedRecords = database.delete(filePath, strFilter
						+ " AND " + selection, selectionArgs);
			}
			break;
		case 2:
			effectedRecords = database.delete(pagePath, selection,
					selectionArgs);
			break;
		case 3:
			strFilter = "_id=" + uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				effectedRecords = database.delete(pagePath, strFilter, null);
			} else {
				effectedRecords = database.delete(pagePath, strFilter
						+ " AND " + selection, selectionArgs);
			}
			break;
		case 4:
			effectedRecords = database.delete(pageAnnotationPath, selection,
					selectionArgs);
			break;
		case 5:
			strFilter = "_id=" + uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				effectedRecords = database.delete(pageAnnotationPath,
						strFilter, null);
			} else {
				effectedRecords = database.delete(pageAnnotationPath,
						strFilter + " AND " + selection, selectionArgs);
			}
			break;
		case 8:
			effectedRecords = database.delete(OCRSettingsPath, selection,
					selectionArgs);
			break;
		case 9:
			strFilter = "_id=" + uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				effectedRecords = database.delete(OCRSettingsPath, strFilter,
						null);
			} else {
				effectedRecords = database.delete(OCRSettingsPath, strFilter
						+ " AND " + selection, selectionArgs);
			}
			break;
		case 10:
			effectedRecords = database.delete(PDFSettingsPath, selection,
					selectionArgs);
			break;
		case 11:
			strFilter = "_id=" + uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				effectedRecords = database.delete(PDFSettingsPath, strFilter,
						null);
			} else {
				effectedRecords = database.delete(PDFSettingsPath, strFilter
						+ " AND " + selection, selectionArgs);
			}
			break;
		// Codes 6 and 7 land here too, so the vwfile and search view URIs cannot be deleted
		// through the provider.
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Notify observers of the changes
		if (effectedRecords > 0) {
			// Notification is skipped when nothing was removed, so observers only requery after a
			// real deletion.
			getContext().getContentResolver().notifyChange(uri, null);
		}

		// The -1 start value is never returned: every matched case assigns the count from SQLite
		// and all other codes throw.
		return effectedRecords;
	}

	@Override
	public String getType(Uri uri) {
		// Unmatched URIs return null here instead of throwing.
		String contentType = null;
		switch (uriMatcher.match(uri)) {
		case 0:
			// Table codes use the "vnd.android.cursor.dir" base and id codes the
			// "vnd.android.cursor.item" base, so code 3 yields
			// "vnd.android.cursor.item/vnd.com.galmetor.sds.contentprovider.page".
			contentType = ContentResolver.CURSOR_DIR_BASE_TYPE
					+ "/vnd.com.galmetor.sds.contentprovider." + filePath;
			break;
		case 1:
			contentType = ContentResolver.CURSOR_ITEM_BASE_TYPE
					+ "/vnd.com.galmetor.sds.contentprovider." + filePath;
			break;
		case 2:
			contentType = ContentResolver.CURSOR_DIR_BASE_TYPE
					+ "/vnd.com.galmetor.sds.contentprovider." + pagePath;
			break;
		case 3:
			contentType = ContentResolver.CURSOR_ITEM_BASE_TYPE
					+ "/vnd.com.galmetor.sds.contentprovider." + pagePath;
			break;
		case 4:
			contentType = ContentResolver.CURSOR_DIR_BASE_TYPE
					+ "/vnd.com.galmetor.sds.contentprovider."
					+ pageAnnotationPath;
			break;
		case 5:
			contentType = ContentResolver.CURSOR_ITEM_BASE_TYPE
					+ "/vnd.com.galmetor.sds.contentprovider."
					+ pageAnnotationPath;
			break;
		case 6:
			contentType = ContentResolver.CURSOR_DIR_BASE_TYPE
					+ "/vnd.com.galmetor.sds.contentprovider." + vwfilePath;
			break;
		case 7:
			contentType = ContentResolver.CURSOR_DIR_BASE_TYPE
					+ "/vnd.com.galmetor.sds.contentprovider."
					+ ViewSchema.searchViewName;
			break;
		case 8:
			contentType = ContentResolver.CURSOR_DIR_BASE_TYPE
					+ "/vnd.com.galmetor.sds.contentprovider."
					+ OCRSettingsPath;
			break;
		case 9:
			contentType = ContentResolver.CURSOR_ITEM_BASE_TYPE
					+ "/vnd.com.galmetor.sds.contentprovider."
					+ OCRSettingsPath;
			break;
		case 10:
			contentType = ContentResolver.CURSOR_DIR_BASE_TYPE
					+ "/vnd.com.galmetor.sds.contentprovider."
					+ PDFSettingsPath;
			break;
		case 11:
			contentType = ContentResolver.CURSOR_ITEM_BASE_TYPE
					+ "/vnd.com.galmetor.sds.contentprovider."
					+ PDFSettingsPath;
			break;
		}

		return contentType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = -1;
		Uri _uri = null;
		// Only whole-table codes are accepted; id URIs and codes 6 and 7 reach the default and
		// throw.
		int uriID = uriMatcher.match(uri);

		SQLiteDatabase database = dbHelper.getWritableDatabase();
		switch (uriID) {
		case 0:
			id = database.insert(filePath, null, values);
			// SQLiteDatabase.insert returns -1 on failure; that case is logged and not broadcast,
			// while a real row id triggers a change notification for the table URI.
			if (id == -1) {
				Log.e("SDSDatabaseHelper", "Failed to insert data into "
						+ filePath + values);
			} else
				getContext().getContentResolver().notifyChange(uri, null);
			// The result is the table URI with the new id appended. For example, id 12 gives
			// "content://<AUTH>/file/12", and a failed insert gives ".../file/-1".
			_uri = ContentUris.withAppendedId(uri, id);
			break;

		case 2:
			id = database.insert(pagePath, null, values);
			if (id == -1) {
				Log.e("SDSDatabaseHelper", "Failed to insert data into "
						+ pagePath + values);
			} else
				getContext().getContentResolver().notifyChange(uri, null);
			_uri = ContentUris.withAppendedId(uri, id);
			break;

		case 4:
			id = database.insert(pageAnnotationPath, null, values);
			if (id == -1) {
				Log.e("SDSDatabaseHelper", "Failed to insert data into "
						+ pageAnnotationPath + values);
			} else
				getContext().getContentResolver().notifyChange(uri, null);
			_uri = ContentUris.withAppendedId(uri, id);
			break;

		case 8:
			id = database.insert(OCRSettingsPath, null, values);
			if (id == -1) {
				Log.e("SDSDatabaseHelper", "Failed to insert data into "
						+ OCRSettingsPath + values);
			} else
				getContext().getContentResolver().notifyChange(uri, null);
			_uri = ContentUris.withAppendedId(uri, id);
			break;
		case 10:
			id = database.insert(PDFSettingsPath, null, values);
			if (id == -1) {
				Log.e("SDSDatabaseHelper", "Failed to insert data into "
						+ PDFSettingsPath + values);
			} else
				getContext().getContentResolver().notifyChange(uri, null);
			_uri = ContentUris.withAppendedId(uri, id);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		return _uri;
	}

	@Override
	public boolean onCreate() {

		// Only builds the helper; the methods below request a database from it on each call, and
		// returning true reports the provider as ready.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;

		// The builder holds the table and, for id codes, an _id clause that SQLiteQueryBuilder
		// ANDs with the caller's selection, so ".../page/7" with "num>?" reads rows where (_id=7)
		// AND (num>?).
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
		case 0:
			queryBuilder.setTables(filePath);
			break;
		case 1:
			queryBuilder.setTables(filePath);
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case 2:
			queryBuilder.setTables(pagePath);
			break;
		case 3:
			queryBuilder.setTables(pagePath);
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case 4:
			queryBuilder.setTables(pageAnnotationPath);
			break;
		case 5:
			queryBuilder.setTables(pageAnnotationPath);
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case 6:
			// The vwfile and search view codes are reachable only through query and getType.
			queryBuilder.setTables(vwfilePath);
			break;
		case 7:
			queryBuilder.setTables(ViewSchema.searchViewName);
			break;
		case 8:
			queryBuilder.setTables(OCRSettingsPath);
			break;
		case 9:
			queryBuilder.setTables(OCRSettingsPath);
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case 10:
			queryBuilder.setTables(PDFSettingsPath);
			break;
		case 11:
			queryBuilder.setTables(PDFSettingsPath);
			queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
			break;

		default:
			// Unknown URIs yield no cursor
			return cursor;
		}
		// Reads use the readable database with no grouping, having or limit; projection, selection
		// args and sortOrder pass through unchanged.
		cursor = queryBuilder.query(dbHelper.getReadableDatabase(), projection,
				selection, selectionArgs, null, null, sortOrder, null);
		return cursor;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Follows the same table and id routing as delete, except that the id clause is joined to
		// a caller selection with a lowercase "and", which SQLite treats the same.
		int uriID = uriMatcher.match(uri);
		String filterString = "";
		int effectedRows = -1;
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		switch (uriID) {
		// A null or empty selection on a whole-table code updates every row of that table with the
		// given values.
		case 0:
			effectedRows = database.update(filePath, values, selection,
					selectionArgs);
			break;
		case 1:
			// For example ".../ocr_settings/3" with selection "lang=?" updates only where "_id=3
			// and lang=?", using the caller's args for the placeholder.
			filterString = "_id=" + uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				effectedRows = database.update(filePath, values, filterString,
						null);
			} else {
				effectedRows = database.update(filePath, values, filterString
						+ " and " + selection, selectionArgs);
			}
			break;
		case 2:
			effectedRows = database.update(pagePath, values, selection,
					selectionArgs);
			break;
		case 3:
			filterString = "_id=" + uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				effectedRows = database.update(pagePath, values, filterString,
						null);
			} else {
				effectedRows = database.update(pagePath, values, filterString
						+ " and " + selection, selectionArgs);
			}
			break;
		case 4:
			effectedRows = database.update(pageAnnotationPath, values,
					selection, selectionArgs);
			break;
		case 5:
			filterString = "_id=" + uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				effectedRows = database.update(pageAnnotationPath, values,
						filterString, null);
			} else {
				effectedRows = database.update(pageAnnotationPath, values,
						filterString + " and " + selection, selectionArgs);
			}
			break;
		case 8:
			effectedRows = database.update(OCRSettingsPath, values, selection,
					selectionArgs);
			break;
		case 9:
			filterString = "_id=" + uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				effectedRows = database.update(OCRSettingsPath, values,
						filterString, null);
			} else {
				effectedRows = database.update(OCRSettingsPath, values,
						filterString + " and " + selection, selectionArgs);
			}
			break;
		case 10:
			effectedRows = database.update(PDFSettingsPath, values, selection,
					selectionArgs);
			break;
		case 11:
			filterString = "_id=" + uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				effectedRows = database.update(PDFSettingsPath, values,
						filterString, null);
			} else {
				effectedRows = database.update(PDFSettingsPath, values,
						filterString + " and " + selection, selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Zero changed rows is logged as an error and not broadcast; any other count notifies
		// observers of the URI that was passed in.
		if (effectedRows == 0) {
			Log.e("SDSDatabaseHelper", "Failed to insert data into "
					+ uri + values);
		} else
			getContext().getContentResolver().notifyChange(uri, null);
		return effectedRows;

	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {

		// Delegates to the base class, which applies each operation in order by calling this
		// provider's insert, update or delete, so batch entries follow the same URI rules and
		// exceptions as single calls.
		return super.applyBatch(operations);
	}

}
