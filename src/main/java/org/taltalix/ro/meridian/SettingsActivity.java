/*
 * Shows the app preferences. It remembers the rapid-browser flag and the sort order when created.
 * On pause or destroy, if either setting has changed, it sets BrowserActivity.flag_rerender so the
 * browser redraws.
 */
package org.taltalix.ro.meridian;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * A subclass can override this to load a different preference resource.
	 */
	protected int resourceId() {
		return R.layout.settings;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(resourceId());
		setStatus();
	}  

	@Override
	protected void onDestroy() {
		checkStatus();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		checkStatus();
		super.onPause();
	}
	
	private void checkStatus(){
		// These defaults (false and "0") must match those in setStatus, or untouched settings
		// would read as changed.
		if (rapidbrowser!=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_rapid_browser_key",false)
				||
				!sortorder.equals(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_order_by_key",
					"0"))) {
			BrowserActivity.flag_rerender=true;
			// Taking a new snapshot means onDestroy after onPause does not report the same change
			// twice.
			setStatus();
		}
		
	}
	
	private void setStatus(){
		rapidbrowser = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_rapid_browser_key",false);
		sortorder = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_order_by_key",
			"0");
	}

	private String sortorder;
	private boolean rapidbrowser;

}
