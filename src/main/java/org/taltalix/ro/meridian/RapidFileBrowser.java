/*
 * Lists one folder as a flat list and reselects the last played file in it. fill(dir) rebuilds
 * mMediaList, which holds an optional parent row, then sorted entries. render() then asks the
 * callback to attach its adapter and installs a fresh click listener. Clicking a folder refills
 * the list in place. Clicking a file goes through doFileSelection, which records the file's folder
 * in MConfig and hands the file to the callback. getDisplayList, getFilePathAt and the click
 * listener all index mMediaList by row, so any adapter built from getDisplayList lines up with
 * them only while the list keeps that order.
 */
package org.taltalix.ro.meridian;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.taltalix.ro.meridian.database.MConfig;
import org.taltalix.ro.meridian.database.MimeCursor;

public class RapidFileBrowser extends FileBrowser {
	public interface RapidIFileListCallback extends
			MeridianBrowser.IBrowserCallback {

		void setRapidBrowserListAdapter();

	}

	/**
	 * A File that also carries the label shown in the list; a folder gets the suffix " <DIR>"
	 * after its name.
	 */
	private static class RapidFile extends File {
		private static final long serialVersionUID = -6378148787908956209L;

		private String displayname = null;

		public RapidFile(File file) {
			super(file.getPath());
			if (file.isDirectory()) {
				displayname = file.getName() + " <DIR>";
			} else
				displayname = file.getName();
		}

		/**
		 * Used for the parent row, whose label is given outright instead of coming from the name.
		 */
		public RapidFile(File file, String displayname) {
			super(file.getPath());
			this.displayname = displayname;
		}

		public RapidFile(String path) {
			this(new File(path));
		}

		public String getDisplayName() {
			return displayname;
		}

		/**
		 * Folders sort before files, and each kind sorts by name ignoring case. For example, a
		 * folder "b" comes before "A.mp3", and "a.mp3" comes before "B.mp3".
		 */
		@Override
		public int compareTo(File another) {
			return (!this.isDirectory() && another.isDirectory()) ? 1 : (this
					.isDirectory() && !another.isDirectory()) ? -1 : this
					.getName().toLowerCase()
					.compareTo(another.getName().toLowerCase());
		}
	}

	private RapidFileBrowser.RapidIFileListCallback parent;

	/**
	 * Rows in display order, so row k of the list view is element k.
	 */
	private List<RapidFile> mMediaList = new ArrayList<RapidFile>();

	public RapidFileBrowser(Context ctx, RapidIFileListCallback parent,
			ListView list, FilenameFilter filenamefilter) {
		super(ctx, parent, list, filenamefilter);
		this.parent = parent;
	}

	/**
	 * Rebinds the browser without refilling it. The cast throws ClassCastException if the callback
	 * is not a RapidIFileListCallback.
	 */
	@Override
	public void setParent(Context ctx, MeridianBrowser.IBrowserCallback parent, ListView list,
			FilenameFilter filenamefilter) {
		this.parent = (RapidIFileListCallback) parent;
		this.ctx = ctx;
		mFileNameFilter = filenamefilter;
		mList = list;

	}

	protected void doFileSelection() {
		// If no row was clicked, the list's keyboard selection is used instead.
		if (selected == null && mList.getSelectedItemPosition() >= 0)
			selected = mMediaList.get(mList.getSelectedItemPosition());
		if (selected != null) {
			MConfig.update(ctx, MConfig.LAST_DIR, selected.getParent());
			// For a folder only LAST_DIR changes; only a file reaches the callback.
			if (selected.isFile())
				parent.onFilePicked(selected);
		}
	}

	public List<String> getDisplayList() {
		ArrayList<String> ret = new ArrayList<String>(mMediaList.size());
		for (RapidFile f : mMediaList) {
			ret.add(f.getDisplayName());
		}
		return ret;
	}

	@Override
	protected void fill(File dir) {
		mListName = dir.getPath();
		mMediaList.clear();
		ArrayList<RapidFile> temp = new ArrayList<RapidFile>();
		String lastFile_music = MConfig.get(ctx, MConfig.LAST_MUSIC, "");
		String lastFile_video = MConfig.get(ctx, MConfig.LAST_VIDEO, "");
		// With no stored music path, new File("").getParent() is null.
		String lastParent = new File(lastFile_music).getParent();

		// The stored music path wins when it lies in the folder being shown; otherwise the stored
		// video path is used. Example: LAST_MUSIC "/sdcard/m/a.mp3" with dir "/sdcard/m" picks the
		// music path.
		String lastFile = (lastParent != null && lastParent
				.equals(dir.getPath())) ? lastFile_music : lastFile_video;
		int lastposition = -1;
		File[] files = dir.listFiles(mFileNameFilter);
		// An unreadable folder lists nothing but its parent entry.
		if (files != null)
			for (File file : files)
				temp.add(new RapidFile(file));
		// Sorting happens before the parent row is added, so that row stays at position 0.
		Collections.sort(temp);
		// There is no parent row at "/" or "/sdcard/". File drops the trailing slash, so a dir of
		// "/sdcard" also matches.
		if (!dir.equals(new File("/"))&&!dir.equals(new File("/sdcard/"))) {
			mMediaList.add(new RapidFile(new File(dir.getParent()), "<"
					+ ctx.getString(R.string.parent_directory) + ">"));
		}
		mMediaList.addAll(temp);
		// The last file's row is looked up in the list as shown, after sorting.
		for (int k = 0; k < mMediaList.size(); k++)
			if (mMediaList.get(k).getPath().equals(lastFile))
				lastposition = k;

		// The adapter must be attached first so that setSelection applies to the new rows.
		render();

		if (lastposition >= 0) {
			mList.setSelection(lastposition);
		}
	}

	/**
	 * Appends to mMediaList without clearing it, then sorts every row, including any rows already
	 * there.
	 */
	protected void fill(List<String> list) {
		for (String s : list) {
			mMediaList.add(new RapidFile(s));
		}
		Collections.sort(mMediaList);
		render();
	}

	@Override
	protected void setListListener() {
		SingleFilelistOnItemClickListener lis = new SingleFilelistOnItemClickListener();
		mList.setOnItemClickListener(lis);
	}

	/**
	 * Builds the path array in list order so that cursor row k matches mMediaList element k. The
	 * cursor moves one row per file to keep them paired.
	 */
	@Override
	public ArrayList<String> getMusicPathList() {
		ArrayList<String> ret = new ArrayList<String>();
		String[] filepaths = new String[mMediaList.size()];
		for (int k = 0; k < mMediaList.size(); k++) {
			filepaths[k] = mMediaList.get(k).getPath();
		}
		MimeCursor mc = new MimeCursor(ctx, filepaths);
		for (RapidFile file : mMediaList) {
			if (Utils.isAudioMime(mc.getMime()))
				ret.add(file.getPath());
			mc.moveToNext();
		}
		mc.close();
		return ret;
	}

	/**
	 * Throws IndexOutOfBoundsException when position is outside the current list.
	 */
	public String getFilePathAt(int position) {
		return mMediaList.get(position).getPath();
	}

	public void render() {
		parent.setRapidBrowserListAdapter();
		setListListener();
	}

	class SingleFilelistOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			final File file = mMediaList.get(position);
			// Setting selected first keeps doFileSelection from falling back to the list's own
			// selection. The parent row is a folder, so clicking it refills the list with the
			// parent folder.
			selected = file;
			if (file.isDirectory()) {
				fill(file);
			} else {
				doFileSelection();
			}
		}
	}

}
