/*
 * Builds the list adapter for an artist, album or composer index and turns a row click into a
 * launch of BrowserActivity. The constructor picks a render method by mType: artists come from
 * MediaStore, composers from AudioTagManager's index, and albums become picture rows whose name
 * filter runs over mAlbumList. getFetch reads the clicked row's name and saves it with the index
 * type in MConfig, and seekToLastUsed later reads that name to select the row again.
 */
package org.taltalix.ro.meridian;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.taltalix.ro.meridian.database.MConfig;
import org.taltalix.ro.meridian.mediainfo.PicRowAdapter;
import org.taltalix.ro.taglib.AudioTagManager;

/**
 * @brief Presentation data implementation
 *
 *
 */
public class MusicIndex extends MeridianIndex {
    
    /**
     * Maps index types to column names; the map is static, so all instances share it.
     */
    private static HashMap<Integer,String> databaseKeys = new HashMap<Integer,String>();
    static {
        databaseKeys.put(TYPE_INDEX_ALBUM, "album");
        databaseKeys.put(TYPE_INDEX_ARTIST, "artist");
        databaseKeys.put(TYPE_INDEX_COMPOSER, "composer");
    }
    private ListAdapter mAdapter;
    private int mType = 0;
    private Context ctx;
    /**
     * Filled only for album indexes; each entry is {album id, album art, album name}.
     */
    ArrayList<String[]> mAlbumList;
    
    /**
     * Matches a case-insensitive substring of the album name (entry index 2) against the full
     * mAlbumList, so "blue" matches "Deep Blue"; each call returns a new cursor for the adapter.
     */
    FilterQueryProvider mFilterQueryProvider = new FilterQueryProvider() {
        @Override
        public Cursor runQuery(CharSequence constraint) {
            ArrayList<String[]> arr = new ArrayList<String[]>();
            for( String[] s: mAlbumList ) {
                if( s[2].toLowerCase().contains(
                        constraint.toString().toLowerCase()) )
                    arr.add(s);
            }
            return PicRowAdapter.getCursor(arr);
        }
    };
    
    public MusicIndex(Context ctx, int type) {
        this.ctx = ctx;
        this.mType = type;
        init();
    }

    /**
     * Types without a render method leave mAdapter null, and seekToLastUsed checks for that.
     */
    private void init() {
        switch(mType) {
        case TYPE_INDEX_ARTIST:
            renderArtist();
            break;
        case TYPE_INDEX_ALBUM:
            renderAlbum();
            break;
        case TYPE_INDEX_COMPOSER:
            renderWriter();
            break;
        default:
        }
    }
    
    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }
    
    private void renderWriter() {
        // Composer names come from the private tag index, in ascending order.
        ArrayList<String> values = AudioTagManager.listIndexes(ctx, "composer", "composer" + " ASC");
        ArrayAdapter<String> adp = new ArrayAdapter<String>(ctx, R.layout.list_row, values);

        mAdapter = adp;
        
    }
    private void renderArtist() {
        // Sorted by MediaStore's artist_key; a null cursor leaves mAdapter unset.
        Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[] { "artist" }, null, null, "artist_key");
        if( c != null ) {
            ArrayList<String> values = new ArrayList<String>();
            while( c.moveToNext() ) {
                values.add(c.getString(0));
            }
            c.close();
            ArrayAdapter<String> adp = new ArrayAdapter<String>(
                ctx,
                R.layout.list_row,
                values );

            mAdapter = adp;
        }
    }

    private void renderAlbum() {
        Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] { "_id", "album", "album_art" }, null, null, "album_key");
        if( c != null ) {
            mAlbumList = new ArrayList<String[]>();
            while( c.moveToNext() ) {
                mAlbumList.add( new String[] {
                       String.valueOf(c.getLong(c.getColumnIndexOrThrow("_id"))),
                       c.getString(c.getColumnIndexOrThrow("album_art")),
                       c.getString(c.getColumnIndexOrThrow("album")) 
                } );
            }
            // The album adapter runs on a MatrixCursor built from mAlbumList, so the filter
            // provider can rebuild any subset from the same entries.
            Cursor csr = PicRowAdapter.getCursor(mAlbumList);
            PicRowAdapter ada = new PicRowAdapter(
                ctx,
                R.layout.list_pic_row,
                csr,
                new String[] {  },
                new int[] {  } );
            ada.setFilterQueryProvider(mFilterQueryProvider);
            c.close();
            mAdapter = ada;
        }
    }

    /**
     * @brief Translates between types and database field-keys
     *
     * @return Android's MediaStore string or meridian's db string
     */
    public String getDatabaseKey(int type) {
        return databaseKeys.get(type);
    }
    
    /**
     * @brief Fetch the query string
     * Handled a special case for png list
     *
     * @param position Position of list item
     * @return String
     */
    public String getFetch(int position) {
        String fetch;
        if( mType == TYPE_INDEX_ALBUM ) {
            // Album rows are cursor positions, so the name is read from the TEXT column; the other
            // indexes hold plain strings.
            Cursor c = (Cursor)mAdapter.getItem(position);
            fetch = c.getString(c.getColumnIndex(PicRowAdapter.TEXT));
        }
        else {
            fetch = (String)mAdapter.getItem(position);
        }
        // Saving the type and name here is what lets seekToLastUsed select this row again.
        MConfig.update(ctx, MConfig.LAST_INDEX, String.valueOf(mType));
        MConfig.update(ctx, MConfig.LAST_FETCH, fetch);
        return fetch;
    }
    
    /**
     * @brief Seek to last used item
     * 
     */
    @Override
    public void seekToLastUsed(ListView l) {
        // A linear scan selects the first row whose name equals the saved LAST_FETCH. With no
        // match the selection stays as it was, and any exception ends the restore silently.
        try {
        if(mAdapter!=null) {
            String fetch = MConfig.get(ctx, MConfig.LAST_FETCH, "");
            if( mType == TYPE_INDEX_ALBUM ) {
                for( int i=0; i<mAdapter.getCount(); i++ ) {
                    Cursor c = (Cursor)mAdapter.getItem(i);
                    if( c.getString(c.getColumnIndex(PicRowAdapter.TEXT)).equals(fetch) ) {
                        l.setSelection(i);
                        return;
                    }
                }
            }
            else {
                for( int i=0; i<mAdapter.getCount(); i++ ) {
                    if( ((String)mAdapter.getItem(i)).equals(fetch) ) {
                        l.setSelection(i);
                        return;
                    }
                }
            }
        }
        } catch(Exception e) {
        }
    }
    
    /**
     * @brief Operation when an index item clicked
     * 
     * @param position
     */
    @Override
    public void onItemClicked(int position) {
        // getFetch also records the choice in MConfig before the launch.
        String fetch = getFetch(position);
        Intent i = new Intent(ctx, BrowserActivity.class);
        // Android requires NEW_TASK when an activity is started from a non-Activity context, which
        // ctx may be.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //TODO:  convert type to Browser's type
        i.putExtra(MeridianBrowser.KEY_BROWSER_TYPE, getBrowserType(mType));
        i.putExtra(MusicBrowser.KEY_FETCH, fetch);
        ctx.startActivity(i);
    }

    /**
     * Returns the index type unchanged; artist (1), album (2) and composer (3) equal
     * MeridianBrowser's TYPE_INDEX_ARTIST, TYPE_INDEX_ALBUM and TYPE_INDEX_WRITER.
     */
    static int getBrowserType(int indexType) {
        // right now these two are the same
        return indexType;
    }
    
}
