/*
 * Holds the PDF export settings for one file and moves them between memory and the pdf settings
 * table through the content resolver. load() queries the file's rows and fromCursor() turns the
 * first into an instance, giving null when none exists; createDefault() builds an unsaved instance
 * from the static defaults. Each static save* method changes one setting. It inserts a fresh row
 * of defaults carrying that one value when load() finds nothing, and otherwise updates that column
 * on the file's existing rows. Every write is followed by DocumentModel.touchDocuments for the
 * file.
 */
package com.galmetor.sds.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galmetor.sds.backend.contentProvider.ProviderUris;

import java.util.Calendar;
import java.util.Date;

/**
 * Encapsulates the set of options related to exporting a PDF document. Implements the Active Record
 * design pattern, including save() and load() methods.
 */
public class ExportOptions
{
	/**
	 * Row _id; 0 for unsaved instances, and set by save() from MAX(_id).
	 */
	private int id;
	private int fileId;
	/**
	 * Only filled when loaded; save() ignores it and stores the current time.
	 */
	private Date generationDate;

	private String password;
	private String pageSize;
	private boolean includeNotes;
	private boolean includeMargin;
	private boolean includeAnnotations;
	private boolean requiredShow;
	private boolean includeTitles;
	private Context context;

	/**
	 * Public non-final statics: changing one at runtime changes what createDefault() and the
	 * insert branches of the save* methods write.
	 */
	public static String defaultPageSize      = "A4";
	public static String defaultPassword      = null;
	public static boolean defaultIncludeNotes               = true;
	public static boolean defaultIncludeMargin      = false;
	public static boolean defaultIncludeAnnotations = true;
	public static boolean defaultRequiredShow       = true;
	public static boolean defaultIncludeTitles      = false;

	/**
	 * Parameter order differs from field order (notes, annotations, margin, requiredShow, titles);
	 * fromCursor and the save* methods pass values in this order.
	 */
	public ExportOptions(Context context, String password, String pageSize,
			boolean includeNotes, boolean includeAnnotations, boolean includeMargin, boolean requiredShow,
			boolean includeTitles, int fileId, Date generationDate, int id)
	{
		setContext(context);
		this.password = password;
		this.pageSize = pageSize;
		this.includeNotes = includeNotes;
		this.includeMargin = includeMargin;
		this.includeAnnotations = includeAnnotations;
		this.includeTitles = includeTitles;
		this.requiredShow = requiredShow;
		this.id = id;
		this.fileId = fileId;
		this.generationDate = generationDate;
	}

	private void setContext(Context context)
	{
		this.context = context;
	}

	public String getPageSize()
	{
		return pageSize;
	}

	public boolean isIncludeNotes()
	{
		return includeNotes;
	}

	public boolean isIncludeMargin()
	{
		return includeMargin;
	}

	public boolean isIncludeAnnotations()
	{
		return includeAnnotations;
	}

	public boolean isIncludeTitles()
	{
		return includeTitles;
	}

	public String getPassword()
	{
		return password;
	}

	public void save()
	{
		// Always inserts a new row, never updates one; booleans are stored as 1 or 0 and
		// generation_date as the current epoch milliseconds.
		ContentValues values = new ContentValues();
		values.put("password", password);
		values.put("page_size", pageSize);
		values.put("generation_date", Calendar.getInstance().getTime().getTime());
		if(includeNotes)
		{
			values.put("is_include_notes", 1);
		}
		else
		{
			values.put("is_include_notes", 0);
		}
		if(includeMargin)
		{
			values.put("is_include_margin", 1);
		}
		else
		{
			values.put("is_include_margin", 0);
		}
		if(includeAnnotations)
		{
			values.put("is_include_annotations", 1);
		}
		else
		{
			values.put("is_include_annotations", 0);
		}
		if(requiredShow)
		{
			values.put("is_required_show", 1);
		}
		else
		{
			values.put("is_required_show", 0);
		}
		if(includeTitles)
		{
			values.put("is_include_titles", 1);
		}
		else
		{
			values.put("is_include_titles", 0);
		}
		values.put("file_id", fileId);

		ContentResolver resolver = context.getContentResolver();
		resolver.insert(ProviderUris.pdfSettingsUri, values);
		DocumentModel.touchDocuments(fileId, resolver);

		// id becomes the largest _id in the whole table, which is the new row's id only when that
		// row holds the highest _id.
		String[] columns = { "MAX(_id)" };
		Cursor cursor = resolver.query(ProviderUris.pdfSettingsUri, columns, null, null, null);
		if (cursor.moveToNext())
		{
			id = cursor.getInt(0);
		}

		cursor.close();
	}

	/**
	 * Loads export options from given cursor (as created by load()); returns null if it is empty.
	 */
	public static ExportOptions fromCursor(Cursor cursor, Context context)
	{
		ExportOptions eo = null;

		// The cursor isn't moved here, so the caller must already have positioned it, as load()
		// does with moveToFirst().
		if(cursor.getCount() > 0)
		{
			int iId              = cursor.getInt(0);
			String sPassword 		   = cursor.getString(1);
			String sPageSize 		   = cursor.getString(2);
			boolean bIncludeMargin     = cursor.getInt(3) == 1;
			boolean bIncludeNotes      = cursor.getInt(4) == 1;
			boolean bIncludeAnnotations= cursor.getInt(5) == 1;
			// Indexes follow load()'s projection, where is_required_show is 6 and
			// is_include_titles is 7, so titles is read from 7 ahead of 6.
			boolean bIncludeTitles     = cursor.getInt(7) == 1;
			boolean bRequiredShow      = cursor.getInt(6) == 1;
			Date dGenerationDate	   = new Date(cursor.getLong(8));
			int iFileId          = cursor.getInt(9);

			// Values are passed in the constructor's own order, with the row's _id and file_id
			// last.
			eo = new ExportOptions(context, sPassword, sPageSize, bIncludeNotes,
							bIncludeAnnotations, bIncludeMargin, bRequiredShow, bIncludeTitles, iFileId,
							dGenerationDate, iId);
		}

		return eo;
	}

	/**
	 * Returns {@link ExportOptions} for given file, fileId.
	 */
	public static ExportOptions load(Integer fileId, Context context)
	{
		String[] projection = { "_id", "password",
				"page_size", "is_include_margin",
				"is_include_notes", "is_include_annotations",
				"is_required_show", "is_include_titles",
				"generation_date", "file_id" };

		String where = "file_id=" + fileId;

		Cursor cursor = context.getContentResolver().query(ProviderUris.pdfSettingsUri, projection, where, null, null);
		// If the file has several rows, whichever the provider returns first is used, since the
		// query gives no sort order.
		cursor.moveToFirst();
		ExportOptions options = ExportOptions.fromCursor(cursor, context);
		cursor.close();
		return options;
	}

	/**
	 * Creates default {@link ExportOptions} configuration for given fileId.
	 */
	public static ExportOptions createDefault(Integer fileId, Context context)
	{
		// id 0 and a null generation date mark the instance as unsaved; nothing is written until
		// save().
		return new ExportOptions(context, ExportOptions.defaultPassword, ExportOptions.defaultPageSize,
				ExportOptions.defaultIncludeNotes, ExportOptions.defaultIncludeAnnotations,
				ExportOptions.defaultIncludeMargin, ExportOptions.defaultRequiredShow,
				ExportOptions.defaultIncludeTitles, fileId, null, 0);
	}

	/**
	 * Saves given password to the export options of given file.
	 */
	public static void savePassword(int fileId, String password, Context context)
	{
		// load() serves only as an existence check. With no row, a full row of defaults carrying
		// the new password is inserted; otherwise only the password column is updated on every row
		// with this file_id.
		if (load(fileId, context) == null)
		{
			ExportOptions opt =  new ExportOptions(context, password, ExportOptions.defaultPageSize,
			ExportOptions.defaultIncludeNotes, ExportOptions.defaultIncludeAnnotations,
			ExportOptions.defaultIncludeMargin, ExportOptions.defaultRequiredShow,
			ExportOptions.defaultIncludeTitles, fileId, null, 0);
			opt.save();

		}
		else
		{
			ContentValues values = new ContentValues();
			values.put("password", password);

			String where = "file_id=" + fileId;
			context.getContentResolver().update(ProviderUris.pdfSettingsUri, values, where, null);
			DocumentModel.touchDocuments(fileId, context.getContentResolver());
		}
	}

	/**
	 * Saves given page size to the export options of given file.
	 */
	public static void savePageSize(int fileId, String pageSize, Context context)
	{
		// Same pattern as savePassword: insert defaults with this page size when no row exists,
		// otherwise update page_size alone.
		if (load(fileId, context) == null)
		{
			ExportOptions opt =  new ExportOptions(context, ExportOptions.defaultPassword, pageSize,
			ExportOptions.defaultIncludeNotes, ExportOptions.defaultIncludeAnnotations,
			ExportOptions.defaultIncludeMargin, ExportOptions.defaultRequiredShow,
			ExportOptions.defaultIncludeTitles, fileId, null, 0);
			opt.save();

		}
		else
		{
			ContentValues values = new ContentValues();
			values.put("page_size", pageSize);

			String where = "file_id=" + fileId;
			context.getContentResolver().update(ProviderUris.pdfSettingsUri, values, where, null);
			DocumentModel.touchDocuments(fileId, context.getContentResolver());
		}
	}

	/**
	 * Saves given include margin to the export options of given file.
	 */
	public static void saveIncludeMargin(int fileId, boolean includeMargin, Context context)
	{
		// With no row, inserts defaults with this margin setting; otherwise updates
		// is_include_margin on the file's rows.
		if (load(fileId, context) == null)
		{
			ExportOptions opt =  new ExportOptions(context, ExportOptions.defaultPassword, ExportOptions.defaultPageSize,
			ExportOptions.defaultIncludeNotes, ExportOptions.defaultIncludeAnnotations,
			includeMargin, ExportOptions.defaultRequiredShow,
			ExportOptions.defaultIncludeTitles, fileId, null, 0);
			opt.save();

		}
		else
		{
			ContentValues values = new ContentValues();
			// Booleans are stored as 1 or 0, matching save() and the == 1 checks in fromCursor.
			if (includeMargin)
			{
				values.put("is_include_margin", 1);
			}
			else
			{
				values.put("is_include_margin", 0);
			}

			String where = "file_id=" + fileId;
			context.getContentResolver().update(ProviderUris.pdfSettingsUri, values, where, null);
			DocumentModel.touchDocuments(fileId, context.getContentResolver());
		}
	}

	/**
	 * Saves given include titles option to the export options of given file.
	 */
	public static void saveIncludeTitles(int fileId, boolean includeTitle, Context context)
	{
		// With no row, inserts defaults with this titles setting; otherwise updates
		// is_include_titles on the file's rows.
		if (load(fileId, context) == null)
		{
			ExportOptions opt =  new ExportOptions(context, ExportOptions.defaultPassword, ExportOptions.defaultPageSize,
			ExportOptions.defaultIncludeNotes, ExportOptions.defaultIncludeAnnotations,
			ExportOptions.defaultIncludeMargin, ExportOptions.defaultRequiredShow,
			includeTitle, fileId, null, 0);
			opt.save();

		}
		else
		{
			ContentValues values = new ContentValues();
			if (includeTitle)
			{
				values.put("is_include_titles", 1);
			}
			else
			{
				values.put("is_include_titles", 0);
			}

			String where = "file_id=" + fileId;
			context.getContentResolver().update(ProviderUris.pdfSettingsUri, values, where, null);
			DocumentModel.touchDocuments(fileId, context.getContentResolver());
		}
	}

	/**
	 * Saves given include notes option to the export options of given file.
	 */
	public static void saveIncludeNotes(int fileId, boolean includeNotes, Context context)
	{
		// With no row, inserts defaults with this notes setting; otherwise updates
		// is_include_notes on the file's rows.
		if (load(fileId, context) == null)
		{
			ExportOptions opt =  new ExportOptions(context, ExportOptions.defaultPassword, ExportOptions.defaultPageSize,
			includeNotes, ExportOptions.defaultIncludeAnnotations,
			ExportOptions.defaultIncludeMargin, ExportOptions.defaultRequiredShow,
			ExportOptions.defaultIncludeTitles, fileId, null, 0);
			opt.save();

		}
		else
		{
			ContentValues values = new ContentValues();
			if (includeNotes)
			{
				values.put("is_include_notes", 1);
			}
			else
			{
				values.put("is_include_notes", 0);
			}

			String where = "file_id=" + fileId;
			context.getContentResolver().update(ProviderUris.pdfSettingsUri, values, where, null);
			DocumentModel.touchDocuments(fileId, context.getContentResolver());
		}
	}

	/**
	 * Saves given include annotations option to the export options of given file.
	 */
	public static void saveIncludeAnnotations(int fileId, boolean includeAnnotations, Context context)
	{
		// With no row, inserts defaults with this annotations setting; otherwise updates
		// is_include_annotations on the file's rows.
		if (load(fileId, context) == null)
		{
			ExportOptions opt =  new ExportOptions(context, ExportOptions.defaultPassword, ExportOptions.defaultPageSize,
			ExportOptions.defaultIncludeNotes, includeAnnotations,
			ExportOptions.defaultIncludeMargin, ExportOptions.defaultRequiredShow,
			ExportOptions.defaultIncludeTitles, fileId, null, 0);
			opt.save();

		}
		else
		{
			ContentValues values = new ContentValues();
			if (includeAnnotations)
			{
				values.put("is_include_annotations", 1);
			}
			else
			{
				values.put("is_include_annotations", 0);
			}

			String where = "file_id=" + fileId;
			context.getContentResolver().update(ProviderUris.pdfSettingsUri, values, where, null);
			DocumentModel.touchDocuments(fileId, context.getContentResolver());
		}
	}
}
