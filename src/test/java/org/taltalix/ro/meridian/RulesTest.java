/*
 * Unit-level checks of rules that the screens depend on: time text, how the gesture listener turns
 * touch points into strings, how the video and music queues step under repeat and shuffle, SRT cue
 * parsing, MIME lookup over many paths, and SQL quoting. Most tests call the classes directly. The
 * subtitle test instead starts VideoPlayActivity and reaches its subtitle manager through
 * reflection.
 */
package org.taltalix.ro.meridian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.taltalix.ro.common.Tools;
import org.taltalix.ro.meridian.database.MediaDatabaseAdapter;
import org.taltalix.ro.meridian.database.MimeCursor;

/**
 * Rules the jobs rest on: time formats, gesture strings, queue order, subtitle cues, MIME lookups
 * of many paths and quoting.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final AppHost host = new AppHost();

	@Test
	public void timeFormats() {
		// 185000 ms is 3 min 5 s; MMMSS lets minutes pass 59 (3720000 gives 62:00), HMMSS drops
		// leftover milliseconds (9999 gives 0:00:09), and MMSS keeps a sign and pads minutes to
		// two digits (-95000 gives -01:35).
		assertEquals("3:05", Tools.MSecToMMMSS(185000));
		assertEquals("62:00", Tools.MSecToMMMSS(3720000));
		assertEquals("1:02:03", Tools.MSecToHMMSS(3723000));
		assertEquals("0:00:09", Tools.MSecToHMMSS(9999));
		assertEquals("-01:35", Tools.MSecToMMSS(-95000));
		assertEquals("10:00", Tools.MSecToMMSS(600000));
	}

	/** Records what a music gesture listener reports. */
	static class Recorder implements MusicControlGestureListener.IMusicControlGestureCallback {
		/**
		 * Only cancel, done and shift are logged; the player callbacks do nothing and the position
		 * is always 0.
		 */
		final List<String> calls = new ArrayList<String>();

		public void onGestureCancel() { calls.add("cancel"); }
		public void onGestureDone(String gesture) { calls.add("done " + gesture); }
		public void next() {}
		public void prev() {}
		public void doPauseResume() {}
		public int getCurrentPosition() { return 0; }
		public void shift(int amount) { calls.add("shift " + amount); }
	}

	/**
	 * The first point is sent as ACTION_DOWN, the last as ACTION_UP at upTime, and the rest as
	 * moves 10 ms apart, so upTime alone sets how long the finger rests before lifting; the view
	 * passed is null.
	 */
	private static List<String> gesture(long upTime, float[]... points) {
		Recorder r = new Recorder();
		MusicControlGestureListener l = new MusicControlGestureListener(r);
		for (int k = 0; k < points.length; k++) {
			int action = k == 0 ? MotionEvent.ACTION_DOWN : k == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			l.onTouch(null, AppHost.touch(action, k == points.length - 1 ? upTime : 10 * k, points[k][0], points[k][1]));
		}
		return r.calls;
	}

	/**
	 * In the seek case the first move of +10 px gives shift 5000 and the move back of 4 px gives
	 * -2000, at 500 ms a pixel; a lift time of 2000 ms, against 50 ms elsewhere, is what cancels.
	 */
	@Test
	public void gestureStrings() {
		// up, then left
		assertEquals(Arrays.asList("done UL"),
				gesture(50, new float[] { 100, 200 }, new float[] { 100, 170 }, new float[] { 100, 140 }, new float[] { 70, 140 },
						new float[] { 40, 140 }, new float[] { 40, 140 }));
		// a short turn is noise: still one down stroke
		assertEquals(Arrays.asList("done D"),
				gesture(50, new float[] { 100, 100 }, new float[] { 100, 130 }, new float[] { 105, 130 }, new float[] { 105, 160 },
						new float[] { 105, 160 }));
		// a horizontal first stroke seeks, 500 ms a pixel
		assertEquals(Arrays.asList("shift 5000", "shift -2000", "done S"),
				gesture(50, new float[] { 100, 100 }, new float[] { 110, 100 }, new float[] { 106, 100 }, new float[] { 106, 100 }));
		// resting over a second before lifting cancels
		assertEquals(Arrays.asList("cancel"),
				gesture(2000, new float[] { 100, 100 }, new float[] { 100, 130 }, new float[] { 100, 160 }, new float[] { 100, 160 }));
	}

	private static List<String> names(List<Uri> uris) {
		List<String> out = new ArrayList<String>();
		for (Uri u : uris)
			out.add(u == null ? null : u.getLastPathSegment());
		return out;
	}

	@Test
	public void videoQueueOrderUnderRepeatAndShuffle() {
		VideoPlayActivity.VQueue q = new VideoPlayActivity.VQueue("l",
				new Uri[] { Uri.parse("file:///a"), Uri.parse("file:///b"), Uri.parse("file:///c") });
		// From b, next gives c and then null at the end with no repeat set, and the current Uri
		// stays c.
		q.moveToUri(Uri.parse("file:///b"));
		assertEquals(Arrays.asList("c", null, "c"), names(Arrays.asList(q.next(), q.next(), q.getCurrentUri())));
		q.setRepeatMode(host.app, VideoPlayActivity.VQueue.REPEAT_ALL);
		// REPEAT_ALL wraps both ways: next from c gives a, and prev from a gives c.
		assertEquals(Arrays.asList("a", "c"), names(Arrays.asList(q.next(), q.prev())));
		q.setRepeatMode(host.app, VideoPlayActivity.VQueue.REPEAT_CURRENT);
		// Under REPEAT_CURRENT, next repeats c, while prev still steps back to b and a and then
		// stays on a.
		assertEquals(Arrays.asList("c", "b", "a", "a"), names(Arrays.asList(q.next(), q.prev(), q.prev(), q.prev())));

		q.setRepeatMode(host.app, VideoPlayActivity.VQueue.REPEAT_NONE);
		q.setShuffleMode(host.app, VideoPlayActivity.VQueue.SHUFFLE_NORMAL);
		// With shuffle on from a, the current entry comes first, two nexts give the other two in
		// some order, and a fourth call returns null.
		List<Uri> order = new ArrayList<Uri>(Arrays.asList(q.getCurrentUri(), q.next(), q.next()));
		assertEquals("a", order.get(0).getLastPathSegment());
		assertNull(q.next());
		assertEquals(Arrays.asList("a", "b", "c"), sorted(names(order)));
	}

	private static List<String> sorted(List<String> l) {
		List<String> s = new ArrayList<String>(l);
		java.util.Collections.sort(s);
		return s;
	}

	@Test
	public void musicQueueOrderUnderRepeatAndShuffleAndItsStore() {
		MQueue q = new MQueue("Mix", new String[] { "/a", "/b", "/c" });
		// At /c with REPEAT_NONE, next gives null; REPEAT_CURRENT returns /c again; REPEAT_ALL
		// wraps to /a, and prev wraps back to /c.
		q.moveToFile("/c");
		q.setRepeatMode(MQueue.REPEAT_NONE);
		assertNull(q.next());
		q.setRepeatMode(MQueue.REPEAT_CURRENT);
		assertEquals("/c", q.next());
		q.setRepeatMode(MQueue.REPEAT_ALL);
		assertEquals("/a", q.next());
		assertEquals("/c", q.prev());
		q.setRepeatMode(MQueue.REPEAT_NONE);
		q.moveToFile("/a");
		assertEquals("/c", q.prev());

		q.moveToFile("/b");
		q.setShuffleMode(MQueue.SHUFFLE_NORMAL);
		// Shuffle started from /b plays /b first and every path once before next gives null.
		List<String> order = Arrays.asList(q.getCurrentPath(), q.next(), q.next());
		assertEquals("/b", order.get(0));
		assertEquals(Arrays.asList("/a", "/b", "/c"), sorted(order));
		assertNull(q.next());

		// a queue given no repeat mode yet stays at its ends, in order or shuffled
		MQueue fresh = new MQueue("New", new String[] { "/a", "/b" });
		fresh.moveToFile("/b");
		assertEquals("/b", fresh.next());
		assertEquals("/b", fresh.getCurrentPath());
		fresh.setShuffleMode(MQueue.SHUFFLE_NORMAL);
		assertEquals("/b", fresh.prev());
		assertEquals("/a", fresh.next());
		assertEquals("/a", fresh.next());

		// The list name and path list survive a store and restore, and the paths come back in
		// their first order even though q was shuffled.
		MQueue.store(host.app, q);
		MQueue back = MQueue.restore(host.app);
		assertEquals("Mix", back.getListName());
		assertEquals(Arrays.asList("/a", "/b", "/c"), back.getPathlist());
	}

	@Test
	public void subtitleCuesAreReadAtTheirColumns() throws Exception {
		File video = host.mp4("cues.mp4", "avc1", 320, 240, null, 60, 10);
		FileWriter srt = new FileWriter(new File(host.dir, "cues.srt"));
		// the file ends on a cue line with no text
		srt.write("1\n00:00:01,5 --> 00:00:02,5\nShort millis\n\n2\nnot a --> cue\nskipped\n\n3\n01:00:00,000 --> 01:00:02,250\nHour\n\n4\n01:00:03,000 --> 01:00:04,000\n");
		srt.close();
		// cues.srt shares the video's base name; a true hasSubtitle shows the player loaded it.
		VideoPlayActivity a = host.start(VideoPlayActivity.class, new Intent().setData(Uri.fromFile(video)));

		Field f = VideoPlayActivity.class.getDeclaredField("mSubtitleManager");
		f.setAccessible(true);
		Object subtitles = f.get(a);
		Field has = subtitles.getClass().getDeclaredField("hasSubtitle");
		has.setAccessible(true);
		assertEquals(true, has.getBoolean(subtitles));
		Method text = subtitles.getClass().getMethod("getText", int.class);
		text.setAccessible(true);
		// Cue 1 writes ",5" as its milliseconds, which is read as 5 ms, so it covers 1005 to 2005
		// inclusive and 2006 gives "". Cue 2 has no valid times and is skipped. Cue 3 runs to
		// 3602250 inclusive, and 30000 falls between cues.
		assertEquals("Short millis\n", text.invoke(subtitles, 1005));
		assertEquals("Short millis\n", text.invoke(subtitles, 2005));
		assertEquals("", text.invoke(subtitles, 2006));
		assertEquals("Hour\n", text.invoke(subtitles, 3600000 + 2250));
		assertEquals("", text.invoke(subtitles, 30000));
	}

	@Test
	public void mimesOfMoreThanOneChunkOfPaths() throws Exception {
		// Only the last of the 701 or 1401 paths is in the library; count − 1 moves bring the
		// cursor to it, and its MIME must still read audio/mpeg.
		for (int count : new int[] { 701, 1401 }) {
			String[] paths = new String[count];
			for (int k = 0; k < count; k++)
				paths[k] = new File(host.dir, "none" + k + ".mp3").getPath();
			File song = host.mp3("song" + count + ".mp3");
			host.addAudio(song, "Song", "A", "B", "", 1);
			paths[count - 1] = song.getPath();
			MimeCursor mc = new MimeCursor(host.app, paths);
			for (int k = 0; k < count - 1; k++)
				mc.moveToNext();
			assertEquals("audio/mpeg", mc.getMime());
		}
	}

	@Test
	public void whereClausesQuoteTheirValue() {
		// The straight apostrophe in the value comes back as a typographic one, so the single
		// quotes around the value stay balanced.
		assertEquals("path='/music/it’s mine.mp3'",
				MediaDatabaseAdapter.WhereClauseBuilder.whereKeyEquals("path", "/music/it's mine.mp3"));
		assertEquals("composer='Bach'", MediaDatabaseAdapter.WhereClauseBuilder.whereKeyEquals("composer", "Bach"));
	}
}
