/*
 * Wraps a media cursor for audio rows together with an optional cursor over the app's extra table,
 * and keeps the extra cursor on the row whose "path" matches the main cursor's current row. The
 * constructor reads the extra cursor once into a map from path to row position. moveToNext and
 * moveToId use that map to reposition the extra cursor and set mHasExtra. The getters read the
 * current main row, or the matched extra row for the rating. Callers must move the main cursor
 * onto a row before reading, because most getters fall back to "" or 0 when it is not on a row.
 */
package org.taltalix.ro.taglib;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.StaleDataException;
import android.provider.MediaStore;
import android.util.Log;

import java.util.HashMap;

import org.taltalix.ro.meridian.Utils;
import org.taltalix.ro.meridian.mediainfo.MediaInfo;

public class AudioTagCursor
{
	/**
	 * Maps each path in the extra cursor to its row position, so the extra cursor can jump with
	 * moveToPosition instead of searching. It stays empty when there is no extra cursor, so every
	 * lookup misses.
	 */
	private HashMap<String,Integer> mSyncHash;
	/**
	 * True only while mExtraCursor sits on the extra row for the current main row; getRating
	 * returns its default of 3 when this is false.
	 */
	private boolean mHasExtra;
	
	private Cursor mMainCursor;
	private Cursor mExtraCursor;
	private Context ctx;
	
	public AudioTagCursor(Context ctx, Cursor cursor_main, Cursor cursor_extra)
	{
		mSyncHash = new HashMap<String, Integer>();
		mHasExtra = false;
		
		this.ctx = ctx;
		this.mMainCursor = cursor_main;
		this.mExtraCursor = cursor_extra;
		
		if(mExtraCursor != null)
		{
			mSyncHash = new HashMap<String,Integer>();
			// Positions count from 0 in read order, which matches moveToPosition; for example,
			// paths A, B, C map to 0, 1, 2. When a path appears twice, the later row wins because
			// put overwrites the earlier entry.
			int pathCol = mExtraCursor.getColumnIndex("path");
			int index = 0;
			while(mExtraCursor.moveToNext())
			{
				mSyncHash.put(mExtraCursor.getString(pathCol), index);
				index++;
			}
		}
	}
	
	/**
	 * Builds one MediaInfo from the first main row and then closes both cursors, so this object
	 * cannot be read again afterwards. mExtraCursor must be non-null here, and the adapter stays
	 * open while makeAudioInfo reads back through this object.
	 */
	public MediaInfo makeMediaInfo_openExtraDB()
	{
		mMainCursor.moveToFirst();

		AudioTagManager.openAdapter(ctx);
		
		// The map is rebuilt to hold only the first extra row at position 0, because only the
		// first main row is used here.
		mSyncHash = new HashMap<String, Integer>();
		if(mExtraCursor.moveToFirst())
		{
			int pathCol = mExtraCursor.getColumnIndex("path");
			mSyncHash.put(mExtraCursor.getString(pathCol), 0);
			mHasExtra = true;
		}
		else
		{
			mHasExtra = false;
		}	
		
		MediaInfo ret = MediaInfo.makeAudioInfo(this);
		
		AudioTagManager.closeAdapter();
		
		mMainCursor.close();
		mExtraCursor.close();
		return ret;
	}
	
	/**
	 * Reads the main row the cursor is already on, so a move must come first. An audio mime type
	 * is read through this object's getters. Any other type goes through the path and mime alone.
	 * Nothing is closed here.
	 */
	public MediaInfo makeMediaInfo_noOpenExtraDB()
	{
		String path = mMainCursor.getString(mMainCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
		String mime = mMainCursor.getString(mMainCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
		
		MediaInfo ret;
		
		if(Utils.isAudioMime(mime))
		{
			ret = MediaInfo.makeAudioInfo(this);
		}
		else
		{
			ret = MediaInfo.makeNonAudioInfo_noOpenDB(ctx, path, mime);
		}
		
		return ret;
	}

	public boolean moveToNext()
	{
		// At the end of the cursor this returns false and leaves mHasExtra as it was for the
		// previous row.
		if(!mMainCursor.moveToNext())
			return false;
		
		String path = mMainCursor.getString(
				mMainCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
		
		// A path with no extra row clears mHasExtra, so getRating gives its default instead of
		// reading a stale extra row.
		if(mSyncHash.containsKey(path))
		{
			mExtraCursor.moveToPosition(mSyncHash.get(path));
			mHasExtra = true;
		}
		else
		{
			mHasExtra = false;
		}
		
		return true;
	}
	
	/**
	 * Scans the rows linearly from the first one, comparing _ID, and syncs the extra cursor the
	 * same way moveToNext does. If no row matches, or the cursor is empty, this returns false and
	 * the cursor is left past the last row.
	 */
	public boolean moveToId(long id)
	{
		int index = mMainCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
		int index_path = mMainCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
		
		if(mMainCursor.moveToFirst()) do
		{
			if(mMainCursor.getLong(index) == id)
			{
				String path = mMainCursor.getString(index_path);
				if(mSyncHash.containsKey(path))
				{
					mExtraCursor.moveToPosition(mSyncHash.get(path));
					mHasExtra = true;
				}
				else
				{
					mHasExtra = false;
				}
				return true;
			}
		}
		while(mMainCursor.moveToNext());
		
		return false;
	}
	
	public void close()
	{
		mMainCursor.close();
		// The extra cursor may be null because the constructor accepts null.
		if(mExtraCursor != null)
			mExtraCursor.close();
	}
	
	public String getPath()
	{
		String result;
		try
		{
			if(mMainCursor.getCount() == 0)
			{
				result = "";
			}
			else
			{
				result = mMainCursor.getString(
						mMainCursor.getColumnIndex(MediaStore.MediaColumns.DATA));
			}
		}
		catch(StaleDataException e)
		{
			// A stale cursor is requeried and the read is retried recursively until it succeeds. A
			// cursor that is not on a row is logged and gives "".
			mMainCursor.requery();
			result = getPath();
		} catch (CursorIndexOutOfBoundsException e)
		{
			Log.e("MeridianPlayer", "", e);
			result = "";
		}
		return result;
	}
	
	public String getTitle()
	{
		String result;
		try
		{
			if(mMainCursor.getCount() == 0)
			{
				// The fallback is "Unknown Title" for an empty cursor but "" for a cursor that is
				// not on a row. A null TITLE falls back to DISPLAY_NAME, which can itself be null.
				result = "Unknown Title";
			}
			else
			{
				String ret = mMainCursor.getString(
						mMainCursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
				if(ret == null)
				{
					ret = mMainCursor.getString(
							mMainCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
				}
				result = ret;
			}
		}
		catch(StaleDataException e)
		{
			mMainCursor.requery();
			result = getTitle();
		} catch (CursorIndexOutOfBoundsException e)
		{
			Log.e("MeridianPlayer", "", e);
			result = "";
		}
		return result;
	}
	
	public String getAlbum()
	{
		String result;
		try
		{
			if(mMainCursor.getCount() == 0)
			{
				result = "";
			}
			else
			{
				String ret = mMainCursor.getString(
						mMainCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
				result = (ret == null) ? "" : ret; 
			}
		}
		catch(StaleDataException e)
		{
			mMainCursor.requery();
			result = getAlbum();
		} catch (CursorIndexOutOfBoundsException e)
		{
			Log.e("MeridianPlayer", "", e);
			result = "";
		}
		return result;
	}
	
	public long getAlbumId()
	{
		try
		{
			if(mMainCursor.getCount() == 0)
			{
				// Returns -1 when there is no row to read.
				return -1;
			}
			else
			{
				return mMainCursor.getLong(
						mMainCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
			}
		}
		catch(StaleDataException e)
		{
			mMainCursor.requery();
			return getAlbumId();
		} catch (CursorIndexOutOfBoundsException e)
		{
			Log.e("MeridianPlayer", "", e);
			return -1;
		}
	}
	
	public String getArtist()
	{
		String result;
		try
		{
			if(mMainCursor.getCount() == 0)
			{
				result = "";
			}
			else
			{
				String ret = mMainCursor.getString(
						mMainCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
				result = (ret == null) ? "" : ret;
			}
		}
		catch(StaleDataException e)
		{
			mMainCursor.requery();
			result = getArtist();
		} catch (CursorIndexOutOfBoundsException e)
		{
			Log.e("MeridianPlayer", "", e);
			result = "";
		}
		return result;
	}
	
	public String getComposer()
	{
		String result;
		try
		{
			if(mMainCursor.getCount() == 0)
			{
				result = "";
			}
			else
			{
				String ret = mMainCursor.getString(
						mMainCursor.getColumnIndex(MediaStore.Audio.AudioColumns.COMPOSER));
				result = (ret == null) ? "" : ret;
			}
		}
		catch(StaleDataException e)
		{
			mMainCursor.requery();
			result = getComposer();
		} catch (CursorIndexOutOfBoundsException e)
		{
			Log.e("MeridianPlayer", "", e);
			result = "";
		}
		return result;
	}
	
	public long getDuration()
	{
		long duration;
		try
		{
			if(mMainCursor.getCount() == 0)
			{
				duration = 0;
			}
			else
			{
				duration = mMainCursor.getLong(
						mMainCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
			}
		}
		catch(StaleDataException e)
		{
			mMainCursor.requery();
			duration = getDuration();
		} catch (CursorIndexOutOfBoundsException e)
		{
			Log.e("MeridianPlayer", "", e);
			duration = 0;
		}
		return duration;
	}
	
	public int getTrack()
	{
		int track;
		try
		{
			if(mMainCursor.getCount() == 0)
			{
				track = 0;	
			}
			else
			{
				track = mMainCursor.getInt(
						mMainCursor.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK));
			}
		}
		catch(StaleDataException e)
		{
			mMainCursor.requery();
			track = getTrack();
		} catch (CursorIndexOutOfBoundsException e)
		{
			Log.e("MeridianPlayer", "", e);
			track = 0;
		}
		return track;
	}
	
	public String getMime()
	{
		String result;
		try
		{
			if(mMainCursor.getCount() == 0)
			{
				result = "";
			}
			else
			{
				result = mMainCursor.getString(
						mMainCursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
			}
		}
		catch(StaleDataException e)
		{
			mMainCursor.requery();
			result = getMime();
		} catch (CursorIndexOutOfBoundsException e)
		{
			Log.e("MeridianPlayer", "", e);
			result = "";
		}
		
		return result;
	}
	
	public int getRating()
	{
		int ret;
		if(!mHasExtra)
		{
			// For example, a track that has no row in the extra table reports a rating of 3.
			ret = 3;
		}
		else
		{
			try
			{
				if(mExtraCursor == null)
				{
					ret = 0;
				}
				else
				{
					ret = mExtraCursor.getInt(mExtraCursor.getColumnIndex("rating"));
				}
			}
			catch(StaleDataException e)
			{
				// Only StaleDataException is handled here; reading while the extra cursor is not
				// on a row is not caught.
				mExtraCursor.requery();
				ret = getRating();
			}
		}
		
		return ret;
	}
	
	/**
	 * When there is only one item in the cursor, modify the cursor to the new set
	 * 
	 */
	public void setRatingWithSingleCursor(int rating)
	{
		// Acts only when the main cursor holds exactly one row, and otherwise does nothing. The
		// adapter is opened first because both the write and getExtraCursor use it. After the
		// write, the extra cursor is replaced by a fresh query for this path, so getRating reads
		// the new value. mHasExtra is set directly rather than through mSyncHash.
		if(mMainCursor.getCount() == 1)
		{
			AudioTagManager.openAdapter(ctx);
			String path = mMainCursor.getString(mMainCursor.getColumnIndex(MediaStore.MediaColumns.DATA));
			AudioTagManager.updateOrInsertOneIndex_noOpenExtraDB(ctx, path, "rating", rating);
			mExtraCursor.close();
			mExtraCursor = AudioTagManager.getExtraCursor(ctx, "path=?", new String[] {path});
			mExtraCursor.moveToFirst();
			mHasExtra = true;
			AudioTagManager.closeAdapter();
		}
	}
	
	public int getCount()
	{
		return mMainCursor.getCount();
	}
}
