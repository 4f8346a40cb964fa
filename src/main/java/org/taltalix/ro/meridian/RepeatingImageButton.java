/*
 * Turns a held ImageButton into a repeating control. A long press records the start time and posts
 * mRepeater, which reports to the listener and posts itself again every mInterval ms while the
 * button stays pressed. onTouchEvent ends the run on release or cancel with one last report. A
 * non-zero mStartTime marks a run in progress.
 */
package org.taltalix.ro.meridian;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * An ImageButton that, while held past a long press, calls its RepeatListener every interval ms
 * with repcnt 0, 1, 2... and once more with -1 on release. A short press stays a click.
 */
public class RepeatingImageButton extends ImageButton {

	public interface RepeatListener {
		/**
		 * @param howlong ms since the hold started
		 * @param repcnt 0, 1, 2... while held, -1 on release
		 */
		void onRepeat(View v, long howlong, int repcnt);
	}

	private RepeatListener mListener;
	private long mInterval = 500;
	private long mStartTime;
	private int mRepeatCount;

	private final Runnable mRepeater = new Runnable() {
		public void run() {
			doRepeat(false);
			// Reposting only while the button is pressed ends the loop once the pressed state is
			// lost.
			if (isPressed())
				postDelayed(this, mInterval);
		}
	};

	public RepeatingImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLongClickable(true);
	}

	public void setRepeatListener(RepeatListener l, long interval) {
		mListener = l;
		mInterval = interval;
	}

	@Override
	public boolean performLongClick() {
		mStartTime = SystemClock.elapsedRealtime();
		mRepeatCount = 0;
		post(mRepeater);
		// Consumed, so the release is not taken as a click.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// mStartTime != 0 limits the final -1 report to presses that became repeats, so a plain
		// click sends none.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mStartTime != 0) {
			removeCallbacks(mRepeater);
			doRepeat(true);
			mStartTime = 0;
		}
		// The event still goes to ImageButton, so the pressed state and clicks are handled as
		// usual.
		return super.onTouchEvent(event);
	}

	private void doRepeat(boolean last) {
		if (mListener != null)
			mListener.onRepeat(this, SystemClock.elapsedRealtime() - mStartTime, last ? -1 : mRepeatCount++);
	}
}
