/*
 * Turns touches on the video view into seek drags or into gesture strings of direction letters.
 * When gestures are turned off in the settings, each touch-down just toggles the panels. Otherwise
 * touch-down resets the state, and each move sorts its step into up, down, left, right or none. If
 * the first stroke is a long enough horizontal drag, seek mode "S" starts and later moves shift
 * playback; otherwise steps build up into strokes. On release the gesture is cancelled after more
 * than a second without movement, treated as a click if empty, or else passed to onGestureDone.
 */
package org.taltalix.ro.meridian;

import android.content.Context;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.taltalix.ro.common.ROGestureListener;

public class VideoControlGestureListener extends ROGestureListener {
	public interface VideoControlGestureCallback extends ROGestureCallback {

		void switchPanelDisplay();

		void shift(int base_ms, int change_ms);

		int getCurrentPosition();

		void pause();

		void play();

	}

	Context ctx;

	protected VideoControlGestureCallback caller;

	public VideoControlGestureListener(Context ctx,
			VideoControlGestureCallback caller_) {
		super(caller_);
		this.ctx = ctx;

		caller = caller_;
	}

	public boolean onTouch(View v, MotionEvent ev) {
		int motion = ev.getAction();
		// The setting defaults to true when it has never been stored.
		if (!PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
				"pref_use_gestures_video_key", true)) {
			if (motion == MotionEvent.ACTION_DOWN) {
				caller.switchPanelDisplay();
			}
		} else
			switch (motion) {
			case MotionEvent.ACTION_DOWN:
				startGesture(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				identify(ev);
				break;
			case MotionEvent.ACTION_UP:
				if (mGestureString.startsWith("S")) {
					caller.play();
				}
				// The stroke in progress counts only if it is longer than 12.
				if (mMovement > 12) {
					updateGestureString();
				}

				// mEventTime is the time of the last move, so holding still for more than a second
				// before lifting cancels. Example: last move at 500 ms and release at 1700 ms
				// gives 1200 > 1000, so the gesture is cancelled.
				if (ev.getEventTime() - mEventTime > 1000) {
					mGestureString = "";
					caller.onGestureCancel();
				} else {
					if (mGestureString.equals("")) {
						v.performClick();
					} else {

						caller.onGestureDone(mGestureString);
					}
				}

				break;
			}
		return true;
	}

	protected void startGesture(MotionEvent ev) {
		mX = ev.getX();
		mY = ev.getY();
		// The touch-down point is kept so seek detection can measure the total drag from here.
		initpos = new Point((int) mX, (int) mY);
		mMovement = 0;
		mGestureString = "";
		mCurrentDirection = -1;
		mEventTime = ev.getEventTime();
	}

	protected void identify(MotionEvent ev) {
		float moveX = ev.getX() - mX;
		float moveY = ev.getY() - mY;
		int dir;

		// Compute the direction
		if (moveX == 0)
			if (moveY < 0)
				dir = 0;
			else if (moveY > 0)
				dir = 1;
			else
				// !if both moveX and moveY are 0
				dir = -1;
		else {
			// This slope may have composite error, but it is not important in
			// this critical zone.
			float slope = moveY / moveX;
			// A slope between -0.7 and 0.7 counts as horizontal, and a slope beyond ±1.2 counts as
			// vertical; anything in between is diagonal (-1). Screen y grows downward, so a
			// negative moveY means up. Example: a step of (10, 5) gives Right; (3, 10) gives Down;
			// (10, 10) gives -1.
			if (slope < 0.7 && slope > -0.7)
				if (moveX > 0)
					dir = 3; // Right
				else
					dir = 2; // Left
			else if (slope > 1.2
					|| slope < -1.2)
				if (moveY > 0)
					dir = 1; // Down
				else
					dir = 0; // Up
			else
				dir = -1;
		}

		// The last point moves forward on each event, so moveX and moveY are per-step deltas.
		mX = ev.getX();
		mY = ev.getY();
		mEventTime = ev.getEventTime();

		float currentMovement = (float) Math.sqrt(moveX * moveX + moveY * moveY);

		// Seek mode can start only on the first stroke. It needs the total drag from touch-down to
		// exceed Threshold_SeekMovement with a near-horizontal slope.
		if (mGestureString.equals("") && (dir == 2 || dir == 3)) {
			float initX = ev.getX() - initpos.x;
			float initY = ev.getY() - initpos.y;

			float initMovement = (float) Math.sqrt(initX * initX + initY * initY);

			// A purely vertical total drag gets a slope of 999, which fails the horizontal test.
			float f = (initX == 0) ? 999f : (initY / initX);
			if (initMovement > Threshold_SeekMovement && f < 0.7
					&& f > -0.7) {
				mGestureString = "S";
				// seekBase is read only once; every later shift is measured from it.
				seekBase = caller.getCurrentPosition();
			}
		}

		if (mGestureString.equals("S")) {
			if (currentMovement < 1)
				return;
			float shift;
			switch (dir) {
			case 2:
				shift = -currentMovement;
				break;
			case 3:
				shift = currentMovement;
				break;
			// Vertical or diagonal steps do nothing in seek mode.
			default:
				return;
			}
			// 500 ms per pixel of this step. Example: a 4 px step to the right sends +2000 ms with
			// the same seekBase.
			int ishift = (int) (shift * 1000 / 2);
			caller.shift(seekBase, ishift);
		} else {
			// A short stroke followed by a change of direction counts as a wobble. With no letters
			// yet the direction is reset. Otherwise the last letter is removed and its direction
			// restored, with mMovement set to 13 so that the resumed stroke is already over the 12
			// threshold.
			if (dir != mCurrentDirection && mCurrentDirection != -1) {
				if (mMovement > 12) {
					updateGestureString();
					mCurrentDirection = dir;
					mMovement = currentMovement;
				} else {
					if (mGestureString.length() == 0) {
						mCurrentDirection = -1;
						mMovement = currentMovement;
					} else {
						char d = mGestureString.charAt(mGestureString.length() - 1);
						// Letters map back to the direction codes used above: U=0, D=1, L=2, R=3.
						switch (d) {
						case 'D':
							mCurrentDirection = 1;
							break;
						case 'U':
							mCurrentDirection = 0;
							break;
						case 'R':
							mCurrentDirection = 3;
							break;
						case 'L':
							mCurrentDirection = 2;
							break;
						}
						mGestureString = mGestureString.substring(0,
								mGestureString.length() - 1);
						mMovement = 13;
					}
				}
			} else {
				// Also reached on the first step, when mCurrentDirection is still -1.
				mCurrentDirection = dir;
				mMovement += currentMovement;
			}
		}
	}

	/**
	 * The total drag, in touch-coordinate units, that the first stroke must exceed to start seek
	 * mode. It is static and public, so changing it affects every instance.
	 */
	public static int Threshold_SeekMovement = 5;
	private int seekBase;
	private Point initpos;

}
