/*
 * Walks the box tree under moov and keeps the media details a reader needs: the movie duration
 * from mvhd, and the handler, codec code and picture size of each trak. readChildren descends only
 * into trak, mdia, minf and stbl and reads the leaf boxes it knows. After every box it seeks to
 * that box's end, so a skipped or partly read box never puts the walk out of step. mHandler,
 * mCodec and mTrackSize are reset at each trak and copied into the video or audio result
 * afterwards, so a later track of the same kind overwrites an earlier one.
 */
package org.taltalix.ro.lp4parser;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The movie box: the duration from mvhd, and per track (trak) its handler, its first sample entry
 * and its size.
 */
public class Box_moov {
	public static class Box_mvhd {
		/** Duration in seconds: mvhd's duration over its timescale. */
		public double duration_sec;
	}

	public Box_mvhd _mvhd = new Box_mvhd();

	private String mVideoCodec = "";
	private String mAudioCodec = "";
	private int[] mVideoSize = { 0, 0 };

	/* state of the track being read */
	private String mHandler;
	private String mCodec;
	private int[] mTrackSize;

	/**
	 * Reads the children of moov; the file stands at its first child.
	 */
	public Box_moov(RandomAccessFile in, Box moov) throws IOException {
		readChildren(in, moov.end(), "moov");
	}

	/** parent is the type of the box whose children these are. */
	private void readChildren(RandomAccessFile in, long end, String parent) throws IOException {
		while (in.getFilePointer() < end) {
			Box box = Box.readBox(in);
			// A missing header, or a child that claims to run past its parent, ends this level, so
			// a bad size never reads beyond the parent.
			if (box == null || box.end() > end)
				return;
			String t = box.type;
			if (t.equals("mvhd")) {
				readMvhd(in);
			} else if (t.equals("trak")) {
				// Reset before descending, so that a track lacking hdlr, tkhd or stsd does not
				// take on the previous track's values.
				mHandler = "";
				mCodec = "";
				// A fresh array each time, because mVideoSize keeps a reference to the array of
				// the track it came from.
				mTrackSize = new int[] { 0, 0 };
				readChildren(in, box.end(), t);
				if (mHandler.equals("vide")) {
					mVideoCodec = mCodec;
					mVideoSize = mTrackSize;
				} else if (mHandler.equals("soun")) {
					mAudioCodec = mCodec;
				}
			} else if (t.equals("mdia") || t.equals("minf") || t.equals("stbl")) {
				readChildren(in, box.end(), t);
			} else if (t.equals("tkhd")) {
				readTkhd(in);
			} else if (t.equals("hdlr") && parent.equals("mdia")) { // a hdlr in minf names a data handler
				in.skipBytes(8); // version, flags, pre_defined
				mHandler = readType(in);
			} else if (t.equals("stsd")) {
				readStsd(in);
			}
			// This seek follows every branch, so sibling reading stays in step however many bytes
			// a reader used.
			in.seek(box.end());
		}
	}

	private void readMvhd(RandomAccessFile in) throws IOException {
		int version = in.readUnsignedByte();
		in.skipBytes(3); // flags
		long timescale, duration;
		// Version 1 uses 64-bit times and a 64-bit duration, and version 0 uses 32-bit ones. That
		// is why the skip length and the duration read differ.
		if (version == 1) {
			in.skipBytes(16); // creation and modification times
			timescale = in.readInt() & 0xffffffffL;
			duration = in.readLong();
		} else {
			in.skipBytes(8);
			timescale = in.readInt() & 0xffffffffL;
			duration = in.readInt() & 0xffffffffL;
		}
		// Duration over timescale gives seconds: 90000 units at a timescale of 600 is 150.0. A
		// zero timescale leaves duration_sec at 0.
		if (timescale > 0)
			_mvhd.duration_sec = (double) duration / timescale;
	}

	/**
	 * Width and height are the last two 16.16 fixed values of the header.
	 */
	private void readTkhd(RandomAccessFile in) throws IOException {
		int version = in.readUnsignedByte();
		// flags, times, track id, reserved, duration, reserved, layer, group, volume, reserved, matrix
		in.skipBytes(3 + (version == 1 ? 32 : 20) + 8 + 8 + 36);
		// The unsigned shift keeps the whole-pixel half of the 16.16 value: 0x01E00000 gives 480.
		mTrackSize[0] = in.readInt() >>> 16;
		mTrackSize[1] = in.readInt() >>> 16;
	}

	/**
	 * The first sample entry names the codec; a visual entry also holds the size, used when the
	 * track header gives none.
	 */
	private void readStsd(RandomAccessFile in) throws IOException {
		in.skipBytes(8); // version, flags, entry count
		in.skipBytes(4); // entry size
		mCodec = readType(in);
		// mHandler was set by mdia's hdlr, which comes before the minf that holds stbl. A width of
		// 0 means tkhd gave no size.
		if (mHandler.equals("vide") && mTrackSize[0] == 0) {
			in.skipBytes(6 + 2 + 16); // reserved, data reference index, pre_defined and reserved
			mTrackSize[0] = in.readUnsignedShort();
			mTrackSize[1] = in.readUnsignedShort();
		}
	}

	private static String readType(RandomAccessFile in) throws IOException {
		byte[] type = new byte[4];
		in.readFully(type);
		return new String(type, "ISO-8859-1");
	}

	public int getDuration() {
		// The cast truncates, so 150.9 seconds gives 150.
		return (int) _mvhd.duration_sec;
	}

	public String getVideoCodec() {
		return mVideoCodec;
	}

	public String getAudioCodec() {
		return mAudioCodec;
	}

	/** {width, height} of the video track; {0, 0} without video. */
	public int[] getVideoSize() {
		return mVideoSize;
	}
}
