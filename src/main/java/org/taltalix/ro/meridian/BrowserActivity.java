/*
 * Shows one media list chosen by the browser type extra of the launching intent. It builds the
 * matching MeridianBrowser, installs the list adapter that the browser's callbacks ask for, and
 * routes each picked file by MIME type: audio goes to the music queue, video to the video queue,
 * and anything else to a generic view intent. A long press stores mSelectedPosition and
 * mSelectedPath, which the context item handlers, the rating dialog and activity results read
 * later, so the context menu must be built before those run. The public static flags flag_rerender
 * and flag_reload are checked on restart and resume and ask for a full rebuild or a one-row
 * reload. One RatingDialog serves both per-file rating and the star threshold, and mDialog records
 * which one was prepared.
 */
package org.taltalix.ro.meridian;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.taltalix.ro.common.ROFileFilter;
import org.taltalix.ro.intimate.IntimatePlaylist;
import org.taltalix.ro.meridian.database.MConfig;
import org.taltalix.ro.meridian.database.MimeCursor;
import org.taltalix.ro.meridian.mediainfo.MediaInfo;
import org.taltalix.ro.meridian.mediainfo.MediaInfoAdapter;
import org.taltalix.ro.taglib.AudioTagManager;
import org.taltalix.ro.taglib.MediaScannerNotifier;

public class BrowserActivity extends ListActivity implements 
                        MeridianBrowser.IBrowserCallback,  
                        RapidFileBrowser.RapidIFileListCallback,
                        RatingDialog.IRatingDialog_Callback
{
    /**
     * Options menu item ids; they only need to differ from one another within the options menu.
     */
    private static final int MENU_REFRESH				= 91;
    private static final int MENU_STAR_THRESHOLD		= 90;
    private static final int MENU_BACK_TO_MAIN			= 93;
    private static final int MENU_PLAYLIST				= 94;
    private static final int MENU_EDIT_PLAYLIST			= 92;

    /**
     * Target folder for hideVideo, created on first use; a moved file keeps its name, so its new
     * path is this folder plus that name.
     */
    public static final String HIDDEN_DIR = "/sdcard/HiddenVideo/";
    
    /**
     * Context menu ids. CMENU_ADD_TO_PLAYLIST_ID is also the base for playlist entry ids: with
     * Menu.FIRST equal to 1, ids from 1000 to 2000 are taken as playlist entries in
     * onContextItemSelected.
     */
    private static final int CMENU_ADD_TO_PLAYLIST_ID   = Menu.FIRST;
    private static final int CMENU_EDIT_TAG_ID          = Menu.FIRST+1;
    private static final int CMENU_SET_RATING_ID        = Menu.FIRST+2;
    private static final int CMENU_DELETE_ID			= Menu.FIRST+3;
    private static final int CMENU_OPEN_RINGDROID_ID	= Menu.FIRST+4;
    private static final int CMENU_ONESHOT_MUSIC_ID		= Menu.FIRST+5;
    private static final int CMENU_ADD_TO_INTIMATE_ID	= Menu.FIRST+6;
    private static final int CMENU_ONESHOT_VIDEO_ID		= Menu.FIRST+17;
    private static final int CMENU_DELETE_FROM_PLAYLIST	= Menu.FIRST+7;
    private static final int CMENU_MOVE_UP		        = Menu.FIRST+8;
    private static final int CMENU_MOVE_DOWN		    = Menu.FIRST+9;
    private static final int CMENU_MOVE_TO_TOP		    = Menu.FIRST+10;
    private static final int CMENU_MOVE_TO_BOTTOM       = Menu.FIRST+11;
    private static final int CMENU_RECUR_DIRECTORY      = Menu.FIRST+12;
    private static final int CMENU_HIDE_VIDEO              = Menu.FIRST+13;
    private static final int CMENU_MARK_ALL_AS_MUSIC    = Menu.FIRST+15;
    private static final int CMENU_MARK_ALL_AS_NONE     = Menu.FIRST+16;
    /**
     * Ids passed to showDialog; both build the same RatingDialog, and onPrepareDialog tells them
     * apart.
     */
    private static final int DIALOG_ID_RATING           = 0;
    private static final int DIALOG_ID_RATING_THRESHOLD     = 1;
    /**
     * Request codes for CreatePlaylist, matched in onActivityResult to decide how the new list is
     * filled.
     */
    private static final int NEW_PLAYLIST		   		= 4095;
    private static final int NEW_INTIMATE		   		= 4096;
        
    /**
     * Checked by rerenderBrowser: flag_rerender asks for a full rebuild, and flag_reload asks for
     * only the row saved in MConfig to be reloaded.
     */
    public static boolean flag_rerender = false;
    public static boolean flag_reload = false;
    
    private MeridianBrowser mBrowser;
    /**
     * -1 means no row has been long-pressed yet; the rating item checks for a value of at least 0
     * before opening its dialog.
     */
    private int mSelectedPosition = -1;
    private String mSelectedPath = "";
    /**
     * Id of the dialog last prepared, so onRating knows whether the value is a file rating or the
     * threshold.
     */
    private int mDialog;
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);
        
        initBrowser();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Pending flags are handled first, then a browser that is missing or not yet rendered is
        // built.
        rerenderBrowser();
    	if(mBrowser==null || !mBrowser.isRendered())
    		initBrowser();
    }
    @Override
    public void onResume() {
        super.onResume();
        rerenderBrowser();
        // rerenderBrowser clears flag_rerender after its rebuild, so in most cases this rebuild
        // depends on whether the browser has rendered.
        if(!mBrowser.isRendered() || flag_rerender)
        	initBrowser();
    }
    
    /**
     * A full rebuild takes precedence over a reload. In rapid mode a pending reload also rebuilds
     * the whole list; otherwise only one row is reloaded, and flag_reload stays set if that
     * throws, so the next call tries again.
     */
    private void rerenderBrowser(){
    	if(flag_rerender){
    		initBrowser();
    		flag_rerender = false;
    	}
    	else if(flag_reload){
    		if(isRapid())
    			initBrowser();
    		else{
    			try{
    				// The position is stored as a string by onCreateContextMenu, for example "12"
    				// reloads row 12; "0" is used when nothing is stored.
    				mBrowser.reloadSingle(Integer.parseInt(MConfig.get(this, "BrowserActivity.mSelectedPosition", "0")));
    				flag_reload = false;
    			}
    			catch(NullPointerException e){
    				Log.e("MeridianBrowser","NullPointer",e);
    			}
    			catch(NumberFormatException e){
    				Log.e("MeridianBrowser","NumberFormat",e);
    			}
    		}
    	}
    }
    
    /**
     * Runs on create, refresh and after edits. It reads the type extra each time and keeps it in
     * mType for the menus and onFilePicked. The default case returns before filtering and exec,
     * leaving the previous browser in place.
     */
    private void initBrowser(){
        TextView listnamelabel = (TextView)findViewById(R.id.label_listname);
        
        int type = this.getIntent().getExtras().getInt(MeridianBrowser.KEY_BROWSER_TYPE);
        mType = type;
        switch(type){
        case MeridianBrowser.TYPE_FILE_BROWSER:
            // The file browser comes in a rapid variant, whose list holds plain strings, and a
            // regular one backed by a MediaInfo cursor.
            if(isRapid())
                mBrowser = new RapidFileBrowser(getApplicationContext(), this, getListView(), ROFileFilter.getAllFileFilter());
            else 
                mBrowser = new FileBrowser(getApplicationContext(), this, getListView(), ROFileFilter.getAllFileFilter());
            listnamelabel.setVisibility(View.VISIBLE);
            break;
        case MeridianBrowser.TYPE_INDEX_ARTIST:
        case MeridianBrowser.TYPE_INDEX_ALBUM:
        case MeridianBrowser.TYPE_INDEX_WRITER:
            mBrowser = new MusicBrowser(getApplicationContext(), this, getListView(), ROFileFilter.getAllFileFilter(), type, this.getIntent().getExtras().getString(MusicBrowser.KEY_FETCH));
            listnamelabel.setVisibility(View.VISIBLE);
            break;
        case MeridianBrowser.TYPE_FREE_PLAYLIST:
        	mBrowser = new FreePlaylistBrowser(getApplicationContext(), this, getListView(), this.getIntent().getExtras().getInt(FreePlaylistBrowser.KEY_LIST_ID));
            listnamelabel.setVisibility(View.VISIBLE);
            break;
        case MeridianBrowser.TYPE_LIST_VIDEO:
        	mBrowser = FreePlaylistBrowser.ALL_VIDEOS(getApplicationContext(), this, getListView(), ROFileFilter.getAllFileFilter(), getString(R.string.all_videos));
            // Only the all-videos list hides the label, so setDirBar leaves the name unset for it.
            listnamelabel.setVisibility(View.GONE);
            break;
        case MeridianBrowser.TYPE_LIST_MUSIC:
        	mBrowser = FreePlaylistBrowser.ALL_SONGS(getApplicationContext(), this, getListView(), ROFileFilter.getAllFileFilter(), getString(R.string.all_songs));
            listnamelabel.setVisibility(View.VISIBLE);
            break;
        case MeridianBrowser.TYPE_RECENTLY_ADDED_MUSIC:
            mBrowser = new FreePlaylistBrowser(getApplicationContext(), this, getListView(), ROFileFilter.getAllFileFilter(), getString(R.string.recently_added), FreePlaylistBrowser.MODE_RECENTLY_ADDED_SONGS);
            listnamelabel.setVisibility(View.VISIBLE);
            break;
        case MeridianBrowser.TYPE_RECENTLY_ADDED_VIDEO:
            mBrowser = new FreePlaylistBrowser(getApplicationContext(), this, getListView(), ROFileFilter.getAllFileFilter(), getString(R.string.recently_added), FreePlaylistBrowser.MODE_RECENTLY_ADDED_VIDEOS);
            listnamelabel.setVisibility(View.VISIBLE);
            break;
        case MeridianBrowser.TYPE_INTIMATE:
            // Intimate playlists are keyed by a String "list_id" extra, unlike the int MediaStore
            // id read for TYPE_FREE_PLAYLIST.
            mBrowser = new FreePlaylistBrowser(getApplicationContext(), this, getListView(), getIntent().getExtras().getString(FreePlaylistBrowser.KEY_LIST_ID));
            listnamelabel.setVisibility(View.VISIBLE);
            break;
        default: return;
        }
        // Typing filters the list; for non-rapid adapters the filtering is done by
        // mFilterQueryProvider.
        getListView().setTextFilterEnabled(true);
        
        try{
        mBrowser.exec();
        }
        catch(NullPointerException ex)
        {
        	// A NullPointerException from exec is shown in the list label and logged, not thrown.
        	listnamelabel.setText("Can't access SD card.");
        	Log.e("MeridianBrowser","NullPointer",ex);
        }
        // Every browser gets a long-press menu except the rapid file browser.
        if(!Utils.isRapid(getApplicationContext()) || type!=MeridianBrowser.TYPE_FILE_BROWSER)
        	registerForContextMenu(getListView());
    }
    
    /**
     * The playlist needs the MediaStore audio _ID, so the path of the selected row is looked up in
     * the audio table; a file that has no row there is not added.
     */
    private void addToPlayList(int playlist_id){
        Cursor c = this.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, 
                MediaStore.Audio.Media.DATA+"=?", 
                new String[]{mBrowser.getFilePathAt(mSelectedPosition)}, null);
        if(c.moveToFirst()){
        	PlaylistIndex.addToPlaylist(getApplicationContext(), new int[]{c.getInt(0)}, playlist_id);
        }
        c.close();
    }
    
    
    @Override
    public void onFilePicked(File file) {
        String mime = MimeCursor.getSingleMime(getApplicationContext(), file.getPath());
        if("".equals(mime)){
        	MimeTypeMap mime_map = MimeTypeMap.getSingleton();
        	int OFFSET = file.getName().lastIndexOf('.');
        	if(0 <= OFFSET){
        		String ext = file.getName().substring(OFFSET+1).toLowerCase();
        		mime = mime_map.getMimeTypeFromExtension(ext);
        		new MediaScannerNotifier(getApplicationContext(),file.getPath(),mime);
        	}
        }
        
        if(Utils.isAudioMime(mime)){
        	// The queue holds every music path of the current list, and playback starts at the
        	// picked file.
        	MQueue.Manager.set(getApplicationContext(), mBrowser.getListName(), mBrowser.getMusicPathList());
        	MusicPlayActivity.launch(getApplicationContext(), file.getPath());
        }
        else if(Utils.isVideoMime(mime)){
        	// Intimate lists queue their own URIs under the list name. Other lists queue the
        	// browser's video URIs under the name of the file's folder.
        	if( mType == MeridianBrowser.TYPE_INTIMATE){
        		VideoPlayActivity.VQueueManager.set(getApplicationContext(), mBrowser.getListName(), mBrowser.getUriList());
        	}
        	else{
        		File parent_dir = file.getParentFile();
        		VideoPlayActivity.VQueueManager.set(getApplicationContext(), parent_dir.getName(),mBrowser.getVideoUriList());
        	}
        	VideoPlayActivity.launch(getApplicationContext(), Uri.fromFile(file));
        }
        else{
        	// Other types open in any app that handles the MIME; NEW_TASK is set, and a toast
        	// appears when no app is found.
        	Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), mime);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try
            {
                startActivity(intent);
            }
            catch(ActivityNotFoundException ex){
            	showToast(R.string.no_app);
            }
        	
        }
    }
    
    @Override
    public void onMultiFilesPicked(File[] files) {
    }
    

    @Override
    public void setBrowserListAdapter() {
    
        // Adapter over the browser's cursor. A filter provider is attached only outside rapid
        // mode, because only there is the list a MediaInfo cursor.
        Cursor cursor = mBrowser.getCursor();
        MediaInfoAdapter adapter = new MediaInfoAdapter(this, R.layout.list_item, cursor, new String[0], new int[0]);
        
        if(!isRapid())
        	adapter.setFilterQueryProvider(mFilterQueryProvider);
        
        setListAdapter(adapter);
        setDirBar();
    }
    
    @Override
    public void setRapidBrowserListAdapter() {
        // The rapid list holds display strings, which is why onCreateContextMenu casts rapid rows
        // to String for the header.
        List<String> list = ((RapidFileBrowser)mBrowser).getDisplayList();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_row, list);

        
        setListAdapter(adapter);
        setDirBar();
    }
    
    /**
     * Writes the list name only when the label is visible, so a hidden label stays empty.
     */
    private void setDirBar(){
        TextView browse = (TextView)findViewById(R.id.label_listname);
        if(browse.getVisibility()==View.VISIBLE)
            browse.setText(mBrowser.getListName());
    }
    
    /**
     * Plays every audio file under the long-pressed folder, subfolders included. A single
     * MimeCursor resolves all paths, and it is advanced once per path, so its rows must follow the
     * order of paths. For example, 3 files with 2 audio give a queue of 2 and a random start index
     * of 0 or 1.
     */
    private void recurPlayDir() {
        ArrayList<String> list = recur_scan(new File(mSelectedPath));
        if (list.size() == 0) {
            Utils.showToast(getApplicationContext(), R.string.no_music_in_dir);
        } else {
            String[] paths = list.toArray(new String[0]);
            MimeCursor mime_cursor = new MimeCursor(getApplicationContext(), paths);
            // The list is reused: it is cleared and refilled with only the audio paths, in scan
            // order.
            list.clear();
            for (String path : paths) {
                String mime = mime_cursor.getMime();
                if(Utils.isAudioMime(mime))
                    list.add(path);
                mime_cursor.moveToNext();
            }
            mime_cursor.close();
            // A folder with files but no audio gets the same toast as an empty one.
            if (list.size() == 0) {
                Utils.showToast(getApplicationContext(), R.string.no_music_in_dir);
            } 
            else {
                MQueue.Manager.set(getApplicationContext(), mSelectedPath, list);
                MusicPlayActivity.launch(getApplicationContext(), 
                                            list.get(new Random().nextInt(list.size())));
            }
        }
    }
    
    /**
     * Depth first: a subfolder's files are added where it appears in the listing. listFiles
     * returns null for an unreadable folder, which then adds nothing. Entries that are neither
     * folders nor regular files are skipped.
     */
    private ArrayList<String> recur_scan(File dir) {
        ArrayList<String> found = new ArrayList<String>();
        File[] filelist = dir.listFiles();
        if (filelist != null) {
            for (File file : filelist) {
                if (file.isDirectory()) {
                    found.addAll(recur_scan(file));
                } else if (file.isFile()) {
                    found.add(file.getPath());
                }
            }
        }
        return found;
    }
    
    /**
     * Deleting .nomedia lets the Android media scanner index the folder again. The toast is shown
     * whether or not the file existed.
     */
    private void markAllAsMusic() {
        File nomedia = new File(mSelectedPath + "/.nomedia");
        nomedia.delete();
        showToast(R.string.marked_notify);
    }
    
    /**
     * An empty .nomedia file tells the media scanner to skip the folder. createNewFile returns
     * false when the file already exists, and the toast still shows; an IOException is only
     * printed, with no toast.
     */
    private void markAllAsNone() {
        File nomedia = new File(mSelectedPath + "/.nomedia");
        try {
            nomedia.createNewFile();
            showToast(R.string.marked_notify);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private void hideVideo(){
    	// mkdirs also creates missing parent folders.
    	File dir = new File(HIDDEN_DIR);
    	if(!dir.exists())
    		dir.mkdirs();
    	
    	File src = new File(mSelectedPath);
    	File dest = new File(HIDDEN_DIR + src.getName());
    	// src still holds the old path after renameTo because File objects are immutable, so the
    	// MediaStore row below is removed by the old path and the new path is scanned. A file
    	// that can't be moved stays listed.
    	if(!src.renameTo(dest)){
    		showToast(R.string.hide_failed_notify);
    		return;
    	}
    	
    	Utils.showToast(getApplicationContext(), R.string.hide_notify);
    	
    	// Removes the video's MediaStore row, so lists built from MediaStore no longer show it.
    	this.getContentResolver().delete(
        		MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
        		"_data=?",
        		new String[]{src.getPath()}
        		);
    	
    	new MediaScannerNotifier(getApplicationContext(),
    			dest.getPath(),
    			MediaStore.Video.Media.CONTENT_TYPE);
    	
    	// Rebuilds so the moved video leaves the current list.
    	initBrowser();
    }
    
    /**
     * Reads the setting on every call, so a change applies at the next rebuild.
     */
    private boolean isRapid(){
    	return Utils.isRapid(this);
    }

    /**
     * Stores the row position and file path for the handlers that run later. The path comes from
     * the rapid browser or from the PATH column of the row cursor. Folders get three folder
     * actions; files get items chosen by MIME, the intimate reorder group and delete. Any
     * exception is logged and sent with Utils.sendLog, and the menu is left as built so far.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn)
	{
		try{
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
			mSelectedPosition = menuInfo.position;
			if(isRapid() && mType == MeridianBrowser.TYPE_FILE_BROWSER){
			    mSelectedPath = ((RapidFileBrowser)mBrowser).getFilePathAt(mSelectedPosition);
			}
			else{
    			ListView list = (ListView)view;
    			MatrixCursor item = (MatrixCursor) list.getItemAtPosition(mSelectedPosition);
    			mSelectedPath = item.getString(item.getColumnIndexOrThrow(MediaInfoAdapter.PATH));
			}
			File f = new File(mSelectedPath);
			
			
			if(f.isDirectory())
			{	
				menu.add(0, CMENU_RECUR_DIRECTORY, 1, R.string.recur_directory);
				menu.add(0, CMENU_MARK_ALL_AS_MUSIC, 1, R.string.mark_all_as_music);
				menu.add(0, CMENU_MARK_ALL_AS_NONE, 1, R.string.mark_all_as_none);
			}
			else{//not a directory
			    // Saved to MConfig so rerenderBrowser can reload this row after a rating, even
			    // after the activity is restarted.
			    MConfig.update(this, "BrowserActivity.mSelectedPosition", String.valueOf(mSelectedPosition));
			    
				String mime = MimeCursor.getSingleMime(getApplicationContext(), mSelectedPath);
	
				if(Utils.isAudioMime(mime)){
	
					SubMenu sub = menu.addSubMenu(0, CMENU_ADD_TO_PLAYLIST_ID, 3, R.string.cmenu_addtoplaylist);
					// Existing playlists are offered only when the file has a MediaStore audio
					// row, because addToPlayList needs its _ID; otherwise the submenu stays empty.
					Cursor c = this.getContentResolver().query(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							new String[]{MediaStore.Audio.Media._ID}, 
							MediaStore.Audio.Media.DATA+"=?", 
							new String[]{mSelectedPath}, null);
					int flag = c.getCount();
					if(flag > 0)
						PlaylistIndex.makePlaylistMenu(getApplicationContext(),sub);
					c.close();
	
					// Tag editing and the external editor are offered only for files that
					// Utils.isSupportID3 accepts.
					if(Utils.isSupportID3(mSelectedPath)){
						menu.add(0, CMENU_EDIT_TAG_ID, 3, R.string.cmenu_edit_id3_tag);
						menu.add(0, CMENU_OPEN_RINGDROID_ID, 3, R.string.cmenu_ringdroid);
					}
					menu.add(0, CMENU_SET_RATING_ID, 5, R.string.set_rating);
					menu.add(0, CMENU_ONESHOT_MUSIC_ID, 5, R.string.play_oneshot);
				}
				else if(Utils.isVideoMime(mime)){
					SubMenu sub = menu.addSubMenu(0, CMENU_ADD_TO_INTIMATE_ID, 3, R.string.cmenu_addtoplaylist);
					IntimatePlaylist.makePlaylistMenu(getApplicationContext(),sub);
					
					menu.add(0, CMENU_ONESHOT_VIDEO_ID, 5, R.string.play_oneshot);
					// Hiding is offered only in the all-videos list.
					if(mType == MeridianBrowser.TYPE_LIST_VIDEO)
						menu.add(0, CMENU_HIDE_VIDEO, 5, R.string.hide);
				}
				if(mType == MeridianBrowser.TYPE_INTIMATE){
					// Reorder items are in group 1 with order 0, so they sort ahead of the other
					// items, which have orders 1 to 9.
					menu.add(1, CMENU_DELETE_FROM_PLAYLIST, 0, R.string.delete_from_playlist);
					menu.add(1, CMENU_MOVE_UP, 0, R.string.move_up);
					menu.add(1, CMENU_MOVE_DOWN, 0, R.string.move_down);
					menu.add(1, CMENU_MOVE_TO_TOP, 0, R.string.move_top);
					menu.add(1, CMENU_MOVE_TO_BOTTOM, 0, R.string.move_bottom);
				}
				menu.add(0, CMENU_DELETE_ID, 9, R.string.cmenu_delete);
				// The header is the display string for rapid rows, or the TITLE column otherwise.
				if(isRapid() && mType == MeridianBrowser.TYPE_FILE_BROWSER)
				    menu.setHeaderTitle((String) getListView().getItemAtPosition(mSelectedPosition));
				else{
					MatrixCursor item = (MatrixCursor) getListView().getItemAtPosition(mSelectedPosition);
		            menu.setHeaderTitle(item.getString(item.getColumnIndex(MediaInfoAdapter.TITLE)));
				}
				        
			}
		
		}
        catch(Exception ex){
		 Log.e("MeridianPlayer", "", ex);
		 Utils.sendLog(this);
		
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		try{
		
		int id = item.getItemId();
		if(id >= CMENU_ADD_TO_PLAYLIST_ID * 1000 && id <= CMENU_ADD_TO_PLAYLIST_ID * 2000)// playlist entries: item id is 1000 + playlist id
        {
            // For example, item id 1007 adds the file to playlist 7.
            addToPlayList(id - CMENU_ADD_TO_PLAYLIST_ID * 1000);
            return true;
        }
        switch(item.getItemId()){
        // The submenu header itself needs no action; its entries are handled above.
        case CMENU_ADD_TO_PLAYLIST_ID:
            
            return true;
        case CMENU_MARK_ALL_AS_MUSIC:
            markAllAsMusic();
            return true;
        case CMENU_MARK_ALL_AS_NONE:
            markAllAsNone();
            return true;
        case CMENU_RECUR_DIRECTORY:
            recurPlayDir();
            return true;
        case CMENU_DELETE_FROM_PLAYLIST:
            // Reorder and delete work by row position within the intimate list named by
            // getListName, then rebuild so the new order shows. Moves use a step of -1 or 1, and a
            // step of 99 for top and bottom.
            IntimatePlaylist.deleteFromPlaylist(getApplicationContext(), mSelectedPosition, mBrowser.getListName());
            initBrowser();
            return true;
        case CMENU_MOVE_UP:
            IntimatePlaylist.moveUriInPlaylist(getApplicationContext(), mSelectedPosition, mBrowser.getListName(), -1);
            initBrowser();
            return true;
        case CMENU_MOVE_DOWN:
            IntimatePlaylist.moveUriInPlaylist(getApplicationContext(), mSelectedPosition, mBrowser.getListName(), 1);
            initBrowser();
            return true;
        case CMENU_MOVE_TO_TOP:
            IntimatePlaylist.moveUriInPlaylist(getApplicationContext(), mSelectedPosition, mBrowser.getListName(), -99);
            initBrowser();
            return true;
        case CMENU_MOVE_TO_BOTTOM:
            IntimatePlaylist.moveUriInPlaylist(getApplicationContext(), mSelectedPosition, mBrowser.getListName(), 99);
            initBrowser();
            return true;
            
        case 999: // new media store playlist
            // mode 0 asks CreatePlaylist for a MediaStore playlist; the result comes back under
            // NEW_PLAYLIST.
            Intent intent = new Intent();
            intent.setClass(this, CreatePlaylist.class);
            intent.putExtra("mode", 0);
            startActivityForResult(intent, NEW_PLAYLIST);
            return true;
        case 921: // new intimate playlist
            Intent intimat = new Intent();
            intimat.setClass(this, CreatePlaylist.class);
            intimat.putExtra("mode", 1);
            startActivityForResult(intimat, NEW_INTIMATE);
            return true;
        case 922: // add to an existing intimate playlist, named by the item title
            IntimatePlaylist.addToPlaylist(getApplicationContext(), Uri.fromFile(new File(mSelectedPath)), item.getTitle().toString());
            return true;
             
        
        case CMENU_ONESHOT_MUSIC_ID:
        	// The queue holds just this one file.
        	MQueue.Manager.oneshot(mSelectedPath);
        	MusicPlayActivity.launch(getApplicationContext(), mSelectedPath);
            return true;
        case CMENU_ONESHOT_VIDEO_ID:
        	Uri _uri = Uri.fromFile(new File(mSelectedPath));
        	VideoPlayActivity.VQueueManager.oneshot(_uri);
        	VideoPlayActivity.launch(getApplicationContext(),_uri);
            return true;    
        case CMENU_SET_RATING_ID:
        	// Opens the rating dialog only after a row has been chosen; onRating then uses that
        	// row.
        	if(mSelectedPosition>=0)
        		showDialog(DIALOG_ID_RATING);
            return true;
        case CMENU_OPEN_RINGDROID_ID:
            try {
                // Opens an external editor by explicit package and class name, passing the raw
                // path as the URI. A toast appears when that app is missing.
                Intent ringdroid = new Intent(
                        Intent.ACTION_EDIT, Uri.parse(mSelectedPath));
                ringdroid.setClassName("com.ringdroid",
                        "com.ringdroid.RingdroidEditActivity");
                startActivity(ringdroid);
            } catch (ActivityNotFoundException ex) {
                showToast("Ringdroid is not installed.");
            }
            return true;
        case CMENU_HIDE_VIDEO:
        	hideVideo();
            return true;
        case CMENU_EDIT_TAG_ID:
        	File f = new File(mSelectedPath);
        	
        	// Records the folder and file in MConfig before opening the tag editor with the
        	// "filepath" extra.
        	MConfig.update(getApplicationContext(), MConfig.LAST_DIR, f.getParent());
        	MConfig.update(getApplicationContext(), MConfig.LAST_MUSIC, f.getPath());
        	
            Intent i = new Intent(this, ID3EditActivity.class);
            i.putExtra("filepath",f.getPath());
            startActivity(i);
            return true;
        case CMENU_DELETE_ID:
        	// Deletion needs a yes; "no" does nothing.
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage(R.string.confirm_delete);
        	builder.setTitle(R.string.delete);
        	builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					File f = new File(mSelectedPath);
	                MConfig.update(getApplicationContext(), MConfig.LAST_DIR, f.getParent());
	                Utils.deleteFile(getApplicationContext(), f.getPath());
	                // After the rebuild, the row above the deleted one is selected when the
	                // position is above 1, so position 5 selects 4. Positions 0 and 1 keep the
	                // default selection.
	                initBrowser();
	                if(mSelectedPosition > 1)
	                	mBrowser.setSelection(mSelectedPosition-1);
	                showToast(R.string.delete_notify);
				}
			});
        	builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
        	builder.show();
            return true;
        }
        return super.onContextItemSelected(item);
		}
		catch(Exception ex){
			// Any failure is logged and sent, and the item is reported as not handled.
			Log.e("MeridianPlayer", "", ex);
			Utils.sendLog(this);
			return false;
		}
	}
	
   @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_REFRESH, 0, R.string.refresh);
        menu.findItem(MENU_REFRESH).setIcon(R.drawable.menu_refresh);
        if(mType!=MeridianBrowser.TYPE_LIST_VIDEO){
        	menu.add(0, MENU_STAR_THRESHOLD, 0, R.string.star_threshold);
            menu.findItem(MENU_STAR_THRESHOLD).setIcon(R.drawable.menu_star);
            menu.add(0, MENU_BACK_TO_MAIN, 0, R.string.back_to_main);
            menu.findItem(MENU_BACK_TO_MAIN).setIcon(R.drawable.menu_back);
        }
        else{
        	menu.add(0, MENU_PLAYLIST, 0, R.string.playlist);
            menu.findItem(MENU_PLAYLIST).setIcon(R.drawable.ic_mp_playlist_playback);
        }
    	    
        if(mType==MeridianBrowser.TYPE_FREE_PLAYLIST){
        	menu.add(0, MENU_EDIT_PLAYLIST, 0, R.string.edit);
            menu.findItem(MENU_EDIT_PLAYLIST).setIcon(R.drawable.menu_edit);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result of super is ignored; ids not handled here return false.
        super.onOptionsItemSelected(item);
        switch(item.getItemId()){
        case MENU_REFRESH:
            initBrowser();
            return true;
        case MENU_STAR_THRESHOLD:
        	showDialog(DIALOG_ID_RATING_THRESHOLD);
        	return true;
        case MENU_BACK_TO_MAIN:
        	Intent i = new Intent(this.getApplicationContext(), MainActivity.class);
            startActivity(i);
        	return true;
        case MENU_PLAYLIST:
        	Intent play = new Intent(getApplicationContext(), IndexActivity.class);
        	play.putExtra(MeridianIndex.KEY_INDEX_TYPE, MeridianIndex.TYPE_INTIMATE);
        	play.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	startActivity(play);
        	return true;
        case MENU_EDIT_PLAYLIST:
        	Intent intent = new Intent(android.content.Intent.ACTION_EDIT);
        	// Sent only for free playlists, so the cast holds; the playlist id is passed as a
        	// string extra.
        	intent.setDataAndType(Uri.EMPTY,MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE);
        	intent.putExtra("playlist",  Long.valueOf(((FreePlaylistBrowser)mBrowser).getPlaylistId()).toString());
        	startActivity(intent);    
        	return true;
        }
        return false;
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;
    	switch(id){
    	case DIALOG_ID_RATING:
    	case DIALOG_ID_RATING_THRESHOLD:
    		dialog = new RatingDialog(this,this);
    		break;
    	}
    	return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	// Recorded before configuring the dialog so onRating can tell which case it serves. A file
    	// rating starts at 0; the threshold starts at the stored preference, or 0 when none is
    	// stored.
    	mDialog = id;
    	switch(id){
    	case DIALOG_ID_RATING:
    		((RatingDialog)dialog).setMessage(getString(R.string.set_rating));
    		((RatingDialog)dialog).setDefaultRating(0);
    		break;
    	case DIALOG_ID_RATING_THRESHOLD:
    		((RatingDialog)dialog).setMessage(getString(R.string.star_threshold));
    		((RatingDialog)dialog).setDefaultRating(
    				PreferenceManager.getDefaultSharedPreferences(this).
    				getInt("pref_rating_threshold_key", 0));
    		break;
    	}
    	
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent intent){
        switch(requestCode){
        case NEW_PLAYLIST:
            if(resultCode == RESULT_OK){
                Uri uri = intent.getData();
                if(uri != null){
                    // The new playlist id is the last segment of the returned URI, for example a
                    // URI ending in /12 gives 12.
                    int playlist_id = Integer.valueOf(uri.getLastPathSegment());
                    addToPlayList(playlist_id);
                }
            }
            break;
        case NEW_INTIMATE:
            if(resultCode == RESULT_OK){
                // The intimate playlist is named by the "name" extra returned by CreatePlaylist.
                IntimatePlaylist.addToPlaylist(getApplicationContext(), 
                        Uri.fromFile(new File(mSelectedPath)),
                        intent.getExtras().getString("name"));
            }
            break;
        }
    }
    
    /**
     * Case-insensitive substring match on titles over the browser's full media list; an empty
     * constraint matches every item, because contains("") is true.
     */
    FilterQueryProvider mFilterQueryProvider = new FilterQueryProvider(){

        @Override
        public Cursor runQuery(CharSequence constraint) {
            ArrayList<MediaInfo> arr = new ArrayList<MediaInfo>();
            for(MediaInfo mi:mBrowser.getMediaList()){
                if(mi.title.toLowerCase().contains(constraint.toString().toLowerCase()))
                    arr.add(mi);
            }
            
            return MediaInfoAdapter.getCursor(arr);
        }
        
    };
    
    /**
     * One Toast is reused, so a new message replaces the one shown instead of queuing behind it.
     */
    private Toast mToast;
    private void showToast(int resid)
    {
        if(mToast == null)
            mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        mToast.setText(resid);
        mToast.show();
    }
    private void showToast(String mes)
    {
        if(mToast == null)
            mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        mToast.setText(mes);
        mToast.show();
    }
	/**
	 * Browser type from the last initBrowser call; it drives the menus and how onFilePicked builds
	 * the video queue.
	 */
	private int mType;


	@Override
	public void onRating(int rating){
		switch(mDialog){
		case DIALOG_ID_RATING:
			AudioTagManager.updateOrInsertOneIndex_openExtraDB(
					getApplicationContext(), 
					mBrowser.getFilePathAt(mSelectedPosition), 
					"rating", 
					rating);
			flag_reload = true;
    		rerenderBrowser();
			break;
		case DIALOG_ID_RATING_THRESHOLD:
			PreferenceManager.getDefaultSharedPreferences(this).
    			edit().
    			putInt("pref_rating_threshold_key", rating).
    			commit();
			showToast(getString(R.string.star_threshold_set_notify)+" "+rating+".");
			initBrowser();// reload so the new threshold takes effect
			break;
		}
	}

}
