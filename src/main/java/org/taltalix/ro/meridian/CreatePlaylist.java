/*
 * Shows a one-field dialog, reusing the URL dialog layout, to ask for a playlist name. Pressing OK
 * hands the result back through setResult. The caller's "mode" extra decides whether the media
 * store playlist is created here or only the name is returned.
 */
package org.taltalix.ro.meridian;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Asks for the name of a new playlist. Mode 0 makes a media store playlist and returns its URI as
 * data; mode 1 returns the name as the extra "name" for a video playlist.
 */
public class CreatePlaylist extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.new_playlist);
		setContentView(R.layout.url_dialog);

		final EditText _name = (EditText) findViewById(R.id.input_url);
		_name.setHint(R.string.playlist_name);
		Button _ok = (Button) findViewById(R.id.url_OK);
		_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming first makes a name of only spaces count as empty, and the dialog then
				// stays open.
				String name = _name.getText().toString().trim();
				if (name.length() == 0) {
					Utils.showToast(getApplicationContext(), R.string.empty_name);
					return;
				}
				Intent result = new Intent();
				if (getIntent().getIntExtra("mode", 0) == 0) {
					ContentValues values = new ContentValues();
					values.put(MediaStore.Audio.Playlists.NAME, name);
					// insert returns the new playlist's content URI, which becomes the result's
					// data.
					Uri uri = getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
					result.setData(uri);
				} else {
					result.putExtra("name", name);
				}
				setResult(RESULT_OK, result);
				// finish comes after setResult, so the caller's onActivityResult gets RESULT_OK
				// with this intent.
				finish();
			}
		});
	}
}
