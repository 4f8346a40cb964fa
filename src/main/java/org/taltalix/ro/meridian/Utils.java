/*
 * Static helpers used across the app: MIME and file-name checks, preference reads, toasts, size
 * text, file and media-store deletion, notifications, log sharing, album art, and the shared link
 * to MusicPlaybackService. bindToService starts and binds the service with a ServiceBinder stored
 * per context in sConnectionMap. Each ServiceBinder sets the shared sService when it connects and
 * clears it when it disconnects. unbindFromService removes that entry and clears sService once no
 * context is left. getCachedArtwork calls getArtwork, which reads the art file path from the media
 * store and decodes it, and keeps the result by album id.
 */
package org.taltalix.ro.meridian;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

/**
 * Static helpers shared by the activities: MIME checks, settings, toasts, file and media store
 * housekeeping, album art and the link to the playback service.
 */
public class Utils {

	/** The playback service, set once any context is connected to it. */
	public static IMusicPlaybackService sService = null;

	/**
	 * One binder per bound context, so unbindFromService can hand unbindService the same
	 * ServiceConnection that bindService got; binding the same context twice replaces the entry,
	 * leaving only the newer connection reachable.
	 */
	private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();

	/**
	 * Album id to decoded art; entries are never removed, and albums without art are never stored,
	 * so their lookup queries the media store again each time.
	 */
	private static HashMap<Integer, Drawable> sArtCache = new HashMap<Integer, Drawable>();

	public static boolean isAudioMime(String mime) {
		// A null MIME type is false; "audio/mpeg" is true, and so is any other audio subtype. The
		// two checks below follow the same rule for video and image.
		return mime != null && mime.startsWith("audio/");
	}

	public static boolean isVideoMime(String mime) {
		return mime != null && mime.startsWith("video/");
	}

	public static boolean isImageMime(String mime) {
		return mime != null && mime.startsWith("image/");
	}

	/** MP3 files carry ID3 tags. */
	public static boolean isSupportID3(String path) {
		// The match ignores case, so "Song.MP3" counts; path must not be null.
		return path.toLowerCase().endsWith(".mp3");
	}

	public static boolean isRapid(Context ctx) {
		// Reads false when the preference was never stored.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_rapid_browser_key", false);
	}

	public static boolean isRapidVideoList(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_rapid_video_list_key", false);
	}

	public static void showToast(Context ctx, int resid) {
		Toast.makeText(ctx, resid, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context ctx, String text) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 512 gives "512B", 1536 gives "1.5KB", 3145728 gives "3.0MB".
	 */
	public static String parseFilesize(long bytes) {
		// Under 1024 the exact byte count is shown with no decimals, e.g. 1023 gives "1023B".
		if (bytes < 1024)
			return bytes + "B";
		String[] units = { "KB", "MB", "GB" };
		// The first division is always made, so the loop starts from KB.
		double size = bytes / 1024.0;
		int unit = 0;
		// Stops at GB even for larger values: 5 TB (5497558138880 bytes) goes KB, MB, GB and gives
		// "5120.0GB".
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		// Locale.US keeps "." as the decimal mark on every device; %.1f rounds, so 1000000 bytes
		// is 976.5625 KB and gives "976.6KB".
		return String.format(Locale.US, "%.1f%s", size, units[unit]);
	}

	/**
	 * Deletes the file and its rows in the media store, so no list shows it any more.
	 */
	public static void deleteFile(Context ctx, String path) {
		// The result of delete is ignored, so the media rows are removed even when the file is
		// missing or stays.
		new File(path).delete();
		String[] args = new String[] { path };
		// Rows are matched by exact path in the DATA column of each of the three tables; a path in
		// none of them deletes nothing.
		ctx.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", args);
		ctx.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", args);
		ctx.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", args);
	}

	/**
	 * Posts a status-bar notification with the given text that opens the activity.
	 */
	public static void setNotify(Context ctx, int icon, String text, Class<?> activity) {
		Intent intent = new Intent(ctx, activity);
		// NEW_TASK lets the notification start the activity outside any existing task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Immutable, as pending intents must declare from Android 12 on.
		PendingIntent content = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		// The icon resource is also the notification id, so a later call with the same icon
		// replaces this notification.
		Notification n = new Notification.Builder(ctx)
				.setSmallIcon(icon)
				.setTicker(text)
				.setContentTitle(ctx.getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(content)
				.build();
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(icon, n);
	}

	/**
	 * Offers the recent log through a chooser of sending apps, to report an error.
	 */
	public static void sendLog(Context ctx) {
		StringBuilder log = new StringBuilder();
		try {
			// "-d" dumps the current log and exits, so the read loop reaches end of stream; "-v
			// time" puts a timestamp on each line.
			Process p = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()), 8192);
			for (String line = in.readLine(); line != null; line = in.readLine())
				log.append(line).append('\n');
			in.close();
		} catch (IOException e) {
			// No log can be read: an empty report is offered.
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.app_name) + " log");
		send.putExtra(Intent.EXTRA_TEXT, log.toString());
		Intent chooser = Intent.createChooser(send, ctx.getString(R.string.app_name) + " log");
		// NEW_TASK lets ctx start the chooser even when it is not an activity.
		chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(chooser);
	}

	/**
	 * Starts the playback service and binds the context to it. The callback is called once
	 * sService is set.
	 */
	public static boolean bindToService(Context ctx, ServiceConnection callback) {
		// Started as well as bound, so the service keeps running after every context has unbound.
		ctx.startService(new Intent(ctx, MusicPlaybackService.class));
		ServiceBinder sb = new ServiceBinder(callback);
		sConnectionMap.put(ctx, sb);
		// Returns only whether the bind was accepted; sService is set later in
		// ServiceBinder.onServiceConnected, so callers use it from their callback.
		return ctx.bindService(new Intent(ctx, MusicPlaybackService.class), sb, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds the context; sService is cleared once no context stays bound.
	 */
	public static void unbindFromService(Context ctx) {
		// A context that was never bound, or was already unbound, does nothing here.
		ServiceBinder sb = sConnectionMap.remove(ctx);
		if (sb == null)
			return;
		ctx.unbindService(sb);
		// sService is shared by every context, so it is cleared only when the last binding is
		// gone.
		if (sConnectionMap.isEmpty())
			sService = null;
	}

	/**
	 * Wraps the caller's connection so sService stays current for every binding, even when no
	 * callback is given.
	 */
	private static class ServiceBinder implements ServiceConnection {
		private final ServiceConnection mCallback;

		ServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			// Set before the callback runs, so the callback can already use sService.
			sService = IMusicPlaybackService.Stub.asInterface(service);
			if (mCallback != null)
				mCallback.onServiceConnected(className, service);
		}

		public void onServiceDisconnected(ComponentName className) {
			// The callback runs while sService still holds the old interface; it is cleared
			// afterwards.
			if (mCallback != null)
				mCallback.onServiceDisconnected(className);
			sService = null;
		}
	}

	/**
	 * The album's art from the media store, or null when it has none. A negative id gives the
	 * default art.
	 */
	public static Bitmap getArtwork(Context ctx, int albumId) {
		if (albumId < 0)
			return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.unknown_album);
		// Reads the ALBUM_ART column, a path to the art file, of the album row with that _ID.
		Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Albums.ALBUM_ART }, MediaStore.Audio.Albums._ID + "=?",
				new String[] { String.valueOf(albumId) }, null);
		String art = null;
		if (c != null) {
			// No matching row leaves art null, so null is returned.
			if (c.moveToFirst())
				art = c.getString(0);
			c.close();
		}
		// decodeFile returns null when the file can't be decoded, which also reads as no art.
		return art == null ? null : BitmapFactory.decodeFile(art);
	}

	/**
	 * The album's art, decoded once and kept, or the given default when it has none.
	 */
	public static Drawable getCachedArtwork(Context ctx, int albumId, BitmapDrawable defaultArtwork) {
		// A cached album returns here without a query; the default artwork is never stored, so
		// albums without art are looked up on every call.
		Drawable d = sArtCache.get(albumId);
		if (d == null) {
			Bitmap b = getArtwork(ctx, albumId);
			if (b == null)
				return defaultArtwork;
			// Built with the resources so the bitmap is drawn at the display's density.
			d = new BitmapDrawable(ctx.getResources(), b);
			sArtCache.put(albumId, d);
		}
		return d;
	}
}
