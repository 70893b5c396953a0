/*
 * Routes one view's touch gestures to several child TouchDelegates. On ACTION_DOWN each registered
 * delegate is asked in turn, and the first to accept becomes the active delegate. Later MOVE, UP
 * and CANCEL events of that gesture go only to that delegate, and UP and CANCEL end the gesture.
 */
package app.touch;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import android.support.annotation.NonNull;

import java.util.ArrayList;

public class TouchDelegateGroup extends TouchDelegate {

    public final ArrayList<TouchDelegate> delegates = new ArrayList<TouchDelegate>();
    public TouchDelegate activeDelegate;
    /**
     * Defaults to false, so the group rejects every event until setEnabled(true) is called.
     */
    public boolean enabled;

    /**
     * Shared zero-size bounds for the base constructor; the overridden onTouchEvent never reads
     * the base bounds and does its own dispatch.
     */
    public static final Rect emptyBounds = new Rect();

    public TouchDelegateGroup(View uiElement) {
        super(emptyBounds, uiElement);
    }

    public void addDelegate(@NonNull TouchDelegate delegate) {
        delegates.add(delegate);
    }

    public void removeDelegate(TouchDelegate delegate) {
        delegates.remove(delegate);

        // Clearing the active delegate stops later MOVE or UP events of the current gesture from
        // reaching a removed delegate.
        if (activeDelegate == delegate) {
            activeDelegate = null;
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {

        if (!enabled) {
            return false;
        }

        TouchDelegate touchDelegate = null;

        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {

                // Insertion order decides priority: if two delegates both accept a DOWN, the one
                // added first wins.
                for (int i = 0; i < delegates.size(); ++i) {
                    TouchDelegate delegate = delegates.get(i);

                    if (delegate.onTouchEvent(event)) {
                        activeDelegate = delegate;
                        return true;
                    }
                }

                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                touchDelegate = activeDelegate;
                break;
            }

            case MotionEvent.ACTION_UP: {
                touchDelegate = activeDelegate;
                // Cleared before forwarding, so the next gesture must start with a fresh DOWN to
                // pick a delegate.
                activeDelegate = null;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                touchDelegate = activeDelegate;
                activeDelegate = null;
                break;
            }

            // Other actions, such as pointer-down of a second finger, are not forwarded and return
            // false.
            default:
                break;
        }

        if (touchDelegate != null) {
            return touchDelegate.onTouchEvent(event);
        }

        return false;
    }

    public void clear() {
        delegates.clear();
        activeDelegate = null;
    }

    public void setEnabled(boolean b) {
        this.enabled = b;
    }
}
