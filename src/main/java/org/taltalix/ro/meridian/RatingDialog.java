/*
 * A title-less dialog with a star bar and an OK button; pressing OK passes the rating to the
 * caller and closes the dialog. setDefaultRating and setMessage look up views in the layout set in
 * onCreate, so they find them only once onCreate has run.
 */
package org.taltalix.ro.meridian;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

public class RatingDialog extends Dialog {
	IRatingDialog_Callback mCaller;

	interface IRatingDialog_Callback {
		void onRating(int rating);
	}

	public RatingDialog(Context context, IRatingDialog_Callback caller) {
		super(context);
		mCaller = caller;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rating_dialog);
		final RatingBar _rating = (RatingBar) findViewById(R.id.rating_stars);

		Button _ok = (Button) findViewById(R.id.rating_OK);
		_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getRating returns a float, so the cast drops any fraction: 3.5 stars is reported
				// as 3.
				mCaller.onRating((int) _rating.getRating());
				RatingDialog.this.dismiss();
			}
		});
	}

	public void setDefaultRating(int rating) {
		final RatingBar _rating = (RatingBar) findViewById(R.id.rating_stars);
		_rating.setRating(rating);
	}

	public void setMessage(CharSequence message) {
		TextView _mes = (TextView) findViewById(R.id.rating_message);
		_mes.setText(message);
	}
}
