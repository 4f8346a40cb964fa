/*
 * Turns touch events into either a gesture string built from stroke letters or horizontal seeking
 * for a music player. ACTION_DOWN resets state through startGesture, and each ACTION_MOVE runs
 * identify to classify the step and add up movement. ACTION_UP reports the gesture through the
 * callback unless too much time has passed since the last move. The ROGestureListener fields mX,
 * mY, mMovement, mCurrentDirection, mGestureString and mEventTime carry state between these calls,
 * and initpos keeps the touch-down point.
 */
package org.taltalix.ro.meridian;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import org.taltalix.ro.common.ROGestureListener;

public class MusicControlGestureListener extends ROGestureListener {
    
    public interface IMusicControlGestureCallback extends ROGestureCallback {
        public void next();
        public void prev();
        public void doPauseResume();
        
        public int getCurrentPosition();
        public void shift(int amount);
    }
    
    protected IMusicControlGestureCallback caller;
    private Point initpos;
    /**
     * Minimum distance from the touch-down point, in the event's coordinate units, before a
     * horizontal drag counts as seeking.
     */
    public static int Threshold_SeekMovement = 5;
    public MusicControlGestureListener(IMusicControlGestureCallback caller_) {
        super(caller_);
        caller = caller_;
        
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent ev ) {
        int motion = ev.getAction();
        switch(motion) {
        case MotionEvent.ACTION_DOWN:
            startGesture(ev);
            break;
        case MotionEvent.ACTION_UP:
            // A final stroke longer than 12 is committed before the gesture is reported. Because
            // identify refreshes mEventTime on every move, the 1000 timeout below measures the
            // pause from the last move (or the touch-down) to the lift, not the length of the
            // whole gesture.
            if( mMovement > 12 )
                updateGestureString();
            // gesture timeout
            if( ev.getEventTime()-mEventTime > 1000 ) {
            // gesture canceled
                mGestureString = "";
                caller.onGestureCancel();
            }
            else {
                caller.onGestureDone(mGestureString);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            identify(ev);
            break;
        }
        // Always consumes the event, so the later MOVE and UP events keep arriving.
        return true;
    }

    @Override
    protected void startGesture(MotionEvent ev) {
        mX = ev.getX();
        mY = ev.getY();
        // initpos stays fixed as the reference for the seek test in identify, while mX and mY move
        // with each step.
        initpos = new Point((int)mX, (int)mY);
        mMovement = 0;
        mGestureString = "";
        mCurrentDirection = -1;
        mEventTime = ev.getEventTime();
    }

    // directions: 0 = up, 1 = down, 2 = left, 3 = right, -1 = none
    @Override
    protected void identify(MotionEvent ev) {
        // Classifies this step by its slope dy/dx: an absolute slope below 0.7 is horizontal,
        // above 1.2 is vertical, and anything between is diagonal (-1). A move of (10, 3) has
        // slope 0.3 and counts as right (3); a move of (10, 10) has slope 1 and gives -1. Screen y
        // grows downward, so a negative y means up.
        float moveX = ev.getX() - mX;
        float moveY = ev.getY() - mY;
        int dir;
        if( moveX == 0 ) {
            if( moveY < 0 )
                dir = 0;
            else if( moveY > 0 )
                dir = 1;
            else
                dir = -1;
        }
        else {
            float slope = moveY/moveX;
            if( slope < 0.7 && slope > -0.7 )
                dir = moveX>0? 3: 2;
            else if( slope > 1.2 || slope < -1.2 )
                dir = moveY>0? 1: 0;
            else
                dir = -1;
        }
        // The reference point advances on every step, so currentMovement is the length of this
        // step only.
        mX = ev.getX();
        mY = ev.getY();
        mEventTime = ev.getEventTime();
        float currentMovement = (float)Math.sqrt(moveX*moveX + moveY*moveY);
        // Seeking can start only before any letter is recorded. It needs the total offset from the
        // touch-down point to exceed Threshold_SeekMovement with an absolute slope under 0.7; a
        // purely vertical offset gets slope 999 and fails.
        if( mGestureString.equals("") && ( dir == 2 || dir == 3 ) ) {
            // only detect seeking if it moves horizontally more than threshold
            float initX = ev.getX() - initpos.x;
            float initY = ev.getY() - initpos.y;
            float initMovement = (float)Math.sqrt(initX*initX + initY*initY);
            float slope = initX==0? 999:initY/initX;
            if( initMovement > Threshold_SeekMovement && slope < 0.7 && slope > -0.7 ) {
                mGestureString = "S";
            }
        }
        // Once "S" is set it stays for the rest of the gesture. Each horizontal step of at least 1
        // shifts by the step length times 500, so a 4-unit step left calls shift(-2000); steps in
        // any other direction are ignored.
        if( mGestureString.equals("S") ) {
            // seeking
            if( currentMovement < 1 )
                return;
            float shift = 0;
            switch(dir) {
            case 2:
                shift = -currentMovement;
                break;
            case 3:
                shift = currentMovement;
                break;
            default:
                return;
            }
            int ishift = (int)(shift*1000/2);
            caller.shift(ishift);
            
        }
        else if( dir != mCurrentDirection && mCurrentDirection != -1 ) {
            // gesture changed
            if( mMovement > 12 ) {  // gesture opened
                // The direction changed after a stroke longer than 12, so that stroke is committed
                // and the new one starts with this step's length.
                updateGestureString();
                mCurrentDirection = dir;
                mMovement = currentMovement;
            }
            else {
                // A short wobble before any letter exists just resets the direction. Once letters
                // exist, the last one is taken back and its direction restored, and mMovement is
                // set to 13, just above the 12 threshold, so that stroke is committed again at the
                // next direction change or at the lift.
                if( mGestureString.length()==0) {
                    mCurrentDirection = -1;
                    mMovement = currentMovement;
                }
                else { // reverse last stroke
                    switch(mGestureString.charAt(mGestureString.length()-1)) {
                    case 'U':
                        mCurrentDirection = 0;
                        break;
                    case 'D':
                        mCurrentDirection = 1;
                        break;
                    case 'R':
                        mCurrentDirection = 3;
                        break;
                    case 'L':
                        mCurrentDirection = 2;
                        break;
                    }
                    mGestureString = mGestureString.substring(0,mGestureString.length()-1);
                    mMovement = 13;
                }
            }
        }
        else {
            // Same direction as before, or the first classified step: the current stroke keeps
            // growing.
            mCurrentDirection = dir;
            mMovement += currentMovement;
        }
    }

}
