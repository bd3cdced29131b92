/*
 * Models a text note placed at an (x, y) point on a page, stored in the page annotation table
 * through the content resolver. save() inserts a row and reads its id back, setText() updates the
 * text column, and delete() removes a row. Each of these then looks up the page to find its file
 * and stamps that file row as modified. listForPage reads rows back through queryForPage and
 * fromCursor, and countThisMonth counts rows by creation date.
 */
package com.galmetor.sds.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galmetor.sds.backend.contentProvider.ProviderUris;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Represents a model of page annotation. Implements the Active Record design pattern.
 */
public class TextAnnotation
{
	private Context context;

	private int id;
	private int pageId;
	private int x, y;

	private String text;
	private Date creationDate;

	/**
	 * New, unsaved annotation: id stays 0 and creationDate null until save(), which sets only id.
	 */
	public TextAnnotation(Context context, int pageId, String text, int x, int y)
	{
		initialize(context, pageId);

		this.text = text;
		this.x = x;
		this.y = y;
	}

	public TextAnnotation(Context context, int pageId, String text, int x, int y, int id, Date creationDate)
	{
		initialize(context, pageId);

		this.text = text;
		this.id = id;
		this.x = x;
		this.y = y;
		this.creationDate = creationDate;
	}

	private void initialize(Context context, int pageId)
	{
		this.context = context;
		this.pageId = pageId;
	}

	public int getPageId()
	{
		return pageId;
	}

	public int getY()
	{
		return y;
	}

	public int getX()
	{
		return x;
	}

	public String getText()
	{
		return text;
	}

	/**
	 * Modifies text.
	 */
	public void setText(String text)
	{
		this.text = text;
		// Persists at once through updateText, which targets the row by id, so id must already be
		// set by save() or fromCursor.
		this.updateText();
	}

	public int getId()
	{
		return id;
	}

	/**
	 * Saves the annotation to the DB.
	 */
	public void save()
	{
		ContentValues values = new ContentValues();
		values.put("page_id", pageId);
		values.put("text", text);
		values.put("x", x);
		values.put("y", y);
		// The stored creation time is the moment of insertion, not the creationDate field.
		values.put("creation_date", Calendar.getInstance().getTime().getTime());

		context.getContentResolver().insert(ProviderUris.pageAnnotationUri, values);

		// id becomes the table-wide MAX(_id), which is the new row's id only when that row holds
		// the highest _id.
		String[] columns = { "MAX(_id)" };
		Cursor cursor = context.getContentResolver().query(ProviderUris.pageAnnotationUri, columns, null, null, null);
		if (cursor.moveToNext())
		{
			id = cursor.getInt(0);
		}
		cursor.close();

		markModified(pageId, context);
	}

	private void updateText()
	{
		ContentValues values = new ContentValues();
		values.put("text", text);

		String where = "_id=" + id;
		context.getContentResolver().update(ProviderUris.pageAnnotationUri, values, where, null);
		markModified(pageId, context);
	}

	private static void markModified(int pageId, Context context)
	{
		// Requires pageId to name an existing page, since findById returns null when no row
		// matches and the next line reads from the result. It then stamps is_modified 1 and
		// modification_date now on the page's file.
		DocumentPage page = DocumentPage.findById(pageId, context);
		long fileId = page.getFileId();

		ContentValues values = new ContentValues();
		values.put("is_modified", 1);
		values.put("modification_date",
				Calendar.getInstance().getTime().getTime());

		String where = "_id=" + fileId;
		context.getContentResolver().update(ProviderUris.fileUri, values, where, null);
	}

	/**
	 * Returns all annotations of given page.
	 */
	public static List<TextAnnotation> listForPage(int pageId, Context context)
	{
		List<TextAnnotation> list = new ArrayList<TextAnnotation>();

		Cursor cursor = queryForPage(pageId, context);
		while (cursor.moveToNext())
		{
			list.add(TextAnnotation.fromCursor(cursor, context));
		}
		cursor.close();

		return list;
	}

	/**
	 * Returns Cursor containing all annotations of given page.
	 */
	public static Cursor queryForPage(int pageId, Context context)
	{
		// page_id comes first and _id second; fromCursor reads the columns in exactly this order.
		// No sort order is requested.
		String[] projection = {
				"page_id",
				"_id",
				"text",
				"x",
				"y",
				"creation_date" };

		String where = "page_id=" + pageId;

		return context.getContentResolver().query(ProviderUris.pageAnnotationUri, projection, where, null, null);
	}

	/**
	 * Loads page annotation using data at current position of Cursor.
	 */
	public static TextAnnotation fromCursor(Cursor cursor, Context context)
	{
		int pageId = cursor.getInt(0);
		int id = cursor.getInt(1);
		String text = cursor.getString(2);
		int x = cursor.getInt(3);
		int y = cursor.getInt(4);
		Date creationDate = new Date(cursor.getLong(5));

		return new TextAnnotation(context, pageId, text, x, y, id, creationDate);
	}

	/**
	 * Deletes annotation of given pageId with given id.
	 */
	public static void delete(int pageId, int id, Context context)
	{
		String where = "_id=" + id;
		context.getContentResolver().delete(ProviderUris.pageAnnotationUri, where, null);

		// The file is marked through pageId, so the caller must pass the annotation's real page.
		markModified(pageId, context);
	}

	/**
	 * Returns a number of annotations created this month.
	 */
	public static int countThisMonth(Context context)
	{
		int count = 0;

		String[] columns = { "creation_date" };
		Cursor cursor = context.getContentResolver().query(ProviderUris.pageAnnotationUri, columns, null, null, null);
		Calendar calendar = Calendar.getInstance();

		int currentMonth = calendar.get(Calendar.MONTH);
		int currentYear = calendar.get(Calendar.YEAR);

		while (cursor.moveToNext())
		{
			calendar.setTime(new Date(cursor.getLong(0)));
			// Counts annotations on all pages whose creation month and year both equal the current
			// ones; the same month a year earlier doesn't count.
			if (calendar.get(Calendar.MONTH) == currentMonth && calendar.get(Calendar.YEAR) == currentYear)
			{
				count++;
			}
		}

		return count;
	}
}
