/*
 * Reads codec names, duration, bitrate and frame size from an MP4 file. It uses a native library
 * when the static initializer could load it, and otherwise walks the file's top-level boxes in
 * Java. parse makes a fresh parser, runs exec, then builds an MP4Information from whichever path
 * ran. The Java walk keeps the moov box for metadata and the mdat size for the bitrate.
 */
package org.taltalix.ro.lp4parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class LightMP4Parser {
	// hasNativeLibrary tells whether the native *.so library was found and loaded;
	// otherwise the Java implementation is used.
	static boolean hasNativeLibrary = false;
	static {
		if (new File("/data/data/org.taltalix.ro.meridian/files/lmp4p_v1.so")
				.exists()) {
			try {
				System.load("/data/data/org.taltalix.ro.meridian/files/lmp4p_v1.so");
				hasNativeLibrary = true;
			} catch (Throwable e) {
				// A library that can't be linked (UnsatisfiedLinkError) leaves the Java parser in use.
				hasNativeLibrary = false;
			}
		}
	}

	MP4Information mp4info = new MP4Information();
	private Box_moov _moov;
	private long mediasize;

	public void exec(String filepath) {
		if (hasNativeLibrary) {
			if (new File(filepath).exists())
				native_parse(filepath, mp4info);
			else {
				// With the native library, a missing file gives an info with empty codecs and zero
				// numbers instead of calling native code.
				mp4info = new MP4Information("", "", 0, 0, 0, 0);
			}

		} else {
			RandomAccessFile in = null;
			try {
				long offset = 0;
				in = new RandomAccessFile(filepath, "r");
				// The loop ends when readBox returns null; a read error ends it through the
				// IOException handler.
				while (true) {
					in.seek(offset);
					Box box = Box.readBox(in);
					if (null == box)
						break;
					// Each box's size moves the offset to the next sibling box, so only top-level
					// boxes are visited.
					offset += box.size;
					if (box.type.equals("moov")) {
						_moov = new Box_moov(in, box);
					} else if (box.type.equals("mdat")) {
						mediasize = box.size;
					}

				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public int getBitrate() {
		// Dividing media bytes by seconds and then by 128 (1024 / 8) gives kilobits per second;
		// for example, 12,800,000 bytes over 100 s gives 1000.
		return (int) (mediasize / _moov._mvhd.duration_sec / 128);
	}

	private MP4Information getMP4Information() {
		MP4Information ret = null;
		if (hasNativeLibrary)
			ret = mp4info;
		else {
			// A missing moov box, from a missing, unreadable or non-MP4 file, yields an info with
			// empty codecs and zero numbers.
			if (_moov == null)
				ret = new MP4Information("", "", 0, 0, 0, 0);
			else
				ret = new MP4Information(_moov.getVideoCodec(),
						_moov.getAudioCodec(), _moov.getDuration(),
						getBitrate(), _moov.getVideoSize()[0],
						_moov.getVideoSize()[1]);
		}

		return ret;
	}

	public static MP4Information parse(String filepath) {
		LightMP4Parser p4p = new LightMP4Parser();
		p4p.exec(filepath);
		return p4p.getMP4Information();
	}

	private native void native_parse(String filepath, MP4Information info);

}
