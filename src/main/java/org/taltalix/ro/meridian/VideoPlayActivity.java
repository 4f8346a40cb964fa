/*
 * Plays a queue of video URIs full screen, with a pop-up message line, a hideable control panel
 * and optional subtitles. The static sQueue holds the list, its cursor and the repeat and shuffle
 * modes; onCreate fills it through initData, and playVideo always plays whatever
 * sQueue.getCurrentUri returns, so next, prev and the completion listener move the cursor first
 * and then call playVideo. Four Timers run on background threads and only post numbered messages
 * to mHandler, which does the view work on the thread that created it. Playback position and the
 * last file are kept in MConfig, so reopening the same file resumes where it stopped.
 */
package org.taltalix.ro.meridian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.taltalix.ro.common.ROGestureListener;
import org.taltalix.ro.common.Tools;
import org.taltalix.ro.meridian.database.MConfig;

public class VideoPlayActivity extends Activity 
		implements ROGestureListener.ROGestureCallback, 
					VideoControlGestureListener.VideoControlGestureCallback, 
					MediaPlayer.OnErrorListener {
	
	/**
	 * Each timer is cancelled and replaced as needed, because a cancelled Timer rejects new tasks
	 * with IllegalStateException; that is why every schedule call below is wrapped in a catch.
	 */
	private Timer mMessageTimer = new Timer();
	private Timer mPanelTimer = new Timer();
	private Timer mProgressTimer = new Timer();
	private Timer mSubtitleTimer = new Timer();
	
	/**
	 * Tracks whether switchMute has muted the music stream; onPrepareOptionsMenu reads it to label
	 * the mute item.
	 */
	private boolean mIsMute = false;
	
	private SubtitleManager mSubtitleManager;
	
	private VideoView _player;
	private SeekBar _slider;
	private TextView _current;
	private TextView _duration;
	private TextView _uriPath;
	private RepeatingImageButton _PrevButton;
	private ImageButton _PauseButton;
	private RepeatingImageButton _NextButton;
	private ImageButton _ShuffleButton;
	private ImageButton _RepeatButton;
	private ViewGroup _panel;
	private TextView _subtitle;
	
	private VideoControlGestureListener mGestureListener;
	/**
	 * Position in ms to seek back to after a pause or a restored instance; 0 means nothing to
	 * restore, and onResume checks for a value above zero.
	 */
	private int mPausedAt;
	
	/**
	 * Message codes sent by the timer tasks: 0 hides the pop-up message, 1 refreshes the progress
	 * views, 2 hides the panel and 3 refreshes the subtitle line.
	 */
	private Handler mHandler = new Handler(){ 
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0 :
					hideMessage();
					break;
				case 1 :
					updateProgressTimer();
					break;
				case 2 :
					hidePanel();
					break;
				case 3 :
					updateSubtitleTimer();
					break;
			}
		}
	};
	
	private View.OnClickListener mShuffleListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			toggleShuffle();
		}
		
	};
	
	private View.OnClickListener mRepeatListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			cycleRepeat();
		}
	};
	
	private View.OnClickListener mPauseListener = new View.OnClickListener() {	
		
		public void onClick(View v) {
			doPauseResume();
		}
		
	};
	
	private View.OnClickListener mPrevListener = new View.OnClickListener() {	
		public void onClick(View v) {
			prev();
		}
	};
	
	private View.OnClickListener mNextListener = new View.OnClickListener() {	
		public void onClick(View v) {
			next();
		}
	};
	
	
	/**
	 * Shared by all instances; VQueueManager replaces it and onDestroy sets it back to null, so
	 * each new activity starts from the queue that was set before launch, or from a one-item
	 * queue.
	 */
	public static VQueue sQueue;
	/**
	 * Static helpers over sQueue; the ctx parameters are not used. getName needs exists() to be
	 * true first.
	 */
	public static class VQueueManager {
		
		public static boolean exists() {
			return sQueue != null;
		}
		
		public static void set(Context ctx, String name, ArrayList<Uri> list) {
			sQueue = new VQueue(name, list);
		}
		
		public static void set(Context ctx, String name, Uri[] list) {
			sQueue = new VQueue(name, list);
		}
		
		/**
		 * Builds a queue with an empty name holding only the given uri; initData, playVideo, prev
		 * and next use it with the intent's data when no queue is set.
		 */
		public static void oneshot(Uri uri) {
			sQueue = new VQueue("", new Uri[] {uri});
		}
		
		public static String getName() {
			return sQueue.getListName();
		}
	}
	
	/**
	 * Ordered list of URIs with a cursor (mCurrent). In SHUFFLE_NONE the cursor moves by index. In
	 * SHUFFLE_NORMAL it moves through mShuffleOrder, a permutation of the list indexes. Repeat
	 * mode is only consulted when the cursor is already at the first or last position.
	 */
	public static class VQueue {
		
		private String mListName;
		
		private ArrayList<Uri> mUriList;
		/**
		 * Index into mUriList, not into mShuffleOrder; moveToUri can set it to -1, which
		 * getSafeUri reads as item 0.
		 */
		private int mCurrent = 0;
		
		private int mRepeatMode = REPEAT_NONE;
		private int mShuffleMode = SHUFFLE_NONE;
		/**
		 * Built only by generateShuffleList, so SHUFFLE_NORMAL must be set through setShuffleMode
		 * before any shuffled navigation.
		 */
		private ArrayList<Integer> mShuffleOrder;
		
		public static final int REPEAT_NONE = 0;
		public static final int REPEAT_CURRENT = 1;
		public static final int REPEAT_ALL = 2;
		
		public static final int SHUFFLE_NONE = 0;
		public static final int SHUFFLE_NORMAL = 1;
		
		public static final int NEXT = 0;
		public static final int PREV = 1;
		public static final int FIRST = 2;
		public static final int LAST = 3;
		
		public VQueue (String listname, ArrayList<Uri> urilist) {
			mListName = listname;
			mUriList = urilist;
		}	
		
		public VQueue (String listname, Uri[] urilist) {
			mListName = listname;
			mUriList = new ArrayList<Uri>();
			for (Uri item : urilist) {
				mUriList.add(item);
			}
		}
		
		/**
		 * indexOf compares with Uri.equals and returns -1 when the uri is not in the list.
		 */
		public void moveToUri(Uri uri) {
			mCurrent = mUriList.indexOf(uri);
		}
		
		public Uri getCurrentUri() {
			return getSafeUri();
		}
		
		/**
		 * Returns null only in REPEAT_NONE at the end, which next() in the activity reads as "stop
		 * playback". Example: 3 items, cursor 2, REPEAT_ALL wraps to getIndex(FIRST), which is 0
		 * unshuffled or the head of the shuffle order.
		 */
		public Uri next() {
			Uri uri = null;
			if (isCursorAt(LAST)) {
				switch (mRepeatMode) {
				case REPEAT_CURRENT:
					uri = mUriList.get(mCurrent);
					break;
				case REPEAT_ALL:
					mCurrent = getIndex(FIRST);
					uri = mUriList.get(mCurrent);
					break;
				case REPEAT_NONE:
				// Do nothing	
				}
			} else { // if (!isCursorAt(LAST))
				// Before the end, the cursor advances whatever the repeat mode, so REPEAT_CURRENT
				// only replays an item once the end of the order is reached.
				mCurrent = getIndex(NEXT);
				uri = getSafeUri();
			}
			return uri;
		}
		
		/**
		 * At the start of the order REPEAT_CURRENT keeps the item, and every other mode,
		 * REPEAT_NONE included, wraps to the last item.
		 */
		public Uri prev() {
			Uri uri = null;
			if (isCursorAt(FIRST)) {
				switch (mRepeatMode) {
					case REPEAT_CURRENT:
						uri = mUriList.get(mCurrent);
						break;
					default:
						mCurrent = getIndex(LAST);
						uri = mUriList.get(mCurrent);
						break;
				}
			} else { // if (!isCursorAt(FIRST)) 
				mCurrent = getIndex(PREV);
				uri = getSafeUri();
			}
			return uri;
		}
		
		/**
		 * Clamps the cursor into the list. Example with 3 items: -1 gives item 0, 5 gives item 2.
		 * An empty list has no item to return, which is why playVideo replaces an empty queue
		 * first.
		 */
		private Uri getSafeUri() {
			return (mCurrent >= 0 && mCurrent < mUriList.size()) ? mUriList.get(mCurrent)
					: (mCurrent < 0) ? mUriList.get(0)
					: mUriList.get(mUriList.size() - 1);
		}
		
		/**
		 * Maps a direction to a list index. In shuffle mode NEXT and PREV step one place through
		 * mShuffleOrder from the cursor's own position there; FIRST and LAST are the ends of that
		 * order.
		 */
		private int getIndex(int direction) {
			switch (mShuffleMode) {
			// Shuffle (Normal)
			case SHUFFLE_NORMAL:
				switch (direction) {
				case NEXT:
					return mShuffleOrder.get((mShuffleOrder.indexOf(mCurrent) + 1));
				case PREV:
					return mShuffleOrder.get((mShuffleOrder.indexOf(mCurrent) - 1));
				case FIRST:
					return mShuffleOrder.get(0);
				case LAST:
					return mShuffleOrder.get(mShuffleOrder.size() - 1);
				}
			// Fall through
			case SHUFFLE_NONE:
				switch (direction) {
				case NEXT:
					return mCurrent + 1;
				case PREV:
					return mCurrent - 1;
				case FIRST:
					return 0;
				case LAST:
					return mUriList.size() - 1;
				}
			default:
				return -1;
			}
		}
		
		/**
		 * In shuffle mode the test uses the cursor's place in mShuffleOrder, so a cursor absent
		 * from it (indexOf -1) counts as first; shuffle modes other than the two known ones report
		 * false for both ends.
		 */
		public boolean isCursorAt(int location) {
			switch (location) {
			case FIRST:
				switch (mShuffleMode) {
				case SHUFFLE_NORMAL:
					return (mShuffleOrder.indexOf(mCurrent) <= 0);
				case SHUFFLE_NONE:
					return (mCurrent <= 0);
				default:
					return false;
				}
			case LAST: 
				switch (mShuffleMode) {
				case SHUFFLE_NORMAL:
					return (mShuffleOrder.indexOf(mCurrent) >= mUriList.size() - 1);
				case SHUFFLE_NONE:
					return (mCurrent >= mUriList.size() - 1);
				default:
					return false;
				}
			default:
				return false;
			}
		}
	
		/**
		 * Puts the current item first so a freshly shuffled queue plays on from it. Example: 4
		 * items shuffled to [2,0,3,1] with mCurrent 3: index is 2, temp is 2, giving [3,0,2,1].
		 */
		private void generateShuffleList() {
			mShuffleOrder = new ArrayList<Integer>(mUriList.size());
			if (mUriList.size() > 0) {
				for (int i = 0; i < mUriList.size(); i++) {
					mShuffleOrder.add(i);
				}
				Collections.shuffle(mShuffleOrder);
				// With a cursor of -1 no swap is made and the random order stands.
				if (mCurrent >= 0) {
					int index = mShuffleOrder.indexOf(mCurrent);
					int temp = mShuffleOrder.get(0);
					mShuffleOrder.set(0, mCurrent);
					mShuffleOrder.set(index, temp);
				}
			}
		}
		
		public String getListName() {
			return mListName;
		}
		
		public int getRepeatMode() {
			return mRepeatMode;
		}
		
		public void setRepeatMode(Context ctx, int repeatMode) {
			mRepeatMode = repeatMode;
			MConfig.update(ctx, MConfig.REPEAT_MODE_VIDEO, String.valueOf(repeatMode));
		}
		
		public int getShuffleMode() {
			return mShuffleMode;
		}
		
		public ArrayList<Uri> getUriList() {
			return mUriList;
		}
		
		/**
		 * Setting SHUFFLE_NORMAL always regenerates the order around the current item; both
		 * setters also persist the mode so initData can restore it next time.
		 */
		public void setShuffleMode(Context ctx, int shuffleMode) {
			mShuffleMode = shuffleMode;
			if (shuffleMode == SHUFFLE_NORMAL)
				generateShuffleList();
			MConfig.update(ctx, MConfig.SHUFFLE_MODE_VIDEO, String.valueOf(shuffleMode));
		}
		
		public Uri[] getPlaylistArray() {
			Uri[] ret = new Uri[mUriList.size()];
			mUriList.toArray(ret);
			return ret;
		}
	}
	
	/**
	 * Loads cues from a .srt file next to the video and looks up the text for a playback position.
	 * hasSubtitle becomes true only when the whole file was read without an exception.
	 */
	private class SubtitleManager {
		class Subtitle {
			int startTime;
			int endTime;
			String text;
			
			Subtitle(int start, int end, String text) {
				startTime = start;
				endTime = end;
				this.text = text;
			}
		}
		
		String mSubtitlePath;
		boolean hasSubtitle = false;
		ArrayList<Subtitle> mSubtitles;
		
		/**
		 * The subtitle path is the video path with its last extension replaced, so "/sdcard/a.mp4"
		 * gives "/sdcard/a.srt". A null path, a path without a dot, or one whose only dot is at
		 * index 0, leaves hasSubtitle false.
		 */
		public SubtitleManager(String filepath) {
			if (filepath == null) return;
			int dot = filepath.lastIndexOf('.');
			if (dot <= 0) return;
			mSubtitlePath = filepath.substring(0, dot) + ".srt";
			if (!(new File(mSubtitlePath).exists())) return;
			
			BufferedReader in = null;
			try {
				mSubtitles = new ArrayList<Subtitle>();
				
				in = new BufferedReader(new FileReader(mSubtitlePath), 8192);
				
				String line = in.readLine();
				
				int leftshift;
				
				while (true) {
					if (line == null) break;
					// Only lines holding "-->" start a cue; index numbers and stray lines are
					// passed over by the read at the bottom of the loop.
					if (line.contains("-->")) {
						int start, end;
						try {
							leftshift = 0;
							// Handles a one-digit millisecond field: with "00:00:01,5 --> ..."
							// index 11 is the arrow's first dash, so every later offset shifts
							// left by 2.
							if ((line.charAt(11)) == '-') leftshift = 2;
							// Fixed offsets for "HH:MM:SS,mmm --> HH:MM:SS,mmm". Example
							// "00:01:02,345 --> 00:01:05,000": start = 60000 + 2000 + 345 = 62345,
							// end = 65000. The end's milliseconds are everything after offset 26.
							start = Integer.parseInt(line.substring(0, 2)) * 3600000
								  + Integer.parseInt(line.substring(3, 5)) * 60000
								  + Integer.parseInt(line.substring(6, 8)) * 1000
								  + Integer.parseInt(line.substring(9, 12 - leftshift));
							end = Integer.parseInt(line.substring(17 - leftshift, 19 - leftshift)) * 3600000
								+ Integer.parseInt(line.substring(20 - leftshift, 22 - leftshift)) * 60000
								+ Integer.parseInt(line.substring(23 - leftshift, 25 - leftshift)) * 1000
								+ Integer.parseInt(line.substring(26 - leftshift));
						} catch (NumberFormatException e) {
							// A timing line that fails to parse is skipped together with nothing
							// else; its text lines are then read as ordinary lines and ignored.
							line = in.readLine();
							continue;
						} catch (StringIndexOutOfBoundsException e) {
							line = in.readLine();
							continue;
						}
						
						StringBuilder b = new StringBuilder();
						
						// Cue text is every following line up to the first empty line or end of
						// file, each ending with "\n".
						line = in.readLine();
						while (line != null && line.length() > 0) {
							b.append(line + "\n");
							line = in.readLine();
							if (line == null) break;
						}
						mSubtitles.add(new Subtitle(start, end, b.toString()));
					}
					// The inner loop can reach end of file, so this check stops the outer loop
					// before another read.
					if (line == null) break;
					line = in.readLine();
				}
				
				in.close();
				
				hasSubtitle = true;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closed on the failure paths too.
				try {
					if (in != null) in.close();
				} catch (IOException e) {}
			}
		}
		
		/**
		 * Binary search that needs cues sorted by start time and not overlapping. Example with
		 * cues 0-1000, 2000-3000, 4000-5000: position 2500 hits cursor 1; position 1500 moves
		 * right to 0, cue 0 ends before 1500, so "" is returned.
		 */
		public String getText(int position) {
			int left = 0, right = mSubtitles.size() - 1;
			while (left != right) {
				int cursor = (left + right)/2;
				Subtitle sub = mSubtitles.get(cursor);
				if (sub.startTime <= position && sub.endTime >= position) return sub.text;
				// The bounds are clamped rather than crossed, so the loop ends with left equal to
				// right and the last candidate is tested below.
				if (sub.startTime > position) right = (cursor - 1 < left) ? left : cursor - 1;
				else if (sub.endTime < position) left = (cursor + 1 > right) ? right : cursor + 1;
			}
			// With no cues, right starts at -1 and get throws; updateSubtitleTimer's catch then
			// blanks the line and stops the timer.
			Subtitle sub = mSubtitles.get(left);
			return (sub.startTime <= position && sub.endTime >= position) ? sub.text : "";
		}
	}
	
	
/**
 * NEW_TASK lets callers that are not activities start this screen.
 */
public static void launch(Context ctx, Uri uri){
		Intent i = new Intent(ctx,VideoPlayActivity.class);
		i.setData(uri);
		i.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
			// A fixed orientation that does not match the display yet is only asked for: setup
			// goes on, and the turn reaches onConfigurationChanged on this instance.
			decideOrientation();
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			requestWindowFeature(Window.FEATURE_PROGRESS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			// music_stopper's onServiceConnected pauses the music playback service when it reports
			// playing.
			Utils.bindToService(this, music_stopper);
			Utils.unbindFromService(this);
			
			setContentView(R.layout.videoplay);
			
			initViews();
			initData();
			// Only the position is restored here; the "isPlaying" value saved in
			// onSaveInstanceState is not read.
			if (savedInstanceState != null) {
				mPausedAt = savedInstanceState.getInt("currentPosition");
			}
			playVideo();
		} 
		catch (Exception e) {
			Log.e("MeridianPlayer", "VideoPlayActivity",e);
			Utils.sendLog(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unmutes the music stream that switchMute may have muted, since the mute outlives this
		// activity otherwise.
		if (_player != null) {
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			am.setStreamMute(AudioManager.STREAM_MUSIC, false);
		}
		// Clearing the shared queue means the next launch builds a fresh one from its intent
		// unless a caller sets one first.
		sQueue = null;
		stopSubtitleTimer();
		mMessageTimer.cancel();
		mPanelTimer.cancel();
		stopProgressTimer();
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// A position of 0 is not saved, so an item that never started does not overwrite the
		// stored resume point.
		if (_player != null && _player.getCurrentPosition() > 0) {
			saveConditionToConfig();
			mPausedAt = _player.getCurrentPosition();
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (_player != null) {
			if (mPausedAt > 0) {
				// The resume seek is only armed when decideOrientation returns false; it is
				// installed as an OnPreparedListener so it runs once the media is ready.
				if (!decideOrientation()) {
					_player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							new SafeSeek(_player, mPausedAt);
						}
					});
				}
			}
			setButtons();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
		decideOrientation();
		setButtons();
	}
	
	/**
	 * Seeks only after playback has started: a 50 ms Timer polls isPlaying and, on the first true,
	 * seeks and cancels itself. A negative target does nothing but create the idle Timer.
	 */
	class SafeSeek {
		Timer timer;
		
		SafeSeek(final VideoView v, final int seekTo) {
			timer = new Timer();
			try {
				if (seekTo >= 0) {
					showMessage(R.string.vp_message_resuming);
					timer.schedule(new TimerTask() {
						public void run() {
							if (v.isPlaying()) {
								v.seekTo(seekTo);
								timer.cancel();
							}
						}
					}, 0, 50);
				}
			} catch (IllegalStateException e) {
				hideMessage();
			}
		}
	}
	
	/**
	 * 按下返回鍵時顯示離開訊息
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false after super reports the key as not consumed here; the back key only adds
		// the exit message.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showMessage(R.string.vp_message_exiting);
		}
		super.onKeyDown(keyCode, event);
		return false ;
	}
	
	/**
	 * 初始化GUI元件
	 */
	private void initViews() {
		
		final Context ctx = getApplicationContext();
		
		/**
		 * 宣告 GestureListener
		 */
		mGestureListener = new VideoControlGestureListener(
				getApplicationContext(), this);
		
		/**
		 * 影片播放視訊
		 */
		_player = (VideoView) findViewById(R.id.videoplay);
		_player.setOnTouchListener(mGestureListener);
		_player.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The gesture preference defaults to true; with gestures on a tap pauses or
				// resumes, with them off it toggles the panel.
				if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
						"pref_use_gestures_video_key", true))
					doPauseResume();
				else 
					switchPanelDisplay();
			}
		});
		// Each finished video advances the queue, so playback runs through the list until next()
		// finds no item.
		_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				next();
			} 
		}) ;
		// onError returns false, so errors fall back to the player's default handling.
		_player.setOnErrorListener(this);
		
		/**
		 * 進度條
		 */
		_slider = (SeekBar) findViewById(R.id.slider);
		_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The slider runs in 10000 steps. Example: duration 125000 ms, progress 5000 maps to
				// 62500 ms.
				int position = (int) ((long) progress * _player.getDuration() / 10000); 
				// Also runs for setProgress from updateProgressTimer, keeping the time label in
				// step; only user drags seek.
				_current.setText(Tools.MSecToHMMSS(position));
				if (fromUser) {
					_player.seekTo(position);
					// Drops the pending hide; a cancelled Timer takes no new tasks, so it is replaced.
					mPanelTimer.cancel();
					mPanelTimer = new Timer();
				}
			}
		});
		_current = (TextView) findViewById(R.id.current);
		_duration = (TextView) findViewById(R.id.duration);
		_uriPath = (TextView) findViewById(R.id.uriparh);
		
		/**
		 * 上一首、播放/暫停、下一首、模式
		 */
		_PrevButton = (RepeatingImageButton) findViewById(R.id.prev);
		_PrevButton.setOnClickListener(mPrevListener);
		// Returning false keeps the touch unconsumed, so the click listener still fires after the
		// pressed image is shown.
		_PrevButton.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						_PrevButton.setImageResource(R.drawable.ic_mp_prev_pressed_btn);
					} 
					else if (event.getAction() == MotionEvent.ACTION_UP)  {
						_PrevButton.setImageResource(R.drawable.ic_mp_prev_btn);
					}			
					return false;
			}
		});
	
		_PauseButton = (ImageButton) findViewById(R.id.pause);
		// Gives the pause button initial focus so key navigation starts on it.
		_PauseButton.requestFocus();
		_PauseButton.setOnClickListener(mPauseListener);
		_PauseButton.setOnTouchListener(new View.OnTouchListener() {	
				public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setPauseButtonImagePressed();
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)  {
					setPauseButtonImage();
				}		
				return false;
			}
		});
	
		_NextButton = (RepeatingImageButton) findViewById(R.id.next);
		_NextButton.setOnClickListener(mNextListener);
		_NextButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					_NextButton
						.setImageResource(R.drawable.ic_mp_next_pressed_btn);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)  {
					_NextButton.setImageResource(R.drawable.ic_mp_next_btn);
				}		
				return false;
			}
		});
	
		_ShuffleButton = (ImageButton) findViewById(R.id.shuffle);
		_ShuffleButton.setOnClickListener(mShuffleListener);
		
		_RepeatButton = (ImageButton) findViewById(R.id.repeat);
		_RepeatButton.setOnClickListener(mRepeatListener);
		
		/**
		 * 資訊版
		 */
		_panel = (LinearLayout) findViewById(R.id.vp_panel);
		
		/**
		 * 字幕
		 */
		_subtitle = (TextView) findViewById(R.id.subtitle);
	}
	
	/**
	 * Must run before playVideo: it builds a queue if none exists, points the cursor at the
	 * intent's uri and restores both modes from MConfig, writing them back through the setters.
	 */
	private void initData() {
		if (sQueue == null) {
			VQueueManager.oneshot(getIntent().getData());
		}
		// If the intent's uri is not in a preset queue the cursor becomes -1 and playback starts
		// from item 0.
		sQueue.moveToUri(getIntent().getData());
		sQueue.setRepeatMode(getApplicationContext(), 
				Integer.parseInt(MConfig.get(getApplicationContext(), MConfig.REPEAT_MODE_VIDEO, String.valueOf(VQueue.REPEAT_NONE))));
		sQueue.setShuffleMode(getApplicationContext(), 
				Integer.parseInt(MConfig.get(getApplicationContext(), MConfig.SHUFFLE_MODE_VIDEO, String.valueOf(VQueue.SHUFFLE_NONE))));
	}
	
	/**
	 * Plays sQueue's current item and, for file URIs only, loads subtitles and handles resume. Any
	 * exception is logged and sent with Utils.sendLog instead of propagating to the caller.
	 */
	private void playVideo() {
		try {
			if (sQueue == null) {
				VQueueManager.oneshot(getIntent().getData());
			}
			// An empty queue is replaced by a one-item queue, since getSafeUri cannot return from
			// an empty list.
			if (sQueue.getUriList().size() == 0) {
				VQueueManager.oneshot(getIntent().getData());
			}
			
			Uri uri = sQueue.getCurrentUri();
			_player.setVideoURI(uri);
			_player.start();
			_uriPath.setText(uri.getPath());
			
			String scheme = uri.getScheme();
			if (scheme != null) {
				if (scheme.equals("file")) {
					mSubtitleManager = new SubtitleManager(uri.getPath());
					if (mSubtitleManager.hasSubtitle) 
						startSubtitleTimer();
					
					// If this file is the one recorded as last played, the stored
					// VIDEO_DESTROYED_AT position is sought once prepared; otherwise the file
					// becomes the new last video with a resume position of 0.
					final String lastVideo = MConfig.get(this, MConfig.LAST_VIDEO, "");
					if (lastVideo.equals(uri.getPath())) {
						final Activity activity = this;
						_player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		
							public void onPrepared(MediaPlayer mp) {
								int seekto = Integer.parseInt(MConfig.get(activity, MConfig.VIDEO_DESTROYED_AT, "0"));
								new SafeSeek(_player, seekto);
							}
						});
					} else {
						MConfig.update(getApplicationContext(), MConfig.LAST_DIR, 
								new File(uri.getPath()).getParent());
						MConfig.update(getApplicationContext(), MConfig.LAST_VIDEO, uri.getPath());
						MConfig.update(getApplicationContext(), MConfig.VIDEO_DESTROYED_AT, "0");
					}
				}
			}
		} catch (Exception e) {
			Log.e("MeridianPlayer", "VideoPlayActivity",e);
			Utils.sendLog(this);
		}
	}
	
	private void saveConditionToConfig() {
		MConfig.update(this, MConfig.VIDEO_DESTROYED_AT, String.valueOf(_player.getCurrentPosition()));
	}
	
	/**
	 * Returns true only when a fixed orientation is chosen and the display rotation already equals
	 * the one tested for it; with the sensor preference on (the default) it returns false.
	 */
	@SuppressWarnings("deprecation")
	private boolean decideOrientation() {
		boolean result = false;
		
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"pref_sensor_key", true)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else {
			switch (Integer.parseInt(
					PreferenceManager.getDefaultSharedPreferences(this).getString(
							"pref_fixed_orientation_key", "0"))) {
				
				// Stored values 0, 2 and 3 all request landscape and test for ROTATION_0; value 1
				// requests portrait and tests ROTATION_90.
				case 0 :
				case 2 :
				case 3 :
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					result = (getWindowManager().getDefaultDisplay().getOrientation()
							== Surface.ROTATION_0);
				break;
					
				case 1 :
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					result = (getWindowManager().getDefaultDisplay().getOrientation()
							== Surface.ROTATION_90);
				break;
				
				// Any other number requests nothing; a non-numeric value throws from parseInt.
				default :
					result = false;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * 播放資訊版相關函式
	 */
	private void showPanel() {
		// Every call schedules another 5000 ms hide task, and the progress timer is restarted to
		// refresh every second while playing.
		setButtons();
		int duration = _player.getDuration();
		_duration.setText(Tools.MSecToHMMSS(duration));
		_uriPath.setText(sQueue.getSafeUri().getPath());
		_panel.setVisibility(View.VISIBLE);
		startProgressTimer();
		startPanelTimer();
	}
	
	private void hidePanel() {
		_panel.setVisibility(View.INVISIBLE);
		stopProgressTimer();
	}
	
	public void switchPanelDisplay() {
		if (_panel.getVisibility() == View.VISIBLE) {
			hidePanel();
		} else {
			showPanel();
			// Refreshes at once so the panel does not show stale times until the first timer tick.
			updateProgressTimer();
		}
	}
	
	private void startPanelTimer() {
		try {
			// After onDestroy cancels mPanelTimer, schedule throws and the catch makes this a
			// no-op.
			mPanelTimer.schedule(new TimerTask() {
				public void run() {
					mHandler.sendEmptyMessage(2);
				}
			}, 5000);
		} catch (IllegalStateException e) {}
	}
	
	public VideoView getVideoView() {
		return _player;
	}
	
	protected Dialog onCreateDialog(int id) {
		return null;
	}
	
	protected void onPrepareDialog(int id, Dialog dialog) {
	}
	
	/**
	 * 控制函式
	 */
	public void doPauseResume() {
		// A duration above zero is required, so taps before the media reports a length do nothing.
		if(_player.getDuration() > 0) {
			if(_player.isPlaying()) {
				showMessage(R.string.vp_message_paused);
				_player.pause();
				stopSubtitleTimer();
			} else {
				showMessage(R.string.vp_message_play);
				_player.start();
				startSubtitleTimer();
			}
			setPauseButtonImage();
		}
	}
	
	public void stop() {
		saveConditionToConfig();
		_player.stopPlayback();
	}
	
	public void stop_and_back() { 
		showMessage(R.string.vp_message_exiting);
		stop();
		this.finish() ;
	}
	
	/**
	 * Clearing LAST_VIDEO makes playVideo's comparison fail, so the new item starts at 0 and is
	 * recorded as last, even when it is the same file.
	 */
	private void prev() { 
		try { 
			showMessage(getString(R.string.vp_message_prev));
			MConfig.update(getApplicationContext(), MConfig.LAST_VIDEO, "");
			if (sQueue == null) VQueueManager.oneshot(getIntent().getData());
			sQueue.prev();
			stopSubtitleTimer();
			playVideo();
		} catch (Exception e) {
			Log.e("MeridianPlayer", "VideoPlayActivity",e);
			Utils.sendLog(this);
		}
	}
	
	/**
	 * A null from sQueue.next() means the end was reached with REPEAT_NONE; the exit-on-end
	 * preference (default false) chooses between finishing and just stopping.
	 */
	private void next() {
		try {
			MConfig.update(getApplicationContext(), MConfig.LAST_VIDEO, "");
			if (sQueue == null) VQueueManager.oneshot(getIntent().getData());
			if (sQueue.next() == null) {
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
						"pref_exit_on_end_key", false)) {
					stop_and_back();
				} else {
					stop();
				}
			} else {
				showMessage(getString(R.string.vp_message_next));
				stopSubtitleTimer();
				playVideo();
			}
		} catch (Exception e) {
			Log.e("MeridianPlayer", "VideoPlayActivity",e);
			Utils.sendLog(this);
		}
	}
	
	/**
	 * Only file URIs are deleted; BrowserActivity.flag_rerender is set for every call, and the
	 * activity finishes either way.
	 */
	public void deletePlaying() {
		_player.stopPlayback();
		if (sQueue.getCurrentUri().getScheme().equals("file")) {
			File file = new File(sQueue.getCurrentUri().getPath());
			
			MConfig.update(getApplicationContext(), MConfig.LAST_DIR, file.getParent());
			
			Utils.deleteFile(getApplicationContext(), file.getPath());
		}
		BrowserActivity.flag_rerender = true;
		finish();
	}
	
	public void seek_to_begin() {
		if ( _player.getDuration() > 0){
			// Within the first 5000 ms the gesture goes to the previous item, later it restarts
			// this one. Example: at 3000 ms prev() runs, at 12000 ms seekTo(0).
			if (_player.getCurrentPosition() < 5000) {
				prev();
			} else {
				showMessage(R.string.vp_message_reset);
				_player.seekTo(0);
			}
		}
	}
	
	public void switchMute(Context c) {
		AudioManager am = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
		if (mIsMute) {
			showMessage(R.string.vp_message_mute_off);
			am.setStreamMute(AudioManager.STREAM_MUSIC, false);
			mIsMute = false;
		} else {
			showMessage(R.string.vp_message_mute_on);
			am.setStreamMute(AudioManager.STREAM_MUSIC, true);
			mIsMute = true;
		}
	}
	
	/**
	 * 暫存影片播放狀態
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so a recreated instance can resume; onCreate reads only "currentPosition" back.
		outState.putInt("currentPosition", _player.getCurrentPosition());
		outState.putBoolean("isPlaying", _player.isPlaying());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches outside the video view go to the same gesture listener, as if they were on the
		// player.
		return mGestureListener.onTouch(_player, ev);
	}
	
	public void onGestureCancel() { }
	
	public void onGestureDone(String result) {
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"pref_use_gestures_video_key", true)) {
			// Gesture codes act only while the gesture preference is on (default true); unknown
			// codes are ignored.
			if      (result.equals("DR"))               stop_and_back();
			else if (result.equals("UL"))               seek_to_begin();
			else if (result.equals("UR"))               next();
			else if (result.equals("U"))                doPauseResume();
			else if (result.equals("D"))                switchPanelDisplay();
			else if (result.equals("UD"))	               switchMute(this);
			else if (result.startsWith("S")) {
				// Results starting with "S" replace the current message with the play message.
				hideMessage();
				showMessage(R.string.vp_message_play);
			}
		}
	}
	
	/**
	 * Subtitle Timer
	 */
	public void startSubtitleTimer() {
		// Needs a loaded subtitle file; the old timer is cancelled and replaced so only one 700 ms
		// refresh runs at a time.
		if (mSubtitleManager == null) return;
		if (!mSubtitleManager.hasSubtitle) return;
		
		try {
			mSubtitleTimer.cancel();
			
			mSubtitleTimer = new Timer();
			mSubtitleTimer.schedule(new TimerTask() {	
				public void run() {
					mHandler.sendEmptyMessage(3);
				}
			}, 0, 700);
			
		} catch (IllegalStateException e) {}
	}
	
	public void stopSubtitleTimer() {
		try {
			// The line is blanked on stop, so pausing or switching items leaves no stale cue on
			// screen.
			_subtitle.setText("");
			mSubtitleTimer.cancel();
		} catch (IllegalStateException e) {}
	}
	
	public void updateSubtitleTimer() {
		try {
			if (_player != null) {
				if (_player.isPlaying()) {
					// Only refreshes while playing, so a paused video keeps its last cue.
					_subtitle.setText(
							mSubtitleManager.getText(
									_player.getCurrentPosition()));
				}
			}
		} catch (Exception e) {
			// Any failure during lookup ends subtitle display for this item until
			// startSubtitleTimer runs again.
			_subtitle.setText("");
			stopSubtitleTimer();
		}
	}
	
	private void showMessage(int resId) {
		showMessage(getString(resId));
	}
	
	private void showMessage(String message) {
		TextView _message = (TextView) findViewById(R.id.popup_message);
		_message.setText(message);
		// setText already ran on the view above this check.
		if (_message != null) _message.setVisibility(View.VISIBLE);
		startMessageTimer();
	}
	
	private void showLastingMessage(String message) {
		TextView _message = (TextView) findViewById(R.id.popup_message);
		_message.setText(message);
		if (_message != null) _message.setVisibility(View.VISIBLE);
	}
	
	private void hideMessage() {
		TextView _message = (TextView) findViewById(R.id.popup_message);
		if (_message != null) {
			_message.setText("");
			_message.setVisibility(View.GONE);
		}
	}
	
	public void startMessageTimer() {
		try{
			// Each call adds a DismissTimeTask to the same timer; its second run, about 1000 ms
			// later, cancels the whole timer, so the message hides about a second after the
			// earliest pending call.
			mMessageTimer.schedule(new DismissTimeTask(), 0, 1000);
		} catch (IllegalStateException e) {}
	}
	
	public void updateMessageTimer() {
		try {
			// The timer is replaced after cancelling because a cancelled Timer rejects later
			// showMessage schedules.
			mMessageTimer.cancel();
			mMessageTimer = new Timer();
			mHandler.sendEmptyMessage(0);
		} catch (IllegalStateException e) {}
	}
	
	/**
	 * The first run fires immediately at delay 0 and only counts, so the hide happens on the
	 * second run one period later.
	 */
	class DismissTimeTask extends TimerTask {
		int cnt = 0;
		public void run() {
			if ( cnt == 0 ) {
				cnt = 1 ;
			} else {
				updateMessageTimer();
			}
		}
	}
	
	/**
	 * Progress Timer
	 */
	public void startProgressTimer() {
		try{
			mProgressTimer.cancel();
			mProgressTimer = new Timer();
			mProgressTimer.schedule(new TimerTask() {
				
				public void run() {
					// Ticks are dropped while paused, so the slider and labels freeze instead of
					// refreshing.
					if (_player.isPlaying()) {
						mHandler.sendEmptyMessage(1);
					}
				}
			}, 0, 1000);
		} catch (IllegalStateException e) {}
	}
	
	public void stopProgressTimer() {
		try {
			mProgressTimer.cancel();
		} catch (IllegalStateException e) {}
	}
	
	public void updateProgressTimer() {
		_current.setText(Tools.MSecToHMMSS(_player.getCurrentPosition()));
		_duration.setText(Tools.MSecToHMMSS(_player.getDuration()));
		// Scales position to the slider's 10000 steps. Example: 30000 ms of 120000 ms gives
		// progress 2500.
		_slider.setProgress((int) (_player.getCurrentPosition() / 1.0 / _player.getDuration() * 10000.0));
	}
	
	/**
	 * Options Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_videoplay, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;	
		switch (item.getItemId()) {
			case R.id.menu_preference:
				Intent intent = new Intent();
				intent.setClass(this, SettingsActivity.class);
				startActivity(intent);
				handled = true;
				break;
			case R.id.menu_play_pause:
				doPauseResume();
				handled = true;
				break;
			case R.id.menu_mute:
				switchMute(this);
				handled = true;
				break;
			case R.id.menu_seekbar:
				switchPanelDisplay();
				handled = true;
				break;
			case R.id.menu_delete:
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setMessage(R.string.confirm_delete);
				b.setTitle(R.string.delete);
				b.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								deletePlaying();
							}
						}
				);
				b.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						}
				);
				b.show();
				handled = true;
				break;
		}
		return handled;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Labels name the action a tap would take: while muted the item reads "Mute OFF", while
		// playing it reads "Pause".
		menu.findItem(R.id.menu_mute).setIcon(mIsMute ?
				R.drawable.menu_mute_off : R.drawable.menu_mute_on);
		menu.findItem(R.id.menu_mute).setTitle(mIsMute ? "Mute OFF" : "Mute ON");
		menu.findItem(R.id.menu_play_pause).setIcon(_player.isPlaying() ?
				R.drawable.menu_pause : R.drawable.menu_play);
		menu.findItem(R.id.menu_play_pause).setTitle(_player.isPlaying() ? "Pause" : "Play");
		return true;
	}
	
	/**
	 * Unlike doPauseResume, play and pause leave the subtitle timer and the pause button image
	 * unchanged.
	 */
	public void play() {
		if (!_player.isPlaying()) {
			showMessage(R.string.vp_message_play);
			_player.start();
		}
	}
	
	public void pause() {
		if (_player.isPlaying()) {
			showMessage(R.string.vp_message_paused);
			_player.pause();
		}
	}
	
	public void shift(int base,int shift) {
		int pos = _player.getCurrentPosition();
		// Shows the target time and its offset from base. Example: position 60000, shift 10000,
		// base 65000 gives target 70000 and offset 5000 with "+"; with base 80000 the offset is
		// -10000 and no plus sign is added.
		String s = (pos + shift - base < 0) ? "" : "+";
		showLastingMessage(getString(R.string.vp_message_seekto) + " "
				+ Tools.MSecToHMMSS(pos + shift)
				+ " (" + s + Tools.MSecToMMSS(pos + shift - base) + ")") ;
		_player.seekTo(pos + shift) ;
	}
	
	public int getCurrentPosition(){
		return this._player.getCurrentPosition();
	}
	
	public boolean onError(MediaPlayer player, int what, int extra) {
		switch (what) {
		
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
		default:
		}
		
		// The switch takes no action for any code; false reports the error as not handled here.
		return false;
	}
	
	private static ServiceConnection music_stopper = new ServiceConnection() {
		public void onServiceConnected(ComponentName component, IBinder binder) {
			IMusicPlaybackService mService = IMusicPlaybackService.Stub.asInterface(binder);
				if (Utils.sService != null) {
					try {
						// mService is only queried when Utils.sService is set; a remote failure is
						// printed and otherwise ignored.
						if (mService.isPlaying()) mService.pause();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
			}
		}
		public void onServiceDisconnected(ComponentName component) {}
	};
	
	private void toggleShuffle() {
		int shuffle = sQueue.getShuffleMode();
		if (shuffle == VQueue.SHUFFLE_NONE) {
			sQueue.setShuffleMode(getApplicationContext(), VQueue.SHUFFLE_NORMAL);
			// Shuffle and repeat-current are kept apart: turning shuffle on moves REPEAT_CURRENT
			// to REPEAT_ALL and updates its button.
			if (sQueue.getRepeatMode() == VQueue.REPEAT_CURRENT) {
				sQueue.setRepeatMode(getApplicationContext(), VQueue.REPEAT_ALL);
				setRepeatButtonImage();
			}
			Utils.showToast(getApplicationContext(),
					getString(R.string.shuffle_on_notify));
		} else if (shuffle == VQueue.SHUFFLE_NORMAL) {
			sQueue.setShuffleMode(getApplicationContext(), VQueue.SHUFFLE_NONE);
			Utils.showToast(getApplicationContext(),
					getString(R.string.shuffle_off_notify));
		} else {
			Log.e("MeridianPlayer MusicPlayActivity", "Invalid shuffle mode: " + shuffle);
		}
		setShuffleButtonImage();
	}
	
	/**
	 * Cycles NONE to ALL to CURRENT to NONE; entering CURRENT turns shuffle off, the mirror of the
	 * rule in toggleShuffle.
	 */
	private void cycleRepeat() {
		int mode = sQueue.getRepeatMode();
		if (mode == VQueue.REPEAT_NONE) {
			sQueue.setRepeatMode(getApplicationContext(), VQueue.REPEAT_ALL);
			Utils.showToast(getApplicationContext(),
					getString(R.string.repeat_all_notify));
		} else if (mode == VQueue.REPEAT_ALL) {
			sQueue.setRepeatMode(getApplicationContext(), VQueue.REPEAT_CURRENT);
			if (sQueue.getShuffleMode() != VQueue.SHUFFLE_NONE) {
				sQueue.setShuffleMode(getApplicationContext(), VQueue.SHUFFLE_NONE);
				setShuffleButtonImage();
			}
			Utils.showToast(getApplicationContext(),
					getString(R.string.repeat_one_notify));
		} else {
			sQueue.setRepeatMode(getApplicationContext(), VQueue.REPEAT_NONE);
			Utils.showToast(getApplicationContext(),
					getString(R.string.repeat_none_notify));
		}
		setRepeatButtonImage();
	}
	
	private void setButtons() {
		_RepeatButton.setVisibility(View.VISIBLE);
		_ShuffleButton.setVisibility(View.VISIBLE);
		setRepeatButtonImage();
		setShuffleButtonImage();
		setPauseButtonImage();
	}
	
	private void setRepeatButtonImage() {
		switch (sQueue.getRepeatMode()) {
			case VQueue.REPEAT_ALL:
				_RepeatButton.setImageResource(R.drawable.ic_mp_repeat_all_btn);
				break;
			case VQueue.REPEAT_CURRENT:
				_RepeatButton.setImageResource(R.drawable.ic_mp_repeat_single_btn); 
				break;
			default:
				_RepeatButton.setImageResource(R.drawable.ic_mp_repeat_off_btn);
				break;
		}
	}
	
	private void setShuffleButtonImage() {
		switch (sQueue.getShuffleMode()) {
			case VQueue.SHUFFLE_NONE:
				_ShuffleButton.setImageResource(R.drawable.ic_mp_shuffle_off_btn);
				break;
			default:	
				_ShuffleButton.setImageResource(R.drawable.ic_mp_shuffle_on_btn);
				break;
		}
	}
	
	private void setPauseButtonImage() {
		if (_player.isPlaying())
			_PauseButton.setImageResource(R.drawable.ic_mp_pause_btn);
		else 
			_PauseButton.setImageResource(R.drawable.ic_mp_play_btn);
	}
	
	/**
	 * The pressed image previews the state the click will switch to: a paused player shows
	 * pause-pressed because the click will start it.
	 */
	private void setPauseButtonImagePressed() {
		if (!_player.isPlaying())
			_PauseButton.setImageResource(R.drawable.ic_mp_pause_pressed_btn);
		else 
			_PauseButton.setImageResource(R.drawable.ic_mp_play_pressed_btn);
	}
}
