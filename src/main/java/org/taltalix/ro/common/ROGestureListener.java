/*
 * Holds the state that touch-gesture recognizers share. Subclasses implement startGesture and
 * identify to track strokes in mX, mY, mMovement, mCurrentDirection and mEventTime. They call
 * updateGestureString to turn each finished stroke into a letter of mGestureString. The callback
 * interface lets a caller receive the finished string or be told of a cancel.
 */
package org.taltalix.ro.common;

import android.view.MotionEvent;
import android.view.View;

/**
 * Base of the players' gesture listeners. A gesture is a string of stroke letters: U, D, L and R
 * for the directions 0, 1, 2 and 3.
 */
public abstract class ROGestureListener implements View.OnTouchListener {
	public interface ROGestureCallback {
		void onGestureCancel();

		void onGestureDone(String gesture);
	}

	protected ROGestureCallback mCallback;
	/** Position of the last event. */
	protected float mX, mY;
	/** Length in pixels of the open stroke. */
	protected float mMovement;
	/**
	 * Starts empty and grows one letter per stroke: a stroke up, then a stroke right, gives "UR".
	 */
	protected String mGestureString = "";
	/** Direction of the open stroke: 0 up, 1 down, 2 left, 3 right, -1 none. */
	protected int mCurrentDirection = -1;
	/** Time of the last event. */
	protected long mEventTime;

	public ROGestureListener(ROGestureCallback callback) {
		mCallback = callback;
	}

	protected abstract void startGesture(MotionEvent ev);

	protected abstract void identify(MotionEvent ev);

	/**
	 * Appends the letter of the open stroke; no direction adds nothing.
	 */
	protected void updateGestureString() {
		// Any value outside 0 to 3, including -1, falls through the switch and adds no letter.
		switch (mCurrentDirection) {
		case 0:
			mGestureString += "U";
			break;
		case 1:
			mGestureString += "D";
			break;
		case 2:
			mGestureString += "L";
			break;
		case 3:
			mGestureString += "R";
			break;
		}
	}
}
