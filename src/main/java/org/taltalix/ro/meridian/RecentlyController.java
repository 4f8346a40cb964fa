/*
 * Keeps a list of recently played paths, newest first and one per line, in a text file named
 * "recents" in the app's files folder. updateRecentPlayed reads the file, moves the path to the
 * front, then rewrites the file with no more than five lines. clearRecentPlayed deletes the file.
 */
package org.taltalix.ro.meridian;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;

public class RecentlyController {
	/**
	 * A missing file is created empty. On a read error the lines read so far are returned.
	 */
	public static ArrayList<String> getRecentPlayed(Context ctx) {
		ArrayList<String> rtn = new ArrayList<String>();
		String dir = ctx.getFilesDir().getPath() + '/';
		File f = new File(dir + "recents");
		try {
			if (!f.exists())
				f.createNewFile();
			BufferedReader r = new BufferedReader(new FileReader(f), 8192);
			for (String s = r.readLine(); s != null; s = r.readLine()) {
				rtn.add(s);
			}
			r.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		
		return rtn;
	}

	public static void updateRecentPlayed(Context ctx, String filepath) {
		ArrayList<String> recents = getRecentPlayed(ctx);
		// A replayed path moves to the front instead of being listed twice. Example: [a, b, c]
		// updated with b becomes [b, a, c].
		if (recents.contains(filepath)) {
			recents.remove(filepath);
		}
		recents.add(0, filepath);
		if (!ctx.getFilesDir().exists()) {
			ctx.getFilesDir().mkdir();
		}

		String dir = ctx.getFilesDir().getPath() + '/';
		File f = new File(dir + "recents");
		try {
			if (!f.exists())
				f.createNewFile();
			// FileWriter truncates the file, so the whole list is rewritten each time.
			BufferedWriter w = new BufferedWriter(new FileWriter(f), 8192);
			int cnt = 0;
			ListIterator<String> it = recents.listIterator();
			// keep at most the five most recent entries
			while (it.hasNext() && cnt < 5) {
				w.write(it.next() + "\n");
				cnt++;
			}
			w.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void clearRecentPlayed(Context ctx) {
		if (!ctx.getFilesDir().exists()) {
			ctx.getFilesDir().mkdir();
		}

		String dir = ctx.getFilesDir().getPath() + '/';
		File f = new File(dir + "recents");
		if (f.exists())
			f.delete();

	}
}
