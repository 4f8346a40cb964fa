/*
 * Turns headset hook button broadcasts into playback commands for MusicPlaybackService. The gap
 * between presses chooses the command, and a delayed message detects a long press. Static fields
 * carry press state from one broadcast to the next: mDown ignores repeated down events while the
 * button is held, mLastClickTime measures the gap, and mLaunched lets the long-press handler open
 * a screen once per hold.
 */
package org.taltalix.ro.meridian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

public class MediaButtonIntentReceiver
	extends BroadcastReceiver
{
	private static final int LONG_PRESS_DELAY = 1000;
	
	private static final int MSG_LONGPRESS_TIMEOUT = 1;
	private static long mLastClickTime = 0;
	private static boolean mDown = false;
	private static boolean mLaunched = false;
	
	/**
	 * Fires LONG_PRESS_DELAY ms after a press unless the release removes it first. It then opens
	 * the player if a queue exists, or the startup screen if not. FLAG_ACTIVITY_NEW_TASK is needed
	 * because msg.obj is a plain context, not an activity.
	 */
	private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LONGPRESS_TIMEOUT:
                	if(!mLaunched)
                	{
	                	Context ctx = (Context)msg.obj;
	                	Intent i = new Intent();
	                	if(MQueue.Manager.exists())
	                	{
	                		i.setClass(ctx, MusicPlayActivity.class);
	                		i.putExtra(MusicPlayActivity.EXTRA_INTRA_INTENT, true);
	                		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                		ctx.startActivity(i);
	                	}
	                	else
	                	{
	                		i.setClass(ctx, StartupActivity.class);
	                		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                		ctx.startActivity(i);
	                	}
	                	mLaunched = true;
                	}
                	break;
            }
        }
    };
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Handling stops when the headset preference is off or a call is ringing or active, and
		// the broadcast is left for other receivers.
		if(!sp.getBoolean("pref_headset_key", true))
			return;
		
		if(MusicPlaybackService.sPhoneState != TelephonyManager.CALL_STATE_IDLE)
			return;
		
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		
		if(event == null)
			return;
		
		int keycode = event.getKeyCode();
		int action = event.getAction();
		long eventtime = event.getEventTime();
		
		String command = null;
		switch (keycode)
		{
    		case KeyEvent.KEYCODE_HEADSETHOOK:
    			command = "togglepause";
    			break;
		}
		
		if (command != null)
		{
			if (action == KeyEvent.ACTION_DOWN)
			{
				if(!mDown)
				{
					if("togglepause".equals(command))
						mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LONGPRESS_TIMEOUT, context), LONG_PRESS_DELAY);
					
					// With no queue, the first press calls MusicPlayActivity.launchLast() instead
					// of sending a command, and mLaunched stops the long-press handler for this
					// hold.
					if(!MQueue.Manager.exists())
					{
						//Only the first click will get this screen up
						MusicPlayActivity.launchLast(context);
						mLaunched = true;
						abortBroadcast(); 
						return;
					}
					
					Intent i = new Intent(context, MusicPlaybackService.class);
					i.setAction("org.taltalix.ro.meridian.musicservicecommand");
					
					// Gap since the last toggle: under 300 ms sends next, 400 to 1000 ms sends
					// previous, and anything else toggles and restarts the timing. Example after a
					// toggle at 5000: a press at 5200 sends next, at 5600 sends previous, and at
					// 5350 toggles.
					if(keycode == KeyEvent.KEYCODE_HEADSETHOOK &&
						eventtime - mLastClickTime < 300)
					{
						i.putExtra("command", "next");
						context.startService(i);
						mLastClickTime = 0;
					}
					else if(keycode == KeyEvent.KEYCODE_HEADSETHOOK &&
							eventtime - mLastClickTime > 400 &&
							eventtime - mLastClickTime < 1000)
					{
						i.putExtra("command", "previous");
						context.startService(i);
						mLastClickTime = 0;
					}
					else
					{
						i.putExtra("command", command);
						context.startService(i);
						mLastClickTime = eventtime;
					}
					
					mLaunched = false;
					mDown = true;
				}
			}
			else
			{
				// Any action other than down cancels the pending long press and re-arms the next
				// down event.
				mHandler.removeMessages(MSG_LONGPRESS_TIMEOUT);
				mDown = false;
			}
			
			// abortBroadcast() stops this ordered broadcast from reaching lower-priority
			// receivers.
			abortBroadcast();
		}
	}
}
