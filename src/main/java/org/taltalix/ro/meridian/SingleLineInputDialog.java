/*
 * A title-less dialog with one text field and an OK button. Pressing OK passes the field's text to
 * the caller and closes the dialog. setDefaultText fills in the field and renames the button, but
 * it needs the views from the layout set in onCreate, so it works only after onCreate has run.
 */
package org.taltalix.ro.meridian;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class SingleLineInputDialog extends Dialog {
	ISingleLineInputDialogCallback mCaller;

	interface ISingleLineInputDialogCallback {
		void onInputed(CharSequence text);
	}

	public SingleLineInputDialog(Context context,
			ISingleLineInputDialogCallback caller) {
		super(context);
		mCaller = caller;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.url_dialog);

		Button _ok = (Button) findViewById(R.id.url_OK);
		_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText _text = (EditText) findViewById(R.id.input_url);
				// The text is read when OK is pressed, so it includes everything typed, not just
				// the default.
				mCaller.onInputed(_text.getText());

				SingleLineInputDialog.this.dismiss();
			}
		});
	}

	public void setDefaultText(String defaultText, String defaultButtonText) {
		EditText _text = (EditText) findViewById(R.id.input_url);
		_text.setText(defaultText);
		Button _ok = (Button) findViewById(R.id.url_OK);
		_ok.setText(defaultButtonText);
	}
}
