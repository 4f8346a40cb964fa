/*
 * Builds the app's main tabbed screen and its options menu. onCreate() sends the volume keys to
 * music, copies a native library from raw resources into app storage once, and applies the
 * orientation preference. Unless decideOrientation() returns true, it then builds three tabs (file
 * browser, video list, music library) and reselects the tab saved in preferences, which the tab
 * listener keeps up to date. Menu items open settings, a URL dialog whose text is played as video,
 * an About text screen, and a help page in the browser. Returning from the About screen sets a
 * "tutorialed" flag in MConfig.
 */
package org.taltalix.ro.meridian;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.Window;
import android.widget.TabHost;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.taltalix.ro.common.MessageActivity;
import org.taltalix.ro.meridian.database.MConfig;

public class MainActivity extends TabActivity implements SingleLineInputDialog.ISingleLineInputDialogCallback
{
	private static final int DIALOG_ID_OPENURL = 1;

	private static final int MESSAGE_ABOUT = 0;

	private TabHost mTabHost;
	
	public static String URL_FAQ = "http://player-help.example/faq";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Any exception during setup is logged and passed to Utils.sendLog() instead of ending the
		// activity.
		try
		{
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			copyNatives();
			boolean flipped = decideOrientation();
			
			if(!flipped)
			{
				// requestWindowFeature() must run before setContentView(), so the title bar is
				// decided before the layout is set.
				if(this.getWindowManager().getDefaultDisplay().getOrientation() == 
					Configuration.ORIENTATION_PORTRAIT)
				{
					requestWindowFeature(Window.FEATURE_NO_TITLE); //disables Title Bar
				}
				setContentView(R.layout.tab_main);
				mTabHost = getTabHost();
				initViews();
			}
		
		}catch(Exception ex){
	    	Log.e("MeridianPlayer", "", ex);
	    	Utils.sendLog(this);
	    }
		
	}
	
	/**
	 * Saves the selected tab's tag under "main_tab" so that initViews() can reselect it on the
	 * next start.
	 */
	private TabHost.OnTabChangeListener tabChangeLis = new TabHost.OnTabChangeListener()
	{
		@Override
		public void onTabChanged(String tabId)
		{
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
			.putString("main_tab", tabId).commit();
		}
	};
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		decideOrientation();
	}
	
	private void copyNatives()
	{
		// Because of this existence check, the copy runs only while the library is absent from the
		// files directory.
		if(!new File(getFilesDir() + "/lmp4p_v1.so").exists())
		{
		     try
		     {
		    	 if(!getFilesDir().exists())
		        		getFilesDir().mkdir();
		    	 
		         InputStream is = getResources().openRawResource(R.raw.lmp4p_v1);
		         BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(new File(getFilesDir().getPath() + "/lmp4p_v1.so")));
		         int buf = 0;
		         
		         // Copies one byte per read() call, and the buffered output stream batches the
		         // writes.
		         while((buf = is.read()) >= 0)
		        	os.write(buf);
		         is.close();
		         os.close();
		     }
		     catch (FileNotFoundException e)
		     {
		             e.printStackTrace();
		     }
		     catch (IOException e)
		     {
		             e.printStackTrace();
		             // A partial copy is removed, so the next start copies the library again.
		             new File(getFilesDir(), "lmp4p_v1.so").delete();
		     }
		}
	}
	
    private void initViews()
	{
		Intent fileIntent = new Intent(this, BrowserActivity.class);
		fileIntent.putExtra(MeridianBrowser.KEY_BROWSER_TYPE, MeridianBrowser.TYPE_FILE_BROWSER);
		
		// The tags "file_browser", "video" and "music" are the values the listener stores under
		// "main_tab".
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec("file_browser")
			.setIndicator(getString(R.string.browse), getResources().getDrawable(R.drawable.tab_browser))
			.setContent(fileIntent);
		mTabHost.addTab(tabSpec);
		
		Intent videoIntent = new Intent(this, BrowserActivity.class);
		videoIntent.putExtra(MeridianBrowser.KEY_BROWSER_TYPE, MeridianBrowser.TYPE_LIST_VIDEO);
		tabSpec = mTabHost.newTabSpec("video")
			.setIndicator(getString(R.string.video), getResources().getDrawable(R.drawable.tab_video))
			.setContent(videoIntent);
		mTabHost.addTab(tabSpec);
		
		Intent musicIntent = new Intent(this, MusicLibraryActivity.class);
		tabSpec = mTabHost.newTabSpec("music")
			.setIndicator(getString(R.string.music), getResources().getDrawable(R.drawable.tab_music))
			.setContent(musicIntent);
		mTabHost.addTab(tabSpec);
		
		mTabHost.setOnTabChangedListener(tabChangeLis);
		try
		{
			// The default "0" matches none of the three tags. If selecting the stored tag throws,
			// the preference is reset to "file_browser".
			mTabHost.setCurrentTabByTag(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("main_tab","0"));
		}
		catch(Exception e)
		{
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
				.putString("main_tab", "file_browser").commit();
		}
    }
    
    
	@Override
	public void onResume()
	{
		super.onResume();
		decideOrientation();
	}
	
	
	
    /**
     * Only MESSAGE_ABOUT names a resource. Any other mode keeps rawtext at -1, the resource lookup
     * throws, and the screen shows "No Contents." with an empty title.
     */
    private void lauchMessageActivity(int mode)
	{
		String content = "";
		String title = "";
		int rawtext = -1;
		switch (mode)
		{
			case MESSAGE_ABOUT:
				rawtext = R.raw.about;
				title = "About";
				break;
		}
		try
		{
			InputStreamReader ir = new InputStreamReader(getResources().openRawResource(rawtext));
			BufferedReader br = new BufferedReader(ir);
			while (br.ready())
				content += br.readLine() + "\n";
			br.close();
		}
		catch (Exception e){ content = "No Contents."; }
		
		Intent i = new Intent(this, MessageActivity.class);
        i.putExtra("title", title);
        i.putExtra("content", content);
        // Started for a result so that onActivityResult() runs when the message screen closes.
        startActivityForResult(i, 0);
	}
    
    /**
     * Uses the sensor when "pref_sensor_key" is true or absent. Otherwise the fixed preference
     * picks 0 landscape, 1 or 2 portrait, or 3 sensor, and any other number leaves the request
     * unchanged. It returns true only for landscape or portrait, when the display's current
     * rotation value equals the constant it is compared with. onCreate() then skips building the
     * views.
     */
    private boolean decideOrientation()
    {
    	boolean b_changed = false;
    	if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_sensor_key", true))
    	{
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	}
    	else
    	{
    		// A stored value that is not an integer makes parseInt() throw NumberFormatException.
    		switch(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_fixed_orientation_key", "0")))
    		{
    		case 0: /*Landscape*/
    			{
    				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    				b_changed = (this.getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_0);
    				break;
    			}
    			
    		case 1: /* Portrait_S */
    		case 2: /* Portrait_R */
    			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    			b_changed = (this.getWindowManager().getDefaultDisplay().getOrientation() == 
					Configuration.ORIENTATION_PORTRAIT);
    			break;
    			
    		case 3: //Sensor driven
    			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    			break;
    		}
    	}
    	return b_changed;
    }
    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater(); inflater.inflate(R.menu.menu_main, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.menu_preference:
		{
			Intent intent = new Intent();
			intent.setClass(this, SettingsActivity.class);
			startActivity(intent);
			return true;
		}
			
		case R.id.menu_open_url:
		{
			showDialog(DIALOG_ID_OPENURL);
			return true;
		}
			
		case R.id.menu_about:
			lauchMessageActivity(MESSAGE_ABOUT);
			return true;
			
		case R.id.menu_tutorial:
			Intent i = new Intent();
    		i.setAction(Intent.ACTION_VIEW);
    		i.setData(Uri.parse(URL_FAQ));
    		startActivity(i);
			return true;
		}
			return false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog d = null;
		switch (id)
		{
		// Only this id builds a dialog, and other ids return null. The activity itself receives
		// the entered text through onInputed().
		case DIALOG_ID_OPENURL:
			d = new SingleLineInputDialog(this, this);
			break;
		}
		return d;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
	}
	
	@Override
	public void onInputed(CharSequence text)
	{
		// The entered text is parsed as a URI and opened in the video player.
		playVideo(Uri.parse(String.valueOf(text)));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Runs for every result, whatever the request or result code. The About screen is the only
		// activity this class starts for a result.
		MConfig.update(this, "tutorialed", "true"); /*mark tutorialed already launched*/
	}

	private void playVideo(Uri uri)
	{
		VideoPlayActivity.launch(this, uri);
	}
}
