/*
 * Builds a media folder, registers its files with the AppHost, then starts the launcher, the main
 * screen and the file browser under Robolectric and prints what each shows. mediaFolder runs
 * before index, and both run before any activity is built, because the activities read what the
 * host has registered. The browser also needs LAST_DIR stored before it is built. Every step
 * shares the one AppHost and its app context.
 */
package org.taltalix.ro.meridian;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;
import org.taltalix.ro.meridian.database.MConfig;

/**
 * Starts the app under Robolectric, its host here (outside the default test run):
 * mvn -q test -Dtest=MeridianDemo [-Dmedia.dir=/a/folder/of/media]
 * It indexes the folder's media files (or a few it writes itself), shows the launcher's title,
 * then the main screen and what the file browser lists.
 */
@RunWith(RobolectricTestRunner.class)
public class MeridianDemo {
	/**
	 * There is one host per test instance, and every helper below reads its app and dir.
	 */
	private final AppHost host = new AppHost();

	private File mediaFolder() throws Exception {
		String given = System.getProperty("media.dir");
		// A blank value, or one still beginning with "$", counts as not given, and the host's own
		// folder is filled instead.
		if (given != null && given.length() > 0 && !given.startsWith("$"))
			return new File(given).getAbsoluteFile();
		// This mp3 is registered here with tags, so the mime check in index keeps it from being
		// added a second time. The mp4 gets registered by index, and the text file by nothing.
		host.addAudio(host.mp3("Morning.mp3"), "Morning", "The Demo Band", "Demo Album", "", 1);
		host.mp4("Clip.mp4", "avc1", 320, 240, "mp4a", 30, 200000);
		host.file("notes.txt", 120);
		return host.dir;
	}

	private void index(File folder) {
		File[] files = folder.listFiles();
		// listFiles gives null for a path that is not a readable directory, and then nothing is
		// indexed.
		if (files == null)
			return;
		for (File f : files) {
			// Locale.US keeps the case folding the same whatever the JVM's default locale is.
			String name = f.getName().toLowerCase(Locale.US);
			// An mp3 is added only when no mime is known for its path yet. Its title drops the
			// last extension, so "Song.v2.mp3" becomes "Song.v2".
			if (name.endsWith(".mp3") && mimeOf(f).length() == 0)
				host.addAudio(f, f.getName().replaceAll("\\.[^.]*$", ""), null, null, null, 0);
			else if (name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".m4v"))
				host.addVideo(f, name.endsWith(".3gp") ? "video/3gpp" : "video/mp4", 0);
			else if (name.endsWith(".png") || name.endsWith(".jpg"))
				host.addImage(f);
		}
	}

	private String mimeOf(File f) {
		return org.taltalix.ro.meridian.database.MimeCursor.getSingleMime(host.app, f.getPath());
	}

	@Test
	public void start() throws Exception {
		File folder = mediaFolder();
		index(folder);

		StartupActivity launcher = Robolectric.buildActivity(StartupActivity.class).setup().get();
		System.out.println("Launcher title: " + launcher.getTitle());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowTabHost tabs = shadowOf(main.getTabHost());
		System.out.print("Main screen tabs:");
		for (String tag : new String[] { "file_browser", "video", "music" })
			System.out.print("  [" + shadowOf(tabs.getSpecByTag(tag)).getIndicatorLabel() + "]");
		System.out.println("  (open: " + tabs.getCurrentTabSpec().getTag() + ")");

		// This is stored before the browser is built, so the browser opens on this folder.
		MConfig.update(host.app, MConfig.LAST_DIR, folder.getPath());
		BrowserActivity browser = host.browser(0);
		System.out.println("File browser: " + ((TextView) browser.findViewById(R.id.label_listname)).getText());
		ListView list = browser.getListView();
		for (int k = 0; k < list.getAdapter().getCount(); k++) {
			View row = list.getAdapter().getView(k, null, list);
			StringBuilder line = new StringBuilder("  ");
			for (int id : new int[] { R.id.title, R.id.duration, R.id.bitrate, R.id.info, R.id.playable }) {
				CharSequence t = ((TextView) row.findViewById(id)).getText();
				// Empty fields are skipped, and the separator goes in only once the line holds
				// more than its two leading spaces.
				if (t.length() > 0)
					line.append(line.length() > 2 ? " | " : "").append(t);
			}
			System.out.println(line);
		}
	}
}
