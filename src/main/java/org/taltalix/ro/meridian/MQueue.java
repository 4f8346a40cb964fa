/*
 * Keeps an ordered list of media paths with a cursor, and moves that cursor for next and previous
 * playback under repeat and shuffle modes. next() and prev() first ask isSongAt() whether the
 * cursor is at an end, then either apply the repeat rule or step through getSongIndex(), which
 * follows either the list order or the permuted mShuffleOrder. setShuffleMode(SHUFFLE_NORMAL) must
 * run before any shuffle lookup, because it is the only place that builds mShuffleOrder. store()
 * and restore() save the list to a text file, and Manager keeps the live queue in
 * MusicPlaybackService.sQueue.
 */
package org.taltalix.ro.meridian;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class MQueue
{
	public static final String STORE_FILENAME = "last_playlist.txt";
	
	private String mListName;
	/**
	 * Index into mPathList. moveToFile() can set it to -1, which getSafePath() maps to the first
	 * path.
	 */
	private int mCurrent = 0;
	private ArrayList<String> mPathList;

	public static final int PREV = 1;
	public static final int NEXT = 0;
	public static final int FIRST = 2;
	public static final int LAST = 3;
	
	public static final int SHUFFLE_NONE = 0;
	public static final int SHUFFLE_NORMAL = 1;
	public static final int REPEAT_NONE = 0;
	public static final int REPEAT_CURRENT = 1;
	public static final int REPEAT_ALL = 2;
 
	/**
	 * Starts at -1, which matches no REPEAT_ constant. At the last item next(), and at the first
	 * prev(), then stays on the current item.
	 */
	private int mRepeatMode = -1;
	private int mShuffleMode;
	/**
	 * A permutation of list indices. Next and previous find the cursor's slot in it with indexOf()
	 * and step one slot.
	 */
	private ArrayList<Integer> mShuffleOrder;
	
	public MQueue(String listname, ArrayList<String> pathlist)
	{
		mListName = listname;
		mPathList = pathlist;
	}
	
	public MQueue(String listname, String[] pathlist)
	{
		mListName = listname;
		mPathList = new ArrayList<String>();
        for(String s : pathlist)
        	mPathList.add(s);
	}
	
	/**
	 * Writes the list name on the first line and then one path per line, replacing any earlier
	 * file. An IOException is dropped, so the caller cannot tell that a write failed.
	 */
	public static void store(Context ctx, MQueue pl)
	{
		try
		{ 
			File dir = ctx.getFilesDir(); 
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(dir.getPath() + "/" + STORE_FILENAME)), 8192);
			
			out.write(pl.getListName() + "\n");
			
			for(String s : pl.getPathlist()){
				out.write(s + "\n");
			}
			
			out.close(); 
		}
		catch(IOException e)
		{ }
	}
	
	/**
	 * Reads the format store() writes: the first line is the name and each later line is a path.
	 * Any IOException, including a missing file, is logged and null is returned. An empty file
	 * yields a null name and an empty list.
	 */
	public static MQueue restore(Context ctx)
	{
		MQueue ret = null;
		try
		{ 
			File dir = ctx.getFilesDir(); 
			BufferedReader in = new BufferedReader(new FileReader(new File(dir.getPath() + "/" + STORE_FILENAME)), 8192);
			ArrayList<String> pathlist = new ArrayList<String>();
			String listname;
			
			listname = in.readLine();
			
			for(String line = in.readLine(); 
				line != null; 
				line = in.readLine() )
			{
				pathlist.add(line);
			}
			
			in.close();
			ret = new MQueue(listname, pathlist);

		}catch(IOException e)
		{
			Log.e("MQueue", "", e);
		}
		
		return ret;
	}
	
	public static boolean isStored(Context ctx)
	{
		File dir = ctx.getFilesDir();
		return new File(dir.getPath() + "/" + STORE_FILENAME).exists();
	}
	
	public void moveToFile(String path)
	{
		// indexOf() returns -1 for an absent path, which puts the cursor before the first item, so
		// the next call to next() steps to index 0.
		mCurrent = mPathList.indexOf(path);
	}	

	/**
	 * Example with three paths and no shuffle: from index 1, next() moves to 2. At index 2 it
	 * applies the repeat mode: REPEAT_ALL wraps to 0, and REPEAT_NONE returns null without moving.
	 */
	public String next()
	{
		if(isSongAt(LAST))
		{
			switch(mRepeatMode)
			{
			case REPEAT_NONE:
				return null;
			case REPEAT_CURRENT:
				return mPathList.get(mCurrent);
			case REPEAT_ALL:
				mCurrent = getSongIndex(FIRST);
				return mPathList.get(mCurrent);
			default:
				return getSafePath();
			}
		}
		
		mCurrent = getSongIndex(NEXT);
		return getSafePath();
	}
	
	public void add(String filename)
	{
		mPathList.add(filename);
	}
	
	public String getCurrentPath()
	{
		return mPathList.get(mCurrent);
	}
	
	/**
	 * Clamps an out-of-range cursor for reading only: -1 gives the first path, and an index past
	 * the end gives the last. The cursor itself is left as it is.
	 */
	private String getSafePath()
	{
		if(mCurrent >= 0 && mCurrent < mPathList.size())
			return mPathList.get(mCurrent);
		else if(mCurrent < 0)
			return mPathList.get(0);
		else
			return mPathList.get(mPathList.size() - 1);
	}
	
	/**
	 * At the first item, REPEAT_NONE and REPEAT_ALL both jump to the last item, and REPEAT_CURRENT
	 * stays put. Anywhere else the cursor steps back one place.
	 */
	public String prev()
	{
		if(isSongAt(FIRST))
		{
			switch(mRepeatMode)
			{
			case REPEAT_NONE:
			case REPEAT_ALL:
				mCurrent = getSongIndex(LAST);
				return mPathList.get(mCurrent);
				
			case REPEAT_CURRENT:
				return mPathList.get(mCurrent);
			default:
				return getSafePath();
			}
		}
		
		mCurrent = getSongIndex(PREV);
		return getSafePath();
	}
	
	private int getSongIndex(int type)
	{
		switch(mShuffleMode)
		{
		case SHUFFLE_NONE:
			switch(type)
			{
			case NEXT:
				return mCurrent + 1;
			case PREV:
				return mCurrent - 1;
			case FIRST:
				return 0;
			case LAST:
				return  mPathList.size() - 1;	
			}
			
			break;
		
		case SHUFFLE_NORMAL:
			switch(type)
			{
			case NEXT:
				// With order [2, 0, 1] and cursor 0, indexOf() gives 1, so the next index is
				// get(2) = 1.
				return mShuffleOrder.get(mShuffleOrder.indexOf(mCurrent) + 1);
			case PREV:
				return mShuffleOrder.get(mShuffleOrder.indexOf(mCurrent) - 1);
			case FIRST:
				return mShuffleOrder.get(0);
			case LAST:
				return  mShuffleOrder.get(mShuffleOrder.size() - 1);
				
			}
			break;
		
		}
		return -1;
	}
	
	public boolean isSongAt(int position)
	{
		switch(position)
		{
		case FIRST:
			switch(mShuffleMode)
			{
			case SHUFFLE_NONE:
				return mCurrent <= 0;
			case SHUFFLE_NORMAL:
				return mShuffleOrder.indexOf(mCurrent) <= 0;
			}
			break;
		
		case LAST:
			switch(mShuffleMode)
			{
			case SHUFFLE_NONE:
				
				return mCurrent >= mPathList.size() - 1;
			
			case SHUFFLE_NORMAL:
				return mShuffleOrder.indexOf(mCurrent) >= mPathList.size() - 1;
			
			}
			break;
		}
		return false;
	}
	
	/**
	 * Example after shuffling: with order [1, 2, 0] and cursor 0, the swap gives [0, 2, 1], so
	 * every other item lies ahead of the current one.
	 */
	private void generateShuffleList()
	{
		mShuffleOrder = new ArrayList<Integer>(mPathList.size());
		
		if(mPathList.size() > 0)
		{
			for(int i = 0 ; i < mPathList.size() ; i++)
				mShuffleOrder.add(i);
			Collections.shuffle(mShuffleOrder);
			if(mCurrent >= 0)
			{
				/*Swap so that the current playback position becomes the zeroth node
				 * of the shuffle order*/
				int index = mShuffleOrder.indexOf(mCurrent);
				int temp = mShuffleOrder.get(0);
				mShuffleOrder.set(0, mCurrent);
				mShuffleOrder.set(index, temp);
			}
		}
	}
	
	public String getListName()
	{
		return mListName;
	}
	
	public int getRepeatMode()
	{
		return mRepeatMode;
	}
	
	public void setRepeatMode(int repeatMode)
	{
		mRepeatMode = repeatMode;
	}
	
	public int getShuffleMode()
	{
		return mShuffleMode;
	}
	
	public ArrayList<String> getPathlist()
	{
		return mPathList;
	}
	
	/**
	 * Each call with SHUFFLE_NORMAL draws a new permutation. Switching to SHUFFLE_NONE keeps the
	 * old order but stops reading it.
	 */
	public void setShuffleMode(int shuffleMode)
	{
		mShuffleMode = shuffleMode;
		switch(mShuffleMode)
		{
		case SHUFFLE_NORMAL:
			generateShuffleList();
			break;
		case SHUFFLE_NONE:
			
		}
	}
	
	public String[] getPlaylistArray()
	{
		String[] ret = new String[mPathList.size()];
        mPathList.toArray(ret);
		return ret;
	}

	public static class Manager
	{
		public static boolean exists()
		{
			return MusicPlaybackService.sQueue != null;
		}
		
		public static void set(Context ctx, String listname, String[] pathlist)
		{
			MQueue mq = new MQueue(listname, pathlist);
			MusicPlaybackService.sQueue = mq;
			MQueue.store(ctx, mq);
		}
		
		public static void set(Context ctx, String listname, ArrayList<String> pathlist)
		{
			MQueue mq = new MQueue(listname, pathlist);
			MusicPlaybackService.sQueue = mq;
			MQueue.store(ctx, mq);
		}
		
		public static void restore(Context ctx)
		{
			MusicPlaybackService.sQueue = MQueue.restore(ctx);
		}
		
		/**
		 * Installs a one-item queue with an empty name and does not store it, so the file written
		 * by set() stays as it was.
		 */
		public static void oneshot(String path)
		{
			MQueue mq = new MQueue("", new String[]{path});
			MusicPlaybackService.sQueue = mq;
		}
		
		public static String getName()
		{
			return MusicPlaybackService.sQueue.getListName();
		}
	}
}
