/*
 * Builds the video-playlist index as a list adapter: the built-in rows of INHERENT_LISTS come
 * first, then the playlist names read from IntimatePlaylist. A click stores the index type and the
 * row name in MConfig and opens BrowserActivity. Positions below INHERENT_LISTS.size() open the
 * recently added video browser. Later positions open the named playlist, with the name itself used
 * as the list id. seekToLastUsed selects the stored name again through PlaylistIndex.seekToName.
 */
package org.taltalix.ro.intimate;

import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.taltalix.ro.meridian.BrowserActivity;
import org.taltalix.ro.meridian.FreePlaylistBrowser;
import org.taltalix.ro.meridian.MeridianBrowser;
import org.taltalix.ro.meridian.MeridianIndex;
import org.taltalix.ro.meridian.PlaylistIndex;
import org.taltalix.ro.meridian.R;
import org.taltalix.ro.meridian.database.MConfig;

/**
 * Index of the video playlists: the recently added videos first, then the lists by name.
 */
public class IntimateIndex extends MeridianIndex {
	/**
	 * Names of the built-in rows at the top of the index; null until an index is made.
	 */
	public static ArrayList<String> INHERENT_LISTS;

	private Context ctx;
	private ArrayAdapter<String> mAdapter;

	public IntimateIndex(Context ctx) {
		this.ctx = ctx;
		// The static list is replaced each time an index is built, so it holds the names of the
		// latest index.
		INHERENT_LISTS = new ArrayList<String>();
		INHERENT_LISTS.add(ctx.getString(R.string.recently_added));

		ArrayList<String> rows = new ArrayList<String>(INHERENT_LISTS);
		rows.addAll(IntimatePlaylist.getPlaylistNames());
		mAdapter = new ArrayAdapter<String>(ctx, R.layout.list_row, rows);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void onItemClicked(int position) {
		String name = mAdapter.getItem(position);
		MConfig.update(ctx, MConfig.LAST_INDEX, String.valueOf(TYPE_INTIMATE));
		// The stored text is what seekToLastUsed later looks up, so it has to equal the adapter
		// row exactly.
		MConfig.update(ctx, MConfig.LAST_FETCH, name);
		Intent i = new Intent(ctx, BrowserActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (position < INHERENT_LISTS.size()) {
			i.putExtra(MeridianBrowser.KEY_BROWSER_TYPE, MeridianBrowser.TYPE_RECENTLY_ADDED_VIDEO);
		} else {
			i.putExtra(MeridianBrowser.KEY_BROWSER_TYPE, MeridianBrowser.TYPE_INTIMATE);
			i.putExtra(FreePlaylistBrowser.KEY_LIST_ID, name);
		}
		ctx.startActivity(i);
	}

	@Override
	public void seekToLastUsed(ListView l) {
		PlaylistIndex.seekToName(ctx, mAdapter, l);
	}
}
