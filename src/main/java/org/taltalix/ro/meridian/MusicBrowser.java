/*
 * Lists the tracks of one artist, album or composer named by mFetch, with mType choosing which.
 * execFill resets mMediaList, runs the matching fill method, sets mListName to a localized prefix
 * plus mFetch, and renders. The artist and album fills first resolve the name to an id in
 * MediaStore and then read tracks from AudioTagManager's own provider. The composer fill asks that
 * provider for the matching song ids and then fetches those songs. Each read from the provider
 * sits between AudioTagManager.openAdapter and closeAdapter.
 */
package org.taltalix.ro.meridian;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

import org.taltalix.ro.meridian.mediainfo.MediaInfo;
import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;

public class MusicBrowser extends MeridianBrowser {

    /**
     * Intent extra key holding the name to list, which is matched against the column that mType
     * selects.
     */
    public static final String KEY_FETCH = "key_fetch";
    
    private int mType;
    private String mFetch;

    public MusicBrowser(
            Context ctx,
            IBrowserCallback parent, ListView l, FilenameFilter filter,
            int type, String fetch
    ) {
        super(ctx,parent, l, filter);
        this.mType = type;
        this.mFetch = fetch;
    }
    
    /**
     * @brief Listing media information
     * 
     */
    @Override
    protected void execFill() {
        String listnameprefix = null;
        mMediaList = new ArrayList<MediaInfo>();
        // Switches on MeridianIndex constants, which MusicIndex passes through unchanged as the
        // browser type.
        switch(mType) {
        case MeridianIndex.TYPE_INDEX_ARTIST:
            listnameprefix = ctx.getString(R.string.artist) + ": ";
            fillArtist();
            break;
        case MeridianIndex.TYPE_INDEX_ALBUM:
            listnameprefix = ctx.getString(R.string.album) + ": ";
            fillAlbum();
            break;
        case MeridianIndex.TYPE_INDEX_COMPOSER:
            listnameprefix = ctx.getString(R.string.composer) + ": ";
            fillComposer();
            break;
        }
        // The prefix is the localized label plus ": ", so under the album type a fetch of Blue
        // gives the album label, a colon and Blue.
        mListName = listnameprefix + mFetch;
        render();
    }
    
    /**
     * Fill music information listed by album
     */
    private void fillAlbum() {
        // Exact-name match: if several albums share the name, only the first row's id is used, and
        // no match leaves mMediaList empty.
        Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] { "_id" }, 
                "album=?", new String[] { mFetch }, null);
        if (c.moveToFirst()) {
            long albumId = c.getLong(c.getColumnIndex("_id"));
            c.close();
            
            // Here we use the private content provider
            AudioTagManager.openAdapter(ctx);
            // Tracks come back in track-number order and are limited to rows flagged as music.
            AudioTagCursor tag = AudioTagManager.getTag(ctx, "is_music=1 AND album_id=?", 
                    new String[] { String.valueOf(albumId) }, "track ASC" );
            while (tag.moveToNext())
                mMediaList.add(tag.makeMediaInfo_noOpenExtraDB());
            tag.close();
            AudioTagManager.closeAdapter();
        } else
            c.close();
    }
    
    private void fillArtist() {
        Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[] { "_id" }, 
                "artist=?", new String[] { mFetch }, null);
        if (c.moveToFirst()) {
            long artistId = c.getLong(c.getColumnIndex("_id"));
            c.close();
            // With pref_artist_sorting on, tracks are grouped by album and then by track number;
            // otherwise they are ordered by title. ASC is attached only to the last column, and
            // SQL sorts the first column ascending by default anyway.
            boolean ordering = PreferenceManager.
                getDefaultSharedPreferences(ctx).getBoolean("pref_artist_sorting",false);
            String sortOrder = ordering? "album, track": 
                                    "title";
            // Here we use the private content provider
            AudioTagManager.openAdapter(ctx);
            AudioTagCursor tag = AudioTagManager.getTag( ctx, 
                    "is_music=1 AND artist_id=?", 
                    new String[] { String.valueOf(artistId) }, 
                    sortOrder + " ASC" );
            while ( tag.moveToNext()) {
                mMediaList.add(tag.makeMediaInfo_noOpenExtraDB());
            }
            tag.close();
            AudioTagManager.closeAdapter();
        } else
            c.close();
    }

    private void fillComposer() {
        ArrayList<Long> songList = new ArrayList<Long>();
        AudioTagManager.openAdapter(ctx);
        // First pass: collect the id of every song indexed under this composer.
        Cursor c = AudioTagManager.fetchIndex(ctx,
               "composer", mFetch);
        if(c.moveToFirst()) {
            do {
                songList.add(c.getLong(c.getColumnIndex("_id")));
            } while( c.moveToNext() );
        }
        c.close();
        AudioTagManager.closeAdapter();
        // construct a complicated query
        StringBuilder where = new StringBuilder();
        where.append("_id").append(" IN (");
        // Builds a literal id list; ids 4 and 9 give "_id IN (4,9) AND is_music=1". A comma goes
        // between items only, and the ids are longs, so they need no quoting.
        for( int i=0; i<songList.size(); i++ ) {
            where.append(songList.get(i));
            if(i<songList.size()-1)
                where.append(",");
        }
        where.append(")");
        AudioTagManager.openAdapter(ctx);
        AudioTagCursor tag = AudioTagManager.getTag( ctx, 
                where.toString() + " AND " + "is_music" + "=1", 
                null, "title" );
        while ( tag.moveToNext()) {
            mMediaList.add(tag.makeMediaInfo_noOpenExtraDB());
        }
        tag.close();
        AudioTagManager.closeAdapter();
        // The final order comes from MediaInfo's natural ordering, which replaces the title order
        // of the query.
        Collections.sort(mMediaList);
    }
    
    /**
     * Returns every path without a MIME check, because all rows came from queries limited to
     * is_music=1.
     */
    @Override
    public ArrayList<String> getMusicPathList() {
        ArrayList<String> ret = new ArrayList<String>();
        for(MediaInfo mi: mMediaList) {
            ret.add(mi.path);
        }
        return ret;
    }
    
    /**
     * These lists hold only tracks, so there is no directory to enter.
     */
    @Override
    protected void doDirectorySelection(File f) {
        // does nothing
    }

    

}
