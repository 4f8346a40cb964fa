package org.taltalix.ro.meridian;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;

import org.taltalix.ro.common.ROFileFilter;
import org.taltalix.ro.intimate.IntimatePlaylist;
import org.taltalix.ro.lp4parser.VideoInfoManager;
import org.taltalix.ro.meridian.database.MConfig;
import org.taltalix.ro.meridian.database.MimeCursor;
import org.taltalix.ro.meridian.mediainfo.MediaInfo;
import org.taltalix.ro.meridian.mediainfo.MediaInfoAdapter;
import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;

// 列出某些手機中的播放清單。
public class FreePlaylistBrowser extends MeridianBrowser {
	/** 要列出什麼。*/
	private int mMode;

	/** 列出自由播放清單。*/
	public final static int MODE_FREE = 0;
	/** 列出所有音樂。*/
	public final static int MODE_ALL_SONGS = 1;
	/** 列出所有影像。*/
	public final static int MODE_ALL_VIDEOS = 2;
	/** 列出最近加入的音樂。*/
	public final static int MODE_RECENTLY_ADDED_SONGS = 3;
	/** 列出最近加入的影像。*/
	public final static int MODE_RECENTLY_ADDED_VIDEOS = 4;
	/** 列出 Intimate 清單。*/
	public final static int MODE_INTIMATE = 5;

	/** 播放清單的 ID。*/
	private int mPlaylistID;
	/**
	 * Widens the int ID; it stays 0 unless the constructor that takes a playlist ID was used.
	 */
	public long getPlaylistId() {return mPlaylistID;}

	/** 傳遞播放清單 ID 用的鍵。*/
	public final static String KEY_LIST_ID = "list_id";

	/** 傳遞播放清單名稱用的鍵。*/
	public static final String KEY_LIST_NAME = "list_name";

	/** 建立所有音樂的瀏覽器。*/
	public static FreePlaylistBrowser ALL_SONGS(Context ctx, IBrowserCallback parent, ListView view, FilenameFilter filter, String listname) {
		return new FreePlaylistBrowser(ctx, parent, view, filter, listname, FreePlaylistBrowser.MODE_ALL_SONGS);
	}

	/** 建立所有影像的瀏覽器。*/
	public static FreePlaylistBrowser ALL_VIDEOS(Context ctx, IBrowserCallback parent, ListView view, FilenameFilter filter, String listname) {
		return new FreePlaylistBrowser(ctx, parent, view, filter, listname, FreePlaylistBrowser.MODE_ALL_VIDEOS);
	}

	/**
	 * 建構子，為了彈性可自訂所有參數，但請用上面的快速建構子替代，會比較省麻煩。
	 * @param context
	 * @param parent
	 * @param list
	 * @param filter
	 * @param listname
	 * @param mode
	 */
	public FreePlaylistBrowser(Context context, IBrowserCallback parent, ListView list, FilenameFilter filter, String listname, int mode) {
		super(context, parent, list, filter);

		mListName = listname;
		mMode = mode;
	}

	/**
	 * 建構子，顯示自由清單。
	 * @param context 
	 * @param parent 
	 * @param list
	 * @param playlistID 清單的 ID，是手機指定的。
	 */
	public FreePlaylistBrowser(Context context, IBrowserCallback parent, ListView list, int playlistID) {
		super(context, parent, list, ROFileFilter.getAllFileFilter());
		mPlaylistID = playlistID;
		mMode = MODE_FREE;
	}

	/**
	 * 顯示 Intimate 清單。
	 * @param context
	 * @param parent
	 * @param list
	 * @param m3uname
	 */
	public FreePlaylistBrowser(Context context, IBrowserCallback parent, ListView list, String m3uname) {
		super(context, parent, list, ROFileFilter.getAllFileFilter());
		mMode = MODE_INTIMATE;
		mListName = m3uname;
	}

	@Override
	protected void doDirectorySelection(File dir) {
	}

	@Override
	protected void execFill() {
		switch (mMode) {
			// Each fill method appends to mMediaList, so render() must come after it. An unknown
			// mode renders whatever the list already holds.
			case MODE_FREE: this.fillFree(); break;
			case MODE_ALL_SONGS: this.fillAudio(); break;
			case MODE_ALL_VIDEOS: this.fillVideo(); break;
			case MODE_RECENTLY_ADDED_SONGS: this.fillRecentlyAddedAudio(); break;
			case MODE_RECENTLY_ADDED_VIDEOS: this.fillRecentlyAddedVideo(); break;
			case MODE_INTIMATE: this.fillIntimate(); break;
			default: break;
		}
		render();

		/* 找出上次播放的曲目(如果存在)。 */
		switch (mMode) {
			case MODE_FREE:
			case MODE_ALL_SONGS:
				// The saved value is a plain file path and is compared to MediaInfo.path as is. An
				// empty value means nothing was saved, so no row is selected.
				String last = MConfig.get(ctx, MConfig.LAST_MUSIC, "");
				if (last.length() > 0) {
					for(int i = 0; i < mMediaList.size(); i++) {
						if (mMediaList.get(i).path.equals(last)) {
							this.setSelection(i);
							break;
						}
					}
				}
				break;
			case MODE_ALL_VIDEOS:
				// The last video is stored as a URI string, so only its path part is compared with
				// the list entries.
				last = Uri.parse(MConfig.get(ctx, MConfig.LAST_VIDEO, "")).getPath();
				if (last.length() > 0) {
					for(int i = 0; i < mMediaList.size(); i++) {
						if (mMediaList.get(i).path.equals(last)) {
							this.setSelection(i);
							break;
						}
					}
				}
				break;
		}
	}

	/** 填充音訊清單。*/
	private void fillFree() {
		/* 取得播放清單的名稱。 */
		String ccols[] = new String[] {MediaStore.Audio.Playlists.Members.AUDIO_ID};
		int colidx;

		// The list name is built from the MediaStore name as "<R.string.playlist>: <name>". If no
		// row matches mPlaylistID, mListName keeps its earlier value.
		Cursor cursor = ctx.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI
		        , new String[] {MediaStore.Audio.Playlists.NAME}
		        , MediaStore.Audio.Playlists._ID + "=" + mPlaylistID
		        , null
		        , null);

		if (cursor.moveToFirst()) {
			mListName = new StringBuilder(ctx.getString(R.string.playlist))
			        .append(": ")
			        .append(cursor.getString(0)).toString();
		}

		cursor.close();

		/* 取得播放清單成員，但寰宇的音訊庫只需要 id，所以只要求 id 欄位(省記憶體和頻寬)。 */
		cursor = ctx.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", mPlaylistID)
		        , ccols
		        , null
		        , null
		        , MediaStore.Audio.Playlists.Members.PLAY_ORDER);

		if (cursor == null)
			return; // can not get playlist

		ArrayList<Integer> songList = new ArrayList<Integer>(cursor.getCount());

		/* 以下介面差異，部分舊裝置的 id 名稱不一樣。 */
		try {
			// Falls back to _ID when the provider has no AUDIO_ID column.
			colidx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
		} catch (IllegalArgumentException ex) {
			colidx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members._ID);
		}

		/* 取得 id。 */
		while (cursor.moveToNext()) {
			songList.add(cursor.getInt(colidx));
		}

		cursor.close();

		/* 使用 id 做批次 query，這樣比個別去查詢有效率。 */
		AudioTagManager.openAdapter(ctx);

		// Builds a filter such as "_id IN (12,7,30)" from the member IDs.
		StringBuilder where = new StringBuilder();

		where.append("_id IN (");

		for(int i = 0; i < songList.size(); i++) {
			where.append(songList.get(i));
			if (i < songList.size() - 1)
				where.append(",");
		}

		where.append(")");

		/* 執行查詢。 */
		AudioTagCursor tag = AudioTagManager.getTag(ctx, where.toString(), null, null);

		// Walks songList rather than the cursor, so rows keep play order. An ID that appears twice
		// in the playlist is added twice.
		for(Integer id : songList) {
			tag.moveToId(id);
			mMediaList.add(tag.makeMediaInfo_noOpenExtraDB());
		}

		// An empty playlist gets no cursor.
		if (tag != null)
			tag.close();
		AudioTagManager.closeAdapter();
	}

	/** 填充 Intimate 清單。*/
	private void fillIntimate() {
		ArrayList<Uri> uris = IntimatePlaylist.getUriList(mListName);
		ArrayList<String> files = new ArrayList<String>();

		for (Uri uri : uris) {
			if (uri.getScheme() != null && uri.getScheme().equals("file"))
				files.add(uri.getPath());
		}

		StringBuilder where = new StringBuilder();
		String[] args = new String[files.size()];

		where.append(MediaStore.Video.Media.DATA);
		where.append(" IN (");

		// 以查詢參數塞值
		for (int i = 0; i < files.size(); i++) {
			where.append("?");
			args[i] = files.get(i);
			if (i < files.size() - 1) {
				where.append(",");
			}
		}

		where.append(")");

		VideoInfoManager manager = new VideoInfoManager(ctx, where.toString(), args, null);
		ArrayList<MediaInfo> temp = new ArrayList<MediaInfo>();

		while(manager.moveToNext()) {
			if (Utils.isRapidVideoList(ctx))
				temp.add(manager.makeRapidInfo());
			else
				temp.add(manager.makeMediaInfo());
		}

		// The query result is matched back against files to restore playlist order. Paths the
		// media store does not know are skipped. A repeated path is added once per occurrence.
		for (String f : files) {
			for (MediaInfo info : temp) {
				if (info.path.equals(f)) {
					mMediaList.add(info);
					break;
				}
			}
		}

		manager.close();
	}

	/** 填充音訊清單。*/
	private void fillAudio() {
		String orderBy;

		// The preference is stored as a string: "0" sorts by title and "1" puts the newest first.
		// Any other value returns with nothing added.
		switch (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_order_by_key", "0"))) {
			case 0: orderBy = "title"; break;
			case 1: orderBy = MediaStore.Audio.Media.DATE_ADDED + " DESC"; break;
			default: assert false; return;
		}

		AudioTagManager.openAdapter(ctx);

		AudioTagCursor tag = AudioTagManager.getTag(ctx, MediaStore.Audio.Media.IS_MUSIC + "=1", null, orderBy);

		while (tag.moveToNext()) {
			mMediaList.add(tag.makeMediaInfo_noOpenExtraDB());
		}

		tag.close();
		AudioTagManager.closeAdapter();
	}

	/** 填充影訊清單。*/
	private void fillVideo() {
		String orderBy;

		switch (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_order_by_key", "0"))) {
			case 0: orderBy = MediaStore.Video.Media.DEFAULT_SORT_ORDER; break;
			case 1: orderBy = MediaStore.Video.Media.DATE_ADDED + " DESC"; break;
			default: assert false; return;
		}

		VideoInfoManager manager = new VideoInfoManager(ctx, null, null, orderBy);

		//先把內建影片放最前面
		for(MediaInfo mi : manager.makeInherent()) {
			mMediaList.add(mi);
		}

		//加入其他影片
		while (manager.moveToNext()) {
			if (!manager.isHidden()) { //隱藏檔要濾掉
				if (Utils.isRapidVideoList(ctx))
					mMediaList.add(manager.makeRapidInfo());
				else
					mMediaList.add(manager.makeMediaInfo());
			}
		}

		manager.close();
	}

	/** 填充二星期內的音訊清單。*/
	private void fillRecentlyAddedAudio() {
		String orderBy = MediaStore.Audio.Media.DATE_ADDED + " DESC";

		AudioTagManager.openAdapter(ctx);

		AudioTagCursor tag = AudioTagManager.getTag(ctx
		        , MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.AudioColumns.DATE_ADDED + ">?"
		        , new String[] {String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000 - 3600 * 24 * 14)}
		        , orderBy);

		if (tag != null) {
			while (tag.moveToNext()) {
				mMediaList.add(tag.makeMediaInfo_noOpenExtraDB());
			}

			tag.close();
		}
		AudioTagManager.closeAdapter();
	}

	/** 填充二星期內的影訊清單。*/
	private void fillRecentlyAddedVideo() {
		String orderBy = MediaStore.Video.Media.DATE_ADDED + " DESC";

		VideoInfoManager manager = new VideoInfoManager(ctx
		        , MediaStore.Video.Media.DATE_ADDED + ">?"
		        , new String[] {String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000 - 3600 * 24 * 14)}
		        , orderBy);

		while (manager.moveToNext()) {
			if (Utils.isRapidVideoList(ctx))
				mMediaList.add(manager.makeRapidInfo());
			else
				mMediaList.add(manager.makeMediaInfo());
		}

		manager.close();
	}

	@Override
	protected void setListListener() {
		SingleFilelistOnItemClickListener lis;
		lis = new FreePlaylistOnItemClickListener();
		mList.setOnItemClickListener(lis);
	}

	/**
	 * 播放清單的 listener。（上層有個預設的 listener，但播放清單使用其純檔案模式的預設 listener 來支援傳回上一頁。）
	 */
	class FreePlaylistOnItemClickListener extends SingleFilelistOnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MatrixCursor item = (MatrixCursor) parent.getItemAtPosition(position);
			String path = item.getString(item.getColumnIndexOrThrow(MediaInfoAdapter.PATH));

			// "*playlist*" is a marker row, not a file. It opens IndexActivity with index_type 5,
			// which IndexActivity maps to the Intimate playlist index.
			if (VideoInfoManager.PATH_PLAYLIST.equals(path)) {
				Intent intent = new Intent(ctx, IndexActivity.class);
				intent.putExtra(MeridianIndex.KEY_INDEX_TYPE, MeridianIndex.TYPE_INTIMATE);
				// FLAG_ACTIVITY_NEW_TASK is required when ctx is not an Activity context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
			}
			else {
				selected = new File(path);

				// Clicking the first row clears the saved last item. The clicked file's MIME type
				// decides whether the last music or the last video entry is cleared.
				if (position == 0) //清空最後單曲。
					if (Utils.isAudioMime(MimeCursor.getSingleMime(ctx, selected.getPath())))
						MConfig.update(ctx, MConfig.LAST_MUSIC, "");
					else
						MConfig.update(ctx, MConfig.LAST_VIDEO, "");

				if (selected.isDirectory())
					doDirectorySelection(selected);
				else
					doFileSelection();
			}
		}
	}
}
