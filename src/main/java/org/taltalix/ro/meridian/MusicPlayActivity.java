/*
 * Shows and controls the track playing in a bound music playback service. It covers the transport
 * buttons, seek bar, repeat and shuffle toggles, rating, album art and lyrics, and has menu
 * actions that return to the browsing screen the queue came from. onStart binds through osc, whose
 * connect callback opens the intent's file, applies the stored repeat and shuffle modes and draws
 * the buttons, or closes the screen when nothing is loaded. After that, a REFRESH message loop on
 * mHandler redraws time and progress, and a broadcast receiver redraws the track on service
 * events. A low-priority Worker thread decodes album art and posts the Bitmap back to mHandler;
 * the service arrives asynchronously, so most methods first check mService for null.
 */
package org.taltalix.ro.meridian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.taltalix.ro.common.Tools;
import org.taltalix.ro.meridian.database.MConfig;
import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;

/**
 * Also serves as the gesture callback (getCurrentPosition, shift, onGestureDone, onGestureCancel)
 * for the album-art gesture listener and as the rating dialog's callback (onRating).
 */
public class MusicPlayActivity extends Activity implements MusicControlGestureListener.IMusicControlGestureCallback,
		RatingDialog.IRatingDialog_Callback {
	/* ---------- Public Interface ---------- */
	public static final String EXTRA_LAUNCH_NEW	 	= "launch_new";
	/**
	 * EXTRA_INTRA_INTENT marks a launch from inside the app: onResume then leaves the queue alone,
	 * and startPlayback does not reopen the file while something is playing. EXTRA_LAUNCH_NEW
	 * makes osc stop the current track first, so the file is reopened anyway.
	 */
	public static final String EXTRA_INTRA_INTENT	= "intra_intent";
	/**
	 * Sets both extras to true and adds NEW_TASK so that any Context can start it; once the
	 * service connects, whatever is playing is stopped and the given path is opened and played.
	 */
	public static void launch(Context ctx, String filepath){
		Intent i = new Intent(ctx, MusicPlayActivity.class);
		i.setData(Uri.fromFile(new File(filepath)));
    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	i.putExtra(MusicPlayActivity.EXTRA_INTRA_INTENT, true);
    	i.putExtra(MusicPlayActivity.EXTRA_LAUNCH_NEW, true);
    	ctx.startActivity(i);
	}
	/**
	 * 1. Resume the stored play queue if there is one.
	 * 2. Otherwise queue all songs and play a random one with shuffle on.
	 */
	public static void launchLast(Context ctx){
		if(!MQueue.isStored(ctx)){
			/*---------------------------------------------------------*/
			String orderBy;
			// Preference "0" sorts by title and "1" by newest added first; any other value returns
			// without queueing or launching anything.
			switch(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_order_by_key", "0"))){
		        case 0: orderBy = MediaStore.Audio.Media.TITLE ; break;
		        case 1: orderBy = MediaStore.Audio.Media.DATE_ADDED + " DESC" ; break;
		        default:
		        	assert false;
		        	return ;
			}
			/*---------------------------------------------------------*/
			ArrayList <String> pathlist = new ArrayList <String>();
			
			AudioTagManager.openAdapter(ctx);
			// Only media rows flagged as music are selected, in the order chosen above.
			AudioTagCursor tag = AudioTagManager.getTag(ctx ,MediaStore.Audio.Media.IS_MUSIC + "=1", null, orderBy);
			// No music at all: nothing is queued or played.
			if(tag == null){
				AudioTagManager.closeAdapter();
				return;
			}
			// Every path is copied out before the cursor and adapter are closed, because the queue
			// is built from the plain list.
			while(tag.moveToNext()){
				pathlist.add(tag.getPath());
			}
			tag.close();
			AudioTagManager.closeAdapter();
			/**
			 * Turn on "shuffle". (MConfig.SHUFFLE_MODE_MUSIC = "1")
			 */
			MConfig.update(ctx, MConfig.SHUFFLE_MODE_MUSIC, String.valueOf(MQueue.SHUFFLE_NORMAL));
			// The queue is named with the all_songs string; backToPlayList later matches that
			// exact name to reopen the all-songs browser.
			MQueue.Manager.set(ctx, ctx.getString(R.string.all_songs), pathlist);
			// Picks a start index in [0, size), so with 40 songs any index from 0 to 39 can come
			// first; the queue itself keeps its sorted order.
			launch(ctx, pathlist.get((new Random()).nextInt(pathlist.size())));
		}else{
		    // A stored queue is reloaded and the service gets the "togglestart" command directly,
		    // so this branch does not open the player screen.
		    MQueue.Manager.restore(ctx);
		    
		    Intent i = new Intent(ctx,MusicPlaybackService.class);
		    i.putExtra("command", "togglestart");
            ctx.startService(i);
		}
	}
	/* ---------- Private Implementation ---------- */
	private CharSequence mLyrics;
	/**
	 * Set false in onStart and true in onDestroy; while true, queueNextRefresh schedules nothing,
	 * which ends the REFRESH loop.
	 */
	private boolean paused;
	/**
	 * 0 shows the album art and 1 shows the lyric view; mSwitchListener flips it and
	 * setInfoContent applies it.
	 */
	private int currentContent = 0;
	/**
	 * Stays null until a ServiceConnection callback assigns it, which is why the methods below
	 * return early or do nothing when it is null.
	 */
	private IMusicPlaybackService mService = null;
	private RepeatingImageButton _PrevButton;
	private ImageButton _PauseButton;
    private RepeatingImageButton _NextButton;
    private ImageButton _RepeatButton;
    private ImageButton _ShuffleButton;
    private TextView _DirectLyric;
    private ImageButton _Switcher;
    
    private TextView _CurrentTime;
    private TextView _TotalTime;
    
	private TextView _ArtistName;
	private TextView _AlbumName;
	private TextView _TrackName;
	private TextView _PlaylistName;
	private RatingBar _PlaybackRating;
	 
	private ProgressBar mProgress;
	
	private AlbumView _AlbumImage;
    private AlbumArtHandler mAlbumArtHandler;
    private Worker mAlbumArtWorker;
    
	private Toast mToast;
	/**
	 * REFRESH, QUIT and ALBUM_ART_DECODED are handled by mHandler on the UI thread, and
	 * GET_ALBUM_ART by mAlbumArtHandler on the worker thread.
	 */
	private static final int REFRESH = 1;
    private static final int QUIT = 2;
    private static final int GET_ALBUM_ART = 3;
    private static final int ALBUM_ART_DECODED = 4;
    /**
     * Request code for the playlist-creation screen, checked in onActivityResult.
     */
    private static final int NEW_PLAYLIST = 4095;
    /**
     * Track length in milliseconds, read in updateTrackInfo; refreshNow and the seek bar scale
     * positions by it, and 0 means unknown.
     */
    private long mDuration;
    /**
     * When 0 or more, refreshNow shows this position instead of asking the service; scanning and
     * seek-bar drags set it, and -1 switches it off.
     */
    private long mPosOverride = -1;
    /**
     * Only true while onConfigurationChanged redraws, so a rotation reuses the lyrics already in
     * mLyrics instead of fetching them again.
     */
    private boolean mPreventGetLyric = false;
    /**
     * Each lyric fetch takes the next number; a thread whose number is no longer current throws
     * its answer away.
     */
    private int mLyricRequest = 0;
    View.OnClickListener mSwitchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(currentContent == 0){
				currentContent = 1;
			}else{
				currentContent = 0;
			}
			setInfoContent();
		}
	};
	/**
	 * Sends ACTION_SEARCH with the text of the tapped title, artist or album and lets the user
	 * pick the app through a chooser titled with the mediasearch string.
	 */
	View.OnClickListener mSearchListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String toSearch = null;
			String hint = null;
			CharSequence artist = _ArtistName.getText();
			CharSequence album = "";
			// The album comes from the service rather than _AlbumName, because that view also
			// carries the composer suffix; if the call fails, even with mService null, album stays
			// "".
			try {
				album = mService.getAlbumName();
			} catch (Exception e) {
				e.printStackTrace();
			}
			CharSequence track = _TrackName.getText();
			
			if(v.equals(_ArtistName)){
				hint = artist.toString();
				toSearch = artist.toString();
			}else if(v.equals(_AlbumName)){
				hint = album.toString();
				toSearch = album.toString();
			}else if(v.equals(_TrackName)){
				hint = track.toString();
				toSearch = track.toString();
			}else{
				// A tap on any other view returns without starting a search.
				return;
			}
			hint = getString(R.string.mediasearch,hint);
		    Intent i = new Intent();
		    i.setAction(Intent.ACTION_SEARCH);
		    i.putExtra(SearchManager.QUERY, toSearch);
		    startActivity(Intent.createChooser(i, hint));
		}
	};
	/**
	 * Throttles seeks to gaps of more than 250. The scan methods store the scaled seek distance
	 * here, while the seek bar stores elapsedRealtime, so its meaning depends on who set it last.
	 */
	private long mLastSeekEventTime;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        // Binds through pre_osc so that a connection plays the intent's data; the main connection
        // for the screen's lifetime is made in onStart through osc.
        super.onCreate(icicle);
        /* Volume keys control the music stream */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        /* Remove the title bar */
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        
        /* Bind to the playback service to start playing the intent's data. */
        if (mService == null)
        	Utils.bindToService(this, pre_osc);
        Utils.unbindFromService (this);
        
    	// Must run before initView: it inflates the layout that initView's findViewById calls
    	// read.
    	decideOrientation();
    	initView();
    }
    /**
     * paused is set first, so a REFRESH already in progress does not queue another. After that the
     * art worker's looper is ended, the receiver registered in onStart is removed and the service
     * is unbound.
     */
    public void onDestroy() {
    	paused = true;
    	mHandler.removeMessages(REFRESH);
    	mAlbumArtWorker.quit();
        unregisterReceiver(mStatusListener);
        Utils.unbindFromService(this);
        super.onDestroy();
    }
	/**
	 * If binding cannot start, the QUIT message shows the error dialog. The refresh loop starts at
	 * once; with no service yet, refreshNow returns 500, so the first redraw waits half a second.
	 */
	public void onStart() {
        super.onStart();
        paused = false;
        
        if (mService == null) 
    		if(!Utils.bindToService(this, osc)) mHandler.sendEmptyMessage(QUIT);

        /* update information */
        IntentFilter f = new IntentFilter();
        f.addAction(MusicPlaybackService.PLAYSTATE_CHANGED);
        f.addAction(MusicPlaybackService.META_CHANGED);
        f.addAction(MusicPlaybackService.PLAYBACK_COMPLETE);
        registerReceiver(mStatusListener, new IntentFilter(f));
        
        
        long next = refreshNow();
        queueNextRefresh(next);
    }
    /**
     * An intent from outside the app that carries data replaces the queue with a one-track queue
     * for that Uri string before the views are redrawn from the service.
     */
    public void onResume() {
    	Intent intent = getIntent();
 
 		if(!intent.getBooleanExtra(EXTRA_INTRA_INTENT, false) && intent.getData()!=null){
 			MQueue.Manager.oneshot(intent.getData().toString());
 		}
        updateTrackInfo();
        setPauseButtonImage();
        setShuffleButtonImage();
        setRepeatButtonImage();
        
        super.onResume();
    }
    /**
     * Rebuilds the layout for the new orientation, which also replaces the album-art worker, then
     * draws the buttons and track info again with lyric fetching held off.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
    	super.onConfigurationChanged(newConfig);
    	decideOrientation();
    	initView();
    	setButtons();
    	mPreventGetLyric = true;
    	updateTrackInfo();
    	mPreventGetLyric = false;
    }
    /**
     * Inflates the landscape or portrait layout and returns true when a fixed orientation was
     * requested while the display still shows the other one.
     */
    private boolean decideOrientation(){
    	boolean orientationMismatch = false;
    	/* check if sensor is active */
    	if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_sensor_key", true)){
    		// With sensor rotation (the default), only ROTATION_90 picks the landscape layout;
    		// ROTATION_0, 180 and 270 all get the portrait layout.
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    		if( getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_90 ){ 
    			setContentView(R.layout.music_play_landscape);
    			orientationMismatch = false;
    		}
    		else{ 
    			setContentView(R.layout.music_play_portrait);
    			orientationMismatch = false;
    		}
    	}else{ // fixed orientation
    		// check what the orientation is
    		switch(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_fixed_orientation_key", "0"))){
    			// The fixed orientation comes from preference "0" for landscape, "1" or "2" for
    			// portrait, and "3" for sensor.
    			case 0://landscape
    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    				setContentView(R.layout.music_play_landscape);
    				// For example, landscape requested while the display is at ROTATION_0 reports
    				// a mismatch, because the display has not turned yet.
    				orientationMismatch = (getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_0);
    				break;
    			case 1://portrait
    			case 2://portrait
    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    				setContentView(R.layout.music_play_portrait);
    				orientationMismatch = (getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_90);
    				break;
    			// No break here: after requesting sensor rotation, control falls into default,
    			// which chooses the layout from the current rotation as in the branch above.
    			case 3://sensor
    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    			default:
    				if( getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_90 ){ 
    	    			setContentView(R.layout.music_play_landscape);
    	    			orientationMismatch = false;
    	    		}
    	    		else{ 
    	    			setContentView(R.layout.music_play_portrait);
    	    			orientationMismatch = false;
    	    		}
    		}
    	}
    	return orientationMismatch;
    }
    private void initView(){
    	// A rebuild replaces the worker, so the old one's thread is ended first.
    	if (mAlbumArtWorker != null)
    		mAlbumArtWorker.quit();
    	// The Worker constructor blocks until its thread has a Looper, so getLooper on the next
    	// line never returns null.
    	mAlbumArtWorker = new Worker("album art worker");
        mAlbumArtHandler = new AlbumArtHandler(mAlbumArtWorker.getLooper());
        
    	_CurrentTime = (TextView) findViewById(R.id.currenttime);
        _TotalTime = (TextView) findViewById(R.id.totaltime);
        mProgress = (ProgressBar) findViewById(android.R.id.progress);
        
        _PlaylistName = (TextView)findViewById(R.id.mp_playlist);
        _PlaylistName.setTextColor(Color.rgb(200, 200, 200));
        _PlaylistName.setSelected(true);
        _PlaylistName.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				backToPlayList();
			}
		});
        _TrackName = (TextView)findViewById(R.id.mp_trackname);
        _TrackName.setTextColor(Color.rgb(210, 210, 210));
        _TrackName.setSelected(true);
        _TrackName.setOnClickListener(mSearchListener);
        _ArtistName = (TextView)findViewById(R.id.mp_artist_name);
        _ArtistName.setTextColor(Color.rgb(190, 190, 190));
        _ArtistName.setSelected(true);
        _ArtistName.setOnClickListener(mSearchListener);
        _AlbumName = (TextView)findViewById(R.id.mp_album_name);
        _AlbumName.setTextColor(Color.rgb(190, 190, 190));
        _AlbumName.setSelected(true);
        _AlbumName.setOnClickListener(mSearchListener);
        
        // Gestures on the album art are attached only if the preference is on; onGestureDone
        // checks the same preference again.
        _AlbumImage = (AlbumView)findViewById(R.id.mp_albumart);
        /* check preference for accepting gestures on album art. */
        if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
        				getBoolean("pref_use_gestures_music_key", true))
        	_AlbumImage.setOnTouchListener(mGestureListener);
        
        _DirectLyric = (TextView)findViewById(R.id.mp_lyric_direct);
        _Switcher = (ImageButton)findViewById(R.id.mp_switch_display);
        _Switcher.setOnClickListener(mSwitchListener);
        
        _PlaybackRating = (RatingBar)findViewById(R.id.playvack_rating);
        _PlaybackRating.setOnRatingBarChangeListener(mRatingChangeListener);
        _PrevButton = (RepeatingImageButton)findViewById(R.id.prev);
        _PrevButton.setOnClickListener(mPrevListener);
        // A long press on prev calls mRewListener with the hold time and repeat count, while a
        // short tap still reaches mPrevListener.
        _PrevButton.setRepeatListener(mRewListener, 260);
        // Swaps in the pressed image on down and back on up, and returns false so the button still
        // handles the click and repeat itself.
        _PrevButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					_PrevButton.setImageResource(R.drawable.ic_mp_prev_pressed_btn);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					_PrevButton.setImageResource(R.drawable.ic_mp_prev_btn);
				}
				return false;
			}
		});
        _PauseButton = (ImageButton)findViewById(R.id.pause);
        // The pause button gets the first focus, so key navigation starts on it.
        _PauseButton.requestFocus();
        _PauseButton.setOnClickListener(mPauseListener);
        _PauseButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					setPauseButtonImagePressed();
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					setPauseButtonImage();
				}
				return false;
			}
		});
        
        _NextButton = (RepeatingImageButton)findViewById(R.id.next);
        _NextButton.setOnClickListener(mNextListener);
        _NextButton.setRepeatListener(mFfwdListener, 260);
        _NextButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					_NextButton.setImageResource(R.drawable.ic_mp_next_pressed_btn);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					_NextButton.setImageResource(R.drawable.ic_mp_next_btn);
				}
				return false;
			}
		});
        _ShuffleButton = (ImageButton)findViewById(R.id.shuffle);
        _ShuffleButton.setOnClickListener(mShuffleListener);
        _RepeatButton = (ImageButton)findViewById(R.id.repeat);
        _RepeatButton.setOnClickListener(mRepeatListener);
        // Only a SeekBar can be dragged; a plain ProgressBar in the layout just shows progress.
        if (mProgress instanceof SeekBar) {
            SeekBar seeker = (SeekBar) mProgress;
            seeker.setOnSeekBarChangeListener(mSeekListener);
        }
        // Progress runs from 0 to 1000 (per mille); refreshNow and the seek listener use the same
        // scale.
        mProgress.setMax(1000);
    }
    private void setInfoContent(){
    	/* Check if view finished initializing. */
    	if(_AlbumImage == null || _DirectLyric == null)return;
    	
    	// Hides the lyric TextView and its ScrollView parent together; the lyric view is expected
    	// to sit directly inside a ScrollView.
    	if(currentContent == 0){
	    	_AlbumImage.setVisibility(View.VISIBLE);
	    	_DirectLyric.setVisibility(View.GONE);
	    	((ScrollView)_DirectLyric.getParent()).setVisibility(View.GONE);
    	}else{
	    	_AlbumImage.setVisibility(View.GONE);
	    	// Lyrics are fetched each time the lyric view is shown, except during a configuration
	    	// rebuild, on a thread of their own; only the newest request's answer is shown.
	    	if(!mPreventGetLyric){
	    		// The loading text shows until the thread answers.
	    		mLyrics = getString(R.string.loading_message);
	    		// For example, two switches in a row start requests 1 and 2; if request 1 finishes
	    		// last, it sees 1 != 2 on the UI thread and is dropped.
	    		final int request = ++mLyricRequest;
	    		new Thread() {
	    			public void run() {
	    				final CharSequence lyrics = parseLyric();
	    				runOnUiThread(new Runnable() {
	    					public void run() {
	    						if (request != mLyricRequest) return;
	    						mLyrics = lyrics;
	    						_DirectLyric.setText(mLyrics);
	    					}
	    				});
	    			}
	    		}.start();
	    	}
	    	// Shows the current mLyrics at once: the loading message on a fetch, or the text kept
	    	// from before during a rebuild.
	    	_DirectLyric.setText(mLyrics);
	    	_DirectLyric.setVisibility(View.VISIBLE);
	    	((ScrollView)_DirectLyric.getParent()).setVisibility(View.VISIBLE);
    	}
    }
    /**
     * The playback position when a long press began; each repeat seeks relative to it, not to the
     * previous seek.
     */
    private long mStartSeekPos = 0;
    
    /**
     * repcnt 0 records the start; later repeats turn the hold time into a seek distance, and a
     * negative repcnt makes the final seek and clears the position override.
     */
    private void scanBackward(int repcnt, long delta) {
        if(mService == null) return;
        try {
            if(repcnt == 0) {
                mStartSeekPos = mService.position();
                mLastSeekEventTime = 0;
            } else {
                long newpos;
                // For example, held 3000 ms, the jump is 30000 ms; held 8000 ms, it is 50000 +
                // 3000 * 40 = 170000 ms.
                if(delta < 5000) {
                    // seek at 10x speed for the first 5 seconds
                    delta = delta * 10; 
                } else { 
                    // seek at 40x after that
                    delta = 50000 + (delta - 5000) * 40;
                }
                newpos = mStartSeekPos - delta;
                // For example, starting at 20000 with a jump of 30000 gives -10000; after prev on
                // a 200000 ms track, both values gain 200000, so newpos is 190000 and later
                // repeats count from the new track.
                if(newpos < 0) {
                    // move to previous track
                    mService.prev();
                    long duration = mService.duration();
                    mStartSeekPos += duration;
                    newpos += duration;
                }
                // Seeks only when the jump has grown more than 250 ms since the last seek, or on
                // the final call, so the service is not flooded; refreshNow still shows every step
                // through mPosOverride.
                if( (delta - mLastSeekEventTime > 250) || repcnt < 0) {
                    mService.seek(newpos);
                    mLastSeekEventTime = delta;
                }
                if(repcnt >= 0) {
                    mPosOverride = newpos;
                } else {
                    mPosOverride = -1;
                }
                refreshNow();
            }
        } catch (RemoteException ex) {
        }
    } 

    
    /**
     * Mirrors scanBackward with the same speed curve, seek throttling and override handling, but
     * moves forward and rolls over into the next track.
     */
    private void scanForward(int repcnt, long delta) {
        if(mService == null) return;
        try {
            if(repcnt == 0) {
                mStartSeekPos = mService.position();
                mLastSeekEventTime = 0;
            } else {
                long newpos;
                if(delta < 5000) {
                    // seek at 10x speed for the first 5 seconds
                    delta = delta * 10; 
                } else { 
                    // seek at 40x after that
                    delta = 50000 + (delta - 5000) * 40;
                }
                newpos = mStartSeekPos + delta;
                // The duration is read before next(), so the subtraction below uses the length of
                // the track being left.
                long duration = mService.duration();
                // For example, starting at 190000 on a 200000 ms track with a jump of 30000 gives
                // 220000; after next, both values lose 200000 and playback seeks to 20000 in the
                // new track.
                if(newpos >= duration) {
                    // move to next track
                    mService.next();
                    mStartSeekPos -= duration;
                    newpos -= duration;
                }
                if( (delta - mLastSeekEventTime > 250) || repcnt < 0){
                    mService.seek(newpos);
                    mLastSeekEventTime = delta;
                }
                if(repcnt >= 0) {
                    mPosOverride = newpos;
                } else {
                    mPosOverride = -1;
                }
                refreshNow();
            }
        } catch (RemoteException ex) {
        }
    }
   
    /**
     * With no file loaded, LAST_MUSIC is cleared and startPlayback opens the intent's data;
     * otherwise this toggles between pause and play. Either way the time and button are redrawn at
     * once.
     */
    public void doPauseResume() {
        try {
            if(mService != null) {
                if (mService.getPath() == null) {
                	MConfig.update(getApplicationContext(), MConfig.LAST_MUSIC, "");
                	startPlayback();
                } else if(mService.isPlaying()) {
                    mService.pause();
                } else {
                    mService.play();
                }
                refreshNow();
                setPauseButtonImage();
            }
        } catch (RemoteException ex) {
        }
    }
    /**
     * Handles progress refresh, the service error dialog and decoded album art.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH:
                    // Each REFRESH queues the next one after the delay refreshNow returns, forming
                    // a loop that runs until paused is set.
                    long next = refreshNow();
                    queueNextRefresh(next);
                    break;
                    
                case QUIT:
                    // The dialog cannot be cancelled, so its one button, which finishes the
                    // activity, is the only way out.
                    new AlertDialog.Builder(MusicPlayActivity.this)
                        .setTitle(R.string.service_start_error_title)
                        .setMessage(R.string.service_start_error_msg)
                        .setPositiveButton(R.string.service_start_error_button,
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
                    break;
                    
                case ALBUM_ART_DECODED:
                    // obj is null for the delayed placeholder message from AlbumArtHandler, and a
                    // decoded Bitmap otherwise.
                    _AlbumImage.setArtwork((Bitmap)msg.obj);
                    _AlbumImage.invalidate();
                    break;
            }
        }
    };
    
    /**
     * Redraws the time and progress and returns how many milliseconds to wait before the next
     * refresh; 500 is returned when there is no service or the call fails.
     */
    private long refreshNow() {
        if(mService == null)
            return 500;
        try {
            long pos = mPosOverride < 0 ? mService.position() : mPosOverride;
            // Waits until the next whole second of the track, for example 660 ms at position
            // 12340.
            long remaining = 1000 - (pos % 1000);
            // A negative position or an unknown duration of 0 shows "--:--" and a full bar
            // instead.
            if ((pos >= 0) && (mDuration > 0)) {
                _CurrentTime.setText(Tools.MSecToMMMSS((int)pos));

                if (mService.isPlaying()) {
                    _CurrentTime.setVisibility(View.VISIBLE);
                } else {
                    // blink the counter
                    int vis = _CurrentTime.getVisibility();
                    // While not playing, the counter switches visibility on each refresh, and the
                    // 500 ms delay makes it blink twice a second.
                    _CurrentTime.setVisibility(vis == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                    remaining = 500;
                }
                
                // For example, 60000 ms into a 240000 ms track gives 1000 * 60000 / 240000 = 250.
                mProgress.setProgress((int) (1000 * pos / mDuration));
            } else {
            	_CurrentTime.setText("--:--");
                mProgress.setProgress(1000);
            }
            return remaining;
        } catch (RemoteException ex) {
        }
        return 500;
    }

   
    /**
     * REPEAT_ALL and REPEAT_CURRENT have their own images; any other mode shows the off image.
     */
    private void setRepeatButtonImage() {
       if(mService == null) return;
        try {
            switch(mService.getRepeatMode()) {
                case MQueue.REPEAT_ALL:
                	_RepeatButton.setImageResource(R.drawable.ic_mp_repeat_all_btn);
                    break;
                case MQueue.REPEAT_CURRENT:
                	_RepeatButton.setImageResource(R.drawable.ic_mp_repeat_single_btn);
                    break;
                default:
                	_RepeatButton.setImageResource(R.drawable.ic_mp_repeat_off_btn);
                    break;
            }
        } catch (RemoteException ex) {
        }
    }
    
   
    /**
     * Only SHUFFLE_NONE shows the off image; any other mode shows it as on.
     */
    private void setShuffleButtonImage() {
        if(mService == null) return;
        try {
            switch(mService.getShuffleMode()) {
                case MQueue.SHUFFLE_NONE:
                	_ShuffleButton.setImageResource(R.drawable.ic_mp_shuffle_off_btn);
                    break;
                default:
                	_ShuffleButton.setImageResource(R.drawable.ic_mp_shuffle_on_btn);
                    break;
            }
        } catch (RemoteException ex) {
        }
    }
    
    /**
     * Shows the pause image only while the service reports playing; with no service, it shows
     * play.
     */
    private void setPauseButtonImage() {
        try {
            if(mService != null && mService.isPlaying()) { 

            	_PauseButton.setImageResource(R.drawable.ic_mp_pause_btn);
            } else { 
            	_PauseButton.setImageResource(R.drawable.ic_mp_play_btn);
            }
        } catch (RemoteException ex) {
        }
    }
    
    /**
     * The pressed images follow the same play/pause rule as setPauseButtonImage; the touch
     * listener sets them on down and restores them on up.
     */
    private void setPauseButtonImagePressed() {
        try {
            if(mService != null && mService.isPlaying()) { 
            	_PauseButton.setImageResource(R.drawable.ic_mp_pause_pressed_btn);
            } else { 
            	_PauseButton.setImageResource(R.drawable.ic_mp_play_pressed_btn);
            }
        } catch (RemoteException ex) {
        }
    }
    
  
    private View.OnClickListener mShuffleListener = new View.OnClickListener() {
        public void onClick(View v) {
        	toggleShuffle();
        }
    };
    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            doPauseResume();
        }
    };
    /**
     * Only changes made by the user reach the service, so the setRating calls in updateTrackInfo
     * and onRating do not send the value back; a fractional rating like 3.5 is cut to 3.
     */
    private RatingBar.OnRatingBarChangeListener mRatingChangeListener = new RatingBar.OnRatingBarChangeListener(){
    	@Override
    	public void onRatingChanged(RatingBar ratingBar, float rating,
    			boolean fromUser) {
    		if(fromUser && mService != null){
    			try {
					mService.setRating((int)rating);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
    		}
    	}
    };
    private View.OnClickListener mRepeatListener = new View.OnClickListener() {
        public void onClick(View v) {
        	cycleRepeat();
        }
    };
 
    private View.OnClickListener mNextListener = new View.OnClickListener() {
        public void onClick(View v) {
            next();
        }
    };
    
    private View.OnClickListener mPrevListener = new View.OnClickListener() {
        public void onClick(View v) {
            prev();
        }
    };
    
    private void toggleShuffle() {
    	if(mService == null) return;
        try {
        	int shuffle = mService.getShuffleMode();
            // Shuffle on and repeat-single are kept exclusive. Turning shuffle on changes
            // repeat-single to repeat-all.
            if(shuffle == MQueue.SHUFFLE_NONE){
                // Turning shuffle on while repeat-single is set also switches repeat to all and
                // redraws that button.
                mService.setShuffleMode(MQueue.SHUFFLE_NORMAL);
                if (mService.getRepeatMode() == MQueue.REPEAT_CURRENT) {
                    mService.setRepeatMode(MQueue.REPEAT_ALL);
                    setRepeatButtonImage();
                }
                showToast(R.string.shuffle_on_notify);
            } else if(shuffle == MQueue.SHUFFLE_NORMAL){
                mService.setShuffleMode(MQueue.SHUFFLE_NONE);
                showToast(R.string.shuffle_off_notify);
            } else {
                // A mode other than none or normal is only logged and left unchanged, though the
                // shuffle image is still redrawn below.
                Log.e("MeridianPlayer MusicPlayActivity", "Invalid shuffle mode: " + shuffle);
            }
            setShuffleButtonImage();
        } catch (RemoteException ex) {
        }
    }
    
    private void cycleRepeat() {
        if(mService == null) return;
        try {
        	int mode = mService.getRepeatMode();
            // Repeat cycles off, all, single, off. Entering single turns shuffle off.
            if(mode == MQueue.REPEAT_NONE){
                // Any mode other than none or all, repeat-single included, falls to the last
                // branch and becomes none.
                mService.setRepeatMode(MQueue.REPEAT_ALL);
                showToast(R.string.repeat_all_notify);
            } else if(mode == MQueue.REPEAT_ALL){
                mService.setRepeatMode(MQueue.REPEAT_CURRENT);
                if (mService.getShuffleMode() != MQueue.SHUFFLE_NONE) {
                    mService.setShuffleMode(MQueue.SHUFFLE_NONE);
                    setShuffleButtonImage();
                }
                showToast(R.string.repeat_one_notify);
            } else {
                mService.setRepeatMode(MQueue.REPEAT_NONE);
                showToast(R.string.repeat_none_notify);
            }
            setRepeatButtonImage();
        } catch (RemoteException ex) {
        }
        
    }
    
    /**
     * Skips to the next track in the service; the broadcast receiver redraws the screen when the
     * metadata changes.
     */
    public void next() {
        if (mService == null) return ;
        try {
            mService.next();
        } catch (RemoteException ex) {
        }
    }
    /**
     * Within the first 7 seconds, this goes to the previous track; later it restarts the current
     * one, so at 6500 ms it steps back and at 45000 ms it restarts.
     */
    public void prev() {
        if (mService == null) return ;
        try {
            if (mService.position() < 7000) {
                mService.prev();
            } else {
                mService.seek(0);
                MConfig.update(getApplicationContext(), MConfig.LAST_MUSIC, "");
                mService.play();
            }
        } catch (RemoteException ex) {
        }
    }
    /**
     * Removing any queued REFRESH before sending keeps at most one refresh pending; the message
     * obtained above is not queued yet, so the removal does not touch it.
     */
    private void queueNextRefresh(long delay) {
        if (!paused) {
            Message msg = mHandler.obtainMessage(REFRESH);
            mHandler.removeMessages(REFRESH);
            mHandler.sendMessageDelayed(msg, delay);
        }
    }
    
    /**
     * Id shared by showDialog, onCreateDialog and onPrepareDialog for the rating dialog.
     */
    private final static int DIALOG_ID_RATING = 0;
    
    /**
     * Redraws every track field from the service. A RemoteException, or no file loaded, closes the
     * screen, and any other exception is logged and reported through Utils.sendLog.
     */
    private void updateTrackInfo() {
    	try{
	        if (mService == null)
	        	return;
	        try {
	            String path = mService.getPath();
	            if (path == null) {
	                finish();
	                return;
	            }
	            // When no queue is loaded in memory, the stored one is restored or, failing that,
	            // a one-track queue is built from the playing path.
	            if(!MQueue.Manager.exists()){
		            if(MQueue.isStored(getApplicationContext())){
		                MQueue.Manager.restore(getApplicationContext());
		            }else{
		            	MQueue.Manager.oneshot(path);
		            }
	            }
	            _PlaylistName.setText(MQueue.Manager.getName()==null?"":MQueue.Manager.getName());
	            String artistName = mService.getArtistName();
	            String albumName = mService.getAlbumName();
	            String composerName = mService.getComposerName();
	            // A null or empty composer adds nothing; for example, album "A" with composer "B"
	            // shows "A - B".
	            if ( composerName==null )
	            	composerName = "";
	            else
	            	if ( composerName.length() > 0 ) composerName = " - " + composerName;            
	            _ArtistName.setText( artistName );
	            _AlbumName.setText( albumName + composerName );
	            _TrackName.setText(mService.getTrackName());
	            
	            // Both the stored duration and the total-time label are refreshed here, and
	            // refreshNow scales the progress bar by them.
	            mDuration = mService.duration();
	            _TotalTime.setText(Tools.MSecToMMMSS( (int)mDuration ));
	            _PlaybackRating.setRating(mService.getRating());
	            // Drops any art request not yet handled, so the worker decodes only the latest
	            // album id.
	            mAlbumArtHandler.removeMessages(GET_ALBUM_ART);
	            mAlbumArtHandler.obtainMessage(GET_ALBUM_ART, mService.getAlbumId(), 0).sendToTarget();
	            
	            // Reapplies the art-or-lyrics choice, which starts a new lyric fetch when the
	            // lyric view is showing and mPreventGetLyric is false.
	            setInfoContent();
	            ((ScrollView)_DirectLyric.getParent()).scrollTo(0, 0);
	            // The lyric scroll position returns to the top for the new track.
	            _DirectLyric.scrollTo(0, 0);
	        } catch (RemoteException ex) {
	            finish();
	        } 
    	}catch (Exception e) {
    		Log.e("MeridianPlayer", "MusicPlayActivity", e);
    		Utils.sendLog(this);
		}
        
    }
    
    /**
     * Runs a Looper on its own thread, so that mAlbumArtHandler can decode artwork away from the
     * UI thread.
     */
    private class Worker implements Runnable {
        /**
         * Guards mLooper, which is handed from the new thread to the constructor.
         */
        private final Object mLock = new Object();
        private Looper mLooper;

        /**
         * Creates a worker thread with the given name. The thread
         * then runs a {@link android.os.Looper}.
         * @param name A name for the new thread
         */
        Worker(String name) {
            // The thread runs this object's run method, which prepares the Looper and wakes the
            // waiting constructor.
            Thread t = new Thread(null, this, name);
            // Lowest priority, so decoding competes less with the UI thread.
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            // Waits in a loop until run has set mLooper; an interrupt is ignored and the wait
            // starts again.
            synchronized (mLock) {
                while (mLooper == null) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        public Looper getLooper() {
            return mLooper;
        }

        public void run() {
            // The Looper is prepared and published while holding the lock, then notifyAll wakes
            // the constructor.
            synchronized (mLock) {
                Looper.prepare();
                mLooper = Looper.myLooper();
                mLock.notifyAll();
            }
            // loop() runs outside the lock, so the constructor can take the lock back and return;
            // it runs until quit is called.
            Looper.loop();
        }

        /**
         * Ends the message loop, which lets run return and the thread finish; initView and
         * onDestroy call it before dropping the worker.
         */
        public void quit() {
            mLooper.quit();
        }
    }
    /**
     * Runs on the Worker's thread and decodes the cover for the album id in arg1, then hands the
     * result to mHandler on the UI thread.
     */
    public class AlbumArtHandler extends Handler {
        /**
         * Album id of the artwork last shown; -1 means the default artwork or none.
         */
        private int mAlbumId = -1;
        
        public AlbumArtHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg)
        {
        	int albumid = msg.arg1;
            // The decode is skipped when the album id matches the last one and is not negative, so
            // repeated track info for one album does not decode again.
            if (msg.what == GET_ALBUM_ART && (mAlbumId != albumid || albumid < 0)) {
            	// clear the artwork if decoding takes a while
            	Message numsg = mHandler.obtainMessage(ALBUM_ART_DECODED, null);
                // If decoding takes longer than 300 ms, the old cover is cleared; a faster decode
                // cancels this placeholder before it arrives.
                mHandler.removeMessages(ALBUM_ART_DECODED);
                mHandler.sendMessageDelayed(numsg, 300);
                
                Bitmap bm = Utils.getArtwork(MusicPlayActivity.this, albumid);
                // A missing cover falls back to the id -1 artwork; mAlbumId then becomes -1, so a
                // later request for the same album tries again.
                if (bm == null) {
                    bm = Utils.getArtwork(MusicPlayActivity.this, -1);
                    albumid = -1;
                }
                // If even the fallback is null, nothing more is sent and the placeholder clears
                // the image after 300 ms.
                if (bm != null) {
                	// send completed albumart decoding
                	numsg = mHandler.obtainMessage(ALBUM_ART_DECODED, bm);
                    mHandler.removeMessages(ALBUM_ART_DECODED);
                    mHandler.sendMessage(numsg);
                }
                mAlbumId = albumid;
            }
        }
    }
    /**
     * Collects the lines after the first line containing <pre> up to the text before </pre>. Text
     * on the opening <pre> line itself is dropped. It returns an empty string if no <pre> appears,
     * and "No Network" on any failure. The request runs on the calling thread, and its
     * connection is shut down either way.
     */
    private CharSequence parseLyric() {
    	String s;
        DefaultHttpClient cli = new DefaultHttpClient();
        try{
        	// Artist and track names from the service are encoded into the query of a plain HTTP
        	// GET; this runs on the thread started by setInfoContent, not the UI thread.
        	String uri = "http://lyricwiki.org/api.php?artist="+Uri.encode(mService.getArtistName())+"&song="+Uri.encode(mService.getTrackName());
            HttpGet http = new HttpGet(uri);
            HttpResponse response = cli.execute(http);
            InputStream is = response.getEntity().getContent();
            // Reads the reply line by line through an 8192-character buffer.
            BufferedReader in = new BufferedReader(new InputStreamReader(is), 8192);
            StringBuilder builder = new StringBuilder();
            String line;
            boolean started = false;
            line = in.readLine();
            while (line != null) {
            	if(started){
            		// For example, the line "la la</pre>" adds "la la" without a newline and ends
            		// the loop; earlier lines are added with a newline.
            		if(line.contains(("</pre>"))){
            			builder.append(line.substring(0, line.indexOf("</pre>")));
            			break;
            		}
            		builder.append(line + "\n");
            	}else if(line.contains("<pre>")){
            		started=true;
            	}
                line = in.readLine();
            }
            in.close();
            is.close();
            s = builder.toString();
        }catch (Exception e) {
        	s = "No Network";
        }finally {
        	cli.getConnectionManager().shutdown();
        }
    	return s;
    }
    
    /**
     * Keeps the screen in step with the service: a track change redraws everything, while
     * play-state and completion events only change the pause image.
     */
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(MusicPlaybackService.META_CHANGED)) {
                updateTrackInfo();
                setPauseButtonImage();
                // A 1 ms delay makes the time and progress redraw almost at once for the new
                // track.
                queueNextRefresh(1);
            } else if (action.equals(MusicPlaybackService.PLAYBACK_COMPLETE)) {
            	setPauseButtonImage();
            } else if (action.equals(MusicPlaybackService.PLAYSTATE_CHANGED)) {
                setPauseButtonImage();
            }
        }
    };
    /**
     * Used only by the bind in onCreate; it stores the service, also sets Utils.sService when that
     * is still null, and plays the intent's data by the same rule as startPlayback.
     */
    private ServiceConnection pre_osc = new ServiceConnection() {
        public void onServiceConnected(ComponentName classname, android.os.IBinder obj) {
        	mService = IMusicPlaybackService.Stub.asInterface(obj);
        	if (Utils.sService == null) Utils.sService = mService;
        	
        	Intent intent = getIntent();
            Uri uri = intent.getData();
            if (uri != null && uri.toString().length() > 0) {
                // If intent's data is not empty, then play files in it 
                String filename;
                // A file Uri plays from its filesystem path; any other scheme is passed to the
                // service as the full Uri string.
                if (uri.getScheme().equals("file")) {
                    filename = uri.getPath();
                } else {
                    filename = uri.toString();
                }
                try {
                    // The file is reopened unless something is already playing and the launch came
                    // from inside the app; an outside intent always restarts playback with its
                    // file.
                    if(!mService.isPlaying() || !getIntent().getBooleanExtra(EXTRA_INTRA_INTENT, false)){
                        mService.stop();
                        mService.openfile(filename);
                        mService.play();
                    }
                } catch (Exception ex) {
                    Log.d("MediaPlaybackActivity", "couldn't start playback: " + ex);
                } 
            }
        }
        public void onServiceDisconnected(ComponentName classname) {}
     };
    /**
     * Main connection from onStart: it loads the intent's file, applies the stored modes and keeps
     * the screen only if the service then has something loaded.
     */
    private ServiceConnection osc = new ServiceConnection() {
            public void onServiceConnected(ComponentName classname, android.os.IBinder obj) {
            	mService = IMusicPlaybackService.Stub.asInterface(obj);
            	if (Utils.sService == null) Utils.sService = mService;
            	
            	// Stopping first makes startPlayback's isPlaying check false, so even an intra-app
            	// launch opens the new file.
            	if (getIntent().getBooleanExtra(EXTRA_LAUNCH_NEW, false)){
					try {
						if(mService.isPlaying())
							mService.stop();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
            	}
                startPlayback();
                
                try{
                	// The stored repeat and shuffle modes, each defaulting to "0", are applied
                	// after playback starts.
                	mService.setRepeatMode(Integer.parseInt(MConfig.get(getApplicationContext(), MConfig.REPEAT_MODE_MUSIC, "0")));
                	mService.setShuffleMode(Integer.parseInt(MConfig.get(getApplicationContext(), MConfig.SHUFFLE_MODE_MUSIC, "0")));
                }catch (RemoteException e) {}
                try {
					// Something playing or loaded keeps the screen, and its buttons are made
					// visible and drawn.
					if (mService.isPlaying() || mService.getPath() != null ) {
						setButtons();
						return;
					}
                } catch (RemoteException ex) {
                }
                // nothing to play: go back to the main screen
                if(getIntent().getData() == null){
                	Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClass(MusicPlayActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                // Nothing to play closes this screen; the main screen was opened above only when
                // the intent carried no data.
                finish();
            }
            public void onServiceDisconnected(ComponentName classname) {}
        };
        
        /**
         * Shows the repeat and shuffle buttons and draws all three toggle images from the
         * service's current modes.
         */
        private void setButtons(){
        	_RepeatButton.setVisibility(View.VISIBLE);
        	_ShuffleButton.setVisibility(View.VISIBLE);
        	setRepeatButtonImage();
            setShuffleButtonImage();
            setPauseButtonImage();
        }
        
        /**
         * Opens the intent's data by the same rule as pre_osc, then redraws the track info and
         * restarts the refresh loop.
         */
        private void startPlayback() {
        	
            if(mService == null)
                return;
            
            Intent intent = getIntent();
            Uri uri = intent.getData();
            // An intent with no data, or with empty data, only redraws and restarts the refresh
            // loop; if the service has no file, updateTrackInfo then closes the screen.
            if (uri != null && uri.toString().length() > 0) {
                // If intent's data is not empty, then play files in it 
                String filename;
                if (uri.getScheme().equals("file")) {
                    filename = uri.getPath();
                } else {
                    filename = uri.toString();
                }
                try {
                    if(!mService.isPlaying() || !getIntent().getBooleanExtra(EXTRA_INTRA_INTENT, false)){
                        mService.stop();
                        mService.openfile(filename);
                        mService.play();
                    }
                } catch (Exception ex) {
                    Log.d("MediaPlaybackActivity", "couldn't start playback: " + ex);
                } 
            }
    
            updateTrackInfo();
            
            long next = refreshNow();
            queueNextRefresh(next);
        }
        
        /**
         * Passes the hold time and repeat count of a long press on prev to scanBackward, in the
         * reverse order of the callback's parameters.
         */
        private RepeatingImageButton.RepeatListener mRewListener = 
            new RepeatingImageButton.RepeatListener() {
            public void onRepeat(View v, long howlong, int repcnt) {
                scanBackward(repcnt, howlong);
            }
        };
        /**
         * Passes the hold time and repeat count of a long press on next to scanForward.
         */
        private RepeatingImageButton.RepeatListener mFfwdListener = 
            new RepeatingImageButton.RepeatListener() {
            public void onRepeat(View v, long howlong, int repcnt) {
                scanForward(repcnt, howlong);
            }
        };
        /**
         * Dragging the seek bar seeks at most once per 250 ms of real time, and mPosOverride keeps
         * the display on the dragged position.
         */
        private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
            // Resetting the timestamp lets the first move of a new drag seek at once.
            public void onStartTrackingTouch(SeekBar bar) {
                mLastSeekEventTime = 0;
            }
            public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                if (mService == null || !fromuser) return;
                long now = SystemClock.elapsedRealtime();
                if((now - mLastSeekEventTime) > 250) {
                	mLastSeekEventTime = now;
                    // For example, progress 500 on a 240000 ms track seeks to 120000 ms.
                    mPosOverride = mDuration * progress / 1000;
                    try {
                        mService.seek(mPosOverride);
                    } catch (RemoteException ex) {
                    }
                }
            }
            // Releasing the bar returns the display to the service's reported position.
            public void onStopTrackingTouch(SeekBar bar) {
                mPosOverride = -1;
            }
        };
        
        /**
         * One Toast is reused and its text replaced, so quick toggles change the message shown
         * instead of queueing new toasts.
         */
        private void showToast(int resid) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            mToast.setText(resid);
            mToast.show();
        }
        
        /**
         * Finds the media id whose DATA column equals the playing path and adds that one track to
         * the playlist; if no row matches, nothing is added.
         */
        private void addToPlayList(int playlistid){
    		try {
				Cursor songID = getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[]{MediaStore.MediaColumns._ID}, 
						MediaStore.MediaColumns.DATA+"=?",
	            		new String[]{mService.getPath()} , 
	            		null);
	    		if(songID.moveToFirst())
					PlaylistIndex.addToPlaylist(getApplicationContext(),new int[]{songID.getInt(0)},playlistid);
				songID.close();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }
        /**
         * The path is read before next(), because afterwards getPath returns the following track.
         * The folder goes into LAST_DIR, the file is deleted, and the browser is flagged to redraw
         * its list.
         */
        public void deletePlaying(){
        	try {
				File file = new File(mService.getPath());
				mService.next();
				MConfig.update(getApplicationContext(), MConfig.LAST_DIR, file.getParent());
				Utils.deleteFile(getApplicationContext(), file.getPath());
				BrowserActivity.flag_rerender = true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }
        /**
         * Opens the main screen and closes this one.
         */
        private void backToLibrary(){
        	Intent intent = new Intent(getApplicationContext(),MainActivity.class);
            startActivity(intent);
            finish();
        }
        /**
         * Chooses where to return from the queue name's prefix; names built from a label are read
         * by skipping the label plus two more characters. With no service, it only closes the
         * screen.
         */
        private boolean backToPlayList() {
        	if (mService != null) {
        		String dirname = MQueue.Manager.getName();
        		// A queue named after a folder under /sdcard/ returns to the main screen.
        		if(dirname.startsWith("/sdcard/")){
        					Intent i = new Intent(getApplicationContext(),MainActivity.class);
        					startActivity(i);
        		}else if(dirname.startsWith(getString(R.string.playlist))){
					// For a playlist queue, the remaining name is looked up in the media store to
					// get the playlist id the browser needs.
					Intent i = new Intent(getApplicationContext(),BrowserActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra(MeridianBrowser.KEY_BROWSER_TYPE, MeridianBrowser.TYPE_FREE_PLAYLIST);
					Cursor idCursor = getContentResolver().query(
							MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
							new String[]{MediaStore.Audio.Playlists._ID},
							MediaStore.Audio.Playlists.NAME + "=?",
							new String[]{dirname.substring(getString(R.string.playlist).length()+2)}, 
							null);
	        		// A playlist renamed or deleted since leaves nothing to open.
	        		if(idCursor!=null){
	        			if(idCursor.moveToFirst()){
	        				i.putExtra(FreePlaylistBrowser.KEY_LIST_ID, idCursor.getInt(0));
	        				startActivity(i);
	        			}
	        			idCursor.close();
	        		}
        		}else if(dirname.equals(getString(R.string.all_songs))){
        			Intent intent = new Intent(getApplicationContext(),BrowserActivity.class);
        			intent.putExtra(MeridianBrowser.KEY_BROWSER_TYPE, MeridianBrowser.TYPE_LIST_MUSIC);
        			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	        startActivity(intent);
        		}else if(dirname.equals(getString(R.string.recently_added))){
        			Intent intent = new Intent(getApplicationContext(),BrowserActivity.class);
        			intent.putExtra(MeridianBrowser.KEY_BROWSER_TYPE, MeridianBrowser.TYPE_RECENTLY_ADDED_MUSIC);
        			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	        startActivity(intent);
        		}else{
        			Intent i = new Intent(getApplicationContext(),BrowserActivity.class);
        			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        			String fetch;
        			// For example, with a label of 6 characters, the fetched artist, album or
        			// composer starts at index 8 of the queue name.
        			if(dirname.startsWith(getString(R.string.artist))){
        				i.putExtra(MeridianBrowser.KEY_BROWSER_TYPE, MeridianBrowser.TYPE_INDEX_ARTIST);
        				fetch = dirname.substring(getString(R.string.artist).length()+2);
        			}else if(dirname.startsWith(getString(R.string.album))){
        				i.putExtra(MeridianBrowser.KEY_BROWSER_TYPE, MeridianBrowser.TYPE_INDEX_ALBUM);
        				fetch = dirname.substring(getString(R.string.album).length()+2);
        			}else if(dirname.startsWith(getString(R.string.composer))){
        				i.putExtra(MeridianBrowser.KEY_BROWSER_TYPE, MeridianBrowser.TYPE_INDEX_WRITER);
        				fetch = dirname.substring(getString(R.string.composer).length()+2);
        			}else{
        				// An unrecognised queue name returns without opening anything and without
        				// closing this screen.
        				return true;
        			}
	        		i.putExtra(MusicBrowser.KEY_FETCH, fetch);
	        		startActivity(i);
	        	}
        	}
        	finish();
        	return true;
    	}
		/**
		 * Inflates the menu and fills the add-to-playlist submenu from PlaylistIndex.
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			super.onCreateOptionsMenu(menu);
			getMenuInflater().inflate(R.menu.menu_musicplay, menu);
			PlaylistIndex.makePlaylistMenu(
	         		    getApplicationContext(), 
	         		    menu.findItem(R.id.music_menu_add_to_playlist).getSubMenu());
			return true;
		}
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean ret = true;
			// Ids from 1000 to 2000 inclusive are playlist entries in the submenu; for example,
			// 1007 adds the track to playlist 7.
			if ( item.getItemId() >= 1000 && item.getItemId() <= 2000 ){
				addToPlayList(item.getItemId()-1000);
			}else{
				switch(item.getItemId()){
					case R.id.music_menu_library:
						backToLibrary();
						break;
					case R.id.music_menu_stop_and_back :
						stop_and_back();
						break;
					case R.id.menu_preference:
						Intent intent = new Intent();
						intent.setClass(this, SettingsActivity.class);
						startActivity(intent);
						break;
					// The new playlist's result comes back through onActivityResult under
					// NEW_PLAYLIST.
					case 999: // "new playlist" item of the playlist submenu
						intent = new Intent();
						intent.setClass(this, CreatePlaylist.class);
						intent.putExtra("mode", 0);
						startActivityForResult(intent, NEW_PLAYLIST);
						break;
					// Opening the submenu itself needs no action but still counts as handled.
					case R.id.music_menu_add_to_playlist:
						break;
					case R.id.music_menu_rating:
						showDialog(DIALOG_ID_RATING);
						break;
					case R.id.music_search_lyric:
						try {
							String artistName;
							String trackName;
							// Names are encoded first, so the unknown-tag check compares encoded
							// forms.
							artistName = Uri.encode(mService.getArtistName());
							trackName = Uri.encode(mService.getTrackName());
							// Unknown tags, encoded like the names, are dropped from the query. The
							// "+" separator is added only when both parts are non-empty.
							if(artistName.equalsIgnoreCase(Uri.encode("<unknown>")))
								artistName = "";
							if(trackName.equalsIgnoreCase(Uri.encode("<unknown>")))
								trackName = "";
							intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							// For example, both names give track+artist in the query, while a
							// dropped name leaves only the other one with no separator.
							intent.setData(Uri.parse("http://www.google.com/cse?cx=YOUR_CSE_ID&cof=FORID%3A9&ie=UTF-8&q="+trackName+((trackName.length()==0||artistName.length()==0)?"":"+")+artistName+"&sa=Search"));
					        startActivity(intent);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						
				        break;
					case R.id.music_menu_delete:
						// Deletion runs only after the user confirms; No just closes the dialog.
						AlertDialog.Builder b = new AlertDialog.Builder(this);
						b.setMessage(R.string.confirm_delete);
						b.setTitle(R.string.delete);
						b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								deletePlaying();
							}
						});
						b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {}
							
						});
						b.show();
						break;
					default:
						// Unknown ids return false so the platform's default menu handling runs.
						ret = false;
				}
			}
			return ret;
		}
		/**
		 * Afterwards it returns to the browser the queue came from, which also closes this screen.
		 */
		private void stop_and_back(){
			// Stop playback and reset the stored pause position.
			try {
				mService.stop();
				MConfig.update(getApplicationContext(), MConfig.MUSIC_PAUSED_AT, String.valueOf(0));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	    	backToPlayList();
	    }
		/**
		 * For example, a new playlist Uri whose last path segment is 12 adds the playing track to
		 * playlist 12; a cancelled or empty result adds nothing.
		 */
		protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		    switch (requestCode) {
		    	case NEW_PLAYLIST:
		    		if (resultCode == RESULT_OK) {
			            Uri uri = intent.getData();
			            if (uri != null) {
			            	addToPlayList(Integer.valueOf(uri.getLastPathSegment()));
			            }
			        }
		    		break;
		    }
		}
		/**
		 * Gives the gesture listener the playback position in milliseconds, or -1 when there is no
		 * service or the call fails.
		 */
		@Override
		public int getCurrentPosition() {
			int ret = -1;
			if (mService != null) {
	            try {
	            	ret = (int)(mService.position());
				} catch(RemoteException e){
					e.printStackTrace();
					ret = -1;
				}
			}
			return ret ;
		}
		/**
		 * Seeks relative to the current position, for example from 30000 ms with shift -5000 to
		 * 25000; the value is passed on without limits.
		 */
		@Override
		public void shift(int shift) {
			if(mService!=null){
				try {
					mService.seek(mService.position()+shift);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		/**
		 * Created when the activity is built, with this activity as its callback; initView
		 * attaches it to the album art when gestures are enabled.
		 */
		private MusicControlGestureListener mGestureListener = new MusicControlGestureListener (this);
		
		@Override
		public void onGestureCancel(){}

		/**
		 * "DR" stops and goes back, "UL" restarts the track, "U" is prev, "D" is next, and an
		 * empty gesture toggles pause; any other gesture is ignored.
		 */
		@Override
		public void onGestureDone(String gesture) {
			// be sure we have the service and the gesture is enabled first..
			if(mService!=null && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_use_gestures_music_key", true)){
				if(gesture.equals("DR")){
					stop_and_back();
				}else if(gesture.equals("UL")){
					try {
						mService.seek(0);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}else if(gesture.equals("U")){
					prev();
				}else if(gesture.equals("D")){
					next();
				}else if(gesture.equals("")){
        			doPauseResume();
        		}
			}
			
		}
		/**
		 * Only DIALOG_ID_RATING creates a dialog, a RatingDialog that reports back through
		 * onRating; other ids get null.
		 */
		@Override
		protected Dialog onCreateDialog(int id) {
			Dialog dialog = null;
		    switch(id) {
		    case DIALOG_ID_RATING:
		        dialog = new RatingDialog(this, this);
		        
		        break;
		    default:
		    }
		    return dialog;
		}
		/**
		 * Each time the rating dialog opens, its message is set and it starts at the current
		 * track's rating, or at 0 if the service call fails.
		 */
		@Override
		protected void onPrepareDialog(int id, Dialog dialog) {
		    switch(id) {
		    case DIALOG_ID_RATING:
		    	RatingDialog d = (RatingDialog)dialog;
		    	d.setMessage(getString(R.string.set_rating));
		    	try{
		    		d.setDefaultRating(mService.getRating());
		    	}catch (RemoteException e) {
		    		d.setDefaultRating(0);
				}
		        
		        break;
		    default:
		    }
		}
		/**
		 * Saves the rating in the service, then updates the bar; that update is not marked
		 * fromUser, so mRatingChangeListener does not send it again.
		 */
		@Override
		public void onRating(int rating) {
			try {
				mService.setRating(rating);
				this._PlaybackRating.setRating(rating);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
}
