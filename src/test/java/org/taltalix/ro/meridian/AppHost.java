/*
 * Sets up the Robolectric world each test runs in, and drives the app the way a user and the
 * system would. The constructor runs first. It mounts storage, routes the "media" authority to
 * MediaStoreProvider, gives every MediaPlayer source a fixed duration, clears the app's static
 * state and makes binding reach MusicPlaybackService's own binder. Tests then write files under
 * dir, index them with addAudio, addVideo or addImage, start activities and act through click,
 * contextMenu, choose and the menu helpers. Each of those runs the main looper afterwards, so
 * posted work is done before the next assertion. box, fields, mvhd and trak assemble the MP4 files
 * that mp4 writes.
 */
package org.taltalix.ro.meridian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import devicestub.MediaStoreProvider;

/**
 * The host's part of a run: the media store stand-in over Robolectric's own, media info for the
 * MediaPlayer, the playback service's binder, a media folder with files in it, and the app's
 * static state reset.
 */
public class AppHost {
	/**
	 * Duration in ms of every indexed song and every MediaPlayer source: 180000 ms, which a list
	 * shows as 3:00.
	 */
	public static final int SONG_MS = 180000;

	public final Application app = RuntimeEnvironment.getApplication();
	public final ServiceController<MusicPlaybackService> service;
	/**
	 * The folder named Media under external storage; every written file goes under it, and the
	 * constructor creates it.
	 */
	public final File dir = new File(Environment.getExternalStorageDirectory(), "Media");

	public AppHost() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// MediaInfo takes the duration and the preparation delay, so every source prepares at once
		// and lasts SONG_MS.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
		// These statics keep their values from one test to the next, so each host starts with them
		// cleared.
		MusicPlaybackService.sQueue = null;
		VideoPlayActivity.sQueue = null;
		Utils.sService = null;
		BrowserActivity.flag_reload = false;
		BrowserActivity.flag_rerender = false;
		service = Robolectric.buildService(MusicPlaybackService.class).create();
		// Makes bindService for MusicPlaybackService deliver the created service's binder, so
		// Utils.bindToService connects and sets sService.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlaybackService.class),
				service.get().onBind(null));
		dir.mkdirs();
	}

	public static void idle() {
		// Runs every task on the main looper that is due now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the service the commands started since the last call, as the system would. */
	public void deliverServiceCommands() {
		// Takes each queued startService intent in order until none is left, and passes it to
		// onStartCommand with flags 0 and start id 1.
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
			service.withIntent(i).startCommand(0, 1);
		idle();
	}

	public Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Starts the activity the app asked for last, the way the system would. */
	public <T extends Activity> T follow(Class<T> type) {
		Intent i = nextActivity();
		// Throws NullPointerException when no activity was started, and AssertionError when a
		// different class was.
		if (!i.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("started " + i.getComponent() + ", not " + type.getName());
		// setup runs create, start, postCreate, resume and visible, as a launch does.
		ActivityController<T> c = Robolectric.buildActivity(type, i).setup();
		idle();
		return c.get();
	}

	public <T extends Activity> T start(Class<T> type, Intent i) {
		// setClass makes the intent explicit for type, so an Intent carrying only extras works.
		T a = Robolectric.buildActivity(type, i.setClass(app, type)).setup().get();
		idle();
		return a;
	}

	/** Turns the display to 90 degrees and hands the activity only the orientation change, as a
	 *  device does for a target-8 app (the system handles screenSize for it). */
	public static void turnToLandscape(ActivityController<?> c) {
		shadowOf(c.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// The current configuration is copied, so only the orientation differs from it.
		Configuration turned = new Configuration(c.get().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(turned);
	}

	public BrowserActivity browser(int type) {
		// browser_type picks the list BrowserActivity shows; the tests use 0 for files, 4 for a
		// playlist and 5 for videos.
		return start(BrowserActivity.class, new Intent().putExtra("browser_type", type));
	}

	/** The text of each row of a list, as the user reads it (title views of media rows). */
	public static List<String> rows(ListView list) {
		// The list is measured and laid out at 480 by 4000 pixels before the rows are read.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		List<String> out = new ArrayList<String>();
		for (int k = 0; k < list.getAdapter().getCount(); k++) {
			// Each row view is made new from the adapter rather than taken from the list's
			// children, so rows outside the laid-out area count too.
			View v = list.getAdapter().getView(k, null, list);
			TextView t = v.findViewById(R.id.title);
			if (t == null)
				t = v.findViewById(R.id.row_text);
			// With neither id present, the row itself must be a TextView or the cast throws.
			if (t == null)
				t = (TextView) v;
			out.add(t.getText().toString());
		}
		return out;
	}

	public static void click(ListView list, int position) {
		// The row view is made new and the id passed equals the position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/**
	 * The context menu of a list row, made as the window makes it on a long press: the
	 * activity fills it for that row's position.
	 */
	public static Menu contextMenu(Activity a, ListView list, int position) throws Exception {
		// ContextMenuBuilder is not public API, so it is looked up and constructed by reflection
		// with the activity as its context.
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(a);
		View row = list.getAdapter().getView(position, null, list);
		// The menu info carries the row, the position and an id equal to the position, which
		// onContextItemSelected reads back.
		a.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row, position, position));
		return menu;
	}

	/** The options menu as the window makes it: created, then prepared. */
	public static Menu optionsMenu(Activity a) throws Exception {
		// MenuBuilder is also made by reflection; preparing after creating lets the activity hide
		// or add items for its list, as the user would see them.
		Menu menu = (Menu) Class.forName("com.android.internal.view.menu.MenuBuilder").getConstructor(Context.class).newInstance(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Chooses a context menu item, sub-menu items included. */
	public static void choose(Activity a, Menu menu, int id) {
		a.onContextItemSelected(menu.findItem(id));
		idle();
	}

	/** Chooses the sub-menu item of that title. */
	public static void chooseTitled(Activity a, Menu menu, String title) {
		for (int k = 0; k < menu.size(); k++) {
			MenuItem item = menu.getItem(k);
			// Only sub-menus are searched, so a top-level item with the same title is never
			// chosen.
			if (item.hasSubMenu())
				for (int j = 0; j < item.getSubMenu().size(); j++)
					if (item.getSubMenu().getItem(j).getTitle().toString().equals(title)) {
						a.onContextItemSelected(item.getSubMenu().getItem(j));
						idle();
						return;
					}
		}
		throw new AssertionError("no item " + title);
	}

	public static List<String> titles(Menu menu) {
		List<String> out = new ArrayList<String>();
		for (int k = 0; k < menu.size(); k++)
			out.add(menu.getItem(k).getTitle().toString());
		return out;
	}

	public static MotionEvent touch(int action, long time, float x, float y) {
		// Down time is 0 and meta state 0; only the event time varies, so events with growing
		// times read as one gesture.
		return MotionEvent.obtain(0, time, action, x, y, 0);
	}

	/* ---------- media files the run writes itself ---------- */

	/** An MP3 of real MPEG-1 Layer III frames (128 kbps, 44.1 kHz), with no tag. */
	public File mp3(String name) throws IOException {
		File f = new File(dir, name);
		// Missing parent folders are created, so names such as "Sub/Deeper/inner.mp3" work.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// Only the first four bytes of the frame are set and the rest stay zero; forty frames of
		// 417 bytes make a 16680-byte file.
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0x64;
		for (int k = 0; k < 40; k++)
			out.write(frame);
		out.close();
		return f;
	}

	public File file(String name, int size) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// All zero bytes, so for example file("broken.mp3", 4096) is an .mp3 with neither a tag
		// nor a frame.
		out.write(new byte[size]);
		out.close();
		return f;
	}

	/** Indexes an audio file in the media store, as the media scanner would. */
	public long addAudio(File f, String title, String artist, String album, String composer, int track) {
		ContentValues v = new ContentValues();
		v.put("_data", f.getPath());
		v.put("title", title);
		v.put("mime_type", "audio/mpeg");
		v.put("artist", artist);
		v.put("album", album);
		v.put("composer", composer);
		v.put("track", track);
		v.put("duration", SONG_MS);
		// is_music 1 lets the song appear in the music lists.
		v.put("is_music", 1);
		return insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
	}

	public long addVideo(File f, String mime, long dateAdded) {
		ContentValues v = new ContentValues();
		v.put("_data", f.getPath());
		// The title is the name without its last extension: "clip.mp4" gives "clip", "a.b.mp4"
		// gives "a.b", and a name with no dot stays whole.
		v.put("title", f.getName().replaceAll("\\.[^.]*$", ""));
		v.put("mime_type", mime);
		// date_added is written only when positive, so 0 leaves it unset.
		if (dateAdded > 0)
			v.put("date_added", dateAdded);
		return insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
	}

	public long addImage(File f) {
		ContentValues v = new ContentValues();
		v.put("_data", f.getPath());
		v.put("mime_type", "image/png");
		return insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	private long insert(Uri uri, ContentValues v) {
		// The returned row URI ends with the new id, so ".../media/5" gives 5; a null URI from a
		// failed insert throws.
		return Long.parseLong(app.getContentResolver().insert(uri, v).getLastPathSegment());
	}

	/* ---------- MP4 files ---------- */

	static byte[] box(String type, byte[]... children) throws IOException {
		// The children are joined first so the header can carry their total length.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] c : children)
			body.write(c);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		// The header is a 4-byte big-endian size that counts itself, then the type: box("mdat",
		// new byte[1000]) is 1008 bytes with 1008 in its size field.
		d.writeInt(8 + body.size());
		// writeBytes keeps the low byte of each char, so type must be four ASCII characters.
		d.writeBytes(type);
		body.writeTo(out);
		return out.toByteArray();
	}

	static byte[] fields(Object... values) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		for (Object v : values) {
			// An Integer writes 4 big-endian bytes, a Long 8 and a String one byte per char; any
			// other value is cast to byte[], and a different type throws ClassCastException.
			if (v instanceof Integer)
				d.writeInt((Integer) v);
			else if (v instanceof Long)
				d.writeLong((Long) v);
			else if (v instanceof String)
				d.writeBytes((String) v);
			else
				d.write((byte[]) v);
		}
		return out.toByteArray();
	}

	/** mvhd version 0 with timescale 1000. */
	static byte[] mvhd(int seconds) throws IOException {
		// After version and flags come creation time, modification time, timescale and duration in
		// timescale units, then 80 zero bytes; the box is 108 bytes, and mvhd(10) records a
		// duration of 10000.
		return box("mvhd", fields(0, 0, 0, 1000, seconds * 1000, new byte[80]));
	}

	/** A track: tkhd with the size, hdlr, and one stsd entry of the codec, after the given minf boxes. */
	static byte[] trak(String handler, String codec, int width, int height, byte[]... minfHead) throws IOException {
		// Track id 1 and duration 0, then width and height in 16.16 fixed point: 480 << 16 is
		// 31457280, meaning 480.0; the box is 92 bytes.
		byte[] tkhd = box("tkhd", fields(0, 0, 0, 1, 0, 0, new byte[8], 0, 0, new byte[36], width << 16, height << 16));
		byte[] hdlr = box("hdlr", fields(0, 0, handler, new byte[12], "\0"));
		// A 16-byte sample entry: its size, the codec four-character code and 8 zero bytes.
		byte[] entry = fields(16, codec, new byte[8]);
		// One more slot is added so stbl always comes after the given minf boxes; mp4 passes none.
		byte[][] minf = Arrays.copyOf(minfHead, minfHead.length + 1);
		minf[minfHead.length] = box("stbl", box("stsd", fields(0, 1, entry)));
		return box("trak", tkhd, box("mdia", hdlr, box("minf", minf)));
	}

	/** An MP4 with the given video (or none, when vcodec is null) and audio, and mdat bytes. */
	public File mp4(String name, String vcodec, int width, int height, String acodec, int seconds, int mdatBytes)
			throws IOException {
		ByteArrayOutputStream moov = new ByteArrayOutputStream();
		moov.write(mvhd(seconds));
		// A null codec leaves that track out, so a file can hold video only, audio only or no
		// track.
		if (vcodec != null)
			moov.write(trak("vide", vcodec, width, height));
		if (acodec != null)
			moov.write(trak("soun", acodec, 0, 0));
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		// ftyp with brand isom and minor version 0 comes first, then moov, then mdat of mdatBytes
		// zeros.
		out.write(box("ftyp", fields("isom", 0)));
		out.write(box("moov", moov.toByteArray()));
		out.write(box("mdat", new byte[mdatBytes]));
		out.close();
		return f;
	}
}
