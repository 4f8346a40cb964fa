/*
 * Exercises the music player screen, the playback service behind it, and the headset, lyric and
 * recently played paths. @Before registers three songs with AppHost. A test then either taps
 * through a browser list into MusicPlayActivity or opens files on the service directly, which
 * service() binds in-process. MusicPlaybackService.sQueue and BrowserActivity.flag_rerender are
 * static, and MConfig values are stored, so tests set the queue themselves through
 * MQueue.Manager.set before playing. Time-dependent behaviour is driven by idling the main looper
 * for set durations.
 */
package org.taltalix.ro.meridian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.taltalix.ro.meridian.database.MConfig;

/** Music player, lyrics, last played, headset button, recently played. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
	private final AppHost host = new AppHost();
	private File a, b, c;

	@Before
	public void makeSongs() throws Exception {
		a = host.mp3("a.mp3");
		host.addAudio(a, "Alpha", "Ann", "First", "Cole", 1);
		// an apostrophe in the path: its rating row is still found and changed
		b = host.mp3("b's.mp3");
		host.addAudio(b, "Beta", "Bob", "Second", "", 2);
		c = host.mp3("c.mp3");
		host.addAudio(c, "Gamma", "Cid", "Third", "", 3);
	}

	private IMusicPlaybackService service() {
		// Calls onBind on the host's service instance and wraps the binder, so the test talks to
		// the same service the player drives.
		return IMusicPlaybackService.Stub.asInterface(host.service.get().onBind(null));
	}

	private static String text(MusicPlayActivity p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	/** Opens the all-songs list and taps a row, as the user does. */
	private MusicPlayActivity playFromList(int row) {
		// Browser type 6 is the list the player names "All Songs", and the one it returns to on
		// stop and back.
		BrowserActivity list = host.browser(6);
		AppHost.click(list.getListView(), row);
		// follow starts the activity the tap requested and hands it back.
		return host.follow(MusicPlayActivity.class);
	}

	@Test
	public void playerShowsTheSongAndItsControlsDriveTheService() throws Exception {
		MusicPlayActivity p = playFromList(0);
		IMusicPlaybackService s = service();
		assertTrue(s.isPlaying());
		assertEquals(a.getPath(), s.getPath());
		assertEquals(Arrays.asList("Alpha", "Ann", "First - Cole", "3:00", "All Songs"),
				Arrays.asList(text(p, R.id.mp_trackname), text(p, R.id.mp_artist_name), text(p, R.id.mp_album_name),
						text(p, R.id.totaltime), text(p, R.id.mp_playlist)));
		assertEquals(3, (int) ((RatingBar) p.findViewById(R.id.playvack_rating)).getRating());

		// Seeking to 90000 ms and then letting 1.1 s of looper time pass makes the clock read
		// 1:31. The bar runs out of 1000 over 180000 ms, so it shows 91000 / 180 = 505.
		s.seek(90000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("1:31", text(p, R.id.currenttime));
		assertEquals(505, ((ProgressBar) p.findViewById(android.R.id.progress)).getProgress());

		p.findViewById(R.id.pause).performClick();
		assertFalse(s.isPlaying());
		// Pausing stores the position as a string in MUSIC_PAUSED_AT, which is the value last
		// played resumes from.
		assertEquals(String.valueOf(s.position()), MConfig.get(host.app, MConfig.MUSIC_PAUSED_AT, ""));
		p.findViewById(R.id.pause).performClick();
		assertTrue(s.isPlaying());

		p.findViewById(R.id.next).performClick();
		AppHost.idle();
		assertEquals("Beta", text(p, R.id.mp_trackname));
		// Right after a skip, prev goes back to Alpha.
		p.findViewById(R.id.prev).performClick();
		assertEquals(a.getPath(), s.getPath());
		s.seek(10000);
		AppHost.idle();
		// At ten seconds in, prev leaves Alpha playing and resets it to 0.
		p.findViewById(R.id.prev).performClick();
		AppHost.idle();
		assertEquals(a.getPath(), s.getPath());
		assertEquals(0, s.position());

		// holding next scans forward, ten times the hold; the seek bar seeks
		View next = p.findViewById(R.id.next);
		long start = s.position();
		next.dispatchTouchEvent(AppHost.touch(android.view.MotionEvent.ACTION_DOWN, 0, 5, 5));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		next.dispatchTouchEvent(AppHost.touch(android.view.MotionEvent.ACTION_UP, 1500, 5, 5));
		AppHost.idle();
		assertEquals(a.getPath(), s.getPath());
		// A 1.5 s hold times ten is 15000 ms, and the 10000 to 16000 bounds leave room for timing.
		assertTrue(s.position() - start >= 10000 && s.position() - start <= 16000);
		android.widget.SeekBar bar = p.findViewById(android.R.id.progress);
		android.widget.SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		// Progress 250 of 1000 on the 180000 ms song seeks to 45000 ms, applied once tracking
		// stops.
		drag.onProgressChanged(bar, 250, true);
		drag.onStopTrackingTouch(bar);
		AppHost.idle();
		assertEquals(45000, s.position());

		// Each repeat click steps the mode and toasts it. Turning shuffle on then moves the repeat
		// mode to 2, and both modes land in MConfig as strings.
		p.findViewById(R.id.repeat).performClick();
		assertEquals("Repeat all", ShadowToast.getTextOfLatestToast());
		p.findViewById(R.id.repeat).performClick();
		assertEquals(1, s.getRepeatMode());
		p.findViewById(R.id.shuffle).performClick();
		assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
		assertEquals(2, s.getRepeatMode());
		assertEquals("1", MConfig.get(host.app, MConfig.SHUFFLE_MODE_MUSIC, ""));
		assertEquals("2", MConfig.get(host.app, MConfig.REPEAT_MODE_MUSIC, ""));

		// a swipe down on the album art goes to the next song
		View art = p.findViewById(R.id.mp_albumart);
		// A 60 px drag downward within 30 ms counts as the swipe.
		art.dispatchTouchEvent(AppHost.touch(android.view.MotionEvent.ACTION_DOWN, 0, 100, 100));
		art.dispatchTouchEvent(AppHost.touch(android.view.MotionEvent.ACTION_MOVE, 10, 100, 130));
		art.dispatchTouchEvent(AppHost.touch(android.view.MotionEvent.ACTION_MOVE, 20, 100, 160));
		art.dispatchTouchEvent(AppHost.touch(android.view.MotionEvent.ACTION_UP, 30, 100, 160));
		assertFalse(a.getPath().equals(s.getPath()));
	}

	@Test
	public void ratingMenusSearchDeleteAndStopAndBack() throws Exception {
		MusicPlayActivity p = playFromList(1);
		IMusicPlaybackService s = service();
		RatingBar bar = p.findViewById(R.id.playvack_rating);
		// Calling the listener with fromUser true sends the rating to the service.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, 5, true);
		assertEquals(5, s.getRating());
		shadowOf(p).clickMenuItem(R.id.music_menu_rating);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(5, (int) ((RatingBar) d.findViewById(R.id.rating_stars)).getRating());
		((RatingBar) d.findViewById(R.id.rating_stars)).setRating(2);
		// The dialog opens on the service's rating. OK sends the new rating to the service and to
		// the player's bar.
		d.findViewById(R.id.rating_OK).performClick();
		assertEquals(2, s.getRating());
		assertEquals(2, (int) ((RatingBar) p.findViewById(R.id.playvack_rating)).getRating());

		android.content.ContentValues v = new android.content.ContentValues();
		v.put("name", "Mine");
		// The inserted playlist's id is the last segment of the returned uri.
		long list = Long.parseLong(host.app.getContentResolver()
				.insert(android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v).getLastPathSegment());
		Menu menu = AppHost.optionsMenu(p);
		// Playlist entries in the add-to-playlist submenu carry ids of 1000 plus the playlist id.
		android.view.MenuItem mine = menu.findItem(R.id.music_menu_add_to_playlist).getSubMenu().findItem(1000 + (int) list);
		assertEquals("Mine", mine.getTitle());
		p.onOptionsItemSelected(mine);
		// Browser type 4 with list_id lists that playlist, which now holds only Beta.
		assertEquals(Arrays.asList("Beta"), AppHost.rows(host.start(BrowserActivity.class,
				new Intent().putExtra("browser_type", 4).putExtra("list_id", (int) list)).getListView()));

		p.findViewById(R.id.mp_artist_name).performClick();
		// The artist tap sends a chooser wrapping an ACTION_SEARCH for the artist name.
		Intent chooser = host.nextActivity();
		Intent search = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals("Bob", search.getStringExtra(SearchManager.QUERY));
		assertEquals("Search for Bob", chooser.getStringExtra(Intent.EXTRA_TITLE));

		shadowOf(p).clickMenuItem(R.id.music_menu_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the confirmed delete, the file is gone, playback has moved on to Gamma, and the
		// static rerender flag is left set.
		AppHost.idle();
		assertFalse(b.exists());
		assertEquals(c.getPath(), s.getPath());
		assertTrue(BrowserActivity.flag_rerender);

		shadowOf(p).clickMenuItem(R.id.music_menu_stop_and_back);
		// Stop and back clears the service path, starts the all-songs browser and finishes the
		// player.
		assertNull(s.getPath());
		Intent back = host.nextActivity();
		assertEquals(6, back.getIntExtra("browser_type", 0));
		assertTrue(p.isFinishing());
		shadowOf(p).clickMenuItem(R.id.music_menu_library);
		assertEquals(MainActivity.class.getName(), host.nextActivity().getComponent().getClassName());
	}

	@Test
	public void playlistNameLeadsBackToItsList() throws Exception {
		// A queue named "Album: Second" makes the playlist label open browser type 2 with "Second"
		// as key_fetch.
		MQueue.Manager.set(host.app, "Album: Second", new ArrayList<String>(Arrays.asList(b.getPath())));
		MusicPlayActivity.launch(host.app, b.getPath());
		MusicPlayActivity p = host.follow(MusicPlayActivity.class);
		p.findViewById(R.id.mp_playlist).performClick();
		Intent back = host.nextActivity();
		assertEquals(2, back.getIntExtra("browser_type", 0));
		assertEquals("Second", back.getStringExtra("key_fetch"));

		// a playlist deleted since leaves nothing to open
		MQueue.Manager.set(host.app, host.app.getString(R.string.playlist) + ": Gone", new ArrayList<String>(Arrays.asList(b.getPath())));
		MusicPlayActivity.launch(host.app, b.getPath());
		p = host.follow(MusicPlayActivity.class);
		// The name uses the playlist prefix, but no playlist called Gone exists, so the tap starts
		// nothing.
		p.findViewById(R.id.mp_playlist).performClick();
		assertNull(host.nextActivity());
	}

	/**
	 * Counts live threads named "album art worker" anywhere in the JVM, so the test compares
	 * against its own starting count.
	 */
	private static int workers() {
		int alive = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("album art worker") && t.isAlive())
				alive++;
		return alive;
	}

	private static int layoutOrientation(MusicPlayActivity p) {
		// The orientation of the content view's root layout tells which layout was inflated.
		return ((LinearLayout) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0)).getOrientation();
	}

	@Test
	public void theSensorLayoutFollowsTheScreenAndRebuildsLeaveNoWorker() throws Exception {
		int before = workers();
		// With the sensor off and a fixed orientation value, the first layout is vertical. The
		// turn to landscape must still give the horizontal layout with the same song.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("pref_sensor_key", false)
				.putString("pref_fixed_orientation_key", "3").commit();
		MusicPlayActivity.launch(host.app, a.getPath());
		ActivityController<MusicPlayActivity> c = Robolectric.buildActivity(MusicPlayActivity.class, host.nextActivity()).setup();
		assertEquals(LinearLayout.VERTICAL, layoutOrientation(c.get()));
		AppHost.turnToLandscape(c);
		assertEquals(LinearLayout.HORIZONTAL, layoutOrientation(c.get()));
		assertEquals("Alpha", text(c.get(), R.id.mp_trackname));
		c.pause().stop().destroy();
		// Workers end on their own threads, so the count is polled for up to 50 × 20 ms = 1 s
		// before comparing.
		for (int k = 0; k < 50 && workers() > before; k++)
			Thread.sleep(20);
		assertEquals(before, workers());
	}

	private String lyricView(MusicPlayActivity p) throws InterruptedException {
		p.findViewById(R.id.mp_switch_display).performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.mp_lyric_direct).getVisibility());
		// the page is fetched off the UI thread, which says so meanwhile
		String loading = host.app.getString(R.string.loading_message);
		assertEquals(loading, text(p, R.id.mp_lyric_direct));
		// Polls for up to 250 × 20 ms = 5 s, idling the main looper each time so the posted result
		// reaches the view.
		for (int k = 0; k < 250 && text(p, R.id.mp_lyric_direct).equals(loading); k++) {
			Thread.sleep(20);
			AppHost.idle();
		}
		return text(p, R.id.mp_lyric_direct);
	}

	@Test
	public void lyricsShowThePreBlockOrNoNetwork() throws Exception {
		MusicPlayActivity p = playFromList(0);
		// With no server listening on local port 80, the fetch fails and the view says No Network.
		assertEquals("No Network", lyricView(p));
		p.findViewById(R.id.mp_switch_display).performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.mp_albumart).getVisibility());

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/api.php", exchange -> {
			// The page echoes the query above the pre block. Only the lines inside pre, without
			// the newline after the tag, are expected in the view.
			byte[] page = ("<html><body>" + exchange.getRequestURI().getQuery() + "\n<pre>\nFirst line\nSecond line</pre>\n</body></html>")
					.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			OutputStream out = exchange.getResponseBody();
			out.write(page);
			out.close();
		});
		server.start();
		try {
			assertEquals("First line\nSecond line", lyricView(p));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void lastPlayedResumesTheStoredQueueOrShufflesAllSongs() throws Exception {
		MusicLibraryActivity library = Robolectric.buildActivity(MusicLibraryActivity.class).setup().get();
		// with no music at all nothing is queued
		android.content.ContentValues music = new android.content.ContentValues();
		// Marking every row is_music 0 leaves no music, so the button queues nothing. The flag is
		// restored to 1 afterwards.
		music.put("is_music", 0);
		host.app.getContentResolver().update(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, music, null, null);
		library.findViewById(R.id.last_played_button).performClick();
		assertNull(MusicPlaybackService.sQueue);
		music.put("is_music", 1);
		host.app.getContentResolver().update(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, music, null, null);

		library.findViewById(R.id.last_played_button).performClick();
		// the most recent start first: the player itself, then the random song it plays
		assertTrue(host.nextActivity().getBooleanExtra("intra_intent", false));
		Intent random = host.nextActivity();
		assertTrue(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b), Uri.fromFile(c)).contains(random.getData()));
		assertEquals("All Songs", MusicPlaybackService.sQueue.getListName());
		// The queue holds all three songs in path order while shuffle is switched on and stored.
		assertEquals(Arrays.asList(a.getPath(), b.getPath(), c.getPath()), MusicPlaybackService.sQueue.getPathlist());
		assertEquals("1", MConfig.get(host.app, MConfig.SHUFFLE_MODE_MUSIC, ""));

		MQueue.Manager.set(host.app, "Mix", new ArrayList<String>(Arrays.asList(c.getPath(), b.getPath())));
		// MQueue.Manager.set also fills sQueue. Clearing it makes the button rebuild the queue
		// from what was stored, with LAST_MUSIC and MUSIC_PAUSED_AT choosing the song and the
		// position.
		MusicPlaybackService.sQueue = null;
		MConfig.update(host.app, MConfig.LAST_MUSIC, b.getPath());
		MConfig.update(host.app, MConfig.MUSIC_PAUSED_AT, "30000");
		library.findViewById(R.id.last_played_button).performClick();
		// The button's service start is delivered only here, after which the service has loaded
		// Mix and sought to 30000.
		host.deliverServiceCommands();
		IMusicPlaybackService s = service();
		assertEquals("Mix", MusicPlaybackService.sQueue.getListName());
		assertEquals(b.getPath(), s.getPath());
		assertEquals(30000, s.position());
		assertTrue(s.isPlaying());
		// the stored modes hold: shuffle on (set above) and repeat off, so the queue ends after both songs
		assertEquals(MQueue.SHUFFLE_NORMAL, MusicPlaybackService.sQueue.getShuffleMode());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * AppHost.SONG_MS));
		assertNull(s.getPath());
	}

	private void press(long time, int action) {
		// Sends a headset hook key event as an ordered media button broadcast, idles the looper,
		// then hands any resulting service start to the service. The time stamps the event, so
		// gaps between presses are measured in those milliseconds.
		Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
		i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(time, time, action, KeyEvent.KEYCODE_HEADSETHOOK, 0));
		host.app.sendOrderedBroadcast(i, null);
		AppHost.idle();
		host.deliverServiceCommands();
	}

	private void click(long time) {
		// A click is a down and an up 50 ms apart.
		press(time, KeyEvent.ACTION_DOWN);
		press(time + 50, KeyEvent.ACTION_UP);
	}

	@Test
	public void headsetClicksToggleSkipAndOpenThePlayer() throws Exception {
		MQueue.Manager.set(host.app, "Mix", new ArrayList<String>(Arrays.asList(a.getPath(), b.getPath(), c.getPath())));
		IMusicPlaybackService s = service();
		s.openfile(b.getPath());
		s.play();

		// Clicks 2 s apart toggle pause and play. A click 200 ms after the previous one skips to
		// Gamma, and a pair 600 ms apart returns to Beta.
		click(10000);
		assertFalse(s.isPlaying());
		click(12000);
		assertTrue(s.isPlaying());
		click(12200);
		assertEquals(c.getPath(), s.getPath());
		click(20000);
		click(20600);
		assertEquals(b.getPath(), s.getPath());

		// Holding the button down for 1.1 s opens the player before the up arrives.
		press(30000, KeyEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(MusicPlayActivity.class.getName(), host.nextActivity().getComponent().getClassName());
		press(31100, KeyEvent.ACTION_UP);

		boolean playing = s.isPlaying();
		// While a call is off hook, and later with pref_headset_key off, clicks leave playback as
		// it was.
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		click(40000);
		assertEquals(playing, s.isPlaying());
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("pref_headset_key", false).commit();
		click(50000);
		assertEquals(playing, s.isPlaying());
	}

	@Test
	public void recentlyPlayedKeepsTheFiveNewest() throws Exception {
		ArrayList<String> songs = new ArrayList<String>();
		// Six songs played in order leave the five newest in the recent list, newest first, with
		// r0 dropped.
		for (int k = 0; k < 6; k++)
			songs.add(host.mp3("r" + k + ".mp3").getPath());
		MQueue.Manager.set(host.app, "Six", songs);
		IMusicPlaybackService s = service();
		s.openfile(songs.get(0));
		for (int k = 1; k < 6; k++)
			s.next();
		assertEquals(Arrays.asList(songs.get(5), songs.get(4), songs.get(3), songs.get(2), songs.get(1)),
				RecentlyController.getRecentPlayed(host.app));
	}

	@Test
	public void theEndOfTheQueueStopsAndIsAnnounced() throws RemoteException {
		MQueue.Manager.set(host.app, "Two", new ArrayList<String>(Arrays.asList(a.getPath(), b.getPath())));
		// With repeat off and playback starting on the last song, the end of that song stops the
		// service and sends the playbackcomplete broadcast.
		MusicPlaybackService.sQueue.setRepeatMode(MQueue.REPEAT_NONE);
		IMusicPlaybackService s = service();
		s.openfile(b.getPath());
		s.play();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.SONG_MS + 1000));
		assertNull(s.getPath());
		assertNotNull(shadowOf(host.app).getBroadcastIntents().stream()
				.filter(i -> "org.taltalix.ro.meridian.playbackcomplete".equals(i.getAction())).findFirst().orElse(null));
	}
}
