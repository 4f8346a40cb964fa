/*
 * Robolectric tests of BrowserActivity's lists, clicks, menus, filter and ratings, and of
 * MainActivity's Open URL and About items. makeFolder fills host.dir with a sub-folder song, two
 * songs, a video, an image and an unindexed text file, and points LAST_DIR at it, so
 * host.browser(0) opens there. Rows are read with AppHost.rows and acted on through click,
 * contextMenu and choose, and every expected position depends on the row order in FOLDER. Menu ids
 * and list positions are fixed by that order: changing the files in makeFolder moves them.
 */
package org.taltalix.ro.meridian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.taltalix.ro.common.MessageActivity;
import org.taltalix.ro.meridian.database.MConfig;

/**
 * Open URL, about, file browser, rapid browser, open a file, filter, ratings,
 * file actions, folder actions, list menus.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	private final AppHost host = new AppHost();
	/**
	 * Set by makeFolder before each test; sub is the folder holding Deeper, where inner is.
	 */
	private File sub, inner, alpha, beta, clip, photo, notes;

	@Before
	public void makeFolder() throws Exception {
		sub = new File(host.dir, "Sub");
		// Created under Sub/Deeper and indexed, so the folder actions find music two levels down.
		inner = host.mp3("Sub/Deeper/inner.mp3");
		host.addAudio(inner, "Inner Song", "Band", "Deep", "", 1);
		alpha = host.mp3("Alpha.mp3");
		// Love Song by Band on Hits, track 2, composer Writer; beta is Blue Sky on the same album
		// with no composer.
		host.addAudio(alpha, "Love Song", "Band", "Hits", "Writer", 2);
		beta = host.mp3("beta.mp3");
		host.addAudio(beta, "Blue Sky", "Band", "Hits", "", 1);
		clip = host.mp4("clip.mp4", "avc1", 480, 272, "mp4a", 10, 1000);
		host.addVideo(clip, "video/mp4", 0);
		photo = host.file("photo.png", 2048);
		host.addImage(photo);
		// notes is never indexed, so it shows as a plain file.
		notes = host.file("notes.txt", 100);
		// Makes the browser open at host.dir.
		MConfig.update(host.app, MConfig.LAST_DIR, host.dir.getPath());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Parent row first, then folders, then files by their shown title ignoring case: Blue Sky,
	 * clip, Love Song, notes, photo.
	 */
	private static final List<String> FOLDER = Arrays.asList("<Parent Directory>", "Sub", "Blue Sky", "clip", "Love Song", "notes",
			"photo");

	@Test
	public void fileBrowserListsFoldersFirstWithMediaInfoAndWalksInAndUp() throws Exception {
		BrowserActivity a = host.browser(0);
		ListView list = a.getListView();
		assertEquals(FOLDER, AppHost.rows(list));
		assertEquals(host.dir.getPath(), ((TextView) a.findViewById(R.id.label_listname)).getText().toString());
		// Folder rows show "<DIR>" where files show a duration or size.
		assertEquals("<DIR>", text(row(list, 1), R.id.duration));
		View song = row(list, 4);
		assertEquals("Band", text(song, R.id.info));
		assertEquals("mp3", text(song, R.id.bitrate));
		// SONG_MS, 180000 ms, shown as minutes and seconds.
		assertEquals("3:00", text(song, R.id.duration));
		// Album, track number and composer joined with " - ".
		assertEquals("Hits - Track 2 - Writer", text(song, R.id.playable));
		assertEquals("Image File", text(row(list, 6), R.id.info));
		// The 2048-byte image shows as 2.0KB.
		assertEquals("2.0KB", text(row(list, 6), R.id.duration));
		// The unindexed text file at row 5 reads as unplayable.
		assertEquals("Unplayable - If it's video, check MEMU->FAQ", text(row(list, 5), R.id.playable));

		// Row 1 enters Sub, then Deeper, then picks inner, whose folder becomes LAST_DIR.
		AppHost.click(list, 1);
		assertEquals(Arrays.asList("<Parent Directory>", "Deeper"), AppHost.rows(list));
		AppHost.click(list, 1);
		assertEquals(Arrays.asList("<Parent Directory>", "Inner Song"), AppHost.rows(list));
		AppHost.click(list, 1);
		assertEquals(inner.getParent(), MConfig.get(host.app, MConfig.LAST_DIR, ""));

		// Row 0 goes up one level, so two clicks lead from Deeper back to host.dir.
		AppHost.click(list, 0);
		AppHost.click(list, 0);
		assertEquals(FOLDER, AppHost.rows(list));
		// the folder of the last picked file opens next time; a video named with no dot keeps its name
		File movie = host.mp4("Sub/Deeper/movie", "avc1", 320, 240, "mp4a", 10, 100);
		host.addVideo(movie, "video/mp4", 0);
		BrowserActivity again = host.browser(0);
		assertEquals(Arrays.asList("<Parent Directory>", "Inner Song", "movie"), AppHost.rows(again.getListView()));
		// keys, not touch, in use: Refresh selects the last video's row
		MConfig.update(host.app, MConfig.LAST_VIDEO, movie.getPath());
		// Out of touch mode a list keeps a selection; in touch mode it shows none.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
		shadowOf(again).clickMenuItem(91);
		// Menu 91 is Refresh; row 2 is movie, the row of LAST_VIDEO.
		assertEquals(2, again.getListView().getSelectedItemPosition());
	}

	@Test
	public void rapidBrowserListsPlainNamesAndWalks() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("pref_rapid_browser_key", true).commit();
		File zulu = host.mp3("zulu.mp3");
		BrowserActivity a = host.browser(0);
		ListView list = a.getListView();
		// The rapid list shows file names with extensions and folders with " <DIR>", ordered by
		// name ignoring case.
		assertEquals(Arrays.asList("<Parent Directory>", "Sub <DIR>", "Alpha.mp3", "beta.mp3", "clip.mp4", "notes.txt", "photo.png",
				"zulu.mp3"), AppHost.rows(list));
		// keys, not touch, in use: Refresh selects the last song's row
		MConfig.update(host.app, MConfig.LAST_MUSIC, zulu.getPath());
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
		shadowOf(a).clickMenuItem(91);
		// Row 7 is zulu.mp3, the row of LAST_MUSIC.
		assertEquals(7, list.getSelectedItemPosition());
		AppHost.click(list, 1);
		assertEquals(Arrays.asList("<Parent Directory>", "Deeper <DIR>"), AppHost.rows(list));
		AppHost.click(list, 0);
		assertEquals("Sub <DIR>", AppHost.rows(list).get(1));
	}

	@Test
	public void openingAFileQueuesItsKindOrHandsItToAViewer() {
		BrowserActivity a = host.browser(0);
		ListView list = a.getListView();

		// Row 4 is Love Song; the queue holds the folder's songs in list order, Blue Sky before
		// Love Song, and leaves out the sub-folder's song.
		AppHost.click(list, 4);
		Intent music = host.nextActivity();
		assertEquals(MusicPlayActivity.class.getName(), music.getComponent().getClassName());
		assertEquals(Uri.fromFile(alpha), music.getData());
		assertEquals(Arrays.asList(beta.getPath(), alpha.getPath()), MusicPlaybackService.sQueue.getPathlist());

		AppHost.click(list, 3);
		Intent video = host.nextActivity();
		assertEquals(VideoPlayActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(Uri.fromFile(clip), video.getData());
		// The video queue takes the folder's name, and holds only the one video.
		assertEquals("Media", VideoPlayActivity.VQueueManager.getName());
		assertEquals(Arrays.asList(Uri.fromFile(clip)), VideoPlayActivity.sQueue.getUriList());

		// The image goes to any viewer through ACTION_VIEW with its MIME type.
		AppHost.click(list, 6);
		Intent view = host.nextActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/png", view.getType());

		// Starting an activity that nothing resolves now throws, so the app shows its toast for
		// the text file.
		shadowOf(host.app).checkActivities(true);
		AppHost.click(list, 5);
		assertEquals("No application can open this file.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void typingFiltersTheRowsByTitle() throws Exception {
		ListView list = host.browser(0).getListView();
		// Filtering runs off the main thread, so the loop polls up to 100 times, 20 ms apart,
		// until a single row remains.
		list.setFilterText("LOVE");
		for (int k = 0; k < 100 && list.getAdapter().getCount() != 1; k++) {
			Thread.sleep(20);
			AppHost.idle();
		}
		assertEquals(Arrays.asList("Love Song"), AppHost.rows(list));
	}

	/**
	 * Sets the stars in the latest dialog and presses its OK button.
	 */
	private void rate(int stars) {
		Dialog d = ShadowDialog.getLatestDialog();
		((RatingBar) d.findViewById(R.id.rating_stars)).setRating(stars);
		d.findViewById(R.id.rating_OK).performClick();
		AppHost.idle();
	}

	@Test
	public void ratingIsStoredShownAndFiltersBelowTheThreshold() throws Exception {
		BrowserActivity a = host.browser(0);
		ListView list = a.getListView();
		// Menu.FIRST + 2 is Set rating, here for Love Song at row 4.
		AppHost.choose(a, AppHost.contextMenu(a, list, 4), Menu.FIRST + 2);
		rate(4);
		RatingBar shown = row(list, 4).findViewById(R.id.rating);
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertEquals(4, (int) shown.getRating());
		// Blue Sky, never rated, shows 3 stars.
		assertEquals(3, (int) ((RatingBar) row(list, 2).findViewById(R.id.rating)).getRating());

		// Menu 90, Star threshold, opens the same rating dialog; its stars become
		// pref_rating_threshold_key.
		shadowOf(a).clickMenuItem(90);
		AppHost.idle();
		rate(4);
		assertEquals(4, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("pref_rating_threshold_key", 0));
		// A threshold of 4 hides Blue Sky's 3 stars, while folder and non-music rows stay.
		assertEquals(Arrays.asList("<Parent Directory>", "Sub", "clip", "Love Song", "notes", "photo"), AppHost.rows(list));

		// With Blue Sky hidden, Love Song is row 3; rating a song leaves the threshold at 4.
		AppHost.choose(a, AppHost.contextMenu(a, list, 3), Menu.FIRST + 2);
		rate(5);
		assertEquals(4, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("pref_rating_threshold_key", 0));
		assertEquals(5, (int) ((RatingBar) row(list, 3).findViewById(R.id.rating)).getRating());
	}

	@Test
	public void fileActionsDeletePlayOnceEditAndRingdroid() throws Exception {
		BrowserActivity a = host.browser(0);
		ListView list = a.getListView();
		Menu menu = AppHost.contextMenu(a, list, 4);
		assertEquals(Arrays.asList("Add to playlist", "Edit tag", "Edit with Ringdroid", "Set rating", "Play once", "Delete"),
				AppHost.titles(menu));

		// Menu.FIRST + 5, Play once, queues only that song.
		AppHost.choose(a, menu, Menu.FIRST + 5);
		assertEquals(Arrays.asList(alpha.getPath()), MusicPlaybackService.sQueue.getPathlist());
		assertEquals(Uri.fromFile(alpha), host.nextActivity().getData());

		// Menu.FIRST + 1, Edit tag, passes the path as "filepath".
		AppHost.choose(a, AppHost.contextMenu(a, list, 4), Menu.FIRST + 1);
		assertEquals(alpha.getPath(), host.nextActivity().getStringExtra("filepath"));

		shadowOf(host.app).checkActivities(true);
		// Menu.FIRST + 4, Edit with Ringdroid, toasts when no activity resolves.
		AppHost.choose(a, AppHost.contextMenu(a, list, 4), Menu.FIRST + 4);
		assertEquals("Ringdroid is not installed.", ShadowToast.getTextOfLatestToast());

		// Menu.FIRST + 17 on the video row queues only that video.
		AppHost.choose(a, AppHost.contextMenu(a, list, 3), Menu.FIRST + 17);
		assertEquals(Arrays.asList(Uri.fromFile(clip)), VideoPlayActivity.sQueue.getUriList());

		// Menu.FIRST + 3 is Delete, for notes at row 5; the file goes only after the dialog's
		// positive button.
		AppHost.choose(a, AppHost.contextMenu(a, list, 5), Menu.FIRST + 3);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertFalse(notes.exists());
		assertFalse(AppHost.rows(list).contains("notes"));
		assertEquals("File deleted.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hidingAVideoTakesItOffTheAllVideosList() throws Exception {
		// Hiding moves the file into BrowserActivity.HIDDEN_DIR; the finally block empties it, and
		// removes /sdcard only when the test made it.
		File sdcard = new File("/sdcard");
		boolean hadSdcard = sdcard.exists();
		try {
			BrowserActivity a = host.browser(5);
			ListView list = a.getListView();
			// The video list (type 5) starts with a Playlist row, then the videos.
			assertEquals(Arrays.asList("Playlist", "clip"), AppHost.rows(list));
			AppHost.choose(a, AppHost.contextMenu(a, list, 1), Menu.FIRST + 13);
			assertEquals(Arrays.asList("Playlist"), AppHost.rows(list));
			assertEquals("Video hidden.", ShadowToast.getTextOfLatestToast());
		} finally {
			new File(BrowserActivity.HIDDEN_DIR, "clip.mp4").delete();
			new File(BrowserActivity.HIDDEN_DIR).delete();
			if (!hadSdcard)
				sdcard.delete();
		}
	}

	@Test
	public void folderActionsPlayAllMusicAndMarkTheFolder() throws Exception {
		BrowserActivity a = host.browser(0);
		ListView list = a.getListView();
		Menu menu = AppHost.contextMenu(a, list, 1);
		// A folder row's menu holds only these three items.
		assertEquals(Arrays.asList("Play all music in folder", "Mark all as music", "Mark all as none"), AppHost.titles(menu));

		AppHost.choose(a, menu, Menu.FIRST + 12);
		// Menu.FIRST + 12 queues every song under the folder, named after the folder's path.
		assertEquals(sub.getPath(), MusicPlaybackService.sQueue.getListName());
		assertEquals(Arrays.asList(inner.getPath()), MusicPlaybackService.sQueue.getPathlist());
		assertEquals(Uri.fromFile(inner), host.nextActivity().getData());

		// Menu.FIRST + 16, Mark all as none, writes .nomedia; Menu.FIRST + 15, Mark all as music,
		// removes it.
		AppHost.choose(a, AppHost.contextMenu(a, list, 1), Menu.FIRST + 16);
		assertTrue(new File(sub, ".nomedia").exists());
		assertEquals("Marked. Rescan the media to apply.", ShadowToast.getTextOfLatestToast());
		AppHost.choose(a, AppHost.contextMenu(a, list, 1), Menu.FIRST + 15);
		assertFalse(new File(sub, ".nomedia").exists());

		// Leaves the sub-folder with only a text file, so playing all of it finds no music.
		host.file("Sub/Deeper/readme.txt", 10);
		inner.delete();
		AppHost.choose(a, AppHost.contextMenu(a, list, 1), Menu.FIRST + 12);
		assertEquals("No music in this folder.", ShadowToast.getTextOfLatestToast());
	}

	private static List<String> optionsMenu(android.app.Activity a) throws Exception {
		return AppHost.titles(AppHost.optionsMenu(a));
	}

	@Test
	public void listMenusRefreshGoBackOpenPlaylistsAndEdit() throws Exception {
		BrowserActivity files = host.browser(0);
		assertEquals(Arrays.asList("Refresh", "Star threshold", "Back to main"), optionsMenu(files));
		host.file("zebra.txt", 1);
		shadowOf(files).clickMenuItem(91);
		// The new file appears after the seven FOLDER rows once Refresh (91) runs; 93 then returns
		// to MainActivity.
		assertEquals("zebra", AppHost.rows(files.getListView()).get(FOLDER.size()));
		shadowOf(files).clickMenuItem(93);
		assertEquals(MainActivity.class.getName(), host.nextActivity().getComponent().getClassName());

		BrowserActivity videos = host.browser(5);
		assertEquals(Arrays.asList("Refresh", "Playlist"), optionsMenu(videos));
		shadowOf(videos).clickMenuItem(94);
		// The video list's Playlist item (94) opens the list index with index_type 5.
		assertEquals(5, host.nextActivity().getIntExtra("index_type", 0));

		// Type 4 shows playlist 7; its Edit item (92) sends ACTION_EDIT with the id as the text
		// "7".
		BrowserActivity playlist = host.start(BrowserActivity.class, new Intent().putExtra("browser_type", 4).putExtra("list_id", 7));
		assertEquals(Arrays.asList("Refresh", "Star threshold", "Back to main", "Edit"), optionsMenu(playlist));
		shadowOf(playlist).clickMenuItem(92);
		Intent edit = host.nextActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals("7", edit.getStringExtra("playlist"));

		IndexActivity index = host.start(IndexActivity.class, new Intent().putExtra("index_type", 1));
		assertEquals(Arrays.asList("Refresh", "Back to main"), optionsMenu(index));
		shadowOf(index).clickMenuItem(93);
		assertEquals(MainActivity.class.getName(), host.nextActivity().getComponent().getClassName());
	}

	@Test
	public void openUrlPlaysTheTypedAddress() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_open_url);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.input_url)).setText("http://media.example/show.mp4");
		d.findViewById(R.id.url_OK).performClick();

		// The typed address opens VideoPlayActivity, whose video view is playing from it.
		VideoPlayActivity player = host.follow(VideoPlayActivity.class);
		assertEquals("http://media.example/show.mp4", shadowOf(player.getVideoView()).getVideoURIString());
		assertTrue(player.getVideoView().isPlaying());
	}

	@Test
	public void aboutShowsTheAboutTextAndMarksTheTutorialSeen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_about);
		// About is started for a result, and shows the raw about text under the title About.
		Intent about = shadowOf(main).getNextStartedActivityForResult().intent;
		MessageActivity message = Robolectric.buildActivity(MessageActivity.class, about).setup().get();
		assertEquals("About", message.getTitle().toString());
		BufferedReader raw = new BufferedReader(new InputStreamReader(host.app.getResources().openRawResource(R.raw.about)));
		assertTrue(about.getStringExtra("content").startsWith(raw.readLine()));

		// Any result from About, canceled included, marks the tutorial as seen.
		shadowOf(main).receiveResult(about, android.app.Activity.RESULT_CANCELED, null);
		assertEquals("true", MConfig.get(host.app, "tutorialed", "false"));

		shadowOf(main).clickMenuItem(R.id.menu_tutorial);
		// Tutorial opens the FAQ address in a viewer.
		assertEquals(Uri.parse(MainActivity.URL_FAQ), host.nextActivity().getData());
	}
}
