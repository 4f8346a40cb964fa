/*
 * The launch activity. It compacts the media database, then either shows an expiry title once a
 * fixed cutoff day has passed or starts MainActivity and finishes itself. A SQLite failure opens a
 * message screen with a reinstall hint; any other exception is logged and passed to Utils.sendLog.
 * onCreateDialog builds a plain MessageDialog for the two ids it handles.
 */
package org.taltalix.ro.meridian;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.util.Calendar;

import org.taltalix.ro.common.MessageActivity;
import org.taltalix.ro.meridian.database.MediaDatabaseAdapter;

public class StartupActivity extends Activity {
	final static int DIALOG_FIRST_USAGE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// super.onCreate sits inside the try, so failures there are caught as well.
			super.onCreate(savedInstanceState);

			MediaDatabaseAdapter.compact(getApplicationContext());

            // An empty view, so the expired case shows a blank screen with only the title.
            setContentView(new TextView(this));
			if (checkExpire()) {
			    setTitle("Beta Expired. Please update to lastest version.");
			}else{
	            Intent i = new Intent(getApplicationContext(), MainActivity.class);
	            startActivity(i);
	            finish();
			}
			
		} catch (SQLiteException e) {
			Log.e("MeridianPlayer", "", e);
			MessageActivity.launch(getApplicationContext(),
					"Reinstall Hint", getString(R.string.reinstall_hint));
			finish();
		} catch (Exception e) {
			Log.e("MeridianPlayer", "", e);
                        Utils.sendLog(this);
		}
	}

	/**
	 * Calendar months start at zero, hence the minus one. set changes only the date fields, so c
	 * keeps the current time of day.
	 */
	private boolean checkExpire() {
		Calendar c = Calendar.getInstance();
		c.set(2010, 5 -1, 10);
		return Calendar.getInstance().after(c);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Both handled ids give the same empty MessageDialog; any other id falls back to Activity.
		case DIALOG_FIRST_USAGE:
			dialog = new MessageDialog(this);
			break;

		case 6439:
			dialog = new MessageDialog(this);
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Its constructors only pass through to Dialog, and no content is set.
	 */
	class MessageDialog extends Dialog {

		public MessageDialog(Context context, boolean cancelable,
				DialogInterface.OnCancelListener cancelListener) {
			super(context, cancelable, cancelListener);
		}

		public MessageDialog(Context context, int theme) {
			super(context, theme);
		}

		public MessageDialog(Context context) {
			super(context);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

	}
}
