/*
 * Builds AudioTagCursor objects and reads or writes per-path values in the app's MP3 table. Main
 * rows come from the external audio content URI through the ContentResolver. Extra rows come from
 * the static sAdapter, so every method that touches sAdapter needs openAdapter before it and
 * closeAdapter after it. The _openDB and _openExtraDB variants open and close the adapter
 * themselves; the _noOpen variants rely on the caller to do it.
 */
package org.taltalix.ro.taglib;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

import org.taltalix.ro.meridian.database.Constants;
import org.taltalix.ro.meridian.database.MediaDatabaseAdapter;

public class AudioTagManager
{

	/**
	 * Returns null when the media query fails or finds no rows. The adapter must already be open,
	 * because the extra cursor is queried over the whole table without a filter.
	 */
	public static AudioTagCursor getTag(Context ctx,
			String selection, String[] selArgs, String sortOrder)
	{
		AudioTagCursor cursor = null;
		Cursor cursor_main = getMainCursor(ctx, selection, selArgs, sortOrder);
		if(cursor_main != null)
		{
			Cursor cursor_extra = getExtraCursor(ctx, null, null);
			cursor = new AudioTagCursor(ctx, cursor_main, cursor_extra);
		}
		
		return cursor;
	}
	
	static Cursor getMainCursor(Context ctx, String selection, String[] selArgs, String sortOrder)
	{
		ContentResolver contentResolver = ctx.getContentResolver();
		try
		{
			Cursor cursor = contentResolver.query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					null, 
					selection, 
					selArgs, 
					sortOrder);
			
			if(cursor != null)
			{
				// An empty result is closed and turned into null, so callers see a single "nothing
				// found" case.
				if(cursor.getCount() == 0)
				{
					cursor.close();
					cursor = null;
				}
				
				return cursor;
			}
		} catch (UnsupportedOperationException e)
		{
		}
		
		return null;
	}
	
	static Cursor getExtraCursor(Context ctx, String selection, String[] selArgs)
	{
		// A null projection and selection return every column and every row of the table.
		return sAdapter.query(Constants.TABLE_MP3, null, selection, selArgs, null);
	}
	
	public static AudioTagCursor getSingleTag_noOpenDB(Context ctx, String path)
	{
		AudioTagCursor ret = new AudioTagCursor(ctx, getSingleMainCursor(ctx, path), getSingleExtraCursor(ctx, path));
		
		/* Move to the first element */
		ret.moveToNext();
		
		return ret;
	}
	
	public static AudioTagCursor getSingleTag_openDB(Context ctx, String path)
	{
		openAdapter(ctx);
		AudioTagCursor ret = getSingleTag_noOpenDB(ctx, path);
		
		closeAdapter();
		
		return ret;
	}
	
	private static Cursor getSingleMainCursor(Context ctx, String path)
	{
		ContentResolver contentResolver = ctx.getContentResolver();
		
		Uri uri;
		String selection;
		String[] selArgs;
		
		if(path.startsWith("content://media/"))
		{
			uri = Uri.parse(path);
			selection = null;
			selArgs = null;
		}
		else
		{
			uri = MediaStore.Audio.Media.getContentUriForPath(path);
			selection = "_data=?";
			selArgs = new String[]{path};
		}
		
		Cursor cursor = null;
		try
		{
			cursor = contentResolver.query(uri, null, selection, selArgs, null);
		} catch (UnsupportedOperationException e) {
		}
		
		return cursor;
	}
	
	static Cursor getSingleExtraCursor(Context ctx, String path)
	{
		return sAdapter.getIndex(path, Constants.TABLE_MP3, Constants.COLS_MP3);
	}
	
	/** METHODS FOR CRITICAL DATABASE  ***********************************************/
	
	static MediaDatabaseAdapter sAdapter;
	
	public static void openAdapter(Context ctx)
	{
		// Each call replaces sAdapter with a new adapter. A second open without a close loses the
		// earlier reference, and closeAdapter then closes only the newest one.
		sAdapter = new MediaDatabaseAdapter(ctx);
		sAdapter.open();
	}

	public static void closeAdapter()
	{
		sAdapter.close();
	}
	
	public static Cursor fetchIndex(Context ctx, String index, String value)
	{
		ContentResolver contentResolver = ctx.getContentResolver();
		// Returns the _ID of each audio row whose column index equals value. The index text is
		// concatenated into the selection, so it must be a column name.
		return contentResolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				new String[] {MediaStore.Audio.Media._ID}, 
				index + "=?", 
				new String[] { value }, 
				null);
	}
	
	/**
	 * If the index for the path is not in the database, insert it,
	 * else, update the index
	 * @param ctx
	 * @param path the path for which the index is to be included in the database
	 * @param index
	 * @param value
	 */
	public static void updateOrInsertOneIndex_openExtraDB(Context ctx, String path, String index, int value)
	{
		openAdapter(ctx);
		boolean isInDB = false;
		
		ContentValues content = new ContentValues();
		
		// The empty projection only tests whether a row exists for the path. An existing row gets
		// just the given column updated. Otherwise a new row is inserted with path and column; for
		// example, rating 5 for a new path inserts {path, rating=5}.
		Cursor c = sAdapter.query(
				Constants.TABLE_MP3,
				new String[] {},
				"path=?",
				new String[] { path },
				null);
		
		if(c != null)
		{
			if(c.getCount() > 0)
			{
				isInDB = true;
			}
		}
		
		c.close();
		
		if(isInDB) // need to update
		{
			content.put(index, value);
			sAdapter.update(path, Constants.TABLE_MP3, content);
		}
		else // need to insert
		{
			content.put("path", path);
			content.put(index, value);
			sAdapter.insert(Constants.TABLE_MP3, content);
		}
		
		closeAdapter();
	}
	
	/**
	 * Does the same as the _openExtraDB variant, but the caller must have opened the adapter, as
	 * setRatingWithSingleCursor does.
	 */
	public static void updateOrInsertOneIndex_noOpenExtraDB(Context ctx, String path, String index, int value)
	{
		boolean isInDB = false;
		
		ContentValues content = new ContentValues();
		
		Cursor c = sAdapter.query(
				Constants.TABLE_MP3,
				new String[] {},
				"path=?",
				new String[] { path },
				null);
		
		if(c != null)
		{
			if(c.getCount() > 0)
			{
				isInDB = true;
			}
		}
		
		c.close();
		
		if(isInDB) // need to update
		{
			content.put(index, value);
			sAdapter.update(path, Constants.TABLE_MP3, content);
		}
		else // need to insert
		{
			content.put("path", path);
			content.put(index, value);
			sAdapter.insert(Constants.TABLE_MP3, content);
		}
	}
	
	public static ArrayList<String> listIndexes(Context ctx, String index_name, String sorting)
	{
		ArrayList<String> ret = new ArrayList<String>();
		String distinct = "";
		
		ContentResolver contentResolver = ctx.getContentResolver();
		Cursor c = contentResolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				new String[] {index_name}, 
				null, 
				null, 
				sorting);
		
		if(c != null)
		{
			if(c.moveToFirst())
			{
				do
				{
					String element = c.getString(c.getColumnIndex(index_name));
					// Only consecutive repeats and nulls are skipped, so the result is distinct
					// only when sorting groups equal values. Unsorted values A, A, B, A give A, B,
					// A.
					if((element != null) && (!element.equals(distinct)))
					{
						ret.add(element);
						distinct = element;
					}
				}
				while(c.moveToNext());
			}
			
			c.close();
		}
		
		return ret;
	}
}
