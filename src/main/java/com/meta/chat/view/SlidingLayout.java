/*
 * FrameLayout whose content slides horizontally under an eased Scroller. A caller starts a scroll
 * on the object from getScroller(), and computeScroll applies each step.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class SlidingLayout extends FrameLayout {
    public Scroller scroller;

    public SlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Accelerate-decelerate easing starts slow, speeds up, then slows before stopping; all
        // three constructors build the same scroller.
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        scroller = new Scroller(context, interpolator);
    }

    public SlidingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        scroller = new Scroller(context, interpolator);
    }

    public SlidingLayout(Context context) {
        super(context);
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        scroller = new Scroller(context, interpolator);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // computeScrollOffset is true while the animation runs, and postInvalidate asks for
        // another frame, so this repeats until the scroller ends. For example, startScroll from 0
        // by -300 moves the content from x 0 to x -300; y is always forced to 0.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public Scroller getScroller() {
        return scroller;
    }

}
