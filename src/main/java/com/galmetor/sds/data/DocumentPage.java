/*
 * Models one page of a document file as a record in the page table, read and written through the
 * content resolver. New pages are built with a short constructor and written with insert(). Stored
 * pages are rebuilt by fromCursor(), which listForFile and findById both feed with the same
 * eleven-column projection. Every write path (save, insert, updateNote, delete) also stamps the
 * owning file row as modified with the current time. Protection flags live outside the database,
 * in the "ProtectedFiles" shared preferences keyed by page id, and a page not yet inserted has id
 * 0, so its flag key would be protectedPage_0.
 */
package com.galmetor.sds.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.galmetor.sds.LocalSettings;
import com.galmetor.sds.R;
import com.galmetor.sds.backend.contentProvider.ProviderUris;
import com.galmetor.sds.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Stores information about document page: image path, page text etc.
 */
public class DocumentPage
{
	/**
	 * Row _id; stays 0 for pages built by the two short constructors until insert() reads it back,
	 * and save() and updateNote() target the row by it.
	 */
	private int id;
	private int fileId;
	/**
	 * Ordering key within the file: queryForFile sorts by it and addPage assigns the current
	 * maximum plus one.
	 */
	private int sequence;

	private String imagePath;
	private String thumbnailImagePath;
	private String title;
	private String note;
	private String ocr;
	/**
	 * insert() writes ocr only when this is true, whereas save() always writes the ocr column.
	 */
	private boolean isOcred;
 
	private Date creationDate;

	private Context context;
	/**
	 * Cached once in initialize so every write method uses the same resolver.
	 */
	private ContentResolver resolver;

	/**
	 * Builds a note-only page with no image; addPage uses it and then fills sequence and title
	 * before calling insert().
	 */
	public DocumentPage(Context context, int fileId, String note)
	{
		initialize(context, fileId);
		this.note = note;
	}
 
	public DocumentPage(Context context, int fileId, String imagePath, int sequence, String thumbnailImagePath)
	{
		initialize(context, fileId);

		this.imagePath = imagePath;
		this.sequence = sequence;
		this.thumbnailImagePath = thumbnailImagePath;
	}

	/**
	 * Full constructor used by fromCursor to rebuild a stored row; it writes nothing to the
	 * database.
	 */
	public DocumentPage(Context context, int fileId, String imagePath, int sequence, String thumbnailImagePath,
			String title, String note, boolean isOcred, int id, Date creationDate, String ocr)
	{
		initialize(context, fileId);

		this.imagePath = imagePath;
		this.sequence = sequence;
		this.thumbnailImagePath = thumbnailImagePath;

		this.title = title;
		this.note = note;
		this.isOcred = isOcred;

		this.id = id;
		this.creationDate = creationDate;
		this.ocr = ocr;
	}

	private void initialize(Context context, int fileId)
	{
		this.context = context;
		this.resolver = context.getContentResolver();

		this.fileId = fileId;
	}

	public int getFileId()
	{
		return fileId;
	}

	public void setFileId(int fileId)
	{
		this.fileId = fileId;
	}

	public int getId()
	{
		return id;
	}

	public boolean isProtected(Context context)
	{
		// The flag is kept in shared preferences rather than the page table; a missing key means
		// unprotected.
		SharedPreferences pagesPrefs = context.getSharedPreferences("ProtectedFiles", Context.MODE_PRIVATE);
		return pagesPrefs.getBoolean("protectedPage_"+id, false);
	}

	public void setProtected(Context context, boolean value)
	{
		// Clearing removes the key instead of storing false, so delete() leaves no entry behind;
		// commit() writes synchronously.
		if(value)
		{
			context.getSharedPreferences("ProtectedFiles", Context.MODE_PRIVATE).edit()
				.putBoolean("protectedPage_"+id, true).commit();
		}
		else
		{
			context.getSharedPreferences("ProtectedFiles", Context.MODE_PRIVATE).edit()
				.remove("protectedPage_"+id).commit();
		}
	}

	public void setSequence(int value)
	{
		this.sequence = value;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String value)
	{
		this.title = value;
	}

	public void setOcred(boolean value)
	{
		this.isOcred = value;
	}

	public boolean isOcred()
	{
		return isOcred;
	}

	public String getOcr()
	{
		// Replaces null with an empty string and keeps it, so a later save() writes "" rather than
		// null; getNote does the same for the note.
		if(this.ocr == null)
			this.ocr="";
		return ocr;
	}

	/**
	 * Returns document page user note (usually set in page viewer).
	 */
	public String getNote()
	{
		if(note==null)
			note="";

		return note;
	}

	/**
	 * Sets document page user note.
	 */
	public void setNote(String note)
	{
		this.note = note;
		// Unlike the other setters, this one persists at once: updateNote writes only the note
		// column and marks the file modified.
		this.updateNote();
	}

	public void appendOcr(String ocr)
	{
		// Replaces the OCR text with the argument and appends it to the note on a new line, e.g.
		// note "a" and ocr "b" give note "a\nb". A null argument clears ocr and leaves the note
		// unchanged. Nothing is persisted until save().
		this.ocr = ocr;
		if (ocr != null)
		{
			if (note != null)
			{
				this.note += "\n" + this.ocr ;
			}
			else
			{
				this.note = this.ocr ;
			}
		}
	}

	/**
	 * Returns value that defines page order.
	 * Pages with smaller sequence goes before pages with bigger ones.
	 */
	public int getSequence()
	{
		return sequence;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public void save()
	{
		// Updates the row matching id with the in-memory fields; thumbnail_image_path and
		// creation_date are left untouched, so it only reaches a stored row after insert() or
		// fromCursor has set id.
		ContentValues values = new ContentValues();
		values.put("file_id", fileId);
		values.put("image_path", imagePath);

		values.put("is_ocred", isOcred);
		values.put("title", this.title);
		values.put("sequence", sequence);
		values.put("note", note);
		values.put("ocr", ocr);
		Log.d("Drop","SAVED sEQUANCE IS "+sequence);
		String where = "_id=" + id ;
		resolver.update(ProviderUris.pageUri, values, where, null);
		markModified(fileId, resolver);
	}

	/**
	 * Clears the OCR text when {@code flag} is 0, marks the file with given id as modified and saves the page.
	 */
	public void clearOcr(int fileId, int flag)
	{
		// Flag 0 clears the OCR text (appendOcr(null) nulls ocr and keeps the note) and the ocred
		// bit; any other flag only re-saves.
		if (flag == 0)
		{
			appendOcr(null);
			setOcred(false);
		}
		// Marks the fileId argument, which may differ from this page's own fileId that save()
		// marks next.
		markModified(fileId, resolver);
		save();
	}

	/**
	 * Sets is_modified to 1 and modification_date to the current epoch milliseconds on the file
	 * row.
	 */
	private static void markModified(long fileId, ContentResolver resolver)
	{
		ContentValues values = new ContentValues();
		values.put("is_modified", 1);
		values.put("modification_date",
				Calendar.getInstance().getTime().getTime());

		String where = "_id=" + fileId;
		resolver.update(ProviderUris.fileUri, values, where, null);
	}

	public int insert()
	{
		ContentValues values = new ContentValues();
		values.put("file_id", fileId);
		values.put("image_path", imagePath);

		values.put("thumbnail_image_path", thumbnailImagePath);
		values.put("note", note);
		values.put("is_ocred", isOcred);
		if ( isOcred ) 
			values.put("ocr", ocr);
		values.put("sequence", sequence);
		// A missing title becomes the localized default name plus the sequence, e.g. sequence 3
		// gives "<name> 3".
		if (title == null)
			values.put("title", context.getResources().getString(R.string.DefualtDocumentName) + ' ' + sequence);
		else
			values.put("title", title);
		values.put("creation_date", Calendar.getInstance().getTime().getTime());

		Uri uri = resolver.insert(ProviderUris.pageUri, values);
		// The returned id is parsed from the second path segment of the URI that the insert
		// returned.
		int id = Integer.valueOf(uri.getPathSegments().get(1));

		// this.id is taken separately as the table-wide MAX(_id), so it equals the returned id
		// only when the new row holds the highest _id.
		String[] columns = { "MAX(_id)" };
		Cursor cursor = resolver.query(ProviderUris.pageUri, columns, null, null, null);
		if (cursor.moveToNext())
		{
			this.id = cursor.getInt(0);
		}
		cursor.close();

		markModified(fileId, resolver);
		return id;
	}

	private void updateNote()
	{
		ContentValues values = new ContentValues();
		values.put("note", note);

		String where = "_id=" + id;
		resolver.update(ProviderUris.pageUri, values, where, null);
		markModified(fileId, resolver);
	}

	public static List<DocumentPage> listForFile(int fileId, Context context)
	{
		// Pages come back in ascending sequence order because queryForFile sorts by it; the list
		// is empty when the file has none.
		List<DocumentPage> list = new ArrayList<DocumentPage>();

		Cursor cursor = queryForFile(fileId, context.getContentResolver());
		while (cursor.moveToNext())
		{
			list.add(fromCursor(cursor, context));
		}
		cursor.close();

		return list;
	}

	public static Cursor queryForFile(int fileId, ContentResolver contentResolver)
	{
		// _id is listed twice, so the data columns start at index 1; fromCursor relies on this
		// layout, reading id from index 1 and ocr from index 10.
		String[] projection = { "_id",
                "_id",
                "title",
                "image_path",
                "thumbnail_image_path",
                "is_ocred",
                "note",
                "sequence",
                "file_id",
                "creation_date",
                "ocr" };

		String where = "file_id=" + fileId;

		return contentResolver.query(ProviderUris.pageUri, projection, where, null,
				"sequence");
	}

	/**
	 * Loads page from cursor at current position.
	 */
	public static DocumentPage fromCursor(Cursor cursor, Context context)
	{
		// Indexes must match the projections in queryForFile and findById; is_ocred counts as true
		// only for the value 1.
		int id = cursor.getInt(1);
		String title = cursor.getString(2);
		String imagePath = cursor.getString(3);
		String thumbnailImagePath = cursor.getString(4);
		boolean isOcred = cursor.getInt(5) == 1;
		String note = cursor.getString(6);
		int sequence = cursor.getInt(7);
		int fileId = cursor.getInt(8);
		Date creationDate = new Date(cursor.getLong(9));
		String ocr = cursor.getString(10);

		return new DocumentPage(context, fileId, imagePath, sequence, thumbnailImagePath, title, note,
				isOcred, id, creationDate, ocr);
	}

	/**
	 * Returns a page with given id.
	 */
	public static DocumentPage findById(int id, Context context)
	{
		// Stays null when no row has this id.
		DocumentPage page = null;

		String[] projection = { "_id",
                "_id",
                "title",
                "image_path",
                "thumbnail_image_path",
                "is_ocred",
                "note",
                "sequence",
                "file_id",
                "creation_date",
                "ocr" };

		String where = "_id=" + id;

		Cursor cursor = context.getContentResolver().query(ProviderUris.pageUri, projection, where, null, null);
		if (cursor.moveToFirst())
		{
			page = fromCursor(cursor, context);
		}
		cursor.close();
		return page;
	}

	/**
	 * Adds new page with given note to the file with given fileId.
	 */
	public static int addPage(int fileId, String note, Context context)
	{
		AppUtils.trackEvent(context, "Note", "Add Note.", 1L);
		DocumentPage page = new DocumentPage(context, fileId, note);

		// The next sequence is MAX(sequence) plus one for this file, e.g. a maximum of 4 gives 5;
		// the else branch applies only when the cursor has no row.
		String[] columns = { "MAX(sequence)" };
		String where = "file_id=" + fileId;
		Cursor maxSequenceCursor = context.getContentResolver().query(ProviderUris.pageUri, columns, where, null, null);

		int sequence;
		if (maxSequenceCursor.moveToNext())
		{
			sequence = maxSequenceCursor.getInt(0) + 1;
		}
		else
		{
			sequence = 0;
		}
		maxSequenceCursor.close();

		page.setSequence(sequence);
		page.setTitle(context.getResources().getString(R.string.DefualtDocumentName) + ' ' + sequence);
		int id = page.insert();

		// insert() has already marked the file modified; this stamps it again with a fresh time.
		ContentValues values = new ContentValues();
		values.put("is_modified", 1);
		values.put("modification_date",
				Calendar.getInstance().getTime().getTime());

		String fileWhere = "_id=" + fileId;
		context.getContentResolver().update(ProviderUris.fileUri, values, fileWhere, null);
		return id;
	}

	/**
	 * Deletes page with given id.
	 */
	public static void delete(int id, int fileId, Context context)
	{
		String imagePathStr = null;

		// The image path and the protection flag are handled before the row is deleted, because
		// both need the stored page.
		DocumentPage page = DocumentPage.findById(id, context);
		if (page != null)
		{
			imagePathStr = page.getImagePath();
			page.setProtected(context,false);
		}

		String where = "_id=" + id;
		context.getContentResolver().delete(ProviderUris.pageUri, where, null);

		markModified(fileId, context.getContentResolver());

		if (imagePathStr != null)
		{
			File imageFile = new File(imagePathStr);
			// Also removes the copy in an "original" subfolder beside the image, e.g. dir/p.jpg
			// and dir/original/p.jpg; File.delete just returns false when a file is absent.
			File originalFile = new File(imageFile.getParentFile()+ File.separator + "original" +
						File.separator + imageFile.getName());

			imageFile.delete();
			if (originalFile != null)
				originalFile.delete();
		}
	}

	/**
	 * Returns text from OCR, or note of the first page containing given text.
	 */
	public static String findMatchingText(Integer fileId, String text, Context context)
	{
		//replace special characters
		String escapedText = text.replace("'", "''");
		// Single quotes are doubled for the SQL string literal, and _ and % get a backslash so
		// LIKE matches them literally under ESCAPE '\'.
		escapedText = escapedText.replace("_", "\\_");
		escapedText = escapedText.replace("%", "\\%");

		String[] projection = { "note", "ocr" };

		// Matches the text case-insensitively in ocr or note for this file; the "_id LIMIT 1" sort
		// clause keeps only the lowest matching _id.
		String where = "file_id=" + fileId
				+ " and (ocr like '%" + escapedText + "%' ESCAPE '\\'"
				+ " or note like '%" + escapedText + "%' ESCAPE '\\' ) COLLATE NOCASE ";

		Cursor cursor = context.getContentResolver().query(
				ProviderUris.pageUri, projection, where, null, "_id LIMIT 1");

		if(cursor.moveToFirst())
		{
			// Returns the note when it contains the text ignoring case, otherwise the OCR text,
			// e.g. searching "cat" against note "Cats" returns the note; "" when no page matches.
			if(cursor.getString(0) != null)
			{
				if(cursor.getString(0).toLowerCase().contains(text.toLowerCase()) )
				{
					return cursor.getString(0);
				}
				else
				{
					return cursor.getString(1);
				}
			}
			else return cursor.getString(1);
		}
		return "";
	}

	/**
	 * Returns a number of pages with images created this month, or 0 while the free period has not ended.
	 */
	public static int countPagesThisMonth(Context context)
	{
		LocalSettings settings = new LocalSettings(context);
		int count = 0;

		String[] columns = { "creation_date" };
		String selection = "image_path IS NOT NULL";
		Cursor cursor = context.getContentResolver().query(ProviderUris.pageUri, columns, selection, null, null);

		Calendar calendar = Calendar.getInstance();
		int currentMonth = calendar.get(Calendar.MONTH);
		int currentYear = calendar.get(Calendar.YEAR);


		long currentDate = calendar.getTimeInMillis();
		//check if user ended free trial period
		if( (settings.getEndFreePeriodDate() < currentDate) )
		{
			settings.setEndFreePeriodDate((long) -1);
			settings.setSixMonthPeriod(false);

			while (cursor.moveToNext())
			{
				calendar.setTime(new Date(cursor.getLong(0)));
				// A page counts only when both its creation month and year equal the current ones;
				// the same month a year earlier doesn't.
				if (calendar.get(Calendar.MONTH) == currentMonth && calendar.get(Calendar.YEAR) == currentYear)
				{
					count++;
				}
			}
		}

		return count;
	}
}
