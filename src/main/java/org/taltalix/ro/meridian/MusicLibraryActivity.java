/*
 * Shows a music library menu whose layout follows the current screen orientation and whose six
 * image buttons each open another screen. Creation, resume and configuration changes all reload
 * the layout through decideOrientation, which then rebinds every click listener with initViews.
 */
package org.taltalix.ro.meridian;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class MusicLibraryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		decideOrientation();
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-checking here gives a matching layout even if the device rotated while another screen
		// was in front.
		decideOrientation();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		decideOrientation();
	}

	private void decideOrientation() {
		// The layout follows the screen's orientation, whatever the display's natural rotation.
		if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
			setContentView(R.layout.music_library_portrait);
		else
			setContentView(R.layout.music_library_landscape);
		// setContentView builds a fresh view hierarchy, so the listeners set on the old buttons
		// are gone; rebinding here keeps every button working after each layout swap.
		initViews();
	}
	
	/**
	 * Each button is looked up by id in the current layout, so both layouts must contain all six
	 * ids, or findViewById returns null and setOnClickListener throws.
	 */
	private void initViews() {

		ImageButton _artists_button = (ImageButton) findViewById(R.id.artists_button);
		_artists_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), IndexActivity.class);
				// The index buttons all open IndexActivity; only the KEY_INDEX_TYPE value tells it
				// which index to build.
				intent.putExtra(MeridianIndex.KEY_INDEX_TYPE, MeridianIndex.TYPE_INDEX_ARTIST);
				startActivity(intent);
			}
		});
		
		ImageButton _albums_button = (ImageButton) findViewById(R.id.albums_button);
		_albums_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), IndexActivity.class);
				intent.putExtra(MeridianIndex.KEY_INDEX_TYPE, MeridianIndex.TYPE_INDEX_ALBUM);
				startActivity(intent);
			}
		});
		
		ImageButton _composers_button = (ImageButton) findViewById(R.id.composers_button);
		_composers_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), IndexActivity.class);
				intent.putExtra(MeridianIndex.KEY_INDEX_TYPE, MeridianIndex.TYPE_INDEX_COMPOSER);
				startActivity(intent);
			}
		});
		
		ImageButton _tracks_button = (ImageButton) findViewById(R.id.tracks_button);
		_tracks_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), BrowserActivity.class);
				intent.putExtra(MeridianBrowser.KEY_BROWSER_TYPE, MeridianBrowser.TYPE_LIST_MUSIC);
				// Unlike the index buttons, this one starts its screen with
				// FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		
		ImageButton _playlists_button = (ImageButton) findViewById(R.id.playlists_button);
		_playlists_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), IndexActivity.class);
				intent.putExtra(MeridianIndex.KEY_INDEX_TYPE, MeridianIndex.TYPE_FREE_PLAYLIST);
				startActivity(intent);
			}
		});
		
		ImageButton _last_played_button = (ImageButton) findViewById(R.id.last_played_button);
		_last_played_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// launchLast is called with the application context before the play screen starts.
				MusicPlayActivity.launchLast(getApplicationContext());
				intent.setClass(getApplicationContext(), MusicPlayActivity.class);
				intent.putExtra(MusicPlayActivity.EXTRA_INTRA_INTENT, true);
				// With CLEAR_TOP, an existing MusicPlayActivity in the task has the activities
				// above it closed rather than getting a second copy stacked on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}
}
