/*
 * Stand-in for the device's media store (authority "media"), which this app reads and writes
 * everywhere: a small SQLite content provider for the URIs the app uses, the external and the
 * internal volume sharing one set of tables. Hosts register it over Robolectric's own "media"
 * provider and index files by inserting rows, as the device's media scanner would.
 */
package devicestub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
	private static final String MEDIA = "_id integer primary key autoincrement, _data text, title text, _display_name text, "
			+ "mime_type text, _size integer, date_added integer, duration integer";

	private static final String[] SCHEMA = {
			"create table audio (" + MEDIA + ", artist text, album text, composer text, track integer, is_music integer default 1, "
					+ "album_id integer, artist_id integer, album_key text, artist_key text)",
			"create table video (" + MEDIA + ")",
			"create table images (" + MEDIA + ")",
			"create table albums (_id integer primary key autoincrement, album text, album_key text, album_art text, artist text)",
			"create table artists (_id integer primary key autoincrement, artist text, artist_key text)",
			"create table playlists (_id integer primary key autoincrement, name text, _data text, date_added integer)",
			"create table members (_id integer primary key autoincrement, audio_id integer, playlist_id integer, play_order integer)" };

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "stub_media.db", null, 1) {
			public void onCreate(SQLiteDatabase db) {
				for (String sql : SCHEMA)
					db.execSQL(sql);
			}

			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * What a URI addresses: its table, and the row id and playlist id it names (or null).
	 */
	private static class Target {
		String table;
		String id;
		String playlist;

		/** content://media/VOLUME/KIND/TABLE[/ID[/members[/ID]]] */
		Target(Uri uri) {
			List<String> s = uri.getPathSegments();
			String kind = s.get(1), name = s.get(2);
			if (kind.equals("audio") && name.equals("media"))
				table = "audio";
			else if (kind.equals("audio"))
				table = name;
			else if (kind.equals("video"))
				table = "video";
			else if (kind.equals("images"))
				table = "images";
			else
				throw new IllegalArgumentException("Unknown URI " + uri);
			if (s.size() > 3)
				id = s.get(3);
			if (s.size() > 4 && s.get(4).equals("members")) {
				table = "members";
				playlist = id;
				id = s.size() > 5 ? s.get(5) : null;
			}
		}

		String where(String selection) {
			String w = id == null ? null : "_id=?";
			if (playlist != null)
				w = w == null ? "playlist_id=?" : "playlist_id=? AND " + w;
			if (selection == null || selection.length() == 0)
				return w;
			return w == null ? selection : w + " AND (" + selection + ")";
		}

		String[] args(String[] selectionArgs) {
			int n = (playlist == null ? 0 : 1) + (id == null ? 0 : 1);
			int extra = selectionArgs == null ? 0 : selectionArgs.length;
			if (n + extra == 0)
				return selectionArgs;
			String[] args = new String[n + extra];
			int k = 0;
			if (playlist != null)
				args[k++] = playlist;
			if (id != null)
				args[k++] = id;
			for (int i = 0; i < extra; i++)
				args[k++] = selectionArgs[i];
			return args;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Target t = new Target(uri);
		Cursor c = mHelper.getReadableDatabase().query(t.table, projection, t.where(selection), t.args(selectionArgs), null, null,
				sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Target t = new Target(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		values = new ContentValues(values);
		String path = values.getAsString("_data");
		if (t.playlist != null)
			values.put("playlist_id", t.playlist);
		if (!t.table.equals("members") && !values.containsKey("date_added"))
			values.put("date_added", System.currentTimeMillis() / 1000);
		if (path != null) {
			if (!values.containsKey("_display_name"))
				values.put("_display_name", new File(path).getName());
			if (!values.containsKey("_size"))
				values.put("_size", new File(path).length());
		}
		if (t.table.equals("audio") && !Integer.valueOf(0).equals(values.getAsInteger("is_music"))) { // music only
			String artist = values.getAsString("artist"), album = values.getAsString("album");
			values.put("artist_id", fileIndex(db, "artists", "artist", artist, null));
			values.put("album_id", fileIndex(db, "albums", "album", album, artist));
			values.put("artist_key", key(artist));
			values.put("album_key", key(album));
		}
		long row = db.insert(t.table, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, row);
	}

	/**
	 * Keys here are just the lowercased name, unlike the device's media store, which builds
	 * album_key and artist_key with MediaStore.Audio.keyFor; that method also drops leading
	 * articles and punctuation and encodes a collation key, so sort and match results by key can
	 * differ from a device.
	 */
	private static String key(String name) {
		return name == null ? null : name.toLowerCase();
	}

	/**
	 * The id of the artist or album of that name, made when it is new.
	 */
	private static long fileIndex(SQLiteDatabase db, String table, String column, String name, String artist) {
		if (name == null)
			return -1;
		Cursor c = db.query(table, new String[] { "_id" }, column + "=?", new String[] { name }, null, null, null);
		try {
			if (c.moveToFirst())
				return c.getLong(0);
		} finally {
			c.close();
		}
		ContentValues v = new ContentValues();
		v.put(column, name);
		v.put(column + "_key", key(name));
		if (artist != null)
			v.put("artist", artist);
		return db.insert(table, null, v);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target t = new Target(uri);
		int n = mHelper.getWritableDatabase().update(t.table, values, t.where(selection), t.args(selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Target t = new Target(uri);
		int n = mHelper.getWritableDatabase().delete(t.table, t.where(selection), t.args(selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gives null in this stub, unlike the device's media store, which reports a MIME
		// type for the URIs it serves.
		return null;
	}
}
