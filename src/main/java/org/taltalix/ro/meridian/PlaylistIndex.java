/*
 * Builds the music-playlist index. The built-in rows of INHERENT_LISTS come first, then the media
 * store's playlists sorted by name. Their ids are kept in mPlaylistIds in the same order as their
 * adapter rows. A click stores the index type and row name in MConfig and opens BrowserActivity,
 * either with the built-in row's browser type or with the free-playlist browser and a playlist id.
 * The static helpers serve other indexes too: seekToName selects a stored row again, addToPlaylist
 * appends members after the highest play order, and makePlaylistMenu lists playlists for an add-to
 * menu.
 */
package org.taltalix.ro.meridian;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SubMenu;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.taltalix.ro.meridian.database.MConfig;

/**
 * Index of the music playlists: the built-in lists first, then the media store's playlists by
 * name.
 */
public class PlaylistIndex extends MeridianIndex {
    /**
     * Names of the built-in rows at the top of the index; null until an index is made.
     */
    public static ArrayList<String> INHERENT_LISTS;
    /** Browser types of the built-in rows, in INHERENT_LISTS order. */
    private static final int[] INHERENT_TYPES = { MeridianBrowser.TYPE_RECENTLY_ADDED_MUSIC };

    private static final String[] PLAYLIST_COLS = { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME };

    private Context ctx;
    private ArrayAdapter<String> mAdapter;
    /**
     * Runs parallel to the rows after the built-in ones: row INHERENT_LISTS.size() + k has the id
     * mPlaylistIds.get(k).
     */
    private ArrayList<Integer> mPlaylistIds = new ArrayList<Integer>();

    public PlaylistIndex(Context ctx) {
        this.ctx = ctx;
        INHERENT_LISTS = new ArrayList<String>();
        INHERENT_LISTS.add(ctx.getString(R.string.recently_added));

        ArrayList<String> rows = new ArrayList<String>(INHERENT_LISTS);
        Cursor c = queryPlaylists(ctx);
        // moveToNext from the start position visits every row; with no playlists, only the
        // built-in rows remain.
        while (c.moveToNext()) {
            mPlaylistIds.add(c.getInt(0));
            rows.add(c.getString(1));
        }
        c.close();
        mAdapter = new ArrayAdapter<String>(ctx, R.layout.list_row, rows);
    }

    private static Cursor queryPlaylists(Context ctx) {
        // Sorted by name, so the rows and the sub-menu appear in name order. Columns 0 and 1 are
        // the id and the name, as PLAYLIST_COLS lists them.
        return ctx.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, PLAYLIST_COLS,
                null, null, MediaStore.Audio.Playlists.NAME);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * The media store id of the index-th playlist, built-in rows not counted.
     */
    public int getPlaylistIDAt(int index) {
        return mPlaylistIds.get(index);
    }

    @Override
    public void onItemClicked(int position) {
        MConfig.update(ctx, MConfig.LAST_INDEX, String.valueOf(TYPE_FREE_PLAYLIST));
        MConfig.update(ctx, MConfig.LAST_FETCH, mAdapter.getItem(position));
        Intent i = new Intent(ctx, BrowserActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (position < INHERENT_LISTS.size()) {
            // A built-in position indexes INHERENT_TYPES directly, so that array needs one type
            // for each name added to INHERENT_LISTS.
            i.putExtra(MeridianBrowser.KEY_BROWSER_TYPE, INHERENT_TYPES[position]);
        } else {
            i.putExtra(MeridianBrowser.KEY_BROWSER_TYPE, MeridianBrowser.TYPE_FREE_PLAYLIST);
            // With one built-in row, position 3 is the third playlist: getPlaylistIDAt(2).
            i.putExtra(FreePlaylistBrowser.KEY_LIST_ID, getPlaylistIDAt(position - INHERENT_LISTS.size()));
        }
        ctx.startActivity(i);
    }

    @Override
    public void seekToLastUsed(ListView l) {
        seekToName(ctx, mAdapter, l);
    }

    /**
     * Selects the row named by the last opened entry (MConfig.LAST_FETCH), if it is listed.
     */
    public static void seekToName(Context ctx, ArrayAdapter<String> adapter, ListView l) {
        // getPosition gives -1 when the name is not among the rows, for example after that
        // playlist was deleted, and the selection is then left as it was.
        int position = adapter.getPosition(MConfig.get(ctx, MConfig.LAST_FETCH, ""));
        if (position >= 0)
            l.setSelection(position);
    }

    /**
     * Appends the songs to the playlist, after its current last play order.
     */
    public static void addToPlaylist(Context ctx, int[] audioIds, int playlistId) {
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        int base = 0;
        // The descending sort puts the highest play order in the first row; an empty playlist
        // leaves base at 0.
        Cursor c = ctx.getContentResolver().query(members, new String[] { MediaStore.Audio.Playlists.Members.PLAY_ORDER },
                null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
        if (c != null) {
            if (c.moveToFirst())
                base = c.getInt(0);
            c.close();
        }
        for (int k = 0; k < audioIds.length; k++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioIds[k]);
            // Orders continue after the highest: with base 7 and three songs, they get 8, 9 and
            // 10.
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + k + 1);
            ctx.getContentResolver().insert(members, values);
        }
    }

    /**
     * Fills an "add to playlist" sub-menu: "new playlist" (id 999), then each playlist with the
     * id 1000 + its media store id.
     */
    public static void makePlaylistMenu(Context ctx, SubMenu sub) {
        sub.add(0, 999, 0, R.string.new_playlist);
        Cursor c = queryPlaylists(ctx);
        while (c.moveToNext())
            sub.add(0, 1000 + c.getInt(0), 0, c.getString(1));
        c.close();
    }
}
