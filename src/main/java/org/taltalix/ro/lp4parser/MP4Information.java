/*
 * Carries one file's media details as public fields: codec codes, duration, bitrate and picture
 * size. The fields are filled one by one after the empty constructor, or all at once by the full
 * constructor. Codecs default to "" and the numbers to 0 until they are set.
 */
package org.taltalix.ro.lp4parser;

/**
 * What the MP4 parser found. The field names are shared with the native parser, which fills them
 * too.
 */
public class MP4Information {
	/** Sample-entry code of the video track, such as avc1; "" without video. */
	public String codec_v = "";
	/** Sample-entry code of the audio track, such as mp4a; "" without audio. */
	public String codec_a = "";
	/** Whole seconds. */
	public int duration;
	/** kbps. */
	public int bitrate;
	public int width;
	public int height;

	public MP4Information() {
	}

	public MP4Information(String codec_v, String codec_a, int duration, int bitrate, int width, int height) {
		this.codec_v = codec_v;
		this.codec_a = codec_a;
		this.duration = duration;
		this.bitrate = bitrate;
		this.width = width;
		this.height = height;
	}
}
