/*
 * Keeps video playlists as text files, one URI per line, in a VideoPlaylists folder on external
 * storage; a list's name is its file name without .m3u. Every edit reads the whole file with
 * getUriList, changes the list in memory and rewrites the file through write, so there is no cache
 * to keep in step. Read and write failures are only logged, and a failed read returns the URIs
 * gathered so far.
 */
package org.taltalix.ro.intimate;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.SubMenu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.taltalix.ro.meridian.R;

/**
 * Video playlists: each is a named m3u file of URIs, one a line, in one folder on external
 * storage.
 */
public class IntimatePlaylist {
	private static final String EXTENSION = ".m3u";

	private static File getFolder() {
		return new File(Environment.getExternalStorageDirectory(), "VideoPlaylists");
	}

	private static File getFile(String name) {
		return new File(getFolder(), name + EXTENSION);
	}

	/** The names of all lists, sorted. */
	public static ArrayList<String> getPlaylistNames() {
		ArrayList<String> names = new ArrayList<String>();
		// list() gives null when the folder is missing or cannot be read, and that case yields no
		// names.
		String[] files = getFolder().list();
		if (files != null) {
			// The sort runs on the file names with the suffix included, and the returned names
			// keep that order.
			Arrays.sort(files);
			for (String f : files) {
				if (f.endsWith(EXTENSION))
					names.add(f.substring(0, f.length() - EXTENSION.length()));
			}
		}
		return names;
	}

	/** The list's URIs in order; none when the list does not exist. */
	public static ArrayList<Uri> getUriList(String name) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		if (!getFile(name).exists())
			return uris;
		try {
			BufferedReader in = new BufferedReader(new FileReader(getFile(name)), 8192);
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				// Empty lines are skipped, so they never become entries and never count as
				// positions.
				if (line.length() > 0)
					uris.add(Uri.parse(line));
			}
			in.close();
		} catch (IOException e) {
			Log.e("IntimatePlaylist", "", e);
		}
		return uris;
	}

	private static void write(String name, ArrayList<Uri> uris) {
		// mkdirs creates the folder on the first write and does nothing when the folder is already
		// there.
		getFolder().mkdirs();
		try {
			// FileWriter replaces the old content, so the file ends up holding exactly the given
			// URIs, each followed by a newline.
			FileWriter out = new FileWriter(getFile(name));
			for (Uri uri : uris)
				out.write(uri.toString() + "\n");
			out.close();
		} catch (IOException e) {
			Log.e("IntimatePlaylist", "", e);
		}
	}

	/** Appends the URI; the list is made when it does not exist. */
	public static void addToPlaylist(Context ctx, Uri uri, String name) {
		ArrayList<Uri> uris = getUriList(name);
		uris.add(uri);
		write(name, uris);
	}

	/**
	 * position indexes the list in getUriList's order; an index outside it makes remove throw
	 * IndexOutOfBoundsException.
	 */
	public static void deleteFromPlaylist(Context ctx, int position, String name) {
		ArrayList<Uri> uris = getUriList(name);
		uris.remove(position);
		write(name, uris);
	}

	/**
	 * Moves the entry by shift places, held to the list's ends: -99 and 99 move it to the top and
	 * to the bottom.
	 */
	public static void moveUriInPlaylist(Context ctx, int position, String name, int shift) {
		ArrayList<Uri> uris = getUriList(name);
		// The target is clamped to 0 through size-1. With five entries, position 1 and shift 99
		// give min(4, 100) = 4. After the removal, inserting at 4 puts the entry last.
		int target = Math.max(0, Math.min(uris.size() - 1, position + shift));
		uris.add(target, uris.remove(position));
		write(name, uris);
	}

	public static void delete(String name) {
		getFile(name).delete();
	}

	public static void rename(String oldName, String newName) {
		getFile(oldName).renameTo(getFile(newName));
	}

	/**
	 * Fills an "add to playlist" sub-menu: "new playlist" (id 921), then each list (id 922),
	 * titled by its name.
	 */
	public static void makePlaylistMenu(Context ctx, SubMenu sub) {
		sub.add(0, 921, 0, R.string.new_playlist);
		for (String name : getPlaylistNames())
			sub.add(0, 922, 0, name);
	}
}
