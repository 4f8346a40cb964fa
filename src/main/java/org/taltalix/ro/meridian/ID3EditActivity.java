package org.taltalix.ro.meridian;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.MediaStore.Audio.AudioColumns;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.cmc.music.metadata.MusicMetadataSet;
import org.taltalix.ro.taglib.MP3Information;
import org.taltalix.ro.taglib.MediaScannerNotifier;
import org.taltalix.ro.taglib.MyID3Tool;

/**
 * ID3 Tag Editor
 *
 * 歌曲的展開選單中的編輯 Tag 選項
 *
 * 檔案的編輯 dialog
 * 用來編輯 ID3 Tag
 */

public class ID3EditActivity extends Activity {

    /** 顯示 Toast 用 */
    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tagedit);

        // 取得要編輯的曲目的路徑
        String filepath = this.getIntent().getExtras().getString("filepath");
        File file = new File(filepath);

        // 初始化
        initView(file);
        // Tells BrowserActivity to redraw its list.
        BrowserActivity.flag_rerender = true;
    }

    /**
     * 初始化 View 的各個元件內容
     *
     * @param file 要讀取的 mp3 檔
     */
    private void initView(final File file) {
            // 各個需要使用的元件物件
            final TextView _filename = (TextView) findViewById(R.id.edit_filename);
            final EditText _title = (EditText) findViewById(R.id.edit_title);
            final AutoCompleteTextView _artist = (AutoCompleteTextView) findViewById(R.id.edit_artist);
            final AutoCompleteTextView _album = (AutoCompleteTextView) findViewById(R.id.edit_album);
            final AutoCompleteTextView _composer = (AutoCompleteTextView) findViewById(R.id.edit_composer);
            final EditText _comments = (EditText) findViewById(R.id.edit_comments);
            final EditText _nowtrack = (EditText) findViewById(R.id.edit_nowtrack);
            final EditText _totaltrack = (EditText) findViewById(R.id.edit_totaltrack);

            final Button _usefilename = (Button) findViewById(R.id.edit_use_filename_as_tag);
            final Button _discard = (Button) findViewById(R.id.edit_discard);
            final Button _save = (Button) findViewById(R.id.edit_save);
 
            _filename.setText(file.getName());

            // ID3 資訊
            MP3Information read = MyID3Tool.readTag(file.getPath());
            // When no tag can be read, the fields stay empty and Save writes a new tag.
            final MP3Information tag = read != null ? read : new MP3Information(new MusicMetadataSet(), file.getPath());
            if (read != null) {
                // 各項目欄位塞值
                _title.setText(tag.getTitle());
                _artist.setText(tag.getArtist());
                _album.setText(tag.getAlbum());
                _composer.setText(tag.getComposer());
                _comments.setText(tag.getComment());
                // Track numbers are shown as text and written back as strings when saving.
                _nowtrack.setText(String.valueOf(tag.getNowtrack()));
                _totaltrack.setText(String.valueOf(tag.getTotaltrack()));
            }

            // 按下使用檔名鍵後用歌曲檔名(去掉副檔名)為 Title
            _usefilename.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Drops the last four characters, so "song.mp3" becomes "song".
                    _title.setText(file.getName().subSequence(0, file.getName().length() -4));
                }
            });

            // 按下放棄鍵後取消編輯 ID3 Tag
            _discard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            _save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //set ID3v2 Tag
                    tag.setTitle(_title.getText().toString());
                    tag.setArtist(_artist.getText().toString());
                    tag.setAlbum(_album.getText().toString());
                    tag.setComposer(_composer.getText().toString());
                    tag.setTotaltrack(_totaltrack.getText().toString());
                    tag.setNowtrack(_nowtrack.getText().toString());
                    tag.setComment(_comments.getText().toString());

                    // The tag is written to the file first. The scanner is then notified so the
                    // media store reads the new tags from the file. A failed write keeps the editor open.
                    if (!tag.writeToFile()) {
                        showToast(R.string.tag_not_saved_notify);
                        return;
                    }

                    ContentValues val = new ContentValues();
                    val.put(AudioColumns.TITLE, _title.getText().toString());
                    val.put(AudioColumns.ALBUM, _album.getText().toString());
                    val.put(AudioColumns.ARTIST, _artist.getText().toString());
                    val.put(AudioColumns.COMPOSER, _composer.getText().toString());
                    val.put(AudioColumns.TRACK, _nowtrack.getText().toString());
                    new MediaScannerNotifier(getApplicationContext(), file.getPath(), "vnd.android.cursor.dir/audio");

                    showToast(R.string.tag_saved_notify);
                    // Tells BrowserActivity to reload its data, not just redraw.
                    BrowserActivity.flag_reload = true;
                    finish();
                }
            });
    }

    /**
     * 顯示 Toast
     * @param resid StringID
     */
    private void showToast(int resid) {
        // One Toast is reused, so a new message replaces the current one instead of queueing
        // behind it.
        if (mToast == null) {
            mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        mToast.setText(resid);
        mToast.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
}
