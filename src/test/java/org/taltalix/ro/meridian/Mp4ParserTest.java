/*
 * Checks the MP4 parser in two ways. One is through the file browser's rows, whose text and colour
 * come from the parsed codec, size, duration and bitrate. The other is through direct
 * LightMP4Parser.parse calls on files assembled box by box. AppHost.box, fields, mvhd and trak
 * build the boxes, write concatenates them into a file under the host's folder, and moov wraps a
 * movie header with one video track.
 */
package org.taltalix.ro.meridian;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.taltalix.ro.lp4parser.LightMP4Parser;
import org.taltalix.ro.lp4parser.MP4Information;
import org.taltalix.ro.meridian.database.MConfig;

/** File browser, its MP4 rows; the box rules of the MP4 parser. */
@RunWith(RobolectricTestRunner.class)
public class Mp4ParserTest {
	private final AppHost host = new AppHost();

	/**
	 * Reads the five row fields in a fixed order, so index 1 is the duration and index 4 is the
	 * playability text.
	 */
	private static String[] shown(View row) {
		int[] ids = { R.id.title, R.id.duration, R.id.bitrate, R.id.info, R.id.playable };
		String[] out = new String[ids.length];
		for (int k = 0; k < ids.length; k++)
			out[k] = ((TextView) row.findViewById(ids[k])).getText().toString();
		return out;
	}

	@Test
	public void mp4RowsShowCodecSizeDurationBitrateAndPlayability() throws Exception {
		File small = host.mp4("a_small.mp4", "avc1", 320, 240, "mp4a", 10, 100000);
		File big = host.mp4("b_big.mp4", "avc1", 640, 480, "mp4a", 20, 100000);
		// There is no video codec, so the row reports audio only, with an empty codec before the
		// slash.
		File sound = host.mp4("c_sound.mp4", null, 0, 0, "mp4a", 10, 100000);
		for (File f : new File[] { small, big, sound })
			host.addVideo(f, "video/mp4", 0);
		// QuickTime style: a data handler's hdlr inside each minf
		byte[] alis = AppHost.box("hdlr", AppHost.fields(0, "dhlr", "alis", new byte[12], "\0"));
		File phone = write("d_phone.3gp", AppHost.box("ftyp", AppHost.fields("3gp4", 0)), AppHost.box("moov", AppHost.mvhd(7),
				AppHost.trak("vide", "avc1", 176, 144, alis), AppHost.trak("soun", "samr", 0, 0, alis)), AppHost.box("mdat", new byte[1000]));
		host.addVideo(phone, "video/3gpp", 0);
		MConfig.update(host.app, MConfig.LAST_DIR, host.dir.getPath());

		ListView list = host.browser(0).getListView();
		// Rows 1 to 4 follow the a_ to d_ prefixes of the file names.
		View row = list.getAdapter().getView(1, null, list);
		// The expected bitrate is bytes times 8, divided by the 10 second duration, divided by
		// 1000, so a 12500 byte file would show 10kbps.
		long kbps = small.length() * 8 / 10 / 1000;
		assertEquals(Arrays.asList("a_small", "0:00:10", kbps + "kbps", "avc1/mp4a codec, 320x240 " + Utils.parseFilesize(small.length()),
				"Playable - Some 4:3 320x240 don't play"), Arrays.asList(shown(row)));
		// Colour marks the verdict: green for playable, red for unplayable, cyan for audio only.
		assertEquals(Color.GREEN, ((TextView) row.findViewById(R.id.playable)).getCurrentTextColor());

		row = list.getAdapter().getView(2, null, list);
		assertEquals("Unplayable - Too big screen size", shown(row)[4]);
		assertEquals("0:00:20", shown(row)[1]);
		assertEquals(Color.RED, ((TextView) row.findViewById(R.id.playable)).getCurrentTextColor());

		row = list.getAdapter().getView(3, null, list);
		assertEquals("/mp4a codec, 0x0 " + Utils.parseFilesize(sound.length()), shown(row)[3]);
		assertEquals("Audio Only", shown(row)[4]);
		assertEquals(Color.CYAN, ((TextView) row.findViewById(R.id.playable)).getCurrentTextColor());

		row = list.getAdapter().getView(4, null, list);
		assertEquals("avc1/samr codec, 176x144 " + Utils.parseFilesize(phone.length()), shown(row)[3]);
		assertEquals("Playable", shown(row)[4]);
	}

	private File write(String name, byte[]... boxes) throws Exception {
		File f = new File(host.dir, name);
		FileOutputStream out = new FileOutputStream(f);
		for (byte[] b : boxes)
			out.write(b);
		out.close();
		return f;
	}

	/**
	 * With only an mp4v video track, codec_a stays empty.
	 */
	private static byte[] moov(byte[] mvhd) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(mvhd);
		b.write(AppHost.trak("vide", "mp4v", 176, 144));
		return AppHost.box("moov", b.toByteArray());
	}

	@Test
	public void largeAndToTheEndBoxSizesAreWalked() throws Exception {
		// a 64-bit sized free box before moov, then an mdat running to the end of the file
		byte[] large = AppHost.fields(1, "free", 24L, new byte[8]);
		// A size field of 0 means the box runs to the end of the file, here 8 header bytes plus
		// 64000.
		byte[] toEnd = AppHost.fields(0, "mdat", new byte[64000]);
		MP4Information info = LightMP4Parser.parse(write("sizes.mp4", large, moov(AppHost.mvhd(2)), toEnd).getPath());
		assertEquals("mp4v", info.codec_v);
		assertEquals("", info.codec_a);
		assertEquals(176, info.width);
		assertEquals(144, info.height);
		assertEquals(2, info.duration);
		// The bitrate is mdat bytes over seconds over 128: 64008 / 2 / 128 = 250.
		assertEquals((64000 + 8) / 2 / 128, info.bitrate);
	}

	@Test
	public void aFileWithoutMoovGivesTheEmptyRecord() throws Exception {
		// Without moov, every field keeps its default: empty codecs and zeros.
		MP4Information info = LightMP4Parser.parse(write("nomoov.mp4", AppHost.box("mdat", new byte[100])).getPath());
		assertEquals(Arrays.asList("", "", 0, 0, 0, 0),
				Arrays.asList(info.codec_v, info.codec_a, info.duration, info.bitrate, info.width, info.height));
	}

	@Test
	public void mvhdVersionOneHasSixtyFourBitTimes() throws Exception {
		// Version 1, in the top byte of the first field, widens the two times and the duration to
		// 64 bits. 57000 units at a timescale of 600 give 95 seconds.
		byte[] mvhd1 = AppHost.box("mvhd", AppHost.fields(0x01000000, 0L, 0L, 600, 600L * 95, new byte[80]));
		MP4Information info = LightMP4Parser.parse(
				write("v1.mp4", moov(mvhd1), AppHost.box("mdat", new byte[1000])).getPath());
		assertEquals(95, info.duration);
		assertEquals("mp4v", info.codec_v);
	}
}
