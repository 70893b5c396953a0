/*
 * LinearLayout that watches touches headed for its children, spotting a fast rightward swipe and
 * reporting it through OnRightTouchListener. It only observes in onInterceptTouchEvent, returning
 * false so children still get the events. A VelocityTracker is obtained on the first tracked event
 * and recycled on ACTION_UP.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.LinearLayout;

public class TouchLinearLayout extends LinearLayout {

    /**
     * Both thresholds are raw pixels: the move must be more than 150 px right of the down point,
     * at more than 200 px per second.
     */
    public static final int MIN_DISTANCE = 150;
    public static final int MIN_VELOCITY = 200;
    public float downX, moveX;

    public VelocityTracker velocityTracker;

    public TouchLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    private void trackMovement(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void releaseVelocityTracker() {
        velocityTracker.recycle();
        velocityTracker = null;
    }

    private int getScrollVelocity() {
        velocityTracker.computeCurrentVelocity(1000);
        // The 1000 ms unit gives pixels per second. The absolute value means only speed counts
        // here, and direction is decided by scrollX.
        return Math.abs((int) velocityTracker.getXVelocity());
    }

    public OnRightTouchListener getOnRightTouchListener() {
        return rightTouchListener;
    }

    public void setOnRightTouchListener(OnRightTouchListener rightTouchListener) {
        this.rightTouchListener = rightTouchListener;
    }

    public OnRightTouchListener rightTouchListener;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        trackMovement(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getRawX();
            break;
        case MotionEvent.ACTION_MOVE:
            moveX = event.getRawX();
            int scrollX = (int) (moveX - downX);
            int velocity = getScrollVelocity();
            // This runs on every move event, so one long fast drag can call onRightSwipe several
            // times. Down at x 100 and a move at x 260 at 400 px/s passes, while a move at x 240
            // does not, and leftward drags never pass.
            if (scrollX > MIN_DISTANCE && velocity > MIN_VELOCITY) {
                if(rightTouchListener!=null){
                	rightTouchListener.onRightSwipe();
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            releaseVelocityTracker();
            break;
        }
        return false;
    }

    public TouchLinearLayout(Context context) {
        super(context);
    }

    public interface OnRightTouchListener {
        public void onRightSwipe();
    }

}
