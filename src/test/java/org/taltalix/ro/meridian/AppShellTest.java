/*
 * Robolectric tests of startup, the main tab screen, the tag editor, the settings screen and the
 * image mode list, each asserting what a user would see. Each test gets a new AppHost from the
 * field initializer, so statics are cleared and the media folder is ready before the test body
 * runs. Startup tests read the media index through MediaDatabaseAdapter, and the settings test
 * also builds a BrowserActivity to see a preference change take effect on its rows.
 */
package org.taltalix.ro.meridian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.taltalix.ro.meridian.database.MConfig;
import org.taltalix.ro.meridian.database.MediaDatabaseAdapter;
import org.taltalix.ro.taglib.AudioTagManager;
import org.taltalix.ro.taglib.MP3Information;
import org.taltalix.ro.taglib.MyID3Tool;

/** Launch, main screen, tag editor, settings, image modes. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
	private final AppHost host = new AppHost();

	/**
	 * Counts the rows listPath_MP3 returns, closing the cursor and the adapter before returning.
	 */
	private int indexRows() {
		MediaDatabaseAdapter m = new MediaDatabaseAdapter(host.app).open();
		Cursor c = m.listPath_MP3();
		int n = c.getCount();
		c.close();
		m.close();
		return n;
	}

	@Test
	public void launchPrunesTheIndexAndEndsAtTheExpiryTitle() throws Exception {
		File kept = host.mp3("kept.mp3");
		// Two index entries: one for a file that exists and one for a path never written, so a
		// pruned index keeps only the first.
		AudioTagManager.updateOrInsertOneIndex_openExtraDB(host.app, kept.getPath(), "rating", 4);
		AudioTagManager.updateOrInsertOneIndex_openExtraDB(host.app, new File(host.dir, "gone.mp3").getPath(), "rating", 2);

		StartupActivity a = Robolectric.buildActivity(StartupActivity.class).setup().get();

		// Startup ends at this title and starts no further activity; the pruning has already left
		// one row.
		assertEquals("Beta Expired. Please update to lastest version.", a.getTitle().toString());
		assertEquals(1, indexRows());
		assertEquals(null, host.nextActivity());
	}

	@Test
	public void aBrokenDatabaseShowsTheReinstallHint() {
		// A directory at the database's path can't be opened as a database, which is how the test
		// makes it fail.
		host.app.getDatabasePath("media_index").mkdirs();

		Robolectric.buildActivity(StartupActivity.class).setup();

		Intent hint = host.nextActivity();
		// The hint arrives as a MessageActivity with its text in the "content" extra.
		assertEquals("org.taltalix.ro.common.MessageActivity", hint.getComponent().getClassName());
		assertEquals(host.app.getString(R.string.reinstall_hint), hint.getStringExtra("content"));
	}

	@Test
	public void mainScreenHasItsTabsReopensTheLastAndAppliesOrientation() {
		// main_tab decides the tab opened first; with the sensor off, fixed orientation "1" gives
		// portrait and "0" landscape.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("main_tab", "music")
				.putBoolean("pref_sensor_key", false).putString("pref_fixed_orientation_key", "1").commit();

		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Robolectric keeps the tabs in its shadow of the TabHost, and starts no tab activity
		ShadowTabHost tabs = shadowOf(a.getTabHost());
		assertEquals("music", tabs.getCurrentTabSpec().getTag());
		// Each entry: tab tag, indicator label, and the browser_type extra of its intent, or null
		// when the intent has none.
		String[][] expected = { { "file_browser", "Browse", "0" }, { "video", "Video", "5" }, { "music", "Music", null } };
		for (String[] e : expected) {
			ShadowTabHost.ShadowTabSpec spec = shadowOf(tabs.getSpecByTag(e[0]));
			assertEquals(e[1], spec.getIndicatorLabel());
			assertTrue(spec.getIndicatorIcon() != null);
			Intent content = spec.getContentAsIntent();
			// Comparing as strings lets a missing extra and a present one be checked by the same
			// table.
			assertEquals(e[2], content.hasExtra("browser_type") ? String.valueOf(content.getIntExtra("browser_type", -1)) : null);
		}
		// Changing tab stores its tag in main_tab, so the next launch reopens it.
		a.getTabHost().setCurrentTabByTag("video");
		assertEquals("video", PreferenceManager.getDefaultSharedPreferences(host.app).getString("main_tab", ""));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		// The launch writes this file into the app's files folder.
		assertTrue(new File(a.getFilesDir(), "lmp4p_v1.so").exists());

		// fixed landscape at rotation 0: the layout waits for the activity made in the new orientation
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("pref_fixed_orientation_key", "0").commit();
		ActivityController<MainActivity> land = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, land.get().getRequestedOrientation());
		AppHost.turnToLandscape(land);
		// The music tab exists after the turn, so the tabs were built in the new orientation.
		assertTrue(shadowOf(land.get().getTabHost()).getSpecByTag("music") != null);
	}

	@Test
	public void tagEditorReadsAndSavesTheFile() throws Exception {
		File song = host.mp3("Song Name.mp3");
		ID3EditActivity a = host.start(ID3EditActivity.class, new Intent().putExtra("filepath", song.getPath()));
		assertEquals("Song Name.mp3", ((TextView) a.findViewById(R.id.edit_filename)).getText().toString());

		// Using the file name as the tag fills the title with the name without its extension,
		// "Song Name".
		a.findViewById(R.id.edit_use_filename_as_tag).performClick();
		((EditText) a.findViewById(R.id.edit_artist)).setText("The Band");
		((EditText) a.findViewById(R.id.edit_album)).setText("First Album");
		((EditText) a.findViewById(R.id.edit_nowtrack)).setText("3");
		((EditText) a.findViewById(R.id.edit_totaltrack)).setText("12");
		((Button) a.findViewById(R.id.edit_save)).performClick();

		assertTrue(a.isFinishing());
		// A save sets flag_reload so browsers reload their lists.
		assertTrue(BrowserActivity.flag_reload);
		MP3Information tag = MyID3Tool.readTag(song.getPath());
		assertEquals("Song Name", tag.getTitle());
		assertEquals("The Band", tag.getArtist());
		assertEquals("First Album", tag.getAlbum());
		assertEquals("3", tag.getNowtrack());
		assertEquals("12", tag.getTotaltrack());

		ID3EditActivity again = host.start(ID3EditActivity.class, new Intent().putExtra("filepath", song.getPath()));
		// A second editor reads the artist back from the written tag.
		assertEquals("The Band", ((EditText) again.findViewById(R.id.edit_artist)).getText().toString());
		again.findViewById(R.id.edit_discard).performClick();
		assertTrue(again.isFinishing());

		// no tag can be read: Save tries a new one and tells when it can't be written
		File broken = host.file("broken.mp3", 4096);
		ID3EditActivity none = host.start(ID3EditActivity.class, new Intent().putExtra("filepath", broken.getPath()));
		// With no tag read, the fields start empty.
		assertEquals("", ((EditText) none.findViewById(R.id.edit_title)).getText().toString());
		((EditText) none.findViewById(R.id.edit_title)).setText("Name");
		none.findViewById(R.id.edit_save).performClick();
		// The toast tells the tag was not saved, and the editor stays open.
		assertEquals("Tag not saved.", ShadowToast.getTextOfLatestToast());
		assertFalse(none.isFinishing());
	}

	@Test
	public void settingsOfferEveryPreferenceAndRebuildTheBrowserOnChange() throws Exception {
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity a = c.get();
		// Each preference with its expected default, read as a checkbox's checked state or a
		// list's value.
		String[][] expected = { { "pref_sensor_key", "true" }, { "pref_fixed_orientation_key", "0" },
				{ "pref_rapid_browser_key", "false" }, { "pref_order_by_key", "0" }, { "pref_rapid_video_list_key", "false" },
				{ "pref_artist_sorting", "false" }, { "pref_use_gestures_music_key", "true" },
				{ "pref_use_gestures_video_key", "true" }, { "pref_exit_on_end_key", "false" }, { "pref_headset_key", "true" } };
		for (String[] e : expected) {
			Object p = a.findPreference(e[0]);
			String value = p instanceof CheckBoxPreference ? String.valueOf(((CheckBoxPreference) p).isChecked())
					: ((ListPreference) p).getValue();
			assertEquals(e[0], e[1], value);
		}
		// the fixed orientation counts only with the sensor off
		assertFalse(a.findPreference("pref_fixed_orientation_key").isEnabled());
		((CheckBoxPreference) a.findPreference("pref_sensor_key")).setChecked(false);
		assertTrue(a.findPreference("pref_fixed_orientation_key").isEnabled());
		// LAST_DIR opens the browser at host.dir, where song.txt becomes row 1 after the parent
		// row.
		MConfig.update(host.app, MConfig.LAST_DIR, host.dir.getPath());
		host.file("song.txt", 1);
		ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(host.app, BrowserActivity.class).putExtra("browser_type", 0)).setup();
		// The normal browser shows the name without its extension.
		assertEquals("song", AppHost.rows(browser.get().getListView()).get(1));
		// The browser is paused before the change and resumed after it, the order a user going to
		// settings and back produces.
		browser.pause();
		((CheckBoxPreference) a.findPreference("pref_rapid_browser_key")).setChecked(true);
		// Pausing the settings screen after a change sets flag_rerender.
		c.pause();
		assertTrue(BrowserActivity.flag_rerender);
		browser.resume();
		// After resuming, the browser uses the rapid view, which shows the full name.
		assertEquals("song.txt", AppHost.rows(browser.get().getListView()).get(1));
	}

	@Test
	public void imageModesListTheirThreeRows() {
		ImageModeSelectionActivity a = Robolectric.buildActivity(ImageModeSelectionActivity.class).setup().get();
		ListView list = a.getListView();
		// Three rows in this order, read from each row's text view.
		assertEquals(Arrays.asList("Gallery", "Folder list", "Image list"), AppHost.rows(list));
	}
}
