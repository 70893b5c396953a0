/*
 * Text view that attaches a rotation animation each time it is clicked and can clear it again when
 * told the view is visible.
 */
package com.meta.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.driftbottle.app.R;

public class AnimTextView extends TextView {
    public Animation rotateAnimation;
    public Context context;

    public AnimTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AnimTextView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * 传入 View.VISIBLE 时清除动画
     */
    public void resetAnimation(int skinViewVisible) {
        // Any other visibility value leaves the current animation attached.
        if (skinViewVisible == View.VISIBLE) {
            clearAnimation();
        }
    }

    @Override
    public boolean performClick() {
        // Loaded on the first click and reused on every later click.
        if (rotateAnimation == null) {
            rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);
        }
        setAnimation(rotateAnimation);
        return super.performClick();
    }

}
