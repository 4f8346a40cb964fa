/*
 * Runs music playback in a service. One MediaPlayer plays one file at a time, and the static queue
 * sQueue chooses the next or previous file. openfile loads a file, moves the queue to it, caches
 * its tag fields and saves it as the last played. play, pause, next and prev act on the player and
 * broadcast META_CHANGED, PLAYSTATE_CHANGED or PLAYBACK_COMPLETE. mPath marks whether a song is
 * loaded, and every query checks it before it touches the player. Calls arrive both through the
 * IMusicPlaybackService binder and as start intents.
 */
package org.taltalix.ro.meridian;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;

import org.taltalix.ro.meridian.database.MConfig;
import org.taltalix.ro.taglib.AudioTagCursor;
import org.taltalix.ro.taglib.AudioTagManager;

/**
 * Plays the songs of the play queue sQueue over one MediaPlayer. Activities bind to it through
 * IMusicPlaybackService; the headset receiver and MusicPlayActivity.launchLast send it the extra
 * "command".
 */
public class MusicPlaybackService extends Service {
	/** The play queue, set by MQueue.Manager. */
	public static MQueue sQueue;
	/** The call state (TelephonyManager.CALL_STATE_*), kept while the service lives. */
	public static int sPhoneState = TelephonyManager.CALL_STATE_IDLE;

	public static final String META_CHANGED = "org.taltalix.ro.meridian.metachanged";
	public static final String PLAYSTATE_CHANGED = "org.taltalix.ro.meridian.playstatechanged";
	public static final String PLAYBACK_COMPLETE = "org.taltalix.ro.meridian.playbackcomplete";

	private MediaPlayer mPlayer;
	/** The loaded file path or URI; null when nothing is loaded. */
	private String mPath;
	private String mTrackName, mArtistName, mAlbumName, mComposerName;
	/**
	 * Stays -1 until a file has been opened.
	 */
	private int mAlbumId = -1;

	/**
	 * Only records the call state in sPhoneState; nothing in this class reads it.
	 */
	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			sPhoneState = state;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mPlayer = new MediaPlayer();
		// When a song finishes, next opens the queue's next song, and at the end of the queue next
		// stops playback.
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				next();
			}
		});
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_NONE);
		// The listener is unregistered before the player is released, so the telephony service
		// drops this service's callback.
		mPlayer.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, which a sticky restart can deliver, carries no command and does nothing.
		String command = intent == null ? null : intent.getStringExtra("command");
		// togglestart goes back to the queue whenever nothing is playing. togglepause resumes a
		// loaded song and uses the queue only when nothing is loaded.
		if ("togglestart".equals(command)) {
			if (isPlaying())
				pause();
			else
				startQueue();
		} else if ("togglepause".equals(command)) {
			if (isPlaying())
				pause();
			else if (mPath == null)
				startQueue();
			else
				play();
		} else if ("next".equals(command)) {
			next();
		} else if ("previous".equals(command)) {
			prev();
		}
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	/**
	 * Plays the queue's song: the last played one at its pause position when it belongs to the
	 * queue, else the queue's current one.
	 */
	private void startQueue() {
		if (sQueue == null || sQueue.getPathlist().isEmpty())
			return;
		String last = MConfig.get(this, MConfig.LAST_MUSIC, "");
		// The saved song resumes only if the queue still holds it. If LAST_MUSIC is in the queue
		// and MUSIC_PAUSED_AT is 42000, that song reopens and seeks to 42 s. Otherwise the queue's
		// current song starts from 0.
		if (sQueue.getPathlist().contains(last)) {
			openfile(last);
			seek(Long.parseLong(MConfig.get(this, MConfig.MUSIC_PAUSED_AT, "0")));
		} else {
			openfile(sQueue.getCurrentPath());
		}
		// the stored modes, as MusicPlayActivity applies them when it connects
		sQueue.setRepeatMode(Integer.parseInt(MConfig.get(this, MConfig.REPEAT_MODE_MUSIC, "0")));
		sQueue.setShuffleMode(Integer.parseInt(MConfig.get(this, MConfig.SHUFFLE_MODE_MUSIC, "0")));
		// play does nothing if openfile failed, because mPath is then null.
		play();
	}

	/**
	 * Loads a file path or URI, moves the queue to it and reads its tag.
	 */
	public void openfile(String path) {
		// reset puts the player back to idle so it can take a new source. mPath is cleared at
		// once, so a failed open leaves nothing reported as loaded.
		mPlayer.reset();
		mPath = null;
		try {
			if (path.contains("://"))
				mPlayer.setDataSource(this, Uri.parse(path));
			else
				mPlayer.setDataSource(path);
			// prepare is synchronous, so this call blocks until the file is ready to play.
			mPlayer.prepare();
		} catch (IOException e) {
			Log.e("MusicPlaybackService", "can't open " + path, e);
			// On failure the method returns before the queue, the tag fields or the saved state
			// change.
			return;
		}
		mPath = path;
		// Moving the queue keeps its position in step when a file is opened directly rather than
		// through next or prev.
		if (sQueue != null)
			sQueue.moveToFile(path);

		AudioTagCursor tag = AudioTagManager.getSingleTag_openDB(this, path);
		mTrackName = tag.getTitle();
		mArtistName = tag.getArtist();
		mAlbumName = tag.getAlbum();
		mComposerName = tag.getComposer();
		mAlbumId = (int) tag.getAlbumId();
		tag.close();

		// Saved so that startQueue can resume this song after a restart.
		MConfig.update(this, MConfig.LAST_MUSIC, path);
		RecentlyController.updateRecentPlayed(this, path);
		sendBroadcast(new Intent(META_CHANGED));
	}

	public void play() {
		if (mPath == null)
			return;
		mPlayer.start();
		sendBroadcast(new Intent(PLAYSTATE_CHANGED));
	}

	public void pause() {
		if (!isPlaying())
			return;
		mPlayer.pause();
		// The position is saved so that startQueue can seek back to it later.
		MConfig.update(this, MConfig.MUSIC_PAUSED_AT, String.valueOf(position()));
		sendBroadcast(new Intent(PLAYSTATE_CHANGED));
	}

	/** Unloads the song; getPath() is null afterwards. */
	public void stop() {
		// Unlike pause, this saves no position and sends no broadcast; the reset player can take a
		// new source at once.
		mPlayer.reset();
		mPath = null;
	}

	/**
	 * Plays the queue's next song; at the end of the queue playback stops and
	 * PLAYBACK_COMPLETE is broadcast.
	 */
	public void next() {
		if (sQueue == null)
			return;
		String path = sQueue.next();
		// The queue's next gives null at the end, and playback then stops.
		if (path == null) {
			stop();
			sendBroadcast(new Intent(PLAYBACK_COMPLETE));
		} else {
			openfile(path);
			play();
		}
	}

	public void prev() {
		if (sQueue == null)
			return;
		openfile(sQueue.prev());
		play();
	}

	public boolean isPlaying() {
		// mPath is checked first so the player is never asked about its state just after a reset
		// or a failed open.
		return mPath != null && mPlayer.isPlaying();
	}

	public long position() {
		// -1 tells callers that no song is loaded; duration uses the same rule.
		return mPath == null ? -1 : mPlayer.getCurrentPosition();
	}

	public long duration() {
		return mPath == null ? -1 : mPlayer.getDuration();
	}

	public void seek(long pos) {
		if (mPath != null)
			mPlayer.seekTo((int) Math.max(0, pos));
	}

	public int getRating() {
		if (mPath == null)
			return 0;
		// Read from the tag database on each call rather than cached like the names, so a rating
		// set after openfile shows up.
		AudioTagCursor tag = AudioTagManager.getSingleTag_openDB(this, mPath);
		int rating = tag.getRating();
		tag.close();
		return rating;
	}

	public void setRating(int rating) {
		if (mPath != null)
			AudioTagManager.updateOrInsertOneIndex_openExtraDB(this, mPath, "rating", rating);
	}

	public int getRepeatMode() {
		return sQueue == null ? MQueue.REPEAT_NONE : sQueue.getRepeatMode();
	}

	public void setRepeatMode(int mode) {
		if (sQueue != null)
			sQueue.setRepeatMode(mode);
		// The mode is saved even without a queue, so startQueue applies it to the next queue.
		MConfig.update(this, MConfig.REPEAT_MODE_MUSIC, String.valueOf(mode));
	}

	public int getShuffleMode() {
		return sQueue == null ? MQueue.SHUFFLE_NONE : sQueue.getShuffleMode();
	}

	public void setShuffleMode(int mode) {
		if (sQueue != null)
			sQueue.setShuffleMode(mode);
		MConfig.update(this, MConfig.SHUFFLE_MODE_MUSIC, String.valueOf(mode));
	}

	/**
	 * Every binder method forwards to the service. getPath and the name getters return the fields
	 * that openfile cached.
	 */
	private final IMusicPlaybackService.Stub mBinder = new IMusicPlaybackService.Stub() {
		public void openfile(String path) { MusicPlaybackService.this.openfile(path); }
		public void play() { MusicPlaybackService.this.play(); }
		public void pause() { MusicPlaybackService.this.pause(); }
		public void stop() { MusicPlaybackService.this.stop(); }
		public void next() { MusicPlaybackService.this.next(); }
		public void prev() { MusicPlaybackService.this.prev(); }
		public boolean isPlaying() { return MusicPlaybackService.this.isPlaying(); }
		public long position() { return MusicPlaybackService.this.position(); }
		public long duration() { return MusicPlaybackService.this.duration(); }
		public void seek(long pos) { MusicPlaybackService.this.seek(pos); }
		public String getPath() { return mPath; }
		public String getTrackName() { return mTrackName; }
		public String getArtistName() { return mArtistName; }
		public String getAlbumName() { return mAlbumName; }
		public String getComposerName() { return mComposerName; }
		public int getAlbumId() { return mAlbumId; }
		public int getRating() { return MusicPlaybackService.this.getRating(); }
		public void setRating(int rating) { MusicPlaybackService.this.setRating(rating); }
		public int getRepeatMode() { return MusicPlaybackService.this.getRepeatMode(); }
		public void setRepeatMode(int mode) { MusicPlaybackService.this.setRepeatMode(mode); }
		public int getShuffleMode() { return MusicPlaybackService.this.getShuffleMode(); }
		public void setShuffleMode(int mode) { MusicPlaybackService.this.setShuffleMode(mode); }
	};
}
