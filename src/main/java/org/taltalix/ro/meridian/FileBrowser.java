/*
 * Shows a directory's contents as browser rows: a parent entry, then sorted subdirectories, then
 * sorted files. Audio files are described from tag lookups and other files from their MIME type.
 * execFill picks the starting directory and calls fill, which rebuilds the inherited mMediaList,
 * renders it and reselects the last played video. floatFreqDirs reorders the list and must run
 * before render, since it replaces the list object.
 */
package org.taltalix.ro.meridian;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.taltalix.ro.common.ROFileFilter;
import org.taltalix.ro.meridian.database.MConfig;
import org.taltalix.ro.meridian.database.MimeCursor;
import org.taltalix.ro.meridian.mediainfo.MediaInfo;
import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;
import org.taltalix.ro.taglib.MediaScannerNotifier;

class FileBrowser extends MeridianBrowser {

	public FileBrowser(Context context, IBrowserCallback parent, ListView list,
			FilenameFilter filter) {
		super(context, parent, list, filter);
	}

	protected void fill(File dir) {
		mListName = dir.getPath();
		mMediaList.clear();

		// Add <Parent Directory> item
		if (!dir.equals(new File("/")) && !dir.equals(new File("/sdcard/"))) {
			MediaInfo v = new MediaInfo(dir.getParent(), "");
			v.title = "<" + ctx.getString(R.string.parent_directory) + ">";
			v.titlecolor = Color.rgb(255, 150, 100);
			mMediaList.add(v);
		}

		ArrayList<MediaInfo> temp_dirs = new ArrayList<MediaInfo>();
		ArrayList<MediaInfo> temp_files = new ArrayList<MediaInfo>();
		String lastFile = MConfig.get(ctx, MConfig.LAST_VIDEO, "");
		int lastposition = -1;

		ArrayList<String> musicFiles = new ArrayList<String>();
		File[] files = dir.listFiles(mFileNameFilter);
		if (null != files) {

			String[] filepaths = new String[files.length];
			for (int i_path = 0; i_path < files.length; i_path++) {
				filepaths[i_path] = files[i_path].getPath();
			}
			// The MIME cursor is built over the same path array as files, so it is read in step
			// with the loop.
			MimeCursor mc = new MimeCursor(ctx, filepaths);
			AudioTagManager.openAdapter(ctx);
			for (File file : files) {
				if (file.isDirectory())
					temp_dirs.add(new MediaInfo(file.getPath(), ""));
				else if (file.isFile()) {
					String mime = mc.getMime();
					if (Utils.isAudioMime(mime)) {
						musicFiles.add(file.getPath());
					} else {
						// Check Mime
						if ("".equals(mime)) {
							MimeTypeMap map = MimeTypeMap.getSingleton();
							int idx = file.getName().lastIndexOf('.');
							if (idx >= 0) {
								String ext = file.getName()
										.substring(idx + 1).toLowerCase();
								mime = map.getMimeTypeFromExtension(ext);

								// Update MIME of MediaProvider.
								new MediaScannerNotifier(ctx,
										file.getPath(), mime);

							}
						}
						MediaInfo mi = MediaInfo
								.makeNonAudioInfo_noOpenDB(ctx,
										file.getPath(), mime);
						temp_files.add(mi);
					}
				}

				// The cursor advances for every entry, directories included, to stay aligned with
				// the file index.
				mc.moveToNext();
			}
			mc.close();

			// Query audio tags in batches of PER_ENQUEUE paths.
			final int PER_ENQUEUE = 700;
			boolean musicFilesLeft = true;
			int partition = 0;
			while (musicFilesLeft) {
				musicFilesLeft = false;
				StringBuilder where = new StringBuilder();
				where.append("_data IN (");
				for (int k = partition * PER_ENQUEUE; k < musicFiles.size(); k++) {
					if (k >= (partition + 1) * PER_ENQUEUE) {
						where.deleteCharAt(where.length() - 1);
						musicFilesLeft = true;
						break;
					}
					where.append("?");
					if (k < musicFiles.size() - 1) {
						where.append(",");
					}
				}
				where.append(")");
				// The sublist bounds match exactly the placeholders written for this partition.
				AudioTagCursor tag = AudioTagManager.getTag(
						ctx,
						where.toString(),
						musicFiles.subList(
								partition * PER_ENQUEUE,
								Math.min((partition + 1)
										* PER_ENQUEUE, musicFiles.size()))
								.toArray(new String[] {}), "title");
				if (null != tag) {
					while (tag.moveToNext()) {
						temp_files.add(tag.makeMediaInfo_noOpenExtraDB());
					}
					tag.close();
				}
				partition++;
			}
			AudioTagManager.closeAdapter();

			Collections.sort(temp_dirs);
			Collections.sort(temp_files);

			mMediaList.addAll(temp_dirs);
			mMediaList.addAll(temp_files);
			// Video and Music folders are moved to the top only when listing the card root.
			if (dir.getPath().equals("/sdcard")) {
				floatFreqDirs();
			}
			// The last file's row is looked up in the list as shown, after sorting.
			for (int k = 0; k < mMediaList.size(); k++)
				if (mMediaList.get(k).path.equals(lastFile))
					lastposition = k;
			render();

			// The selection is set only after render, and only when the last video is in this
			// directory's list.
			if (lastposition >= 0)
				setSelection(lastposition);
		}
	}

	@Override
	protected void doDirectorySelection(File dir) {
		fill(dir);
	}

	@Override
	protected void execFill() {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			fill(new File("/"));
		else {
			// We have last visited folder.
			try {
				// Without a saved directory, /sdcard/Video is the default.
				String path = MConfig.get(ctx, MConfig.LAST_DIR, null);
				if (null == path)
					path = "/sdcard/Video";
				// A saved directory that no longer exists is replaced by /sdcard/Video, which is
				// created if needed, and the new path is saved.
				if (!new File(path).exists()) {
					if (!(new File("/sdcard/Video")).exists())
						(new File("/sdcard/Video")).mkdir();
					path = "/sdcard/Video";
					MConfig.update(ctx, MConfig.LAST_DIR, path);
				}

				fill(new File(path));
			} catch (NullPointerException npe) {
				fill(new File("/"));
			}

		}
	}

	/**
	 * Builds a new list with the /sdcard/Video entry first, then /sdcard/Music, then all other
	 * entries in their existing order. Each folder is taken at most once, and an absent folder is
	 * simply skipped.
	 */
	protected void floatFreqDirs() {
		ArrayList<MediaInfo> temp = new ArrayList<MediaInfo>();

		for (MediaInfo mi : mMediaList) {
			if (mi.path.equals("/sdcard/Video")) {
				temp.add(mi);
				break;
			}
		}
		for (MediaInfo mi : mMediaList) {
			if (mi.path.equals("/sdcard/Music")) {
				temp.add(mi);
				break;
			}
		}
		for (MediaInfo mi : mMediaList) {
			if (mi.path.equals("/sdcard/Video")
					|| mi.path.equals("/sdcard/Music"))
				continue;
			temp.add(mi);
		}
		mMediaList = temp;
	}

	/**
	 * Recursively collects paths of files whose names pass the video filter, descending only into
	 * directories the filter also accepts. The /sdcard/Music and /sdcard/dcim subtrees are
	 * skipped, and an unreadable directory contributes nothing.
	 */
	protected List<String> recur_scan_sdcard(File dir) {
		ArrayList<String> ret = new ArrayList<String>();
		String[] filelist = dir.list(ROFileFilter.getVideoFilter());
		if (null != filelist)
			for (String s : filelist) {
				File f = new File(dir + "/" + s);
				if (f.isDirectory()) {
					if (f.getPath().equals("/sdcard/Music")
							|| f.getPath().equals("/sdcard/dcim"))
						continue;
					ret.addAll(recur_scan_sdcard(f));
				} else if (f.isFile()) {
					ret.add(f.getPath());
				}
			}
		return ret;
	}
}
