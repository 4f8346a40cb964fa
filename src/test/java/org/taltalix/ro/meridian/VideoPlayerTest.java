/*
 * Runs VideoPlayActivity over Robolectric's ShadowVideoView, which plays nothing, so tests set a
 * duration and read back the Uri, state and position that the activity gives the view. makeVideos
 * writes three clips and sets them as the "Media" queue that the player steps through. Tests press
 * the player's buttons, menu items, seek bar and touch strokes, then check what plays, what the
 * panel and popup show, and what lands in MConfig. Timed hiding and subtitle updates run on the
 * player's timer threads, so settle sleeps past their delays before running what they posted.
 */
package org.taltalix.ro.meridian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileWriter;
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
import org.robolectric.shadows.ShadowVideoView;
import org.taltalix.ro.meridian.database.MConfig;

/** Video player. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
	private final AppHost host = new AppHost();
	private File one, two, three;

	@Before
	public void makeVideos() throws Exception {
		one = host.mp4("one.mp4", "avc1", 320, 240, "mp4a", 60, 100);
		two = host.mp4("two.mp4", "avc1", 320, 240, "mp4a", 60, 100);
		three = host.mp4("three.mp4", "avc1", 320, 240, "mp4a", 60, 100);
		// The queue must be in place before any play(); each test starts inside it and steps with
		// next and prev.
		VideoPlayActivity.VQueueManager.set(host.app, "Media",
				new ArrayList<Uri>(Arrays.asList(Uri.fromFile(one), Uri.fromFile(two), Uri.fromFile(three))));
	}

	private VideoPlayActivity play(File f) {
		VideoPlayActivity a = host.start(VideoPlayActivity.class, new Intent().setData(Uri.fromFile(f)));
		// The shadow reports no length of its own; 120000 ms gives the panel and the seek bar a
		// duration to work from.
		shadowOf(a.getVideoView()).setDuration(120000);
		return a;
	}

	private static String playing(VideoPlayActivity a) {
		return Uri.parse(shadowOf(a.getVideoView()).getVideoURIString()).getLastPathSegment();
	}

	private static String message(VideoPlayActivity a) {
		return ((TextView) a.findViewById(R.id.popup_message)).getText().toString();
	}

	/** Waits for the player's timer threads to post, then runs what they posted. */
	private static void settle(long ms) throws InterruptedException {
		Thread.sleep(ms);
		AppHost.idle();
	}

	@Test
	public void queueStepsWithRepeatAndShuffleAndStopsAtItsEnd() {
		// From two, next gives three; two prevs then reach one and stop there without wrapping.
		VideoPlayActivity a = play(two);
		assertEquals("two.mp4", playing(a));
		a.findViewById(R.id.next).performClick();
		assertEquals("three.mp4", playing(a));
		a.findViewById(R.id.prev).performClick();
		a.findViewById(R.id.prev).performClick();
		assertEquals("one.mp4", playing(a));

		// Each repeat click steps none, all, current and back to none, toasting the new mode; all
		// is stored as "2" under REPEAT_MODE_VIDEO.
		a.findViewById(R.id.repeat).performClick();
		assertEquals("Repeat all", ShadowToast.getTextOfLatestToast());
		// Under repeat all, prev from one wraps to three, and next from three wraps back to one.
		a.findViewById(R.id.prev).performClick();
		assertEquals("three.mp4", playing(a));
		a.findViewById(R.id.next).performClick();
		assertEquals("one.mp4", playing(a));
		assertEquals("2", MConfig.get(host.app, MConfig.REPEAT_MODE_VIDEO, ""));

		a.findViewById(R.id.shuffle).performClick();
		assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
		// Choosing repeat current also turns shuffle back off.
		a.findViewById(R.id.repeat).performClick();
		assertEquals("Repeat current song", ShadowToast.getTextOfLatestToast());
		assertEquals(VideoPlayActivity.VQueue.SHUFFLE_NONE, VideoPlayActivity.sQueue.getShuffleMode());
		a.findViewById(R.id.repeat).performClick();
		assertEquals(VideoPlayActivity.VQueue.REPEAT_NONE, VideoPlayActivity.sQueue.getRepeatMode());

		// From one with no repeat, two nexts reach three, the end of the queue.
		a.findViewById(R.id.next).performClick();
		a.findViewById(R.id.next).performClick();
		assertEquals("three.mp4", playing(a));
		// the end of the queue stops playback; with the setting on it also leaves
		shadowOf(a.getVideoView()).getOnCompletionListener().onCompletion(null);
		assertEquals(ShadowVideoView.STOP, shadowOf(a.getVideoView()).getCurrentVideoState());
		assertFalse(a.isFinishing());
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("pref_exit_on_end_key", true).commit();
		shadowOf(a.getVideoView()).getOnCompletionListener().onCompletion(null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void panelPauseMuteMenuAndDelete() throws Exception {
		VideoPlayActivity a = play(one);
		VideoView video = a.getVideoView();
		// A tap on the video pauses it and pops up "Paused"; the menu's play/pause item resumes
		// it.
		video.performClick();
		assertFalse(video.isPlaying());
		assertEquals("Paused", message(a));
		shadowOf(a).clickMenuItem(R.id.menu_play_pause);
		assertTrue(video.isPlaying());

		video.seekTo(30000);
		shadowOf(a).clickMenuItem(R.id.menu_seekbar);
		assertEquals(View.VISIBLE, a.findViewById(R.id.vp_panel).getVisibility());
		assertEquals("0:02:00", ((TextView) a.findViewById(R.id.duration)).getText().toString());
		assertEquals("0:00:30", ((TextView) a.findViewById(R.id.current)).getText().toString());
		assertEquals(one.getPath(), ((TextView) a.findViewById(R.id.uriparh)).getText().toString());
		SeekBar slider = a.findViewById(R.id.slider);
		// 30000 of 120000 ms is a quarter, so the slider reads 2500 on a scale of 10000. With the
		// duration changed to 95000, a user move to 2500 seeks to 95000 × 2500 / 10000 = 23750,
		// shown as 0:00:23 with the leftover milliseconds dropped.
		assertEquals(2500, slider.getProgress());
		shadowOf(video).setDuration(95000);
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 2500, true);
		assertEquals(23750, video.getCurrentPosition());
		assertEquals("0:00:23", ((TextView) a.findViewById(R.id.current)).getText().toString());
		// after a drag the panel, shown again, still hides itself
		a.switchPanelDisplay();
		a.switchPanelDisplay();
		// 5300 ms after the second switch the panel has hidden itself again.
		settle(5300);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.vp_panel).getVisibility());

		shadowOf(a).clickMenuItem(R.id.menu_mute);
		assertEquals("Mute on", message(a));
		// The options menu titles follow the state, reading Mute OFF while muted and Pause while
		// playing; the popup message is gone 2200 ms later.
		Menu menu = AppHost.optionsMenu(a);
		assertEquals("Mute OFF", menu.findItem(R.id.menu_mute).getTitle().toString());
		assertEquals("Pause", menu.findItem(R.id.menu_play_pause).getTitle().toString());
		settle(2200);
		assertEquals(View.GONE, a.findViewById(R.id.popup_message).getVisibility());

		shadowOf(a).clickMenuItem(R.id.menu_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertFalse(one.exists());
		assertTrue(BrowserActivity.flag_rerender);
		assertTrue(a.isFinishing());
	}

	@Test
	public void subtitlesAndTheResumePoint() throws Exception {
		FileWriter srt = new FileWriter(new File(host.dir, "two.srt"));
		srt.write("1\n00:00:01,000 --> 00:00:04,000\nHello there\n\n2\n00:01:02,500 --> 00:01:05,000\nSecond line\nand more\n");
		srt.close();
		// With LAST_VIDEO naming two and VIDEO_DESTROYED_AT set to 45000, onPrepared seeks back to
		// 45 s.
		MConfig.update(host.app, MConfig.LAST_VIDEO, two.getPath());
		MConfig.update(host.app, MConfig.VIDEO_DESTROYED_AT, "45000");

		VideoPlayActivity a = play(two);
		shadowOf(a.getVideoView()).getOnPreparedListener().onPrepared(null);
		settle(300);
		assertEquals(45000, a.getVideoView().getCurrentPosition());

		// 63000 falls inside cue 2 (62500 to 65000), so both of its lines show.
		a.getVideoView().seekTo(63000);
		settle(800);
		assertEquals("Second line\nand more\n", ((TextView) a.findViewById(R.id.subtitle)).getText().toString());
		// past the last cue nothing shows, and an earlier cue shows again after seeking back
		a.getVideoView().seekTo(70000);
		settle(800);
		assertEquals("", ((TextView) a.findViewById(R.id.subtitle)).getText().toString());
		a.getVideoView().seekTo(2000);
		settle(800);
		assertEquals("Hello there\n", ((TextView) a.findViewById(R.id.subtitle)).getText().toString());
	}

	@Test
	public void aFixedOrientationTurnKeepsThePlayer() {
		// With the sensor off and fixed orientation "0", the player asks for landscape; turning
		// the device to landscape then keeps the same instance, still playing two, with its
		// controls shown.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("pref_sensor_key", false)
				.putString("pref_fixed_orientation_key", "0").commit();
		ActivityController<VideoPlayActivity> c = Robolectric.buildActivity(VideoPlayActivity.class,
				new Intent(host.app, VideoPlayActivity.class).setData(Uri.fromFile(two))).setup();
		VideoPlayActivity a = c.get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		AppHost.turnToLandscape(c);
		assertTrue(a == c.get());
		assertTrue(a.getVideoView().isPlaying());
		assertEquals("two.mp4", playing(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.repeat).getVisibility());
	}

	private static void stroke(View v, float[][] points) {
		// Points go through dispatchTouchEvent, so whatever touch listener the view holds sees
		// them; moves are 10 ms apart and the lift follows at once.
		for (int k = 0; k < points.length; k++) {
			int action = k == 0 ? MotionEvent.ACTION_DOWN : k == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(AppHost.touch(action, 10 * k, points[k][0], points[k][1]));
		}
		AppHost.idle();
	}

	@Test
	public void gesturesSeekPauseAndLeave() {
		VideoPlayActivity a = play(one);
		VideoView video = a.getVideoView();
		video.seekTo(10000);
		// A right stroke of 30 px seeks 30 × 500 = 15000 ms ahead of 10000.
		stroke(video, new float[][] { { 100, 100 }, { 110, 100 }, { 130, 100 }, { 130, 100 } });
		assertEquals(10000 + 30 * 500, video.getCurrentPosition());

		// An upward stroke pauses playback.
		stroke(video, new float[][] { { 100, 200 }, { 100, 170 }, { 100, 140 }, { 100, 140 } });
		assertFalse(video.isPlaying());
		assertEquals("Paused", message(a));

		// A stroke down and then right closes the player.
		stroke(video, new float[][] { { 100, 100 }, { 100, 130 }, { 100, 160 }, { 130, 160 }, { 160, 160 }, { 160, 160 } });
		assertTrue(a.isFinishing());
	}
}
