/*
 * Base class for a list screen that fills mMediaList, shows it through an adapter the callback
 * supplies, and reacts to item clicks. exec calls the subclass's execFill, drops items below the
 * preference rating threshold, and marks the list rendered. render asks the callback to install
 * the adapter and then reattaches the click listener. A click sets selected and goes either to the
 * subclass's doDirectorySelection or to doFileSelection, which records the parent folder in
 * MConfig and reports files to the callback. The path, MIME and Uri getters all read the same
 * mMediaList, so they reflect whatever the last fill and filter left there.
 */
package org.taltalix.ro.meridian;

import android.content.Context;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.taltalix.ro.meridian.database.MConfig;
import org.taltalix.ro.meridian.database.MimeCursor;
import org.taltalix.ro.meridian.mediainfo.MediaInfo;
import org.taltalix.ro.meridian.mediainfo.MediaInfoAdapter;

public abstract class MeridianBrowser {

    public static final int TYPE_FILE_BROWSER = 0;
    public static final int TYPE_INDEX_ARTIST = 1;
    public static final int TYPE_INDEX_ALBUM = 2;
    public static final int TYPE_INDEX_WRITER = 3;
    public static final int TYPE_FREE_PLAYLIST = 4;
    public static final int TYPE_LIST_VIDEO = 5;
    public static final int TYPE_LIST_MUSIC = 6;
    public static final int TYPE_RECENTLY_ADDED_MUSIC = 7;
    public static final int TYPE_RECENTLY_ADDED_VIDEO = 8;
    public static final int TYPE_INTIMATE = 9;
    
    
    /**
     * Intent extra key that carries the browser type; MusicIndex sets it from its own index type.
     */
    public static final String KEY_BROWSER_TYPE = "browser_type";
    
    IBrowserCallback parent;
    protected FilenameFilter mFileNameFilter;
    ListView mList;
    protected String mListName; // for player to display

    /**
     * MusicBrowser.execFill assigns a new list object here, so a reference taken before exec does
     * not see later fills.
     */
    protected ArrayList<MediaInfo> mMediaList = new ArrayList<MediaInfo>();
    protected Context ctx;
    // selected by user - a file or a directory
    protected File selected = null;
    /**
     * Set true at the end of exec and cleared by rerender; render calls made afterward do not
     * change it.
     */
    protected boolean mIsRendered = false;
    
    /**
     * Implemented by the hosting screen: setBrowserListAdapter is called on every render, and
     * onFilePicked is called from doFileSelection only when the selection is a regular file.
     */
    public interface IBrowserCallback {
        public void setBrowserListAdapter();
        public void onFilePicked(File f);
        public void onMultiFilesPicked(File[] files);
    }
    
    public MeridianBrowser(Context ctx, IBrowserCallback parent, ListView l, FilenameFilter filter) {
        this.parent = parent;
        this.ctx = ctx;
        this.mFileNameFilter = filter;
        this.mList = l;
    }
    
    /**
     * Rebinds an existing browser to a new context, callback, list and filter, leaving mMediaList
     * and selected as they are.
     */
    public void setParent(
            Context ctx,
            IBrowserCallback parent, ListView l, FilenameFilter filter) {
        this.parent = parent;
        this.ctx = ctx;
        this.mFileNameFilter = filter;
        this.mList = l;
        
    }
    
    /**
     * Each row is a MatrixCursor row; its PATH column becomes selected before dispatch, so
     * doFileSelection works on the clicked file rather than the list's highlighted item.
     */
    class SingleFilelistOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
            MatrixCursor item = (MatrixCursor) parent.getItemAtPosition(position);
            File file = new File(item.getString(item.getColumnIndexOrThrow(MediaInfoAdapter.PATH)));
            // After the file is recorded, row 0 is treated as the way back up. It clears the
            // remembered last music or last video entry, chosen by whether the row's path has an
            // audio MIME type, and then the usual directory or file dispatch below still runs.
            selected = file;
            //XXX use type instead
            if( position == 0) {
                // back to upper folder
                if( Utils.isAudioMime(MimeCursor.getSingleMime(ctx,file.getPath())) ) {
                    // music
                    MConfig.update(ctx, MConfig.LAST_MUSIC, "");
                }
                else { 
                    // video
                    MConfig.update(ctx, MConfig.LAST_VIDEO, "");
                }
            }
            if(file.isDirectory())
                doDirectorySelection(file);
            else
                doFileSelection();
        }
    }
    
    /**
     * When no click has set selected, this falls back to the list's highlighted position: with row
     * 2 highlighted, mMediaList.get(2).path is used. A negative position (nothing highlighted)
     * leaves selected null, and nothing happens.
     */
    protected void doFileSelection() {
        if (selected == null) {
            if( mList.getSelectedItemPosition()>=0 ) {
                selected = new File(mMediaList.get(mList.getSelectedItemPosition()).path);
            }
        }
        if (selected != null) {
            // The parent folder is saved even when the selection is a directory, but only a
            // regular file reaches onFilePicked.
            MConfig.update(ctx, MConfig.LAST_DIR, selected.getParent());
            if (selected.isFile())
                parent.onFilePicked(selected);
        }
    }

    protected abstract void doDirectorySelection(File f);
    
    public List<MediaInfo> getMediaList() {
        return mMediaList;
    }
    /**
     * @brief Get paths of audio files
     * 
     * @return List of file paths
     */
    public ArrayList<String> getMusicPathList() {
        ArrayList<String> ret = new ArrayList<String>();
        String[] filepaths = new String[mMediaList.size()];
        for(int k=0; k<mMediaList.size(); k++)
            filepaths[k] = mMediaList.get(k).path;
        MimeCursor mc = new MimeCursor(ctx, filepaths);
        // Pairs each MediaInfo with the cursor's current row by advancing both together, so the
        // filter assumes MimeCursor yields one row per passed path, in the same order.
        for(MediaInfo info: mMediaList) {
            if( Utils.isAudioMime(mc.getMime()) ) 
                ret.add(info.path);
            mc.moveToNext();
        }
        mc.close();
        return ret;
    }
    
    /**
     * @brief Get uris of video files
     * 
     * @return List of uris
     */
    public ArrayList<Uri> getVideoUriList() {
        ArrayList<Uri> ret = new ArrayList<Uri>();
        String[] filepaths = new String[mMediaList.size()];
        
        for(int k=0; k<mMediaList.size(); k++)
            filepaths[k] = mMediaList.get(k).path;
        MimeCursor mc = new MimeCursor(ctx, filepaths);
        // Same lockstep walk as getMusicPathList, but it keeps video MIME types and wraps each
        // path as a file Uri.
        for(MediaInfo info: mMediaList) {
            if( Utils.isVideoMime(mc.getMime()) )
                ret.add(Uri.fromFile(new File(info.path)));
            mc.moveToNext();
        }
        mc.close();
        return ret;
    }
    
    public ArrayList<Uri> getUriList() {
        ArrayList<Uri> ret = new ArrayList<Uri>();
        for(MediaInfo info: mMediaList) {
            File f = new File(info.path);
            if(f.exists()) {
                ret.add(Uri.fromFile(f));
            }
            else {
                ret.add(Uri.parse(info.path));
            }
        }
        return ret;
    }
    
    public String getFilePathAt(int position) {
        return mMediaList.get(position).path;
    }
    
    public boolean isRendered() {
        return mIsRendered;
    }
    public void rerender() {
        mIsRendered = false;
    }
    
    public String getListName() {
        return mListName;
    }
    
    public void setSelection(int position) {
        mList.setSelection(position);
    }
    
    /**
     * @brief Reloads the media info of a single item from the database
     *        and re-renders the list.
     *        
     * @param location
     */
    public void reloadSingle(int location) {
        if(location >= 0 && location < mMediaList.size()) {
        }
        // Rebuilds the entry from the database and replaces it in place, then re-renders and
        // selects the same row again so the list keeps its position.
        MediaInfo obj = MediaInfo.makeInfo_openDB(ctx,
                mMediaList.get(location).path);
        mMediaList.set(location, obj);
        render();
        mList.setSelection(location);
    }
    
    /**
     * Called on every render, so this listener replaces any earlier one on the same ListView.
     */
    protected void setListListener() {
        AdapterView.OnItemClickListener lis = new SingleFilelistOnItemClickListener();
        mList.setOnItemClickListener(lis);
    }
    
    public MatrixCursor getCursor() {
        // Builds a new MatrixCursor over the current mMediaList on each call, so the cursor
        // reflects the filtering done in exec.
        return MediaInfoAdapter.getCursor(getMediaList());
    }
    
    abstract protected void execFill();
    
    public void exec() {
        Utils.setNotify(ctx, R.drawable.icon,
                ctx.getString(R.string.loading_message),
                BrowserActivity.class);
        execFill();
        // filter by rating
        int threshold = PreferenceManager.
            getDefaultSharedPreferences(ctx).getInt("pref_rating_threshold_key", 0);
        // A threshold of 0, the default, turns filtering off. Otherwise rated items below the
        // threshold are dropped while unrated ones (rating 0) stay: with a threshold of 3, ratings
        // 1 and 2 are removed, and 0, 3, 4 and 5 remain.
        if( threshold > 0 ) {
            // Matches are collected first and removed afterward, because removing from the list
            // inside the for-each loop would throw ConcurrentModificationException.
            ArrayList<MediaInfo> purged = new ArrayList<MediaInfo>();
            for( MediaInfo mi: mMediaList ) {
                if( mi.rating>0 && mi.rating<threshold )
                    purged.add(mi);
            }
            mMediaList.removeAll(purged);
            // A second render is needed because execFill may already have rendered the unfiltered
            // list.
            render();
        }
        mIsRendered = true;
    }
    
    public void render() {
        // Called by exec, by reloadSingle and by subclasses after they change mMediaList.
        parent.setBrowserListAdapter();
        setListListener();
    }
    
    
}
