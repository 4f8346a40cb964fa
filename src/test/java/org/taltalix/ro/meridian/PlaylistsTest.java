/*
 * Drives the music and video screens against a fake media library that AppHost builds before each
 * test, then reads the list rows those screens show. makeLibrary stores four songs and three
 * videos and backdates their date_added stamps, so tests can check lists that depend on how recent
 * an item is. Each test starts screens through AppHost, clicks rows or context-menu items, and
 * follows the Intent each click starts to the next screen. Playlist tests also run CreatePlaylist
 * as a result-returning screen and hand its result back to the caller, so the caller's own code
 * adds the new playlist.
 */
package org.taltalix.ro.meridian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.taltalix.ro.intimate.IntimatePlaylist;
import org.taltalix.ro.meridian.database.MConfig;

/**
 * Music library, indexes, song and video lists, playlists, video playlists.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
	private final AppHost host = new AppHost();
	/**
	 * Kept in seconds since the epoch, the unit that date_added is written in below; 3600 * 24 *
	 * 30 steps back thirty days.
	 */
	private long now = System.currentTimeMillis() / 1000;
	/**
	 * Row ids returned by addAudio; added() uses them to find the song it updates.
	 */
	private long rain, sun, wind, old;
	private File film, show, hidden;

	@Before
	public void makeLibrary() throws Exception {
		// The last argument orders songs once pref_artist_sorting is on: Sun (1) comes before Rain
		// (2) in the tests below.
		rain = host.addAudio(host.mp3("rain.mp3"), "Rain", "Zed", "Weather", "Bach", 2);
		sun = host.addAudio(host.mp3("sun.mp3"), "Sun", "Zed", "Weather", "", 1);
		wind = host.addAudio(host.mp3("wind.mp3"), "Anemone", "Amy", "Garden", "Bach", 1);
		old = host.addAudio(host.mp3("old.mp3"), "Old Tune", "Amy", "Garden", "", 2);
		// Rain is stamped 100 s ago, Anemone 200 s ago and Old Tune thirty days ago, while Sun
		// keeps whatever stamp addAudio gave it.
		added(rain, now - 100);
		added(wind, now - 200);
		added(old, now - 3600 * 24 * 30);
		film = host.mp4("film.mp4", "avc1", 320, 240, "mp4a", 10, 100);
		host.addVideo(film, "video/mp4", now - 3600 * 24 * 30);
		show = host.mp4("show.mp4", "avc1", 320, 240, "mp4a", 10, 100);
		host.addVideo(show, "video/mp4", 0);
		// secret.mp4 is only registered with the library and never written to disk; it appears in
		// the type 8 list but not in the type 5 list.
		hidden = new File("/sdcard/HiddenVideo/secret.mp4");
		host.addVideo(hidden, "video/mp4", 0);
	}

	/**
	 * Rewrites one song's date_added through the content resolver, matching the row on its _id.
	 */
	private void added(long id, long date) {
		ContentValues v = new ContentValues();
		v.put("date_added", date);
		host.app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v, "_id=?", new String[] { String.valueOf(id) });
	}

	/**
	 * Sorts in place and returns the same list, for lists whose row order the test does not pin
	 * down.
	 */
	private static List<String> sorted(List<String> l) {
		java.util.Collections.sort(l);
		return l;
	}

	/**
	 * The activity must be a ListActivity; AppHost.rows reads the text of each row of its list.
	 */
	private static List<String> rows(Activity a) {
		return AppHost.rows(((android.app.ListActivity) a).getListView());
	}

	private IndexActivity index(int type) {
		return host.start(IndexActivity.class, new Intent().putExtra("index_type", type));
	}

	@Test
	public void musicLibraryButtonsOpenTheirScreens() {
		MusicLibraryActivity a = Robolectric.buildActivity(MusicLibraryActivity.class).setup().get();
		// Each pair maps a button to the index_type that the IndexActivity Intent it starts must
		// carry; the tracks button instead opens a browser of type 6.
		int[][] buttons = { { R.id.artists_button, 1 }, { R.id.albums_button, 2 }, { R.id.composers_button, 3 },
				{ R.id.playlists_button, 4 } };
		for (int[] b : buttons) {
			a.findViewById(b[0]).performClick();
			Intent i = host.nextActivity();
			assertEquals(IndexActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(b[1], i.getIntExtra("index_type", 0));
		}
		a.findViewById(R.id.tracks_button).performClick();
		assertEquals(6, host.nextActivity().getIntExtra("browser_type", 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // album art is decoded as on a device
	public void indexesOpenTheSongsOfAnArtistAnAlbumAndAComposer() throws Exception {
		// a ringtone makes no artist or album entry
		ContentValues tone = new ContentValues();
		tone.put("_data", new File(host.dir, "ring.ogg").getPath());
		tone.put("artist", "Phone");
		tone.put("album", "Tones");
		tone.put("is_music", 0);
		host.app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, tone);
		// The ringtone has is_music 0, so its artist Phone and album Tones stay out: the artist
		// index holds only Amy and Zed.
		IndexActivity artists = index(1);
		assertEquals(Arrays.asList("Amy", "Zed"), rows(artists));
		// Row 1 is Zed; its songs are listed by title until pref_artist_sorting is turned on,
		// after which Sun comes first.
		shadowOf(artists.getListView()).performItemClick(1);
		BrowserActivity songs = host.follow(BrowserActivity.class);
		assertEquals(Arrays.asList("Rain", "Sun"), rows(songs));
		assertEquals("Artist: Zed", ((TextView) songs.findViewById(R.id.label_listname)).getText().toString());
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("pref_artist_sorting", true).commit();
		assertEquals(Arrays.asList("Sun", "Rain"),
				rows(host.start(BrowserActivity.class, new Intent().putExtra("browser_type", 1).putExtra("key_fetch", "Zed"))));
		// the last choice is reselected: a long index opens scrolled to it
		File extra = host.mp3("extra.mp3");
		for (int k = 10; k < 40; k++)
			host.addAudio(extra, "Extra", "Zz" + k, "Extra", "", 1);
		// Thirty more artists, Zz10 to Zz39, lengthen the index while Zed stays at row 1, so a
		// first visible position of 1 shows the list opened scrolled to the last chosen row.
		IndexActivity again = index(1);
		assertEquals(1, again.getListView().getFirstVisiblePosition());

		// A 4×4 PNG set as Garden's album_art makes that row decode a BitmapDrawable, while
		// Weather, which has no art, leaves its image empty.
		File art = new File(host.dir, "garden.png");
		android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new FileOutputStream(art));
		ContentValues v = new ContentValues();
		v.put("album_art", art.getPath());
		host.app.getContentResolver().update(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, v, "album=?", new String[] { "Garden" });
		IndexActivity albums = index(2);
		assertEquals(Arrays.asList("Extra", "Garden", "Weather"), rows(albums));
		ListView list = albums.getListView();
		View garden = list.getAdapter().getView(1, null, list);
		assertTrue(((ImageView) garden.findViewById(R.id.row_image)).getDrawable() instanceof BitmapDrawable);
		assertEquals(null, ((ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.row_image)).getDrawable());
		// Row 2 is Weather; pref_artist_sorting is still on, so Sun again precedes Rain.
		shadowOf(list).performItemClick(2);
		assertEquals(Arrays.asList("Sun", "Rain"), rows(host.follow(BrowserActivity.class)));

		// Only Rain and Anemone have a composer, both Bach; Sun and Old Tune have an empty one and
		// make no entry.
		IndexActivity composers = index(3);
		assertEquals(Arrays.asList("Bach"), rows(composers));
		shadowOf(composers.getListView()).performItemClick(0);
		assertEquals(Arrays.asList("Anemone", "Rain"), rows(host.follow(BrowserActivity.class)));
	}

	@Test
	public void songAndVideoListsFollowTheSortAndLeaveTheHiddenOut() {
		// Type 6 lists all songs by title; type 7 leaves out Old Tune, which is stamped thirty
		// days back.
		assertEquals(Arrays.asList("Anemone", "Old Tune", "Rain", "Sun"), rows(host.browser(6)));
		assertEquals(Arrays.asList("Anemone", "Rain", "Sun"), sorted(rows(host.browser(7))));
		// With pref_order_by_key set to "1" the list goes newest first: Sun, moved a minute ahead
		// of now, then Rain (100 s ago), Anemone (200 s ago) and Old Tune.
		added(sun, now + 60);
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("pref_order_by_key", "1").commit();
		assertEquals(Arrays.asList("Sun", "Rain", "Anemone", "Old Tune"), rows(host.browser(6)));

		// Type 5 puts a Playlist row first and leaves out secret; type 8 holds only secret and
		// show, both stamped 0.
		assertEquals(Arrays.asList("Playlist", "show", "film"), rows(host.browser(5)));
		assertEquals(Arrays.asList("secret", "show"), sorted(rows(host.browser(8))));
		// With pref_rapid_video_list_key on, rows show file names with their extension and each
		// row's playable view holds the MIME type.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("pref_rapid_video_list_key", true).commit();
		BrowserActivity rapid = host.browser(5);
		assertEquals(Arrays.asList("Playlist", "show.mp4", "film.mp4"), rows(rapid));
		ListView list = rapid.getListView();
		assertEquals("video/mp4", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.playable)).getText().toString());
	}

	/** Runs CreatePlaylist as started for a result, types the name and hands the result back. */
	private void createPlaylist(Activity caller, String name) {
		// The caller must already have started CreatePlaylist for a result; that pending request
		// supplies the Intent the screen is built from.
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		CreatePlaylist create = Robolectric.buildActivity(CreatePlaylist.class, request.intent).setup().get();
		((EditText) create.findViewById(R.id.input_url)).setText(name);
		create.findViewById(R.id.url_OK).performClick();
		assertTrue(create.isFinishing());
		// Hands the result code and Intent back as Android would on return, and idle() runs
		// whatever the caller posts in response.
		shadowOf(caller).receiveResult(request.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		AppHost.idle();
	}

	@Test
	public void playlistsAreMadeFilledOpenedInOrderAndDeleted() throws Exception {
		BrowserActivity all = host.browser(6);
		ListView list = all.getListView();
		// Item 999 on Rain (row 2 of Anemone, Old Tune, Rain, Sun) starts CreatePlaylist for a
		// result.
		AppHost.choose(all, AppHost.contextMenu(all, list, 2), 999);
		ShadowActivity.IntentForResult request = shadowOf(all).getNextStartedActivityForResult();
		CreatePlaylist empty = Robolectric.buildActivity(CreatePlaylist.class, request.intent).setup().get();
		// OK with no name keeps the screen open and shows a toast instead of returning a result.
		empty.findViewById(R.id.url_OK).performClick();
		assertEquals(false, empty.isFinishing());
		assertEquals("Please type a name.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// A second request is needed because getNextStartedActivityForResult already took the
		// first one.
		AppHost.choose(all, AppHost.contextMenu(all, list, 2), 999);
		createPlaylist(all, "Road");
		// Choosing the item titled Road adds Anemone (row 0) and then Sun (row 3) after Rain; the
		// playlist keeps that order of adding, so it reads Rain, Anemone, Sun.
		AppHost.chooseTitled(all, AppHost.contextMenu(all, list, 0), "Road");
		AppHost.chooseTitled(all, AppHost.contextMenu(all, list, 3), "Road");

		IndexActivity playlists = index(4);
		// Recently Added is listed ahead of the user's playlists.
		assertEquals(Arrays.asList("Recently Added", "Road"), rows(playlists));
		shadowOf(playlists.getListView()).performItemClick(1);
		BrowserActivity road = host.follow(BrowserActivity.class);
		assertEquals(Arrays.asList("Rain", "Anemone", "Sun"), rows(road));
		assertEquals("Playlist: Road", ((TextView) road.findViewById(R.id.label_listname)).getText().toString());
		shadowOf(playlists.getListView()).performItemClick(0);
		// Row 0 opens the type 7 browser rather than a playlist browser.
		assertEquals(7, host.nextActivity().getIntExtra("browser_type", 0));

		Menu builtIn = AppHost.contextMenu(playlists, playlists.getListView(), 0);
		// The built-in row offers no context-menu items, while item 0 on Road deletes that
		// playlist.
		assertEquals(0, builtIn.size());
		AppHost.choose(playlists, AppHost.contextMenu(playlists, playlists.getListView(), 1), 0);
		assertEquals(Arrays.asList("Recently Added"), rows(playlists));

		// a playlist left empty elsewhere opens with no rows
		ContentValues blank = new ContentValues();
		// The playlist is inserted straight into MediaStore; the new id is the last segment of the
		// returned Uri and is passed as list_id with browser_type 4.
		blank.put("name", "Blank");
		int id = Integer.parseInt(host.app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, blank)
				.getLastPathSegment());
		BrowserActivity none = host.start(BrowserActivity.class, new Intent().putExtra("browser_type", 4).putExtra("list_id", id));
		assertEquals(Arrays.asList(), rows(none));
		assertEquals("Playlist: Blank", ((TextView) none.findViewById(R.id.label_listname)).getText().toString());
	}

	/**
	 * Reads the stored playlist file through IntimatePlaylist and keeps each Uri's file name, so
	 * order checks compare names only.
	 */
	private List<String> listFile(String name) {
		List<String> out = new java.util.ArrayList<String>();
		for (Uri u : IntimatePlaylist.getUriList(name))
			out.add(u.getLastPathSegment());
		return out;
	}

	@Test
	public void videoPlaylistsFollowEachAction() throws Exception {
		// A third video gives the reorder items a middle row to act on.
		File third = host.mp4("third.mp4", "avc1", 320, 240, "mp4a", 10, 100);
		host.addVideo(third, "video/mp4", 0);
		BrowserActivity videos = host.browser(5);
		ListView list = videos.getListView();
		assertEquals(Arrays.asList("Playlist", "film", "show", "third"), rows(videos));
		// Item 921 on film starts CreatePlaylist for a result; show and third are then added with
		// the item titled Trip, and the file keeps them in order of adding.
		AppHost.choose(videos, AppHost.contextMenu(videos, list, 1), 921);
		createPlaylist(videos, "Trip");
		AppHost.chooseTitled(videos, AppHost.contextMenu(videos, list, 2), "Trip");
		AppHost.chooseTitled(videos, AppHost.contextMenu(videos, list, 3), "Trip");
		assertEquals(Arrays.asList("film.mp4", "show.mp4", "third.mp4"), listFile("Trip"));

		// Row 0, the Playlist row, opens the playlist index.
		AppHost.click(list, 0);
		IndexActivity index = host.follow(IndexActivity.class);
		assertEquals(Arrays.asList("Recently Added", "Trip"), rows(index));
		shadowOf(index.getListView()).performItemClick(1);
		BrowserActivity trip = host.follow(BrowserActivity.class);
		ListView tripList = trip.getListView();
		assertEquals(Arrays.asList("film", "show", "third"), rows(trip));
		// The asserted orders show FIRST + 9 moving a row down one place (film below show) and
		// FIRST + 10 moving a row to the top (third from row 2).
		AppHost.choose(trip, AppHost.contextMenu(trip, tripList, 0), Menu.FIRST + 9);
		assertEquals(Arrays.asList("show.mp4", "film.mp4", "third.mp4"), listFile("Trip"));
		AppHost.choose(trip, AppHost.contextMenu(trip, tripList, 2), Menu.FIRST + 10);
		assertEquals(Arrays.asList("third.mp4", "show.mp4", "film.mp4"), listFile("Trip"));
		// FIRST + 11 on third and then FIRST + 8 on the row now at 2 leave show, third, film;
		// FIRST + 7 on show then removes it, and the open list follows the file.
		AppHost.choose(trip, AppHost.contextMenu(trip, tripList, 0), Menu.FIRST + 11);
		AppHost.choose(trip, AppHost.contextMenu(trip, tripList, 2), Menu.FIRST + 8);
		assertEquals(Arrays.asList("show.mp4", "third.mp4", "film.mp4"), listFile("Trip"));
		AppHost.choose(trip, AppHost.contextMenu(trip, tripList, 0), Menu.FIRST + 7);
		assertEquals(Arrays.asList("third", "film"), rows(trip));

		// Item 2 on the playlist row opens a rename dialog; the file follows the new name and
		// keeps its two entries.
		AppHost.choose(index, AppHost.contextMenu(index, index.getListView(), 1), 2);
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.input_url)).setText("Holiday");
		rename.findViewById(R.id.url_OK).performClick();
		assertEquals(Arrays.asList("Recently Added", "Holiday"), rows(index));
		assertEquals(Arrays.asList("third.mp4", "film.mp4"), listFile("Holiday"));
		// Item 0 deletes the renamed playlist; LAST_FETCH still reads Trip, the name the playlist
		// was opened under.
		AppHost.choose(index, AppHost.contextMenu(index, index.getListView(), 1), 0);
		assertEquals(Arrays.asList("Recently Added"), rows(index));
		assertEquals(MConfig.get(host.app, MConfig.LAST_FETCH, ""), "Trip");
	}
}
