package org.taltalix.ro.meridian;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.taltalix.ro.intimate.IntimateIndex;
import org.taltalix.ro.intimate.IntimatePlaylist;
import org.taltalix.ro.meridian.database.MConfig;

/**
 * 播放清單、音訊索引 Activity
 *
 */
public class IndexActivity extends ListActivity implements SingleLineInputDialog.ISingleLineInputDialogCallback {

    private int mType;
    private boolean isRendered = false;
    private MeridianIndex mIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_index);

        try {
            // index_type picks the index: 1 artist, 2 album, 3 composer, 5 Intimate lists. Any
            // other value shows MediaStore playlists, which the context menu treats as type 4.
            mType = this.getIntent().getExtras().getInt(MeridianIndex.KEY_INDEX_TYPE);
            initViews();
        } catch (Exception e) {
            Log.e("MeridianPlayer", "", e);
            Utils.sendLog(this);
        }
    }

    @Override
    protected void onResume() {
        // initViews already sets the adapter and isRendered. The adapter is set again only after
        // onPause has cleared the flag.
        if (!isRendered)
            setListAdapter(mIndex.getAdapter());
        isRendered = true;

        // LAST_INDEX holds the type as a string. The default "-1" never equals a type, so nothing
        // is sought.
        if (Integer.parseInt(MConfig.get(this.getApplicationContext(), MConfig.LAST_INDEX, "-1")) == mType)
            mIndex.seekToLastUsed(getListView());

        super.onResume();
    }

    @Override
    protected void onPause() {
        isRendered = false;
        super.onPause();
    }

    /**
     * 建立 ListView 相關資源
     */
    private void initViews() {
        TextView _listname = (TextView) findViewById(R.id.label_listname);

        switch (mType) {
            case MeridianIndex.TYPE_INDEX_ARTIST:
                _listname.setText(R.string.artist);
                mIndex = new MusicIndex(this.getApplicationContext(), mType);
                break;

            case MeridianIndex.TYPE_INDEX_ALBUM:
                _listname.setText(R.string.album);
                mIndex = new MusicIndex(this.getApplicationContext(), mType);
                break;

            case MeridianIndex.TYPE_INDEX_COMPOSER:
                _listname.setText(R.string.composer);
                mIndex = new MusicIndex(this.getApplicationContext(), mType);
                break;

            case MeridianIndex.TYPE_INTIMATE:
                _listname.setText(R.string.playlist);
                mIndex = new IntimateIndex(this.getApplicationContext());
                break;

            default:
                _listname.setText(R.string.playlist);
                mIndex = new PlaylistIndex(this.getApplicationContext());
                break;
        }

        setListAdapter(mIndex.getAdapter());

        if (Integer.parseInt(MConfig.get(this.getApplicationContext(), MConfig.LAST_INDEX, "-1")) == mType) {
            mIndex.seekToLastUsed(getListView());
        }

        // Lets typing filter the list by its text.
        getListView().setTextFilterEnabled(true);
        isRendered = true;

        registerForContextMenu(getListView());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        mIndex.onItemClicked(position);
    }

    private final static int MENU_REFRESH = 91;
    private final static int MENU_BACK_TO_MAIN = 93;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0, MENU_REFRESH, 0, R.string.refresh);
        menu.findItem(MENU_REFRESH).setIcon(R.drawable.menu_refresh);

        menu.add(0, MENU_BACK_TO_MAIN, 0, R.string.back_to_main);
        menu.findItem(MENU_BACK_TO_MAIN).setIcon(R.drawable.menu_back);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean ret;

        switch (item.getItemId()) {
            case MENU_REFRESH:
                this.initViews();
                ret = true;
                break;

            case MENU_BACK_TO_MAIN:
                Intent i = new Intent(this.getApplicationContext(), MainActivity.class);
                this.startActivity(i);
                ret = true;
                break;

            default:
                ret = false;
                break;
        }

        return ret;
    }

    private final int DELETE_PLAYLIST = 0;
    private final int EDIT_PLAYLIST = 1;
    private final int RENAME_PLAYLIST = 2;

    private int mSelectedPosition;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {

		// 外部可編輯的清單需要管理選單
		if (mType == MeridianIndex.TYPE_FREE_PLAYLIST || mType == MeridianIndex.TYPE_INTIMATE) {
			mSelectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfoIn).position;

			// 寰宇內建清單無需管理選單
			try {
				// The first INHERENT_LISTS.size() rows are built-in lists and get no menu. If the
				// list is null, the check is skipped and the menu is shown.
				if (mSelectedPosition < PlaylistIndex.INHERENT_LISTS.size() && mType == MeridianIndex.TYPE_FREE_PLAYLIST)
					return;
			} catch (NullPointerException npe) {}

			try {
				if (mSelectedPosition < IntimateIndex.INHERENT_LISTS.size() && mType == MeridianIndex.TYPE_INTIMATE)
					return;
			} catch (NullPointerException npe) {}

			menu.add(0, DELETE_PLAYLIST, 0, R.string.delete);

			if (mType == MeridianIndex.TYPE_FREE_PLAYLIST)
				menu.add(0, EDIT_PLAYLIST, 0, R.string.edit);

			if (mType == MeridianIndex.TYPE_INTIMATE) {
				menu.add(0, RENAME_PLAYLIST, 0, R.string.rename);
				// The name is kept now because the rename dialog reports back later through
				// onInputed.
				mSelectedPlaylistName = (String) mIndex.getAdapter().getItem(mSelectedPosition);
			}
		}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret;

        if (mType == MeridianIndex.TYPE_FREE_PLAYLIST || mType == MeridianIndex.TYPE_INTIMATE) {
            switch (item.getItemId()) {
                case DELETE_PLAYLIST:
                    if (mType == MeridianIndex.TYPE_FREE_PLAYLIST) {
                        // Positions count the built-in rows, so their number is subtracted. For
                        // example, with 3 built-in rows, position 5 is playlist index 2.
                        getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI
                                , MediaStore.Audio.Playlists._ID + "=" + ((PlaylistIndex) mIndex).getPlaylistIDAt(mSelectedPosition - PlaylistIndex.INHERENT_LISTS.size())
                                , null);
                    } else {
                        IntimatePlaylist.delete((String) mIndex.getAdapter().getItem(mSelectedPosition));
                    }

                    Utils.showToast(getApplicationContext(), getString(R.string.playlist_deleted));
                    // Rebuilds the index so the deleted list disappears.
                    this.initViews();
                    ret = true;
                    break;

                case EDIT_PLAYLIST:
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    // The edit itself is handed to whichever activity handles this type. The
                    // playlist ID goes in as a string extra.
                    intent.setDataAndType(Uri.EMPTY, "vnd.android.cursor.dir/track");
                    intent.putExtra("playlist", String.valueOf(((PlaylistIndex) mIndex).getPlaylistIDAt(mSelectedPosition - PlaylistIndex.INHERENT_LISTS.size())));
                    startActivity(intent);
                    ret = true;
                    break;

                case RENAME_PLAYLIST:
                    showDialog(DIALOG_ID_RENAME);
                    ret = true;
                    break;

                default:
                    ret = super.onContextItemSelected(item);
                    break;
            }
        } else
            ret = super.onContextItemSelected(item);

        return ret;
    }

    /**
     * This dialog ID is separate from the context menu item IDs, even though both are 0.
     */
    private static final int DIALOG_ID_RENAME = 0;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret;

        switch (id) {
            case DIALOG_ID_RENAME:
                ret = new SingleLineInputDialog(this, this);
                break;

            default:
                ret = null;
                break;
        }

        return ret;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        ((SingleLineInputDialog) dialog).setDefaultText("", getString(R.string.ok));
    }

    private String mSelectedPlaylistName;

    @Override
    public void onInputed(CharSequence newName) {
        // Renames the list chosen in onCreateContextMenu, then rebuilds the index.
        IntimatePlaylist.rename(mSelectedPlaylistName, newName.toString());
        initViews();
    }
}
