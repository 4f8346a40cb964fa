/*
 * Reads and writes single string settings by key. Each call opens a SettingsAdapter of its own,
 * does one lookup or one insert-or-update, and closes the adapter again. The public fields are the
 * key strings that callers pass as the entry.
 */
package org.taltalix.ro.meridian.database;

import android.content.Context;
import android.database.Cursor;

public class MConfig {
	public static String LAST_DIR = "last_dir";
	public static String LAST_VIDEO = "last_video";
	public static String VIDEO_DESTROYED_AT = "destroyat";
	public static String LAST_MUSIC = "last_music";
	public static String REPEAT_MODE_MUSIC = "repeat_mode";
	public static String SHUFFLE_MODE_MUSIC = "shuffle_mode";
	public static String REPEAT_MODE_VIDEO = "repeat_mode_video";
	public static String SHUFFLE_MODE_VIDEO = "shuffle_mode_video";
	public static String LAST_INDEX = "last_index";
	public static String LAST_FETCH = "last_fetch";
	public static String MUSIC_PAUSED_AT = "music_paused_at";
	
	/**
	 * Inserts the entry when it is absent and overwrites it otherwise, so calling it twice with
	 * one key leaves one row.
	 */
	public static void update( Context c, String entry, String value ) {
		SettingsAdapter s = new SettingsAdapter(c);
		s.open();				
		s.updateSettings( entry, value );
		s.close();
	};
	
	public static String get( Context c, String entry, String default_return ) {
		SettingsAdapter s = new SettingsAdapter(c);
		s.open();				
				
		Cursor sc = s.getSettings( entry );
		String return_settings = default_return;
		// getSettings has already moved a non-empty cursor to its first row, so this reads that
		// row directly; with no row the default comes back unchanged.
		if (sc.getCount() > 0) {
			return_settings = sc.getString( sc.getColumnIndex(SettingsAdapter.KEY_VALUE) );
		}
		sc.close();
		s.close();
		
		return return_settings;
	}
}
