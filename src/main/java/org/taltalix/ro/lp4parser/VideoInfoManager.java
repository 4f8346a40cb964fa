/*
 * Wraps a MediaStore video query and turns the cursor's current row into a MediaInfo for a list.
 * The constructor runs the query with the caller's selection, arguments and order. Callers then
 * step with moveToNext, build each row with makeMediaInfo or makeRapidInfo, and finally call
 * close. makeMediaInfo may parse the file, while makeRapidInfo reads only cursor columns.
 * makeInherent supplies the fixed playlist entry, whose path is the PATH_PLAYLIST marker.
 */
package org.taltalix.ro.lp4parser;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.Media;

import java.io.File;
import java.util.ArrayList;

import org.taltalix.ro.common.Tools;
import org.taltalix.ro.meridian.R;
import org.taltalix.ro.meridian.Utils;
import org.taltalix.ro.meridian.mediainfo.MediaInfo;
import org.taltalix.ro.meridian.mediainfo.PlayableJudge;

public class VideoInfoManager {
	private Cursor mCursor;
	private Context ctx;
	/**
	 * Marker put in MediaInfo.path for the playlist entry in place of a file path.
	 */
	public static final String PATH_PLAYLIST = "*playlist*";

	public VideoInfoManager(Context ctx, String sql, String[] params,
			String order) {
		String[] projection = { Video.Media.TITLE, Video.Media.DURATION,
				Video.Media.SIZE, Video.Media.DATA, Media.MIME_TYPE };
		ContentResolver cr = ctx.getContentResolver();

		mCursor = cr.query(Video.Media.EXTERNAL_CONTENT_URI, projection, sql,
				params, order);

		this.ctx = ctx;
	}

	public ArrayList<MediaInfo> makeInherent() {
		ArrayList<MediaInfo> ret = new ArrayList<MediaInfo>();
		MediaInfo playlist = new MediaInfo();
		playlist.path = PATH_PLAYLIST;
		playlist.title = ctx.getString(R.string.playlist);
		playlist.titlecolor = Color.rgb(0, 255, 140);
		playlist.info = ctx.getString(R.string.playlist_hint);
		ret.add(playlist);
		return ret;
	}

	public boolean moveToNext() {
		return mCursor.moveToNext();
	}

	public MediaInfo makeMediaInfo() {
		MediaInfo ret = new MediaInfo();
		// The cursor must already sit on a row, that is, after moveToNext returned true.
		String filepath = mCursor.getString(mCursor.getColumnIndex(MediaColumns.DATA));
		ret.path = filepath;
		ret.title = mCursor.getString(mCursor.getColumnIndex(MediaColumns.TITLE));
		ret.titlecolor = Color.rgb(255, 175, 220);
		
		long size = mCursor.getLong(mCursor.getColumnIndex(MediaColumns.SIZE));
		// A missing or zero size in MediaStore falls back to the length of the file on disk.
		if (size <= 0)
			size = (new File(filepath)).length();
		String filesize = Utils.parseFilesize(size);
		// The check is on the lowercased path ending, so any name ending in those three letters
		// takes the MediaStore-only branch.
		if (filepath.toLowerCase().endsWith("wmv")) {
			// Use MediaStore info
			int duration = (int) mCursor.getLong(mCursor
					.getColumnIndex(Media.DURATION));
			if (duration <= 0) {
				ret.duration = "";
				ret.bitrate = "";
			} else {
				// Bytes times 8 over milliseconds equals kilobits per second; for example,
				// 5,000,000 bytes over 40,000 ms gives 1000 kbps.
				ret.bitrate = "" + (size * 8 / duration) + "kbps";
				ret.duration = Tools.MSecToHMMSS(duration);
			}
			ret.info = "Windows Media Video " + filesize;
			ret.playable = "Warning - WMV is supported only up to 8";
		} else {
			// use LightMP4Parser
			MP4Information mp4info = LightMP4Parser.parse(filepath);
			int duration = (int) mCursor.getLong(mCursor
					.getColumnIndex(Media.DURATION));
			// When MediaStore has no duration, the parser's value is scaled by 1000 so it is in
			// milliseconds like the cursor value.
			if (duration <= 0)
				duration = mp4info.duration * 1000;
			if (duration > 0) {
				// If both sources give no duration, bitrate and duration stay empty.
				ret.bitrate = "" + (size * 8 / duration) + "kbps";
				ret.duration = Tools.MSecToHMMSS(duration);
			} else {
				ret.bitrate = "";
				ret.duration = "";
			}

			ret.info = mp4info.codec_v + "/" + mp4info.codec_a + " codec, "
					+ mp4info.width + "x" + mp4info.height + " " + filesize;

			ret.playable = PlayableJudge.judgeMP4(filepath, mp4info);
		}

		return ret;
	}

	public MediaInfo makeRapidInfo() {
		MediaInfo ret = new MediaInfo();
		String filepath = mCursor.getString(mCursor
				.getColumnIndex(MediaColumns.DATA));

		ret.path = filepath;
		ret.title = (new File(filepath)).getName();

		// Use MediaStore info
		int duration = (int) mCursor
				.getLong(mCursor.getColumnIndex(Media.DURATION));
		if (duration <= 0) {
			ret.duration = "";
			ret.bitrate = "";
		} else {
			ret.duration = Tools.MSecToHMMSS(duration);
			// Integer division happens before the multiply, and the +1 keeps the divisor nonzero;
			// for example, 5,000,000 / 40,001 = 124, and 124 × 8 = 992 kbps.
			ret.bitrate = "" + (mCursor.getLong(mCursor
					.getColumnIndex(MediaColumns.SIZE))
					/ (duration + 1) * 8)
					+ "kbps";
		}

		ret.info = Utils.parseFilesize(mCursor.getLong(mCursor
				.getColumnIndex(MediaColumns.SIZE)));
		// In this quick form the playable field holds the raw MIME type rather than a playability
		// verdict.
		ret.playable = mCursor.getString(mCursor
				.getColumnIndex(Media.MIME_TYPE));
		ret.titlecolor = Color.rgb(255, 175, 220);
		return ret;
	}

	public boolean isHidden() {
		String filepath = mCursor.getString(mCursor
				.getColumnIndex(MediaColumns.DATA));
		// Hidden videos are recognised only by this path prefix.
		return filepath.startsWith("/sdcard/HiddenVideo");
	}

	public void close() {
		mCursor.close();
	}
}
